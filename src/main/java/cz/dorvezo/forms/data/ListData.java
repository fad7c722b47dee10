/*
 * Rebuilds two account lists for display from the native account store. Each account id from JNI
 * is loaded, and its title, incoming-disabled flag, default status and GSM type are read. The
 * result goes to the enabled or disabled list according to the account's disabled flag.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;

import java.util.List;

public class ListData {

    public ListData(String id, boolean incomingDisabled, String title, boolean def, boolean GSM) {
        super();
        mId = id;
        mIncomingDisabled = incomingDisabled;
        mTitle = title;
        mDef = def;
        mGSM = GSM;
    }

    public String mId;
    public String mTitle;
    public boolean mDef;
    public boolean mGSM;
    public boolean mIncomingDisabled;


    public static void fillLists(List<ListData> enabled, List<ListData> disabled) {

        // Both lists are cleared first, so any entries the caller put in them are lost.
        enabled.clear();
        disabled.clear();

        String[] ids = JNI.getAccounts();

        for (int i = 0; i < ids.length; ++i) {

            Account a = new Account(ids[i]);

            String title = null;
            Node node = a.mMap.get("title");

            if (node != null) {
                title = node.getBasicValue();
            }

            if (title == null) {
                // A missing title node or value shows as three question marks.
                title = "???";
            }

            String incommingDisabledString = null;
            boolean incommingDisabled = false;
            node = a.mMap.get("incomingDisabled");

            if (node != null) {
                incommingDisabledString = node.getBasicValue();
            }

            // Only the exact string "1" marks incoming as disabled; any other value or a missing
            // node leaves it enabled.
            if (incommingDisabledString != null && incommingDisabledString.equals("1")) {
                incommingDisabled = true;
            }

            String id = a.mId;
            String defaultId = JNI.getDefaultAccountId();

            boolean def = false;

            if (id != null && defaultId != null) {
                def = defaultId.equals(id);
            }

            boolean gsm = a.isGsm();

            // GSM accounts are left out of both lists unless Settings.showGSMAccount is set.
            if (gsm && !Settings.showGSMAccount) {
                continue;
            }

            ListData ld = new ListData(a.mId, incommingDisabled, title, def, gsm);

            if (a.mDisabled) {
                disabled.add(ld);
            } else {
                enabled.add(ld);
            }
        }


    }


}
