/*
 * Edits whether calls are recorded automatically: onCreate ticks the box from the stored option,
 * and save turns the box state into a string, stores it as the JNI option, signals the change and
 * persists it.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

/**
 * Call recording options: whether calls are recorded automatically, kept as a JNI option.
 */
public class CallRecordingSettingsActivity extends SaveOnBackKeyActivity
{
    private static final String AUTO_RECORD = "autoRecord";

    @Override
    protected void save()
    {
        JNI.setOptionValue(AUTO_RECORD, Util.boolean2String(getCheckBoxBoolean(R.id.call_recording_auto)));
        JNI.triggerSettingsChanged();
        JNI.savePersistentData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call_recording);

        // The read goes through Util.getBooleanPreference, while save writes a string from
        // Util.boolean2String, so both sides must agree on that string form.
        setCheckBox(R.id.call_recording_auto, Util.getBooleanPreference(AUTO_RECORD));
    }
}
