package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.R;

import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers shared by the activities.
 */
public class Util {

    /**
     * Options keep booleans as "1" and "0".
     */
    public static String boolean2String(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * "1", "true", "on" and "yes" (in any case) are true; everything else, null included, is
     * false.
     */
    public static boolean string2Boolean(String value) {
        if (value == null) {
            return false;
        }

        String v = value.trim();

        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on") || v.equalsIgnoreCase("yes");
    }

    /**
     * A boolean kept in the native option store; an unset option is false.
     */
    public static boolean getBooleanPreference(String key) {
        return string2Boolean(JNI.getOptionValue(key));
    }

    // === account form

    /**
     * Shows the new-account form. With finishActivity the activity is finished once an account
     * has been created.
     */
    public static void startWhitelableAccountDialog(Activity activity, boolean finishActivity) {
        createNewAccountDialog(activity, finishActivity).show();
    }

    /**
     * The new-account form: title, username, password and domain. OK with an empty username keeps
     * the form open; otherwise the account is created, saved and the connection set up again.
     */
    public static Dialog createNewAccountDialog(Activity activity) {
        return createNewAccountDialog(activity, false);
    }

    private static Dialog createNewAccountDialog(final Activity activity, final boolean finishActivity) {
        TableLayout table = new TableLayout(activity);
        table.setColumnStretchable(1, true);

        final EditText title = addFormRow(activity, table, R.string.account_form_name);
        final EditText username = addFormRow(activity, table, R.string.account_form_username);
        final EditText password = addFormRow(activity, table, R.string.account_form_password);
        final EditText domain = addFormRow(activity, table, R.string.account_form_domain);

        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        domain.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.account_form_title)
            .setView(table)
            // The OK listener is set in onShow, so that a refused form stays open.
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = username.getText().toString();

                        if (Settings.accountManagement.isUsernameEmpty(name)) {
                            Toast.makeText(activity, R.string.account_form_username_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        StringBuilder xml = new StringBuilder("<account>");
                        // Empty fields are left out, so the template's defaults apply to them.
                        appendSimpleXml(xml, "title", title.getText().toString());
                        appendSimpleXml(xml, "username", name);
                        appendSimpleXml(xml, "password", password.getText().toString());
                        appendSimpleXml(xml, "domain", domain.getText().toString());
                        xml.append("</account>");

                        JNI.createNewAccountFromSimpleXml(xml.toString());
                        JNI.savePersistentData();
                        Softphone.manageConnection(activity);

                        dialog.dismiss();

                        if (finishActivity) {
                            activity.finish();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    private static EditText addFormRow(Context context, TableLayout table, int label) {
        TableRow row = new TableRow(context);
        TextView tv = new TextView(context);
        tv.setText(label);
        EditText et = new EditText(context);
        et.setSingleLine(true);

        Settings.accountManagement.addEditTextToForm(row, et, tv);
        table.addView(row);

        return et;
    }

    private static void appendSimpleXml(StringBuilder xml, String tag, String value) {
        if (value == null || value.length() == 0) {
            return;
        }

        xml.append('<').append(tag).append('>');

        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);

            switch (c) {
                case '&':
                    xml.append("&amp;");
                    break;
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '"':
                    xml.append("&quot;");
                    break;
                case '\'':
                    xml.append("&apos;");
                    break;
                default:
                    xml.append(c);
            }
        }

        xml.append("</").append(tag).append('>');
    }

    // === network and calls

    /**
     * The kind of the active network; None when there is none or it is not connected.
     */
    public static NetworkType.Type getNetworkType() {
        if (SoftphoneApplication.sInstance == null || SoftphoneApplication.sInstance.mConnectivityManager == null) {
            return NetworkType.Type.None;
        }

        NetworkInfo info = SoftphoneApplication.sInstance.mConnectivityManager.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return NetworkType.Type.None;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.Type.Wifi;
        }

        return NetworkType.Type.Mobile;
    }

    /**
     * The first call, in group order, that waits for a transfer target; null when none does.
     */
    public static String getFirstCallBeeingTransfered() {
        for (int iGroup = 0; iGroup < Softphone.Calls.getGroupCount(); ++iGroup) {
            String groupId = Softphone.Calls.getGroup(iGroup);

            for (int iCall = 0; iCall < Softphone.Calls.getGroupSize(groupId); ++iCall) {
                String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);

                if (Softphone.Calls.isBeingTransferred(callId)) {
                    return callId;
                }
            }
        }

        return null;
    }

