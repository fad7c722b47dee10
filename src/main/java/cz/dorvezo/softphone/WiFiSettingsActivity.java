/*
 * Edits the WIFI_ONLY JNI option through a spinner where row 1 stores "on" and any other row
 * stores "off". onCreate selects row 1 only when the stored value equals "on", so a null or any
 * other value shows row 0. save stores and persists the option, then calls
 * Softphone.manageConnection with this activity. It runs from the save hook and again from
 * onDestroy.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class WiFiSettingsActivity extends SaveOnBackKeyActivity
{
    public static final String WIFI_ONLY = "wo";
    
    @Override
    protected void save()
    {
        Spinner spinner = (Spinner)findViewById(R.id.wi_fi_type);
        boolean wifiOnly = spinner.getSelectedItemPosition() == 1;
        JNI.setOptionValue(WIFI_ONLY, wifiOnly ? "on" : "off");

        JNI.savePersistentData();
        
        Softphone.manageConnection(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi);

        Spinner spinner = (Spinner) findViewById(R.id.wi_fi_type);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.wi_fi_states, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        String wifiOnly = JNI.getOptionValue(WIFI_ONLY);
        spinner.setSelection(wifiOnly != null && wifiOnly.equals("on") ? 1 : 0);
    }

    @Override
    protected void onDestroy()
    {
        save();
        super.onDestroy();
    }
}
