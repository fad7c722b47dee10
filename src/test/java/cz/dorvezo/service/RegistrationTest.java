/*
 * Checks how the registration state reaches the status-bar notification and the dialer's provider
 * indicator as the network, the Wi-Fi setting, an account's incomingDisabled flag and the notify
 * and start-on-boot options change. The Remote helpers add accounts, report registration results
 * and expose the state and network that the tests assert. Each check idles the main looper first,
 * so that posted updates reach the notification before it is read.
 */
package cz.dorvezo.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.RegistrationState.Type;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.OtherSettingsActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.WiFiSettingsActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private SoftphoneApplication app;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        TestApp.reset();
        app = SoftphoneApplication.sInstance;
        // The shadow records what is posted to the application's own notification manager, so
        // notifications can be read back by id.
        nm = shadowOf(app.mNotificationManager);
    }

    /**
     * Makes a connected network of the given ConnectivityManager type the active one.
     */
    private void network(int type) {
        shadowOf(app.mConnectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void expect(int icon, String label) {
        // Idling first lets posted work update notification 0. The label is read by inflating its
        // RemoteViews and finding the state view.
        TestApp.idle();
        Notification n = nm.getNotification(0);
        assertEquals(icon, n.icon);
        assertEquals(label, ((TextView) n.contentView.apply(app, null).findViewById(R.id.state)).getText());
    }

    private void expect(Activity dialer, Type state, int indicator, int icon) {
        // The expected label is the registration_states entry at the state's ordinal, so that
        // array must list its texts in the same order as the Type enum.
        expect(icon, app.getResources().getStringArray(R.array.registration_states)[state.ordinal()]);
        assertEquals(state, Remote.registrationState());
        ImageView button = (ImageView) dialer.findViewById(R.id.dial_provider);
        assertEquals(indicator, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void defaultAccountRegistersUnlessWifiOnlyAndNotOnWifi() {
        Remote.addAccount("Home", "alice", "sip.example");
        network(ConnectivityManager.TYPE_MOBILE);
        Activity dialer = Robolectric.buildActivity(MainTabActivity.class).setup().get().getCurrentActivity();
        Robolectric.buildService(SoftphoneService.class).create();
        expect(dialer, Type.Registered, R.drawable.conn_indicator_inout, R.drawable.phonegreen2);
        // The account title is shown with a leading space.
        assertEquals(" Home", ((TextView) dialer.findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString());

        WiFiSettingsActivity wifi = Robolectric.buildActivity(WiFiSettingsActivity.class).setup().get();
        ((Spinner) wifi.findViewById(R.id.wi_fi_type)).setSelection(1);
        wifi.onBackPressed();
        // Position 1 of wi_fi_type, saved by leaving with Back, makes the mobile network no longer
        // enough, so the account unregisters and both the indicator and the icon change.
        expect(dialer, Type.NotRegistered, R.drawable.conn_indicator_out, R.drawable.phonegreen);

        network(ConnectivityManager.TYPE_WIFI);
        Softphone.manageConnection(app);
        expect(dialer, Type.Registered, R.drawable.conn_indicator_inout, R.drawable.phonegreen2);
        assertEquals(NetworkType.Type.Wifi, Remote.network());
        // With no active network at all, manageConnection drops the registration again.
        shadowOf(app.mConnectivityManager).setActiveNetworkInfo(null);
        Softphone.manageConnection(app);
        expect(dialer, Type.NotRegistered, R.drawable.conn_indicator_out, R.drawable.phonegreen);
    }

    private static void incomingDisabled(String id, String value) {
        // Rebuilds the account's map from the stored account, sets the flag, and writes it back
        // under the same id. The same value also goes to Remote.setBalance.
        HashMap<String, Node> map = new Account(JNI.getAccount(id)).mMap;
        map.put("incomingDisabled", new Node("incomingDisabled", value));
        JNI.createAccount(null, map, id, true, false, false, true);
        Remote.setBalance(id, value);
    }

    private void notify(boolean on) {
        OtherSettingsActivity other = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        ((CheckBox) other.findViewById(R.id.other_reboot_notify)).setChecked(on);
        other.onBackPressed();
    }

    @Test
    public void notificationShowsTheStateWhileOn() {
        // With auto-registration off, the account stays in Registering until registrationResult is
        // called. This lets each icon be checked in turn: yellow2 and yellow while registering,
        // green and green2 once registered, depending on incomingDisabled.
        Remote.setAutoRegistration(false);
        SoftphoneApplication.start();
        ServiceController<SoftphoneService> service = Robolectric.buildService(SoftphoneService.class).create();
        expect(R.drawable.phonered, "No account");
        Notification n = nm.getNotification(0);
        assertEquals("Softphone", ((TextView) n.contentView.apply(app, null).findViewById(R.id.name)).getText());
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        String id = Remote.addAccount("A", "a", "sip.example");
        Softphone.manageConnection(app);
        expect(R.drawable.phoneyellow2, "Registering");
        incomingDisabled(id, "1");
        expect(R.drawable.phoneyellow, "Registering");
        Remote.registrationResult(true);
        expect(R.drawable.phonegreen, "Registered");
        incomingDisabled(id, "0");
        expect(R.drawable.phonegreen2, "Registered");
        Remote.registrationResult(false);
        expect(R.drawable.phonered, "Registration failed");

        // With notify off, a new registration result posts nothing, and a recreated service posts
        // nothing either. Turning notify back on shows the current state, and destroying the
        // service removes the notification.
        notify(false);
        Remote.registrationResult(true);
        TestApp.idle();
        assertNull(nm.getNotification(0));
        service.destroy();
        service = Robolectric.buildService(SoftphoneService.class).create();
        assertNull(nm.getNotification(0));
        notify(true);
        expect(R.drawable.phonegreen2, "Registered");
        service.destroy();
        assertNull(nm.getNotification(0));
    }

    @Test
    public void startAfterRebootStartsTheSoftphoneOnBoot() {
        Remote.addAccount("Home", "alice", "sip.example");
        Intent service = null;
        // The first pass saves start-on-boot as off and the second as on. reset() between them
        // clears static state the way a reboot would, so the boot broadcast starts the service
        // only when the option is on.
        for (boolean start : new boolean[] { false, true }) {
            OtherSettingsActivity other = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
            ((CheckBox) other.findViewById(R.id.other_reboot_start)).setChecked(start);
            other.onBackPressed();
            TestApp.reset();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            TestApp.idle();
            service = shadowOf(app).getNextStartedService();
            assertEquals(start, service != null);
        }
        assertFalse(SoftphoneApplication.running());
        // service is the intent kept from the last pass, where the option was on. Creating the
        // service from it is what first makes the app running and registers the account.
        Robolectric.buildService(SoftphoneService.class, service).create();
        assertTrue(SoftphoneApplication.running());
        assertEquals(Type.Registered, Remote.registrationState());
    }
}
