package cz.dorvezo.libsoftphone2;

/**
 * The XML tree of cz.dorvezo.ali.xml.Tree, read through the names the engine's account code uses.
 */
public class Tree extends cz.dorvezo.ali.xml.Tree {

    public Tree() {
        super();
    }

    public Tree(long cPtr) {
        super(cPtr);
    }

    /**
     * The first child with this name, or null.
     */
    public Tree getChild(String name) {
        return (Tree) getFirstChild(name);
    }

    public String getValue() {
        return getData();
    }

    /**
     * Null when the tag has no such attribute.
     */
    public String getAttribute(String name) {
        return getAttributes().get(name);
    }
}
