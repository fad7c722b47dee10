package cz.dorvezo.forms.data;

/**
 * Base of the values a FormElement holds.
 */
public abstract class Value {
}
