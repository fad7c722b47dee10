// Stand-in for the native softphone library, for Robolectric: the option store, the accounts,
// the add-ons, the log and the saved data file.
package stubs;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Options (key -> value, null when unset), accounts in creation order with one default account,
 * add-on switches and the in-memory log. savePersistentData writes options, accounts, the
 * default id and add-ons to {@link #DATA_FILE} in the app's files dir; Instance.init reads it
 * back when it exists.
 */
public final class Store {

    public static final String DATA_FILE = "softphone-data.xml";

    /** The properties every account has, in the order the account XML lists them. */
    static final List<String> PROPERTIES = Arrays.asList(
            "title", "username", "password", "domain", "incomingDisabled", "disabled", "voiceMailNumber");

    static final class Account {
        final String id;
        String type = "sip";
        final LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();

        Account(String id) {
            this.id = id;
        }

        String get(String key) {
            String v = props.get(key);
            return v == null ? "" : v;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<account id=\"").append(Xml.escape(id, true)).append("\" type=\"")
                    .append(Xml.escape(type, true)).append("\">");
            for (Map.Entry<String, String> p : props.entrySet()) {
                sb.append('<').append(p.getKey()).append('>').append(Xml.escape(p.getValue(), false))
                        .append("</").append(p.getKey()).append('>');
            }
            sb.append("</account>");
            return sb.toString();
        }
    }

    private static final int MAX_LOG_LINES = 10000;

    static final LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
    static int settingsChangedCount;
    static final LinkedHashMap<String, Account> accounts = new LinkedHashMap<String, Account>();
    static String defaultAccountId;
    static final LinkedHashMap<String, Boolean> addons = new LinkedHashMap<String, Boolean>();
    static final List<String> log = new ArrayList<String>();
    static boolean loggingEnabled;
    private static int generatedIds;

    private Store() {
    }

    static synchronized void reset() {
        options.clear();
        settingsChangedCount = 0;
        accounts.clear();
        defaultAccountId = null;
        addons.clear();
        log.clear();
        loggingEnabled = false;
        generatedIds = 0;
    }

    // === options

    /** Options that are on before anything sets them: the status notification. */
    private static final Map<String, String> DEFAULT_OPTIONS = java.util.Collections.singletonMap("rebootNotify", "1");

    /** An option never set reads as its default, else as "": the app takes options as text. */
    static synchronized String getOption(String key) {
        String value = key == null ? null : options.containsKey(key) ? options.get(key) : DEFAULT_OPTIONS.get(key);
        return value == null ? "" : value;
    }

    static synchronized void setOption(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            options.remove(key);
        } else {
            options.put(key, value);
        }
    }

    /** The engine applies the changed options; only counted here. */
    static synchronized void triggerSettingsChanged() {
        settingsChangedCount++;
    }

    // === accounts

    static synchronized Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    static synchronized String getAccountXml(String id) {
        Account a = account(id);
        return a == null ? null : a.toXml();
    }

    static synchronized String[] getAccountsXml() {
        String[] result = new String[accounts.size()];
        int i = 0;
        for (Account a : accounts.values()) {
            result[i++] = a.toXml();
        }
        return result;
    }

    static synchronized int getAccountCount() {
        return accounts.size();
    }

    static synchronized String getAccountId(int index) {
        if (index < 0 || index >= accounts.size()) {
            return null;
        }
        return new ArrayList<String>(accounts.keySet()).get(index);
    }

    static synchronized int[] getEnabledAccounts() {
        List<Integer> enabled = new ArrayList<Integer>();
        int i = 0;
        for (Account a : accounts.values()) {
            if (!"1".equals(a.get("disabled"))) {
                enabled.add(i);
            }
            i++;
        }
        int[] result = new int[enabled.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = enabled.get(j);
        }
        return result;
    }

    static synchronized HashMap<String, String> getEmptyAccount() {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String p : PROPERTIES) {
            map.put(p, "");
        }
        return map;
    }

    /**
     * Stores an account: every standard property, then the given values unchanged (sorted by name
     * for those outside the standard list; the app merged the template's defaults into them); a
     * standard property missing from values is "". An existing id is updated in place. The first
     * account becomes the default (Engine.createAccount).
     */
    static synchronized String createAccount(Map<String, String> values, String id) {
        if (id == null || id.length() == 0) {
            do {
                id = "account" + (++generatedIds);
            } while (accounts.containsKey(id));
        }
        Account a = accounts.get(id);
        if (a == null) {
            a = new Account(id);
        }
        a.props.clear();
        for (String p : PROPERTIES) {
            a.props.put(p, "");
        }
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        if (values != null) {
            for (Map.Entry<String, String> v : values.entrySet()) {
                if (v.getKey() != null) {
                    sorted.put(v.getKey(), v.getValue() == null ? "" : v.getValue());
                }
            }
        }
        for (Map.Entry<String, String> v : sorted.entrySet()) {
            a.props.put(v.getKey(), v.getValue());
        }
        accounts.put(id, a);
        return id;
    }

    static synchronized boolean deleteAccount(String id) {
        return id != null && accounts.remove(id) != null;
    }

    // === add-ons and log

    static synchronized void setAddonEnabled(String addonId, boolean enabled) {
        if (addonId != null) {
            addons.put(addonId, enabled);
        }
    }

    static synchronized void log(String line) {
        if (line == null) {
            line = "null";
        }
        log.add(line);
        if (log.size() > MAX_LOG_LINES) {
            log.remove(0);
        }
    }

    /** Logging follows the "logSdcard" option, read when the app calls setLoggingEnabled(). */
    static synchronized void applyLoggingOption() {
        String v = options.get("logSdcard");
        loggingEnabled = v != null && (v.equals("1") || v.equalsIgnoreCase("true")
                || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes"));
    }

    // === the saved data file

    static File dataFile() {
        Context app = RuntimeEnvironment.getApplication();
        return new File(app.getFilesDir(), DATA_FILE);
    }

    static synchronized boolean save() {
        Xml.Element root = new Xml.Element("softphone");
        if (defaultAccountId != null) {
            root.attributes.put("default", defaultAccountId);
        }
        for (Map.Entry<String, String> o : options.entrySet()) {
            root.add("option", o.getValue()).attributes.put("key", o.getKey());
        }
        for (Map.Entry<String, Boolean> a : addons.entrySet()) {
            Xml.Element e = root.add("addon", null);
            e.attributes.put("id", a.getKey());
            e.attributes.put("enabled", a.getValue() ? "1" : "0");
        }
        for (Account a : accounts.values()) {
            Xml.Element e = root.add("account", null);
            e.attributes.put("id", a.id);
            e.attributes.put("type", a.type);
            for (Map.Entry<String, String> p : a.props.entrySet()) {
                e.add(p.getKey(), p.getValue());
            }
        }
        File file = dataFile();
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(root.outer().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log("savePersistentData: " + e);
            return false;
        } finally {
            close(out);
        }
    }

    /** Replaces options, add-ons and accounts with the saved ones; false when nothing is saved. */
    static synchronized boolean load() {
        File file = dataFile();
        if (!file.isFile()) {
            return false;
        }
        InputStream in = null;
        String xml;
        try {
            in = new FileInputStream(file);
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("load persistent data: " + e);
            return false;
        } finally {
            close(in);
        }
        Xml.Element root = Xml.parse(xml);
        if (root == null) {
            log("load persistent data: " + DATA_FILE + " does not parse");
            return false;
        }
        options.clear();
        addons.clear();
        accounts.clear();
        for (Xml.Element e : root.children()) {
            if (e.name.equals("option")) {
                options.put(e.attributes.get("key"), e.text());
            } else if (e.name.equals("addon")) {
                addons.put(e.attributes.get("id"), "1".equals(e.attributes.get("enabled")));
            } else if (e.name.equals("account")) {
                Account a = new Account(e.attributes.get("id"));
                String type = e.attributes.get("type");
                if (type != null) {
                    a.type = type;
                }
                for (Xml.Element p : e.children()) {
                    a.props.put(p.name, p.text());
                }
                accounts.put(a.id, a);
            }
        }
        String def = root.attributes.get("default");
        defaultAccountId = def != null && accounts.containsKey(def) ? def : null;
        return true;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
