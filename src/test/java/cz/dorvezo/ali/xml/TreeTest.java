/*
 * Checks that Tree loads the same XML from a temporary file and from a local HTTP server, finds
 * children by name and by attribute, and refuses a missing file or unclosed markup. It also checks
 * that FormElement's typed getters return a value only when the stored value has the asked type.
 * Static app state is reset before each test.
 */
package cz.dorvezo.ali.xml;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.TestApp;
import cz.dorvezo.forms.data.ArrayString;
import cz.dorvezo.forms.data.FalseValue;
import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.forms.data.IntValue;
import cz.dorvezo.forms.data.StringValue;
import cz.dorvezo.forms.data.TrueValue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    /**
     * There are two "a" children, and only the second has id "2", so a lookup by name gives "x"
     * while a lookup by attribute gives "y". The "b" element also has id "2", so the attribute
     * lookup must match the element name as well as the attribute.
     */
    private static final String XML = "<r>\n<a>x</a>\n<a id=\"2\">y</a>\n<b id=\"2\">z</b>\n</r>";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void loadsFromFileAndHttpAndFindsChildren() throws Exception {
        File file = File.createTempFile("tree", ".xml");
        FileWriter w = new FileWriter(file);
        w.write(XML);
        w.close();
        // Port 0 lets the system choose a free port, which the URL below reads back from
        // getAddress(). Binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = XML.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Each assertion runs once against a file URL and once against an HTTP URL.
            for (String url : new String[] { "file://" + file.getPath(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/t.xml" }) {
                Tree tree = new Tree();
                assertTrue(tree.loadFromUrl(url));
                assertEquals("x", tree.getFirstChild("a").getData());
                assertEquals("y", tree.getFirstChildWithAttribute("a", "id", "2").getData());
                assertNull(tree.getFirstChild("c"));
                // Asking for a null attribute value matches nothing, even though the first "a" has
                // no id.
                assertNull(tree.getFirstChildWithAttribute("a", "id", null));
                tree.delete();
            }
        } finally {
            server.stop(0);
        }
        file.delete();
        // The file is deleted first, so the same URL that loaded above must now fail.
        assertFalse(new Tree().loadFromUrl("file://" + file.getPath()));
        assertFalse(new Tree().load("<r>"));
    }

    @Test
    public void formElementGivesValuesOfTheirOwnType() {
        FormElement form = new FormElement();
        ArrayString array = new ArrayString();
        array.mElements.add("e");
        Object[] values = { new StringValue("s"), new IntValue(7), new TrueValue(), new FalseValue(), array };
        for (Object v : values) {
            // Each value is stored under its own class's simple name. setValue is called right
            // after addKey, so the value pairs with the key just added, which is what the lookups
            // by class name below rely on.
            form.addKey(v.getClass().getSimpleName());
            form.setValue((cz.dorvezo.forms.data.Value) v);
        }
        form.addKey("Unset");
        assertEquals("s", form.getStringValue("StringValue"));
        assertEquals(Integer.valueOf(7), form.getIntValue("IntValue"));
        assertEquals(Arrays.asList("e"), form.getArrayStringValue("ArrayString"));
        assertTrue(form.getBooleanValue("TrueValue"));
        assertFalse(form.getBooleanValueDefault("FalseValue", true));
        // "IntValue" holds an integer, not a boolean, so the given default of true comes back.
        assertTrue(form.getBooleanValueDefault("IntValue", true));
        // A getter for the wrong type gives null, not a converted value.
        assertNull(form.getStringValue("IntValue"));
        assertNull(form.getIntValue("StringValue"));
        assertNull(form.getArrayStringValue("Unset"));
        assertNull(form.getBooleanValue("Missing"));
    }
}
