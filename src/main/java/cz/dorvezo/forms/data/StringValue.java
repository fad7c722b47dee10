/*
 * A form value holding one string, stored just as given.
 */
package cz.dorvezo.forms.data;

public class StringValue extends Value {

    public String mString;

    public StringValue(String string) {
        mString = string;
    }
}
