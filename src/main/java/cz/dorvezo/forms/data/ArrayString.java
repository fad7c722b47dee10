/*
 * A form value holding a list of strings, empty when first made.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

public class ArrayString extends Value {

    public List<String> mElements;

    public ArrayString() {
        mElements = new ArrayList<String>();
    }
}
