package cz.dorvezo.ali.xml;

/**
 * One named value of an account: the tag name and its text.
 */
public class Node {

    private final String mName;
    private final String mData;

    public Node(String name, String data) {
        mName = name;
        mData = data;
    }

    /**
     * The plain text of the value, as given to the constructor (may be null).
     */
    public String getBasicValue() {
        return mData;
    }
}
