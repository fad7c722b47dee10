/*
 * Adds account lookups to the engine's registration calls. The default account's id comes from
 * JNI, findAccountById parses an account's XML from JNI into a tree, and the voicemail and balance
 * records are read natively for an account id.
 */
package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone2.Tree;

/**
 * Per-account additions to Instance.
 */
public class InstanceEx extends Instance {

    static public class Registration extends Instance.Registration {

        static public String getDefaultAccountId() {
            return JNI.getDefaultAccountId();
        }

        /**
         * The account's XML as a tree, or null for an unknown id.
         */
        static public Tree findAccountById(String accountId) {
            if (accountId == null) {
                return null;
            }
            String xml = JNI.getAccount(accountId);
            if (xml == null) {
                return null;
            }
            Tree account = new Tree();
            // XML that fails to load also gives null, not an empty tree.
            return account.load(xml) ? account : null;
        }

        static public native Voicemail.Record getVoicemail(String accountId);
        static public native Balance.Record getBalance(String accountId);
    }
}