    public static void cancelAllTransfers() {
        String callId;

        while ((callId = getFirstCallBeeingTransfered()) != null) {
            Softphone.Calls.cancelTransfer(callId);
        }
    }

    /**
     * Unregisters every account, saves the data and stops the service.
     */
    public static void exitWithUnregisterAll() {
        JNI.unregisterAll();
        JNI.savePersistentData();

        Context context = SoftphoneApplication.sInstance;
        context.stopService(new Intent(context, SoftphoneService.class));
    }

    // === views

    /**
     * Sets the listener on view and on every view below it, except the given view and its
     * children.
     */
    public static void setOnKeyListenerToAll(View view, OnKeyListener listener, View except) {
        if (view == null || view == except) {
            return;
        }

        view.setOnKeyListener(listener);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); ++i) {
                setOnKeyListenerToAll(group.getChildAt(i), listener, except);
            }
        }
    }

    /**
     * Lets the tab host drive the activity's own back_to_call view too.
     */
    public static void setBackToCallView(Activity activity) {
        View view = activity.findViewById(R.id.back_to_call);
        Activity parent = activity.getParent();

        if (view != null && parent instanceof BackToCallTabActivity) {
            ((BackToCallTabActivity) parent).addBackToCallView(view);
        }
    }

    // === device

    public static boolean isProximitySensor() {
        SensorManager sm = (SensorManager) SoftphoneApplication.sInstance.getSystemService(Context.SENSOR_SERVICE);

        if (sm == null) {
            return false;
        }

        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_PROXIMITY);

        return sensors != null && !sensors.isEmpty();
    }

    public static boolean isEmulator(Context context) {
        if ("sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic")) {
            return true;
        }

        // The old emulators have no Android id.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) == null;
    }

    // === resources and account data

    /**
     * The raw resource as UTF-8 text; null when it cannot be read.
     */
    public static String readResource(int id) {
        InputStream in = null;

        try {
            in = SoftphoneApplication.sInstance.getResources().openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;

            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }

            return out.toString("UTF-8");
        } catch (IOException e) {
            JNI.log2("readResource(" + id + ") " + e.toString());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The value of key; null when the key is missing or its value is empty.
     */
    public static String get(Map<String, Node> map, String key) {
        Node node = map.get(key);

        if (node == null) {
            return null;
        }

        String value = node.getBasicValue();

        if (value == null || value.length() == 0) {
            return null;
        }

        return value;
    }

    /**
     * A new, unique account id.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static HashMap<String, Node> convertMap(HashMap<String, String> map) {
        HashMap<String, Node> result = new HashMap<String, Node>();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.put(entry.getKey(), new Node(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    /**
     * Reads the template plist (<plist><dict><key>name</key><string>default</string>...) and
     * puts each default into map where map has no non-empty value for that key.
     */
    public static void addPropsToDefaultValues(Tree template, Map<String, Node> map) {
        Tree dict = "dict".equals(template.getName()) ? template : template.getFirstChild("dict");

        if (dict == null) {
            return;
        }

        String key = null;

        for (Tree child : dict.getChildren()) {
            String name = child.getName();

            if (name.equals("key")) {
                key = child.getData();
                continue;
            }

            if (key == null) {
                continue;
            }

            String value;

            if (name.equals("true")) {
                value = "1";
            } else if (name.equals("false")) {
                value = "0";
            } else {
                value = child.getData();
            }

            if (value == null) {
                value = "";
            }

            Node node = map.get(key);

            if (node == null || node.getBasicValue() == null || node.getBasicValue().length() == 0) {
                map.put(key, new Node(key, value));
            }

            key = null;
        }
    }
}
