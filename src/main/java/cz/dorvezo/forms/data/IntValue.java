/*
 * A form value holding one int, fixed when the value is made.
 */
package cz.dorvezo.forms.data;

public class IntValue extends Value {

    public int mInt;

    public IntValue(int value) {
        mInt = value;
    }
}
