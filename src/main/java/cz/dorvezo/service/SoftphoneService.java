package cz.dorvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process running while the softphone is started, and shows the registration
 * notification for as long as it runs.
 */
public class SoftphoneService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // A service the system restarts on its own comes before any activity has started the app.
        SoftphoneApplication.start();
        SoftphoneApplication.sInstance.updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SoftphoneApplication.sInstance.setNotificationEnabled(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
