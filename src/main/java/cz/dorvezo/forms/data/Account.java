package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.settings.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * An account read from its XML, <account id=".." type=".."> with one child per property.
 */
public class Account {

    public String mId;
    public HashMap<String, Node> mMap;
    public boolean mDisabled;
    private String mType;

    /**
     * XML that does not parse leaves an account with no id and no properties.
     */
    public Account(String accountXml) {
        mMap = new HashMap<String, Node>();

        Tree tree = new Tree();

        if (accountXml == null || !tree.load(accountXml)) {
            return;
        }

        Map<String, String> attributes = tree.getAttributes();

        if (attributes != null) {
            mId = attributes.get("id");
            mType = attributes.get("type");
        }

        for (Tree child : tree.getChildren()) {
            mMap.put(child.getName(), new Node(child.getName(), child.getData()));
        }

        tree.delete();

        // Only the exact string "1" disables the account.
        Node disabled = mMap.get("disabled");
        mDisabled = disabled != null && "1".equals(disabled.getBasicValue());
    }

    public boolean isGsm() {
        return "gsm".equals(mType);
    }

    /**
     * Puts every entry of map2 into map, replacing entries of the same name, then lets
     * Settings.accountManagement adapt map before it is saved.
     */
    public static void add(HashMap<String, Node> map, HashMap<String, Node> map2) {
        map.putAll(map2);

        Settings.accountManagement.changeAccountSave(map);
    }
}
