/*
 * Application subclass that owns process-wide softphone setup. onCreate prepares the system
 * services, a screen wake lock and logging, then publishes itself in sInstance. The static start()
 * relies on that instance and runs the engine startup once: settings, Softphone init, listeners
 * and the background service. After that, incoming calls wake the screen and open CallActivity.
 * Registration changes refresh one ongoing status notification, which setNotificationEnabled turns
 * on or off.
 */
package cz.dorvezo.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.facebook.android.R;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Tree;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;

/**
 * Main Application class
 */
public final class SoftphoneApplication extends Application implements Softphone.IncomingCallListener, Softphone.RegistrationListener {
    // Bluetooth Headset
    public static boolean bluetoothActive = false;


    /**
     * The registration notification uses this one id for both notify and cancel, so each update
     * replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * A separate id, so a missed-call notification does not replace the registration status.
     */
    public static final int MISSED_CALL_NOTIFICATION_ID = 159753;

    public NotificationManager mNotificationManager;
    public ConnectivityManager mConnectivityManager;
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Assigned at the end of onCreate; start(), onRegistrationStateChanged and
     * setNotificationEnabled dereference it, so they require onCreate to have run.
     */
    public static SoftphoneApplication sInstance;
    private static boolean sRunning; // Set once start() has run
    
    public SoftphoneApplication() {
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Translator.init(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Wakes the screen so that the incoming call can be shown
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
				   PowerManager.ACQUIRE_CAUSES_WAKEUP |
				   PowerManager.ON_AFTER_RELEASE, 
				   getPackageName());
        
        // Read from private preferences, default false, before the first log call. start() later
        // overwrites it with the native option value.
        Settings.loggingEnabled = getSharedPreferences("LOGGING_PREFERENCES", MODE_PRIVATE).getBoolean("logSdcard", false);
        JNI.log3("Program started\n Device:" + Build.BRAND + " " + Build.DEVICE + " " +
                 Build.DISPLAY + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " +
                 Build.VERSION.SDK);

        // If the package lookup fails, the exception is swallowed and the version name is neither
        // logged nor stored.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            JNI.log3("Program version:" + info.versionName);
            AndroidUtil.sProgramVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Assigned last, so static callers see the instance only after the services and the wake
        // lock exist.
        sInstance = this;
    }

    public void onIncomingCall(String accountId, String callId) {
        // The lock releases itself after 5000 ms. ON_AFTER_RELEASE keeps the screen lit briefly
        // after that.
        mWakeLock.acquire(5000);
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("callId", callId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed because we start activity from application context;
        startActivity(intent);
    }

    /**
     * Nothing resets sRunning, so every call after the first does nothing. The flag is set before
     * the work, so a failure later in the block still counts as started.
     */
    public static void start() {
        if (!sRunning) {
            sRunning = true;

            try{
                // Loading by name lets the build run without this class. A missing class or
                // method, or an exception inside initSettings, is only logged, and startup
                // continues.
                Class<?> specialSettings = Class.forName("cz.dorvezo.settings.WhitelableSpecificSettings");
                Method m = specialSettings.getMethod("initSettings");
                m.invoke(null);

          }catch(Exception ex){
            JNI.log3(ex.toString());
          }



            Softphone.init(sInstance);
            Softphone.setObserver(new Softphone(sInstance));
            // Replaces the preference value read in onCreate with the native option, then applies
            // it to native logging.
            Settings.loggingEnabled = Util.string2Boolean(JNI.getOptionValue("logSdcard"));
            JNI.setLoggingEnabled();
            JNI.trafficLog("Program started\nAndroid version: " + Settings.osVersionCode + "\nSoftphone version: " + Settings.appVersionCode + "\nApplication: " + JNI.getApplicationId() + "\n");

            Softphone.manageConnection(sInstance);
            Softphone.setIncomingCallListener(sInstance);
            // The service starts last, after the connection handling and the incoming-call
            // listener are in place.
            sInstance.startService(new Intent(sInstance, SoftphoneService.class));
        }
    }
    
    public static boolean running() {
        return sRunning;
    }
    
    //=== Registration Status Notification
    public void onRegistrationStateChanged(String accountId, Tree account, RegistrationState.Type state) {
        // A null account forces state None, which falls to the red icon. With incomingDisabled
        // "1", Registered shows phonegreen; otherwise it shows phonegreen2. NotRegistered shows
        // phonegreen in both branches.
        Notification notification = new Notification();
        if (account == null) {
            state = RegistrationState.Type.None;
        }
        // FLAG_NO_CLEAR keeps the status from being removed by a clear-all action.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.when = 0;
        // The null check must come first, because getChild is called on the account.
        if (account != null && account.getChild("incomingDisabled").getValue().equals("1")) {
            switch (state) {
            case Discovering:
            case Registering:
            case Unregistering:
                notification.icon = R.drawable.phoneyellow;
                break;
            case Registered:
            case NotRegistered:
                notification.icon = R.drawable.phonegreen;
                break;
            default:
                notification.icon = R.drawable.phonered;
            }
        } else {
            switch (state) {
            case Discovering:
            case Registering:
            case Unregistering:
                notification.icon = R.drawable.phoneyellow2;
                break;
            case Registered:
                notification.icon = R.drawable.phonegreen2;
                break;
            case NotRegistered:
                notification.icon = R.drawable.phonegreen;
                break;
            default:
                notification.icon = R.drawable.phonered;
            }
        }
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);
        contentView.setTextViewText(R.id.name, getText(R.string.app_name));
        contentView.setTextViewText(R.id.state, Softphone.getRegistrationStateLabel(this, state));
        notification.contentView = contentView;
        Intent notificationIntent = new Intent(this, MainTabActivity.class);
        // Tapping the notification opens MainTabActivity, with request code 0 and no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        sInstance.mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void updateNotification() {
        // The default is true, so the status notification shows unless the "rebootNotify"
        // preference was turned off.
        setNotificationEnabled(getSharedPreferences("BOOT_RECEIVER_PREFERENCES", MODE_PRIVATE).getBoolean("rebootNotify", true));
    }

    public void setNotificationEnabled(boolean enabled) {
        if (enabled) {
            // Publishes the default account's current state right away, then registers for later
            // changes.
            String accountId = InstanceEx.Registration.getDefaultAccountId();
            Tree account = InstanceEx.Registration.findAccountById(accountId);
            RegistrationState.Type state = Softphone.getRegistrationState(accountId);
            onRegistrationStateChanged(accountId, account, state);
            Softphone.setNotificationListener(this);
        } else {
            // The listener is removed before the notification with the same id is cancelled.
            Softphone.setNotificationListener(null);
            sInstance.mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }



}
