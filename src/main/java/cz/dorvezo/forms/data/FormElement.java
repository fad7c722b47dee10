/*
 * Stores a form element as an ordered list of key/value pairs and reads values back by key with
 * type-checked getters. Entries are built in two steps: addKey appends a key with a null value,
 * then setValue fills in the most recently added entry, so the two calls must alternate in that
 * order.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

public class FormElement extends Value {


    public List<KeyValue> mAttrs;

    public FormElement() {
        mAttrs = new ArrayList<KeyValue>();
    }

    public void addKey(String key) {
        mAttrs.add(new KeyValue(key, null));
    }

    public void setValue(Value value) {
        // Always targets the last entry; with no key added yet the list is empty and get(-1)
        // throws IndexOutOfBoundsException.
        KeyValue kv = mAttrs.get(mAttrs.size() - 1);

        kv.mValue = value;
    }

    public List<String> getArrayStringValue(String key) {
        Value value = getValue(key);

        // Each typed getter returns null both for a missing key and for a value of another type,
        // so callers cannot tell the two cases apart.
        if (value == null) {
            return null;
        }

        if (value instanceof ArrayString) {
            ArrayString array = (ArrayString) value;
            return array.mElements;
        } else  {
            return null;
        }
    }

    public String getStringValue(String key) {
        Value value = getValue(key);

        if (value == null) {
            return null;
        }

        if (value instanceof StringValue) {
            StringValue sv = (StringValue) value;

            return sv.mString;
        } else  {
            return null;
        }
    }

    public Integer getIntValue(String key) {
        Value value = getValue(key);

        if (value == null) {
            return null;
        }

        if (value instanceof IntValue) {
            IntValue sv = (IntValue) value;

            return Integer.valueOf(sv.mInt);
        } else  {
            return null;
        }
    }

    public Boolean getBooleanValue(String key) {
        Value value = getValue(key);

        if (value == null) {
            return null;
        }

        if (value instanceof TrueValue) {

            return Boolean.TRUE;
        } else if (value instanceof FalseValue) {

            return Boolean.FALSE;

        } else  {
            return null;
        }
    }

    public boolean getBooleanValueDefault(String key, boolean defaultValue) {
        Boolean value = getBooleanValue(key);

        // Falls back when the key is missing or holds neither TrueValue nor FalseValue.
        if (value == null) {
            return defaultValue;
        }

        return value.booleanValue();
    }

    public Value getValue(String key) {

        // Linear scan in insertion order, so with duplicate keys the first entry wins, and a key
        // whose value was never set returns null like an absent key.
        for (int i = 0; i < mAttrs.size(); ++i) {
            KeyValue kv = mAttrs.get(i);

            if (kv.mKey.equals(key)) {
                return kv.mValue;
            }
        }

        return null;
    }
}
