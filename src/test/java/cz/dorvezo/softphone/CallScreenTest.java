/*
 * Robolectric tests of the call screen and of the quick-dial and history tabs, driven through
 * stubs.Remote, which plays the far end. Outgoing calls begin with Contact.call and incoming ones
 * with Remote.incomingCall; either way the application starts a CallActivity intent, which open()
 * turns into an activity. Assertions read the first call row through texts() and the visible
 * action buttons through shown(). Two shadows change platform behaviour: AsyncLookup runs contact
 * queries at once but delivers them on a later main-looper turn, and StreamVolume makes volume
 * steps change one stream only. setUp adds one account, "Office", and records every media player
 * created in mPlayer.
 */
package cz.dorvezo.softphone;

import static android.media.AudioManager.STREAM_RING;
import static android.media.AudioManager.STREAM_VOICE_CALL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * The caller's number for incoming calls; contact providers match it against the last path
     * segment of the lookup URI.
     */
    private static final String NUMBER = "+420777111222";
    private Application mApp;
    private String mAccount;
    /**
     * Controller of the last opened call screen, kept so tests can recreate it or tear it down.
     */
    private ActivityController<CallActivity> mCall;
    /**
     * The shadow of the most recently created MediaPlayer. It stays null until ringing creates a
     * player, and each new player replaces it.
     */
    private ShadowMediaPlayer mPlayer;

    /** Delivers lookups later on the main thread, as the platform's worker thread does. */
    @Implements(AsyncQueryHandler.class)
    public static class AsyncLookup {
        @RealObject AsyncQueryHandler mHandler;

        @Implementation
        protected void startQuery(int token, Object cookie, Uri uri, String[] p, String s, String[] a, String o) {
            // Runs the query right away through the application's content resolver, so it reaches
            // any provider a test has registered.
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, p, s, a, o);
            // Posting to the main looper means the result arrives only when the looper next runs,
            // after the screen's first layout. onQueryComplete is protected, so it is called by
            // reflection with its exact parameter types.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(mHandler, "onQueryComplete",
                    ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie), ClassParameter.from(Cursor.class, c)));
        }
    }

    /** Robolectric's own adjustStreamVolume sets every stream at once. */
    @Implements(AudioManager.class)
    public static class StreamVolume extends ShadowAudioManager {
        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // Adds the direction to this stream alone, so raising ring volume from 3 gives 4 while
            // the voice-call stream stays put.
            setStreamVolume(stream, getStreamVolume(stream) + direction, flags);
        }
    }

    @Before
    public void setUp() {
        TestApp.reset();
        mApp = RuntimeEnvironment.getApplication();
        mAccount = Remote.addAccount("Office", "alice", "sip.example.org");
        // Every data source gets an empty MediaInfo, so the ringer can set any URI without a real
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((p, s) -> mPlayer = s);
    }

    /**
     * Consumes the application's next started intent, so it must follow whatever started the call
     * screen. idle() then lets posted updates reach the views.
     */
    private CallActivity open() {
        mCall = Robolectric.buildActivity(CallActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        TestApp.idle();
        return mCall.get();
    }

    private CallActivity dial(String number) {
        Contact.call(mApp, number);
        return open();
    }

    private CallActivity ring(String name) {
        SoftphoneApplication.start();
        Remote.incomingCall(NUMBER, name);
        TestApp.idle();
        return open();
    }

    /**
     * Joins the texts of the given ids in the first call row with '|', and substring(1) drops the
     * leading bar; for example, name and state give "Bob|Incoming call".
     */
    private static String texts(CallActivity a, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append('|').append(((TextView) a.getListView().getChildAt(0).findViewById(id)).getText());
        }
        return b.substring(1);
    }

    /**
     * Lists the labels of the visible buttons in a fixed order, each followed by a comma, such as
     * "Answer,Ignore,Reject,", so a hidden button simply drops out of the string.
     */
    private static String shown(CallActivity a) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] { R.id.answer, R.id.ignore, R.id.reject, R.id.retry, R.id.close, R.id.hangup }) {
            View v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                b.append(((TextView) v).getText()).append(',');
            }
        }
        return b.toString();
    }

    private static void click(CallActivity a, int id) {
        // the pager first: a call row has its own R.id.record
        View v = a.findViewById(R.id.pager).findViewById(id);
        (v != null ? v : a.findViewById(id)).performClick();
        // Lets the state changes the click posts reach the screen before the caller asserts.
        TestApp.idle();
    }

    @Test
    public void outgoingCall() {
        Remote.setBalance(mAccount, "5.00 EUR");
        CallActivity a = dial("+420123456789");
        String id = Remote.lastPlacedCallId();
        assertEquals("+420123456789", Remote.lastPlacedNumber());
        assertEquals("+420123456789|Office|CZE|Ringing|5.00 EUR", texts(a, R.id.name, R.id.account, R.id.country, R.id.state, R.id.balance));
        assertEquals("Hang up,", shown(a));
        // The rebuilt screen uses the same intent and must attach to the existing call; it must
        // not dial again, so only the first id remains.
        mCall.recreate();
        a = mCall.get();
        TestApp.idle();
        assertEquals(Arrays.asList(id), Remote.callIds());

        Remote.answer(id);
        // Advances the clock 75 s. run() refreshes the row directly, so the duration reads 01:15.
        TestApp.idleFor(75000);
        a.run();
        assertEquals("Connected|01:15|G.711 A-law", texts(a, R.id.state, R.id.duration, R.id.codec));
        // Once a rate is set, it takes the balance's place in the same field.
        Remote.setCallRate(id, "0.10 EUR/min");
        TestApp.idle();
        assertEquals("0.10 EUR/min", texts(a, R.id.balance));

        click(a, R.id.hangup);
        // Five more seconds pass after hang-up, but the duration stays at 01:15, so the timer
        // stops when the call ends.
        TestApp.idleFor(5000);
        a.run();
        assertEquals("Call ended|01:15", texts(a, R.id.state, R.id.duration));
        click(a, R.id.main);
        assertEquals(MainTabActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The call is dropped from the list only after the screen is destroyed, not when it
        // finishes.
        mCall.pause().stop().destroy();
        assertEquals(Collections.emptyList(), Remote.callIds());
    }

    @Test
    public void busyCallOffersRetryAndClose() {
        CallActivity a = dial("777");
        String first = Remote.lastPlacedCallId();
        Remote.busy(first);
        TestApp.idle();
        assertEquals("Busy", texts(a, R.id.state));
        assertEquals("Retry,Close,", shown(a));

        // Retry places a new call that replaces the busy one, so only the second id remains and
        // the screen goes back to Ringing with Hang up.
        click(a, R.id.retry);
        String second = Remote.lastPlacedCallId();
        assertEquals(Arrays.asList(second), Remote.callIds());
        assertEquals("777|Ringing", texts(a, R.id.name, R.id.state));
        assertEquals("Hang up,", shown(a));

        Remote.fail(second);
        TestApp.idle();
        assertEquals("Failed", texts(a, R.id.state));
        click(a, R.id.close);
        assertTrue(a.isFinishing());
        assertEquals(Collections.emptyList(), Remote.callIds());
    }

    @Test
    public void gvAccountCallShowsDialogInstead() {
        // With account type "gv", CallActivity finishes during create, yet the number is still
        // sent through Remote. A DialogActivity with extra dialog 2 then shows
        // R.string.dialog_gv_call.
        Remote.setAccountType(mAccount, "gv");
        Contact.call(mApp, "777");
        assertTrue(Robolectric.buildActivity(CallActivity.class, shadowOf(mApp).getNextStartedActivity()).create().get().isFinishing());
        assertEquals("777", Remote.lastPlacedNumber());
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("dialog", 0));
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.dialog_gv_call), shadowOf(dialog).getMessage().toString());
    }

    @Test
    @Config(shadows = StreamVolume.class)
    public void incomingCallRingsUntilAnswered() {
        // Sets the Sound preference Ringtone to 1 and both streams to volume 3, so each volume key
        // step can be checked against a known start.
        mApp.getSharedPreferences("Sound", 0).edit().putInt("Ringtone", 1).commit();
        AudioManager am = mApp.getSystemService(AudioManager.class);
        am.setStreamVolume(STREAM_RING, 3, 0);
        am.setStreamVolume(STREAM_VOICE_CALL, 3, 0);
        CallActivity a = ring("Bob");
        assertEquals("Bob|Incoming call", texts(a, R.id.name, R.id.state));
        assertEquals("Answer,Ignore,Reject,", shown(a));
        // No player exists at first; one is created and playing by 500 ms. With this preference
        // its source URI is null, while without it the source is the default ringtone URI.
        assertNull(mPlayer);
        TestApp.idleFor(500);
        assertTrue(mPlayer.isReallyPlaying());
        assertNull(mPlayer.getSourceUri());
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        // While ringing, volume up moves only the ring stream, from 3 to 4.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(4, am.getStreamVolume(STREAM_RING));

        click(a, R.id.answer);
        assertFalse(mPlayer.isReallyPlaying());
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
        assertEquals("Connected", texts(a, R.id.state));
        assertEquals("Hang up,", shown(a));
        // After answering, volume down moves the voice-call stream from 3 to 2, and the ring
        // stream stays at 4.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(2, am.getStreamVolume(STREAM_VOICE_CALL));
        assertEquals(4, am.getStreamVolume(STREAM_RING));
    }

    @Test
    public void incomingCallIgnoredRejectedOrGivenUp() {
        // a call that stopped ringing before its screen opened is closed
        SoftphoneApplication.start();
        Remote.incomingCall(NUMBER, null);
        TestApp.idle();
        Remote.hangUp(Remote.lastIncomingCallId());
        // The far end hung up before the screen opened, so CallActivity finishes during create and
        // no call is left.
        assertTrue(Robolectric.buildActivity(CallActivity.class, shadowOf(mApp).getNextStartedActivity()).create().get().isFinishing());
        assertEquals(Collections.emptyList(), Remote.callIds());

        CallActivity a = ring(null);
        TestApp.idleFor(500);
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, mPlayer.getSourceUri());
        click(a, R.id.ignore);
        assertFalse(mPlayer.isReallyPlaying());
        // Ignore stops the ringer but keeps the call. With no name, the number is shown, and only
        // Answer and Reject stay visible.
        assertEquals(NUMBER + "|Ignored", texts(a, R.id.name, R.id.state));
        assertEquals("Answer,Reject,", shown(a));
        click(a, R.id.reject);
        assertEquals("Call ended", texts(a, R.id.state));
        mCall.pause().stop().destroy();

        // the ringer outlives the screen until the caller gives up
        a = ring(null);
        TestApp.idleFor(500);
        click(a, R.id.main);
        mCall.pause().stop().destroy();
        assertTrue(mPlayer.isReallyPlaying());
        Remote.hangUp(Remote.lastIncomingCallId());
        TestApp.idle();
        assertFalse(mPlayer.isReallyPlaying());
    }

    /** The phone's contacts: a test gives the query. */
    private abstract static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    @Config(shadows = AsyncLookup.class)
    public void callerFoundInContacts() {
        ShadowContentResolver.registerProviderInternal("contacts", new Contacts() {
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                // The row's values follow the projection the app asks for. The contact name
                // replaces the name Remote gave, type 2 is shown as the label "Mobile", and the
                // last column is the ringtone URI the player loads.
                MatrixCursor c = new MatrixCursor(p);
                if (u.getLastPathSegment().equals(NUMBER)) {
                    c.addRow(new Object[] { 7, 7, "Bob Smith", 2, null, NUMBER, "content://media/internal/audio/media/9" });
                }
                return c;
            }
        });
        CallActivity a = ring("bob");
        assertEquals("Bob Smith|Mobile", texts(a, R.id.name, R.id.label));
        assertEquals(Uri.parse("content://media/internal/audio/media/9"), mPlayer.getSourceUri());
        assertTrue(mPlayer.isReallyPlaying());
    }

    /**
     * Builds a new MainTabActivity on every call and returns the activity of the tab with the
     * given tag.
     */
    private static Activity tab(String id) {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        tabs.getTabHost().setCurrentTabByTag(id);
        return tabs.getCurrentActivity();
    }

    @Test
    public void quickDialTabCallsStarredContactsWithNumbers() {
        // With no contacts provider registered yet, the empty view is shown.
        assertEquals(View.VISIBLE, tab(MainTabActivity.QUICK_DIAL_ID).findViewById(R.id.quick_dial_empty).getVisibility());

        SQLiteDatabase people = SQLiteDatabase.create(null);
        people.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, primary_phone INTEGER, starred INTEGER)");
        // Of the four people, Zoe and Ann are starred with numbers, Bob is starred without a
        // number and Cy is not starred. Only Ann and Zoe appear, after child 0, with Ann first
        // even though Zoe was inserted first.
        people.execSQL("INSERT INTO people VALUES (1, 'Zoe', '111', 1, 1), (2, 'Ann', '222', 2, 1), (3, 'Bob', NULL, NULL, 1), (4, 'Cy', '444', 4, 0)");
        ShadowContentResolver.registerProviderInternal("contacts", new Contacts() {
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                // the call screen's lookup of the caller finds no one
                return u.getPath().equals("/people") ? people.query("people", p, s, a, null, null, o) : new MatrixCursor(p);
            }
        });
        Activity q = tab(MainTabActivity.QUICK_DIAL_ID);
        ViewGroup table = q.findViewById(R.id.quick_dial_table);
        assertEquals(View.GONE, q.findViewById(R.id.quick_dial_empty).getVisibility());
        assertEquals(3, table.getChildCount());
        assertEquals("Ann\n222|Zoe\n111", ((TextView) table.getChildAt(1)).getText() + "|" + ((TextView) table.getChildAt(2)).getText());
        // Tapping Zoe's entry starts a call to 111.
        table.getChildAt(2).performClick();
        open();
        assertEquals("111", Remote.lastPlacedNumber());
    }

    @Test
    public void historyTabListsEndedCallsNewestFirstAndCallsBack() {
        // Records an outgoing call answered for 75 s, then, one second later, an incoming call
        // from Bob that is rejected.
        dial("777");
        String id = Remote.lastPlacedCallId();
        Remote.answer(id);
        TestApp.idleFor(75000);
        Remote.hangUp(id);
        mCall.pause().stop().destroy();
        TestApp.idleFor(1000);
        click(ring("Bob"), R.id.reject);
        mCall.pause().stop().destroy();

        // The history rows below were recorded before this reset, so they must survive it.
        TestApp.reset();
        ListView list = ((HistoryListActivity) tab(MainTabActivity.HISTORY_ID)).getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String when = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            // The regex drops everything up to the first double space and puts a comma there; a
            // row with no double space becomes just ",". So "…  01:15" yields ",01:15", and the
            // rejected call yields ",".
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(when.replaceFirst(".*?(  |$)", ",")).append('|');
        }
        assertEquals("Bob,|777,01:15|", rows.toString());
        // Tapping the older row dials 777 again under a new call id.
        list.performItemClick(null, 1, 0);
        open();
        assertEquals("777", Remote.lastPlacedNumber());
        assertNotEquals(id, Remote.lastPlacedCallId());
    }

    @Test
    public void inCallControls() {
        JNI.setOptionValue("micVolumeBoost", "-3");
        Remote.setAutoAnswer(true);
        CallActivity a = dial("777");
        String id = Remote.lastPlacedCallId();
        SeekBar in = (SeekBar) a.findViewById(R.id.input_boost_seek_bar);
        // The seek bar shows boost plus 7. A stored -3 appears as 4, progress 15 is stored as 8,
        // and progress 0 is stored as -7. The stored values are written to the data file.
        assertEquals(4, in.getProgress());
        in.setProgress(15);
        ((SeekBar) a.findViewById(R.id.output_boost_seek_bar)).setProgress(0);
        assertEquals("8|-7", JNI.getOptionValue("micVolumeBoost") + "|" + JNI.getOptionValue("audioVolumeBoost"));
        assertTrue(Remote.dataFile().isFile());

        click(a, R.id.mute);
        click(a, R.id.speaker);
        assertTrue(Softphone.Audio.isMute());
        assertTrue(mApp.getSystemService(AudioManager.class).isSpeakerphoneOn());

        click(a, R.id.hold);
        // The local hold comes first, then the far end also holds and the state shows "On hold".
        // Releasing the local hold while the far end still holds shows "Placed on hold".
        Remote.holdByRemote(id, true);
        TestApp.idle();
        assertEquals("On hold", texts(a, R.id.state));
        click(a, R.id.hold);
        assertEquals("Placed on hold", texts(a, R.id.state));

        View mark = a.getListView().getChildAt(0).findViewById(R.id.record);
        CheckedTextView recording = (CheckedTextView) mark.findViewById(R.id.recording);
        assertEquals(View.INVISIBLE, mark.getVisibility());
        // The mark is invisible until recording starts. It is visible and checked after 3 s, then
        // unchecked when recording stops 3 s later, and the recorded time reads 00:03.
        click(a, R.id.record);
        TestApp.idleFor(3000);
        a.run();
        assertTrue(mark.getVisibility() == View.VISIBLE && recording.isChecked());
        click(a, R.id.record);
        TestApp.idleFor(3000);
        a.run();
        assertFalse(recording.isChecked());
        assertEquals("00:03", texts(a, R.id.recorded));

        click(a, R.id.keypad);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        View five = a.findViewById(R.id.keypad_5);
        // ACTION_DOWN on key 5 turns the tone on and ACTION_UP turns it off, and exactly one
        // digit, 5, is sent.
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(Remote.isDtmfOn());
        five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(Remote.isDtmfOn());
        assertEquals("5", Remote.dtmfDigits());
    }

    @Test
    public void callAudioRunsWhileEstablished() throws Exception {
        CallActivity a = dial("777");
        assertFalse(Remote.isVoiceUnitRunning());
        Remote.answer(Remote.lastPlacedCallId());
        // Audio runs on real threads, so this waits up to 250 × 20 ms, or 5 s, for the first
        // received frame.
        for (int i = 0; i < 250 && Remote.framesReceived() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(Remote.framesSent() > 0 && Remote.framesReceived() > 0);
        click(a, R.id.hangup);
        assertFalse(Remote.isVoiceUnitRunning());
        // After hang-up the voice unit is stopped, and the sent-frame count stays the same over
        // the next 100 ms.
        long sent = Remote.framesSent();
        Thread.sleep(100);
        assertEquals(sent, Remote.framesSent());
    }

    @Test
    public void screenLocksWhenIdle() {
        JNI.setOptionValue("lockCallScreen", "1");
        Remote.setAutoAnswer(true);
        CallActivity a = dial("777");
        View lock = a.findViewById(R.id.call_locked_layout);
        a.run();
        assertEquals(View.GONE, lock.getVisibility());
        // Setting the last button click to 0 makes it look long past, so the next run() shows the
        // lock layout. The hang-up then hides it again.
        ReflectionHelpers.setStaticField(CallActivity.class, "sLastButtonClick", 0L);
        a.run();
        assertEquals(View.VISIBLE, lock.getVisibility());
        Remote.hangUp(Remote.lastPlacedCallId());
        TestApp.idle();
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void proximityLocksThroughDeviceAdmin() {
        JNI.setOptionValue("lockCallScreen", "1");
        JNI.setOptionValue("proximitySensor", "1");
        JNI.setOptionValue("hardwareLock", "1");
        SensorManager sm = mApp.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor's maximum range is 1, so the value 0 acts as near and values of 1 or more act
        // as far.
        shadowOf(sensor).setMaximumRange(1);
        shadowOf(sm).addSensor(sensor);
        IntConsumer distance = d -> shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { d }).build());
        shadowOf(mApp.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(mApp, DeviceAdmin.class));
        Remote.setAutoAnswer(true);
        View lock = dial("777").findViewById(R.id.call_locked_layout);

        // With the device admin active, near locks the keyguard and far acquires a wake lock
        // exactly once.
        distance.accept(0);
        assertTrue(mApp.getSystemService(KeyguardManager.class).isKeyguardLocked());
        distance.accept(1);
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        // Once the admin is deactivated, near shows the in-app lock layout instead, and a far
        // reading of 5 hides it.
        DeviceAdmin.deactivate(mApp);
        distance.accept(0);
        assertEquals(View.VISIBLE, lock.getVisibility());
        distance.accept(5);
        assertEquals(View.GONE, lock.getVisibility());
    }
}
