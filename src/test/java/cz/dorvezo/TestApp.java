package cz.dorvezo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.DialerActivity;
import cz.dorvezo.softphone.MainTabActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's classes, and so their static state, from one test to the next, as
 * one long-lived process would. reset() puts that state back to a fresh process's.
 */
public final class TestApp {

    private static final Class<?>[] SETTINGS = {
        Settings.class, Settings.Features.Calls.class, Settings.Show.Calls.class };
    private static Map<Field, Object> sDefaults;

    private TestApp() {
    }

    public static void reset() {
        // A call screen that a test left open keeps its java.util.Timer, which would post to this
        // test's main looper: cancel it as Timer.cancel() does.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = ReflectionHelpers.getField(thread, "queue");
                synchronized (queue) {
                    ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            }
        }
        ReflectionHelpers.setStaticField(SoftphoneApplication.class, "sRunning", false);
        ReflectionHelpers.setStaticField(MainTabActivity.class, "showNewAccountDialog", true);
        ReflectionHelpers.setStaticField(MainTabActivity.class, "exitApp", false);
        ReflectionHelpers.setStaticField(MainTabActivity.class, "first", true);
        MainTabActivity.showNewAccountDialogInOnResume = false;
        ReflectionHelpers.<List<?>>getStaticField(CallActivity.class, "sList").clear();
        ReflectionHelpers.setStaticField(CallActivity.class, "sSelectedItem", null);
        ReflectionHelpers.setStaticField(CallActivity.class, "sRinger", null);
        ReflectionHelpers.setStaticField(DialerActivity.class, "lastAccountName", "");
        ReflectionHelpers.setStaticField(DialerActivity.class, "lastAccountId", null);
        for (String listener : new String[] { "CallRepository", "CallState", "CallHold", "CallRate",
                "IncomingCall", "Registration", "Notification", "Voicemail" }) {
            ReflectionHelpers.setStaticField(Softphone.class, "s" + listener + "Listener", null);
        }
        try {
            if (sDefaults == null) {
                sDefaults = new HashMap<Field, Object>();
                for (Class<?> c : SETTINGS) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            sDefaults.put(f, f.get(null));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : sDefaults.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main thread now. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, e.g. for the shop's reply (100 ms). */
    public static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
