/*
 * Opens each settings screen under Robolectric, changes its controls and checks where the values
 * end up: engine options read back through JNI, shared preferences, system services (audio, device
 * policy, notifications, sensors), and the state and counters of Remote. Most screens save when
 * back is pressed, so tests change controls first and call onBackPressed before asserting; the
 * Wi-Fi screen is also shown saving when destroyed. setUp resets the test app and starts the
 * application. The helpers open an activity, take the next started intent from the application,
 * cast a view to a checkable button, or fetch a named preferences file.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.components.DialogSpinner;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Running application instance, used for its started-activity queue, system services and
     * preferences.
     */
    private SoftphoneApplication app;

    @Before
    public void setUp() {
        TestApp.reset();
        SoftphoneApplication.start();
        app = SoftphoneApplication.sInstance;
    }

    private static <T extends Activity> T open(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static CompoundButton box(Activity a, int id) {
        return (CompoundButton) a.findViewById(id);
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void preferencesOpenTheScreensOfTheBuild() {
        PreferencesActivity p = open(PreferencesActivity.class);
        int[] ids = { R.id.preferences_call_recording, R.id.preferences_sound, R.id.preferences_logging,
            R.id.preferences_other, R.id.preferences_wifi };
        Class<?>[] screens = { CallRecordingSettingsActivity.class, SoundSettingsActivity.class,
            LoggingSettingsActivity.class, OtherSettingsActivity.class, WiFiSettingsActivity.class };
        // The two arrays are paired by index: clicking the row ids[i] must start screens[i], read
        // from the application's queue of started activities.
        for (int i = 0; i < ids.length; i++) {
            p.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        assertEquals(View.GONE, p.findViewById(R.id.preferences_advanced).getVisibility());

        // The flags are set before a second screen is opened. On that screen the recording row is
        // hidden, and the advanced row is shown and opens AdvancedSettingsActivity.
        Settings.Features.Calls.recording = false;
        Settings.showAdvancedPreferences = true;
        p = open(PreferencesActivity.class);
        assertEquals(View.GONE, p.findViewById(R.id.preferences_call_recording_layout).getVisibility());
        p.findViewById(R.id.preferences_advanced).performClick();
        assertEquals(AdvancedSettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void soundRingtoneChooserBarsAndOptionsSavedOnBack() {
        JNI.setOptionValue(SoundSettingsActivity.KEY_TONES, "1");
        JNI.setOptionValue(PreferenceKeys.MIC_VOLUME_BOOST, "-7");
        JNI.setOptionValue(PreferenceKeys.AUDIO_VOLUME_BOOST, "1");
        JNI.setOptionValue(SoundSettingsActivity.AEC_DELAY, "120");
        SoundSettingsActivity s = open(SoundSettingsActivity.class);
        SeekBar mic = s.findViewById(R.id.sound_settings_input_boost_seek_bar);
        SeekBar out = s.findViewById(R.id.sound_settings_output_boost_seek_bar);
        // Both boost bars show the stored boost plus 7: mic -7 becomes progress 0 and output 1
        // becomes 8. Going back the other way, progress 15 stores "8" and progress 3 gives -4.
        assertEquals(0, mic.getProgress());
        assertEquals(8, out.getProgress());
        mic.setProgress(15);
        out.setProgress(3);
        assertEquals("8", JNI.getOptionValue(PreferenceKeys.MIC_VOLUME_BOOST));
        assertEquals(-4, PreferenceKeys.getVolumeBoostPlayback());
        ((SeekBar) s.findViewById(R.id.sound_settings_output_volume_seek_bar)).setProgress(5);
        // The output volume bar sets the voice-call stream volume directly, so 5 on the bar reads
        // back as 5 from AudioManager.
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Every media source reports a length of 1000 ms and no preparation delay so previews can
        // start. The create listener keeps the latest player so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] preview = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> preview[0] = player);
        DialogSpinner ringtone = s.findViewById(R.id.ringtone);
        // Cancel, then OK. Picking item 1 starts a preview both times, either button ends it, and
        // only OK keeps the choice, so the position is 0 after cancel and 1 after OK.
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            ringtone.performClick();
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(chooser).clickOnItem(1);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview[0]).getState());
            chooser.getButton(button).performClick();
            TestApp.idle();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview[0]).getState());
            assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 1 : 0, ringtone.getSelectedItemPosition());
        }

        box(s, R.id.sound_settings_key_beep).setChecked(false);
        box(s, R.id.sound_settings_agc).setChecked(true);
        ((TextView) s.findViewById(R.id.sound_settings_latency)).setText("200");
        // Back saves all of this: the ringtone index to preferences, key beep as "0", AGC as "1",
        // BNS as "0" though it was never touched, the latency text as the AEC delay. The engine
        // also gets one settings-changed notice.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertEquals(1, prefs(SoundSettingsActivity.PREFERENCES).getInt(SoundSettingsActivity.PREFERENCE_RINGTONE, 0));
        assertEquals("0", JNI.getOptionValue(SoundSettingsActivity.KEY_TONES));
        assertEquals("1", JNI.getOptionValue(SoundSettingsActivity.AGC));
        assertEquals("0", JNI.getOptionValue(SoundSettingsActivity.BNS));
        assertEquals("200", JNI.getOptionValue(SoundSettingsActivity.AEC_DELAY));
        assertEquals(1, Remote.settingsChangedCount());
    }

    @Test
    public void otherLockOptionsDeviceAdminAndRebootNotification() {
        OtherSettingsActivity o = open(OtherSettingsActivity.class);
        CompoundButton prox = box(o, R.id.other_use_proximity_sensor);
        CompoundButton hw = box(o, R.id.other_use_hardware_lock);
        // Hardware lock stays disabled until lock-in-call is checked. Proximity stays disabled
        // while no proximity sensor exists; later in this test a screen opened after adding one
        // enables it.
        assertFalse(hw.isEnabled());
        box(o, R.id.other_lock_in_call).setChecked(true);
        assertTrue(hw.isEnabled());
        assertFalse(prox.isEnabled());

        // Checking hardware lock requests device-admin rights for DeviceAdmin; once that admin is
        // marked active, unchecking removes it.
        hw.setChecked(true);
        Intent admin = next();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        ComponentName who = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceAdmin.class.getName(), who.getClassName());
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(who);
        hw.setChecked(false);
        assertFalse(dpm.isAdminActive(who));

        box(o, R.id.other_reboot_start).setChecked(true);
        box(o, R.id.other_reboot_notify).setChecked(true);
        // On back, hardware lock is saved as "0" because it ended unchecked, and rebootStart is
        // also written to BOOT_RECEIVER_PREFERENCES. The notify option posts notification id 0,
        // and turning it off later removes that notification again.
        o.onBackPressed();
        assertEquals("1", JNI.getOptionValue(OtherSettingsActivity.LOCK_CALL_SCREEN));
        assertEquals("0", JNI.getOptionValue(OtherSettingsActivity.HARDWARE_LOCK));
        assertEquals("1", JNI.getOptionValue("rebootStart"));
        assertEquals("1", JNI.getOptionValue("rebootNotify"));
        assertTrue(prefs("BOOT_RECEIVER_PREFERENCES").getBoolean("rebootStart", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));

        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        o = open(OtherSettingsActivity.class);
        assertTrue(box(o, R.id.other_use_proximity_sensor).isEnabled());
        box(o, R.id.other_reboot_notify).setChecked(false);
        o.onBackPressed();
        assertFalse(prefs("BOOT_RECEIVER_PREFERENCES").getBoolean("rebootNotify", true));
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void wifiOnlyChoiceSavedAndConnectionManaged() {
        // An account exists so that changes in registration state can be observed.
        Remote.addAccount("Work", "alice", "sip.example");
        WiFiSettingsActivity w = open(WiFiSettingsActivity.class);
        Spinner type = w.findViewById(R.id.wi_fi_type);
        assertEquals(0, type.getSelectedItemPosition());
        // Position 1 is stored as WIFI_ONLY "on", and the account then ends up not registered.
        type.setSelection(1);
        w.onBackPressed();
        assertEquals("on", JNI.getOptionValue(WiFiSettingsActivity.WIFI_ONLY));
        assertEquals(RegistrationState.Type.NotRegistered, Remote.registrationState());

        ActivityController<WiFiSettingsActivity> c = Robolectric.buildActivity(WiFiSettingsActivity.class).setup();
        type = c.get().findViewById(R.id.wi_fi_type);
        assertEquals(1, type.getSelectedItemPosition());
        type.setSelection(0);
        // Destroying the screen saves too: position 0 stores "off", the network becomes mobile and
        // the account registers again.
        c.pause().stop().destroy();
        assertEquals("off", JNI.getOptionValue(WiFiSettingsActivity.WIFI_ONLY));
        assertEquals(NetworkType.Type.Mobile, Remote.network());
        assertEquals(RegistrationState.Type.Registered, Remote.registrationState());
    }

    @Test
    public void loggingChoiceIsWhatTheApplicationReadsAtStart() {
        LoggingSettingsActivity l = open(LoggingSettingsActivity.class);
        assertFalse(box(l, R.id.logging_log_to_file).isChecked());
        box(l, R.id.logging_log_to_file).setChecked(true);
        l.onBackPressed();
        // Logging to file is stored as logSdcard "1" and turns logging on in Remote.
        assertEquals("1", JNI.getOptionValue("logSdcard"));
        assertTrue(Remote.isLoggingEnabled());

        // After each reset, both onCreate on the existing instance and a fresh start read the
        // saved choice, so the logging flag is true either way.
        TestApp.reset();
        app.onCreate();
        assertTrue(Settings.loggingEnabled);
        TestApp.reset();
        SoftphoneApplication.start();
        assertTrue(Settings.loggingEnabled);
    }

    @Test
    public void callRecordingAndAdvancedOptionsTakeEffect() {
        CallRecordingSettingsActivity r = open(CallRecordingSettingsActivity.class);
        // The auto-record choice survives reopening the screen. With auto-answer on, a new call
        // through the account is recording.
        box(r, R.id.call_recording_auto).setChecked(true);
        r.onBackPressed();
        assertTrue(box(open(CallRecordingSettingsActivity.class), R.id.call_recording_auto).isChecked());
        String account = Remote.addAccount("Work", "alice", "sip.example");
        Remote.setAutoAnswer(true);
        String call = Softphone.Calls.callWithAccountId(account, NetworkType.Type.Wifi, "123");
        assertEquals(RecordState.Type.Recording, Softphone.Calls.getRecordState(call));

        // The user agent is shown from the engine option and written back on back. The two back
        // presses in this test, on the recording and advanced screens, bring the settings-changed
        // count to 2.
        JNI.setOptionValue("userAgent", "Phone/1");
        AdvancedSettingsActivity a = open(AdvancedSettingsActivity.class);
        TextView agent = a.findViewById(R.id.advanced_user_agent);
        assertEquals("Phone/1", agent.getText().toString());
        agent.setText("Phone/2");
        a.onBackPressed();
        assertEquals("Phone/2", JNI.getOptionValue("userAgent"));
        assertEquals(2, Remote.settingsChangedCount());
    }
}
