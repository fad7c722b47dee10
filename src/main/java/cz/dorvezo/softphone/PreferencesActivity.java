/*
 * Shows the preferences menu, where each entry opens its own settings screen through
 * setStartActivityView. Call recording and advanced entries are hidden when their feature or
 * setting is off, and the WiFi entry is forced visible on an emulator.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class PreferencesActivity extends SoftphoneActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.preferences);

    // call recording
    if (Settings.Features.Calls.recording)
    {
      setStartActivityView(R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
    }
    else
    {
      // Hides the whole row layout, not just the entry, when call recording is disabled.
      findViewById(R.id.preferences_call_recording_layout).setVisibility(View.GONE);
    }

    // sound
    setStartActivityView(R.id.preferences_sound, SoundSettingsActivity.class);

    // logging
    setStartActivityView(R.id.preferences_logging, LoggingSettingsActivity.class);

    // other
    setStartActivityView(R.id.preferences_other, OtherSettingsActivity.class);

    // WiFi
    setStartActivityView(R.id.preferences_wifi, WiFiSettingsActivity.class);

    // On an emulator the WiFi entry is made visible explicitly.
    if (Util.isEmulator(this))
      findViewById(R.id.preferences_wifi).setVisibility(View.VISIBLE);

    // advanced
    if (Settings.showAdvancedPreferences)
    {
      setStartActivityView(R.id.preferences_advanced, AdvancedSettingsActivity.class);
    }
    else
    {
      // Advanced settings are hidden unless Settings.showAdvancedPreferences is set.
      findViewById(R.id.preferences_advanced).setVisibility(View.GONE);
    }
  }
}
