package cz.dorvezo.softphone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

/**
 * Turns logging to a file on or off. The choice is kept both as a JNI option and in
 * LOGGING_PREFERENCES, which SoftphoneApplication reads before the engine starts.
 */
public class LoggingSettingsActivity extends SaveOnBackKeyActivity
{
    private static final String LOG_SDCARD = "logSdcard";

    @Override
    protected void save()
    {
        boolean log = getCheckBoxBoolean(R.id.logging_log_to_file);
        JNI.setOptionValue(LOG_SDCARD, Util.boolean2String(log));
        JNI.savePersistentData();

        SharedPreferences prefs = getSharedPreferences("LOGGING_PREFERENCES", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOG_SDCARD, log);
        editor.commit();

        Settings.loggingEnabled = log;
        JNI.setLoggingEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logging);

        setCheckBox(R.id.logging_log_to_file, Util.getBooleanPreference(LOG_SDCARD));
    }
}
