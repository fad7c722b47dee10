/*
 * Edits the engine's User-Agent option: onCreate fills the text field from the stored JNI option,
 * and save writes the field back, signals the change and persists it.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SaveOnBackKeyActivity;

/**
 * Advanced options: the User-Agent the engine sends, kept as a JNI option.
 */
public class AdvancedSettingsActivity extends SaveOnBackKeyActivity
{
    private static final String USER_AGENT = "userAgent";

    @Override
    protected void save()
    {
        JNI.setOptionValue(USER_AGENT, getEditTextString(R.id.advanced_user_agent));
        JNI.triggerSettingsChanged();
        JNI.savePersistentData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advanced);

        // The field starts from the stored value, so saving text that was never edited writes the
        // same value back.
        setTextViewString(R.id.advanced_user_agent, JNI.getOptionValue(USER_AGENT));
    }
}
