package cz.dorvezo.ali.xml;

import cz.dorvezo.jni.JNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to support parsing and constructing XML trees.
 * You construct Trees using either Tree(), or getChildren().
 */
public class Tree
{
    /**
     * Constructor.
     */
    public Tree()
    {
        super();
    }

    /**
     * @param cPtr a JNI handle to a tree object constructed in the C++ library.
     */
    public Tree( long cPtr ) {
        // Trees built from a native handle are children, so mRoot stays false and delete() on them
        // does nothing.
        this.cPtr = cPtr;
        mRoot = false;
    }

    /**
     * Parses the given XML string, placing a top-most tag in the root of the tree, and recursively
     * adding child tags as children of this root.
     *
     * @param xml an XML string.
     * @return True if the string was parsed successfully, false otherwise.
     */
    public boolean load(String xml) {
        // mRoot is true only after a successful parse, so a failed load leaves delete() as a
        // no-op.
        mRoot = nativeLoad( xml );
        return mRoot;
    }

    /**
     * Loads remote URL. If the URL scheme is file://, then it loads a local file.
     * @param url is the url to load.
     * @return True if the url is loaded and parsed successfully, false otherwise.
     */
    public boolean loadFromUrl(String url) {
        StringBuffer buf = new StringBuffer();

        InputStream input = null;
        try {
            if (!url.startsWith("file://"))
            {
                URL u = new URL(url);
                URLConnection yc = u.openConnection();
                input = yc.getInputStream();
            }
            else
            {
                String path = url.substring(7);
                input = new FileInputStream(new File(path));
            }

            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // readLine drops line terminators, so each line gets '\n' back; CRLF input ends up
                // as LF, with a trailing newline.
                buf.append(inputLine + '\n');
            }
            in.close();
        } catch (Exception e) {
            JNI.log2("XML tree, loadFromUrl(" + url + ")" + e.toString());
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        String s = buf.toString();
        // Empty content is rejected before parsing, so mRoot keeps its previous value.
        if (s.length() == 0) {
            JNI.log2("XML tree, loadFromUrl(" + url + ") empty string");
            return false;
        }
        return load(s);
    }

    /**
     * Deletes a constructed (i.e. not returned by getChildren) tree.
     *
     * Beware these rules:
     * <li> If you don't call delete(), the memory will leak.
     * <li> You can call delete only on constructed trees, not on trees returned by getChildren().
     * <li> Do not call delete twice.
     */
    public void delete()
    {
        // Only a tree whose own load() succeeded frees native memory here.
        if(mRoot)
            nativeDelete();
    }

    /**
     * Returns first found subtag with specified name, or null if no tag with specified name found.
     * @param name sought after tag.
     * @return Tree of the first found child with this name. If no child has this name, returns null.
     *         Do not call delete() on the returned object!
     */
    public Tree getFirstChild(String name) {
        List<Tree> children = getChildren();
        Iterator<Tree> i = children.iterator();
        while (i.hasNext()) {
            Tree child = i.next();
            // Names are compared exactly and case-sensitively; the first match in child order
            // wins.
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns first found subtag, which has attribute with specified name and value.
     * @param name sought after tag.
     * @return Tree of the first found child with this name and attribute. If there is none, returns null.
     *         Do not call delete() on the returned object!
     */
    public Tree getFirstChildWithAttribute(String name, String attributeName, String attributeValue) {
        List<Tree> children = getChildren();
        Iterator<Tree> i = children.iterator();
        while (i.hasNext()) {
            Tree child = i.next();
            if (!child.getName().equals(name))
                continue;
            final Map<String, String> attributes = child.getAttributes();
            String value = attributes.get(attributeName);
            // A child without the attribute gives null here and is skipped, so a null
            // attributeValue never matches.
            if (value != null && value.equals(attributeValue))
                return child;
        }
        return null;
    }

    private native void nativeDelete();
    private native boolean nativeLoad(String xml);
    public native String getName();

    /**
     * Returns list of children of this tree.
     * @return an Array List of Tree objects which you can use "enhanced for" loop:
     * <pre>
     * for ( Tree t : u.getChildren()) { ...
     * </pre>
     */
    public native ArrayList<Tree> getChildren();
    public native Map<String, String> getAttributes();
    public native void setAttribute(String key, String value);
    public native String getData();
    public native String getFullData();
    public native void setData(String s);
    @Override
    public native String toString();

    /**
     * Zero for a Tree made with Tree(); set only by the handle constructor.
     */
    private long cPtr;
    /**
     * Decides whether delete() calls nativeDelete.
     */
    private boolean mRoot;
}
