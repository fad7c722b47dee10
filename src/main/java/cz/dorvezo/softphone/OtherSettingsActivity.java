/*
 * Edits the call-screen lock, proximity sensor, hardware lock and reboot start/notify options.
 * onCreate loads each checkbox from stored preferences and enables the proximity and hardware lock
 * boxes only when the device supports them and lock-in-call is checked. save writes all five
 * options through JNI as strings, persists them, mirrors the reboot options into a separate
 * preference file and updates the application's notification setting.
 */
package cz.dorvezo.softphone;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

public class OtherSettingsActivity extends SaveOnBackKeyActivity
{
  public static final String PROXIMITY_SENSOR = "proximitySensor";
  public static final String LOCK_CALL_SCREEN = "lockCallScreen";
  public static final String HARDWARE_LOCK = "hardwareLock";
  
  /**
   * Device support flags, computed once in onCreate and reused by the lock checkbox listener.
   */
  private boolean mIsProximity;
  private boolean mIsHardwareLock;

  protected void save()
  {
    JNI.setOptionValue(LOCK_CALL_SCREEN, Util.boolean2String(
        getCheckBoxBoolean(R.id.other_lock_in_call)));
    JNI.setOptionValue("rebootStart", Util.boolean2String(
        getCheckBoxBoolean(R.id.other_reboot_start)));
    JNI.setOptionValue(PROXIMITY_SENSOR, Util.boolean2String(
        getCheckBoxBoolean(R.id.other_use_proximity_sensor)));
    JNI.setOptionValue(HARDWARE_LOCK, Util.boolean2String(
        getCheckBoxBoolean(R.id.other_use_hardware_lock)));
    // Read once and reused for the native option, the boot preferences and the application.
    boolean notify = getCheckBoxBoolean(R.id.other_reboot_notify);
    JNI.setOptionValue("rebootNotify", Util.boolean2String(notify));
    // Triggered only after all five options are set, and followed by a save so the native store is
    // persisted.
    JNI.triggerSettingsChanged();
    JNI.savePersistentData();
    
    // A second copy of the two reboot options is kept in this plain preference file.
    SharedPreferences prefs = getSharedPreferences("BOOT_RECEIVER_PREFERENCES", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("rebootStart", getCheckBoxBoolean(R.id.other_reboot_start));
    editor.putBoolean("rebootNotify", notify);
    editor.commit();

    SoftphoneApplication.sInstance.setNotificationEnabled(notify);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    mIsProximity = Util.isProximitySensor();
    // Hardware lock is offered only from API level 8 (Froyo) on.
    mIsHardwareLock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.other);
    
    boolean lock = Util.getBooleanPreference(OtherSettingsActivity.LOCK_CALL_SCREEN);
    setCheckBox(R.id.other_lock_in_call, lock);
    
    CheckBox prox = (CheckBox)findViewById(R.id.other_use_proximity_sensor);
    // A stored value is ANDed with device support, so an unsupported feature shows unchecked and
    // is saved as false.
    prox.setEnabled(mIsProximity && lock);
    
    CheckBox hw = (CheckBox)findViewById(R.id.other_use_hardware_lock);
    hw.setEnabled(mIsHardwareLock && lock);
    
    setCheckBox(R.id.other_use_proximity_sensor, Util.getBooleanPreference(
        OtherSettingsActivity.PROXIMITY_SENSOR) && mIsProximity);
    setCheckBox(R.id.other_use_hardware_lock, Util.getBooleanPreference(
        OtherSettingsActivity.HARDWARE_LOCK) && mIsHardwareLock);
    
    CheckBox lockCb = (CheckBox)findViewById(R.id.other_lock_in_call);
    lockCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        CheckBox prox = (CheckBox)findViewById(R.id.other_use_proximity_sensor);
        CheckBox hw = (CheckBox)findViewById(R.id.other_use_hardware_lock);
        prox.setEnabled(mIsProximity && isChecked);
        hw.setEnabled(mIsHardwareLock && isChecked);
      }
    });
    
    // Registered after the box is loaded, so restoring its state does not toggle device admin;
    // later clicks activate or deactivate it at once, before save runs.
    hw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          DeviceAdmin.activate(OtherSettingsActivity.this);
        }
        else
        {
          DeviceAdmin.deactivate(OtherSettingsActivity.this);
        }
      }
    });
    
    setCheckBox(R.id.other_reboot_start, Util.getBooleanPreference("rebootStart"));
    setCheckBox(R.id.other_reboot_notify, Util.getBooleanPreference("rebootNotify"));
  }
}
