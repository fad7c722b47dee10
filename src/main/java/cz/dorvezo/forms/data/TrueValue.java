package cz.dorvezo.forms.data;

/**
 * A boolean true; FormElement.getBooleanValue tells it by its type.
 */
public class TrueValue extends Value {
}
