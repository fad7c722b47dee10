// Stand-in for the native softphone library, for Robolectric: natives of cz.dorvezo.ali.xml.Tree
// (and so of libsoftphone2.Tree, which extends it), a DOM per Tree object.
package stubs;

import cz.dorvezo.ali.xml.Tree;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each Tree points at one element: its own parsed document for a loaded tree, or an element of
 * its parent's document for a child (so changes through a child show in the parent). A tree that
 * was never loaded, failed to load or was deleted points at nothing: getName, getData,
 * getFullData and toString give null, getChildren and getAttributes are empty.
 */
@Implements(value = Tree.class, isInAndroidSdk = false)
public class ShadowTree {

    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private Tree realTree;

    Xml.Element element;

    @Implementation
    protected boolean nativeLoad(String xml) {
        element = Xml.parse(xml);
        return element != null;
    }

    @Implementation
    protected void nativeDelete() {
        element = null;
    }

    @Implementation
    protected String getName() {
        return element == null ? null : element.name;
    }

    /** Child elements as Trees of the parent's class, made through its (long) constructor. */
    @Implementation
    protected ArrayList<Tree> getChildren() {
        ArrayList<Tree> result = new ArrayList<Tree>();
        if (element == null) {
            return result;
        }
        for (Xml.Element child : element.children()) {
            Tree tree = newChild();
            ShadowTree shadow = Shadow.extract(tree);
            shadow.element = child;
            result.add(tree);
        }
        return result;
    }

    private Tree newChild() {
        long handle = handles.incrementAndGet();
        for (Class<?> c = realTree.getClass(); c != null && Tree.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Constructor<?> constructor = c.getDeclaredConstructor(long.class);
                constructor.setAccessible(true);
                return (Tree) constructor.newInstance(handle);
            } catch (NoSuchMethodException e) {
                // an anonymous or other subclass without one: try its superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make a child " + c.getName(), e);
            }
        }
        return new Tree(handle);
    }

    @Implementation
    protected Map<String, String> getAttributes() {
        return element == null ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(element.attributes);
    }

    @Implementation
    protected void setAttribute(String key, String value) {
        if (element == null || key == null) {
            return;
        }
        if (value == null) {
            element.attributes.remove(key);
        } else {
            element.attributes.put(key, value);
        }
    }

    /** The element's own text ("" when it has none). */
    @Implementation
    protected String getData() {
        return element == null ? null : element.text();
    }

    /** The element's content as XML (text and child elements), without its own tag. */
    @Implementation
    protected String getFullData() {
        return element == null ? null : element.inner();
    }

    /** Replaces the element's own text; child elements stay. */
    @Implementation
    protected void setData(String s) {
        if (element != null) {
            element.setText(s);
        }
    }

    /** The element as XML, its own tag included. */
    @Implementation
    @Override
    public String toString() {
        return element == null ? null : element.outer();
    }
}
