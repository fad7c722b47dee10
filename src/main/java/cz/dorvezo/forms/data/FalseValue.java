package cz.dorvezo.forms.data;

/**
 * A boolean false; FormElement.getBooleanValue tells it by its type.
 */
public class FalseValue extends Value {
}
