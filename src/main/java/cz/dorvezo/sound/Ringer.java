/*
 * Plays an incoming-call alert. ring() may start repeating vibration and, unless VoiceUnit reports
 * the ringer muted, switches VoiceUnit to ringtone mode and loops a tone on the ring stream;
 * stop() undoes both. The tone source is the URI from setRingtoneUri, otherwise the raw resource
 * from setDefaultRingtone, otherwise the system default ringtone, so the setters must be called
 * before ring() to take effect. The vibrator and player fields serve as state: ring() sets them,
 * and stop() or a failed tone load clears them.
 */
package cz.dorvezo.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.IOException;

public class Ringer
{

   private final Context mContext;
   private Vibrator mVibrator;
   private MediaPlayer mRingtone;
   private Uri mRingtoneUri;
   private int mDefaultRingtone;
   
   /**
    * Vibration pattern: no initial delay, 1000 ms on and 1000 ms off. Repeat index 0 in ring()
    * loops it until cancelled.
    */
   private static final long[] VIBRATION = { 0, 1000, 1000 };
   
   public Ringer(Context context)
   {
      mContext = context;
   }

   public void setDefaultRingtone(int resource)
   {
      mDefaultRingtone = resource;
   }

   public void setRingtoneUri(Uri uri)
   {
      mRingtoneUri = uri;
   }

   public boolean isRinging()
   {
      // Vibration alone counts as ringing, since mVibrator stays set until stop() even when no
      // tone plays.
      return mVibrator != null || (mRingtone != null && mRingtone.isPlaying());
   }

   public void ring()
   {
      if (VoiceUnit.shouldRingerVibrate())
      {
         mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
         mVibrator.vibrate(VIBRATION, 0);
      }

      if (!VoiceUnit.isRingerMuted())
      {
         // The audio mode is switched only when a tone will sound, so a vibrate-only ring leaves
         // it unchanged.
         VoiceUnit.setMode(AudioManager.MODE_RINGTONE);
         
         mRingtone = new MediaPlayer();

         try
         {
            mRingtone.setAudioStreamType(AudioManager.STREAM_RING);
            mRingtone.setLooping(true);
            
            // An explicit URI wins over the raw resource id, and a zero id falls back to the
            // system default ringtone.
            if (mRingtoneUri != null)
            {
               mRingtone.setDataSource(mContext, mRingtoneUri);
            }
            else if (mDefaultRingtone != 0)
            {
               AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(mDefaultRingtone);
   
               if (fd != null)
               {
                  mRingtone.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getDeclaredLength());
                  fd.close();
               }
            }
            else
            {
               mRingtone.setDataSource(mContext, Settings.System.DEFAULT_RINGTONE_URI);
            }
   
            mRingtone.prepare();
            mRingtone.start();
         }
         catch (IOException e)
         {
            // If the source cannot be opened or prepared, the player is dropped and only
            // vibration, if any, continues.
            mRingtone.release();
            mRingtone = null;
         }
      }
   }

   public void stop(boolean setNormalAudioMode)
   {
      if (mVibrator != null)
      {
         mVibrator.cancel();
         mVibrator = null;
      }

      if (mRingtone != null)
      {
         mRingtone.stop();
         mRingtone.reset();
         mRingtone.release();
         mRingtone = null;
      }
      
      // Restoring MODE_NORMAL is optional, so a caller can end the alert without changing the mode
      // that ring() set.
      if (setNormalAudioMode)
      {
         VoiceUnit.setMode(AudioManager.MODE_NORMAL);
      }
   }
}
