// Stand-in for the native softphone library, for Robolectric: natives of cz.dorvezo.jni.JNI
// (options, accounts, log, add-ons, DTMF, HTTPS, small helpers).
package stubs;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = JNI.class, isInAndroidSdk = false)
public class ShadowJNI {

    public static final String APPLICATION_ID = "cz.dorvezo.softphone";
    public static final String G729_ADDON_ID = "g729";

    // === options and saved data

    @Implementation
    protected static String getOptionValue(String key) {
        return Store.getOption(key);
    }

    @Implementation
    protected static void setOptionValue(String key, String value) {
        Store.setOption(key, value);
    }

    @Implementation
    protected static void savePersistentData() {
        Store.save();
    }

    @Implementation
    protected static void triggerSettingsChanged() {
        Store.triggerSettingsChanged();
    }

    // === accounts

    @Implementation
    protected static String getAccount(String accountId) {
        return Store.getAccountXml(accountId);
    }

    @Implementation
    protected static String[] getAccounts() {
        return Store.getAccountsXml();
    }

    @Implementation
    protected static int getAccountCount() {
        return Store.getAccountCount();
    }

    @Implementation
    protected static String getDefaultAccountId() {
        return Engine.getDefaultAccountId();
    }

    @Implementation
    protected static void setDefaultAccountId(String id) {
        Engine.setDefaultAccountId(id);
    }

    @Implementation
    protected static int[] getEnabledAccounts() {
        return Store.getEnabledAccounts();
    }

    @Implementation
    protected static HashMap<String, String> getEmptyAccount() {
        return Store.getEmptyAccount();
    }

    /**
     * Stores the values (Node.getBasicValue) under accountId as a "sip" account; the template
     * (already merged into them by the app) and the flags are not used. Returns the id.
     */
    @Implementation
    protected static String createAccount(String accountTemplate, HashMap<String, Node> accountParameters,
            String accountId, boolean limitUpdate, boolean createNew, boolean loadPersistentData,
            boolean fillDefaultVasName) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (accountParameters != null) {
            for (Map.Entry<String, Node> e : accountParameters.entrySet()) {
                values.put(e.getKey(), e.getValue() == null ? "" : e.getValue().getBasicValue());
            }
        }
        return Engine.createAccount(values, accountId);
    }

    @Implementation
    protected static void deleteAccount(String accountId) {
        Engine.deleteAccount(accountId);
    }

    @Implementation
    protected static String getBalanceForAccount(String accountId) {
        return Engine.getBalanceString(accountId);
    }

    @Implementation
    protected static void unregisterAll() {
        Engine.unregister();
    }

    // === log

    @Implementation
    protected static void log2(String logString) {
        Store.log(logString);
    }

    @Implementation
    protected static void trafficLog(String str) {
        Store.log(str);
    }

    @Implementation
    protected static void setLoggingEnabled() {
        Store.applyLoggingOption();
    }

    // === product, add-ons, login

    @Implementation
    protected static String getApplicationId() {
        return APPLICATION_ID;
    }

    @Implementation
    protected static String getG729AddonId() {
        return G729_ADDON_ID;
    }

    @Implementation
    protected static void setAddonEnabled(String addonId, boolean enabled) {
        Store.setAddonEnabled(addonId, enabled);
    }

    /** The first 8 hex digits of the SHA-1 of the IMEI (UTF-8): stable per device. */
    @Implementation
    protected static String imeiLoginString(String imei) {
        String hex = sha1(String.valueOf(imei).getBytes(StandardCharsets.UTF_8));
        return hex.substring(0, 8);
    }

    static String sha1(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // === DTMF

    @Implementation
    protected static void dtmfOn(byte digit) {
        Engine.dtmfOn(digit);
    }

    @Implementation
    protected static void dtmfOff() {
        Engine.dtmfOff();
    }

    // === HTTPS (the shop's purchase server stand-in)

    @Implementation
    protected static boolean getHttps(String url, HttpsCallback callback) {
        return PurchaseServer.request(url, callback);
    }
}
