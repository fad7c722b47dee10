// Stand-in for the native softphone library, for Robolectric: the small XML DOM behind
// cz.dorvezo.ali.xml.Tree, the account XML and the saved data file.
package stubs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Elements with attributes (in document order) and mixed content. Parsing uses the JDK's StAX
 * reader (no DTDs, no external entities); writing is done here.
 */
public final class Xml {

    private Xml() {
    }

    public static final class Element {
        public String name;
        public final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
        /** Element or String (text). */
        public final List<Object> content = new ArrayList<Object>();

        public Element(String name) {
            this.name = name;
        }

        public List<Element> children() {
            List<Element> result = new ArrayList<Element>();
            for (Object o : content) {
                if (o instanceof Element) {
                    result.add((Element) o);
                }
            }
            return result;
        }

        /** The element's own text (its text nodes joined, child elements left out). */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Object o : content) {
                if (o instanceof String) {
                    sb.append((String) o);
                }
            }
            return sb.toString();
        }

        /** Replaces the element's own text, keeping its child elements. */
        public void setText(String s) {
            for (int i = content.size() - 1; i >= 0; i--) {
                if (content.get(i) instanceof String) {
                    content.remove(i);
                }
            }
            if (s != null && s.length() > 0) {
                content.add(0, s);
            }
        }

        public Element add(String childName, String text) {
            Element e = new Element(childName);
            if (text != null && text.length() > 0) {
                e.content.add(text);
            }
            content.add(e);
            return e;
        }

        public String inner() {
            StringBuilder sb = new StringBuilder();
            for (Object o : content) {
                write(sb, o);
            }
            return sb.toString();
        }

        public String outer() {
            StringBuilder sb = new StringBuilder();
            write(sb, this);
            return sb.toString();
        }
    }

    /** The root element of xml, or null when xml is not well-formed. */
    public static Element parse(String xml) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        XMLStreamReader r = null;
        try {
            XMLInputFactory f = XMLInputFactory.newFactory();
            f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
            f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            r = f.createXMLStreamReader(new StringReader(xml));

            Element root = null;
            List<Element> stack = new ArrayList<Element>();
            while (r.hasNext()) {
                int event = r.next();
                switch (event) {
                case XMLStreamConstants.START_ELEMENT: {
                    Element e = new Element(qname(r.getPrefix(), r.getLocalName()));
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        e.attributes.put(qname(r.getAttributePrefix(i), r.getAttributeLocalName(i)),
                                r.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        if (root != null) {
                            return null;
                        }
                        root = e;
                    } else {
                        stack.get(stack.size() - 1).content.add(e);
                    }
                    stack.add(e);
                    break;
                }
                case XMLStreamConstants.END_ELEMENT:
                    stack.remove(stack.size() - 1);
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    if (!stack.isEmpty()) {
                        List<Object> content = stack.get(stack.size() - 1).content;
                        String text = r.getText();
                        int last = content.size() - 1;
                        if (last >= 0 && content.get(last) instanceof String) {
                            content.set(last, content.get(last) + text);
                        } else {
                            content.add(text);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            return root;
        } catch (XMLStreamException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (XMLStreamException ignored) {
                }
            }
        }
    }

    private static String qname(String prefix, String local) {
        return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
    }

    private static void write(StringBuilder sb, Object node) {
        if (node instanceof String) {
            sb.append(escape((String) node, false));
            return;
        }
        Element e = (Element) node;
        sb.append('<').append(e.name);
        for (Map.Entry<String, String> a : e.attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
        }
        if (e.content.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object o : e.content) {
            write(sb, o);
        }
        sb.append("</").append(e.name).append('>');
    }

    public static String escape(String s, boolean attribute) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"':
                if (attribute) {
                    sb.append("&quot;");
                } else {
                    sb.append(c);
                }
                break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
