/*
 * Edits the sound options. The ringtone choice is kept in the private "Sound" shared preferences,
 * and a set of boolean and text options is read from and written back through JNI option values.
 * onCreate fills the views from those stores, and save writes them back, then triggers the
 * settings-changed notification and persists. The volume and boost seek bars work differently:
 * their listeners apply each change at once through VoiceUnit and PreferenceKeys. The ringtone
 * spinner opens its own single-choice dialog from getDialog, where each tap previews the tone
 * through a shared MediaPlayer that is released on dismissal or when instance state is saved.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;

import cz.dorvezo.components.DialogSpinner;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.SaveOnBackKeyActivity;
import cz.dorvezo.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundSettingsActivity extends SaveOnBackKeyActivity implements DialogSpinner.DialogProvider, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    public static final String PREFERENCES = "Sound";
    public static final String PREFERENCE_RINGTONE = "Ringtone";
    public static final String REMEMBER_LAST_CALL_AUDIO_ROUTE = "rememberLastCallAudioRoute";
    public static final String KEY_TONES = "keyTones";
    public static final String SUPPORT_BLUETOOTH = "supportBluetooth";
    public static final String BNS = "bns";
    public static final String AEC = "echoSuppressionEnabled";
    public static final String AGC = "agc";
    public static final String AEC_DELAY = "aecDelay";

    /**
     * Position picked in the ringtone dialog. It is seeded from the spinner when the dialog is
     * built and moved by each tap, and it reaches the spinner only through OK.
     */
    private int mPosition;
    /**
     * Preview player, created lazily on the first tap and set back to null whenever it is
     * released, so null means no preview is held.
     */
    private MediaPlayer mMediaPlayer;
    private DialogSpinner mRingtone;

    @Override
    protected void save()
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // The ringtone is stored as its index in the ringtones array, not as a URI, and index 0 is
        // the system default tone in the preview code.
        prefs.edit().putInt(PREFERENCE_RINGTONE, mRingtone.getSelectedItemPosition()).commit();
        
        JNI.setOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_remember_audio)));
        JNI.setOptionValue(KEY_TONES, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_key_beep)));
        JNI.setOptionValue(SUPPORT_BLUETOOTH, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_bluetooth)));
        JNI.setOptionValue(BNS, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_bns)));
        JNI.setOptionValue(AEC, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_aec)));
        JNI.setOptionValue(AGC, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_agc)));
        // The latency field is passed as raw text, while the checkboxes go through boolean2String.
        JNI.setOptionValue(AEC_DELAY, getEditTextString(R.id.sound_settings_latency));
        
        // The notification and persistence run only after every option above has been set, so both
        // see the complete new set.
        JNI.triggerSettingsChanged();
        JNI.savePersistentData();
        
        /* not done for audioVolume, audioVolumeBoost, micVolumeBoost since we do it immediately on slider change */
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.sound_settings);

       mRingtone = (DialogSpinner) findViewById(R.id.ringtone);
       mRingtone.setAdapter(ArrayAdapter.createFromResource(this, R.array.ringtones, android.R.layout.simple_spinner_item));
       mRingtone.setDialogProvider(this);

       SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
       // A missing preference yields 0, the first ringtone entry.
       mRingtone.setSelection(prefs.getInt(PREFERENCE_RINGTONE, 0));
       
       setCheckBox(R.id.sound_settings_remember_audio, Util.string2Boolean(JNI.getOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE)));
       
       SeekBar sb = (SeekBar)findViewById(R.id.sound_settings_output_volume_seek_bar);
       SeekBar inSb = (SeekBar)findViewById(R.id.sound_settings_input_boost_seek_bar);
       SeekBar outSb = (SeekBar)findViewById(R.id.sound_settings_output_boost_seek_bar);
       // The output bar spans 0 to VoiceUnit's maximum volume, so progress maps one to one onto
       // VoiceUnit volume steps.
       int steps = VoiceUnit.getMaxVolume();
       int volume = VoiceUnit.getVolume();
       sb.setMax(steps);
       sb.setProgress(volume);
       // boost range -7..+8 is shifted onto the seek bar's 0..15
       inSb.setMax(15);
       inSb.setProgress(PreferenceKeys.getVolumeBoostMicrophone() + 7);
       outSb.setMax(15);
       outSb.setProgress(PreferenceKeys.getVolumeBoostPlayback() + 7);
       
       // Listeners are attached only after the initial setProgress calls, so loading the current
       // values does not write them straight back.
       inSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               // Undo the +7 shift: progress 0 stores -7, 7 stores 0 and 15 stores +8.
               PreferenceKeys.setVolumeBoostMicrophone(progress - 7);
           }
       });
       
       outSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               PreferenceKeys.setVolumeBoostPlayback(progress - 7);
           }
       });
       
       sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
           }
           
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress,
                   boolean fromUser) {
               // fromUser is ignored, so every progress change, including during a drag, is
               // applied to the volume immediately.
               VoiceUnit.setVolume(seekBar.getProgress());
           }
       });
       
       setCheckBox(R.id.sound_settings_key_beep, Util.string2Boolean(JNI.getOptionValue(KEY_TONES)));
       // Below Froyo the Bluetooth checkbox is disabled, left unset and relabelled.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
           setCheckBox(R.id.sound_settings_bluetooth, Util.string2Boolean(JNI.getOptionValue(SUPPORT_BLUETOOTH)));
       } else {
           View v = findViewById(R.id.sound_settings_bluetooth);
           v.setEnabled(false);
           setTextViewString(R.id.sound_settings_bluetooth_text, R.string.bluetooth_22);
       }
       setCheckBox(R.id.sound_settings_bns, Util.string2Boolean(JNI.getOptionValue(BNS)));
       setCheckBox(R.id.sound_settings_aec, Util.string2Boolean(JNI.getOptionValue(AEC)));
       setCheckBox(R.id.sound_settings_agc, Util.string2Boolean(JNI.getOptionValue(AGC)));
       setTextViewString(R.id.sound_settings_latency, JNI.getOptionValue(AEC_DELAY));
    }

    @Override
    public Dialog getDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence prompt = mRingtone.getPrompt();
        if (prompt != null)
        {
            builder.setTitle(prompt);
        }
        // Start the dialog on the spinner's current choice. Taps change only mPosition until OK
        // copies it back, and Cancel leaves the spinner as it was.
        mPosition = mRingtone.getSelectedItemPosition();
        builder.setSingleChoiceItems(R.array.ringtones, mPosition, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mRingtone.setSelection(mPosition);
            }
        });

        AlertDialog dialog = builder.create();
        // Dismissal by OK, Cancel or back reaches onDismiss, which stops any preview.
        dialog.setOnDismissListener(this);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Called for each tap on a dialog row: record the choice and play a preview of it on the
        // ring stream.
        mPosition = which;

        if (mMediaPlayer == null)
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        }

        try
        {
            // Stopping and resetting returns a reused player to its idle state so a new data
            // source can be set.
            mMediaPlayer.stop();
            mMediaPlayer.reset();

            // Row 0 is the system default ringtone. Any other row is looked up at the same index
            // in the ringresources array, so the two arrays must stay aligned.
            if (which == 0)
            {
                mMediaPlayer.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
            }
            else
            {
                try
                {
                    Resources res = getResources();
                    TypedArray ringtones = res.obtainTypedArray(R.array.ringresources);
                    // A row without a resource id gives 0 and is reported as not found.
                    int ringtone = ringtones.getResourceId(which, 0);
                    ringtones.recycle();

                    if (ringtone == 0)
                    {
                        throw new FileNotFoundException("Ringtone not found");
                    }

                    AssetFileDescriptor fd = res.openRawResourceFd(ringtone);
                    // A null descriptor is treated the same way as a missing resource.
                    if (fd == null)
                    {
                        throw new FileNotFoundException("Compressed ringtone");
                    }
                    mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                    fd.close();
                }
                catch (FileNotFoundException fnfe)
                {
                    // Converted to IOException so the single outer handler releases the player for
                    // every lookup failure.
                    throw new IOException(fnfe.getMessage());
                }
            }
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        }
        catch (IOException e)
        {
            // On an I/O failure the player is released and dropped, so this tap plays nothing and
            // the next tap builds a fresh player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The preview is stopped whenever the activity's state is saved, so it does not keep
        // playing once the screen is left.
        stop();
    }

    /**
     * Releases the preview player if one exists and clears the field. Calling it again with no
     * player does nothing.
     */
    private void stop()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
