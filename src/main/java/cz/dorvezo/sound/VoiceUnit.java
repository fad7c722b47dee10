/*
 * Moves 16-bit mono PCM between Android audio hardware and native code, and controls call routing,
 * mode and voice-call volume through the system AudioManager. After init and setSampleRate, start
 * builds a playback thread and, if native code asks for it, a recorder thread. The playback thread
 * feeds frames from native recv into an AudioTrack and then starts the recorder. The recorder
 * reads the microphone and passes frames through a bounded queue to an encoder thread that calls
 * native send. All loops poll the shared volatile sActive flag, which stop clears before joining
 * the threads.
 */
package cz.dorvezo.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import cz.dorvezo.libsoftphone.Instance;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VoiceUnit {
	/**
	 * Shared run flag: start sets it, stop clears it, and the playback, recorder and per-pass
	 * recording loops all poll it to end.
	 */
	static volatile boolean sActive;
	
	private static Thread sPlayback;
	/**
	 * The playback thread sets this only while its track is playing, so syncPlaybackVolume sees
	 * null before start and after the loop ends.
	 */
	private static volatile AudioTrack sAudioTrack;
	private static Thread sRecorder;
	
	private static boolean sProximity;
	
	/**
	 * Frame size is in samples per 20 ms frame, derived in setSampleRate; threads copy both values
	 * when they begin, so later changes apply to the next playback start or recording pass.
	 */
	static volatile int sSampleRate, sFrameSize;
	
	private static AudioManager sAudioManager;
	
	private static ConcurrentLinkedQueue<short[]> sFramePool = new ConcurrentLinkedQueue<short[]>();
	
	private static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int FRAME_LENGTH = 20;
	
    private static int getPlaybackBufferSize(int sampleRate) {
    	return AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIGURATION, AUDIO_FORMAT);
	}
    
    static int getRecorderBufferSize(int sampleRate) {
    	return AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIGURATION, AUDIO_FORMAT) * 2;
	}
	
    /**
     * getMinBufferSize results are in bytes, and each 16-bit mono sample takes 2 bytes, so halving
     * the summed byte count gives samples; e.g. 640 playback bytes plus 1280 recorder bytes gives
     * 960 samples.
     */
    public static int getPlaybackToRecorderDelayInSamples(int sampleRate) {
    	return (getPlaybackBufferSize(sampleRate) + getRecorderBufferSize(sampleRate)) / 2;
    }
    
	private static native boolean hasPlaybackMode();
	private static native boolean hasRecorderMode();
	
	private static native void recv(int sampleRate, short[] frame);
	static native void send(int sampleRate, short[] data);
	
	public static boolean isProximity() {
		return sProximity;
	}
	
	public static void setProximity(boolean proximity) {
		sProximity = proximity;
	}
	
	public static int getSampleRate() {
		return sSampleRate;
	}
	
	public static void setSampleRate(int sampleRate) {
		sSampleRate = sampleRate;
		// E.g. 8000 Hz gives 8000 * 20 / 1000 = 160 samples per frame, and 16000 Hz gives 320.
		sFrameSize = sampleRate * FRAME_LENGTH / 1000;
	}
	
	public static final class AudioRoute {
		public enum Type { 
			Receiver,Speaker
		}
	}

	private final static String TAG = "VoiceUnit";
	
	/**
	 * Route, mode and volume methods dereference sAudioManager, so init must run first.
	 */
	public static AudioRoute.Type getRoute() {
		return sAudioManager.isSpeakerphoneOn() ? AudioRoute.Type.Speaker : AudioRoute.Type.Receiver;
	}
	
	public static void setRoute(AudioRoute.Type route) {
		// No route change happens in ringtone mode, which is why setMode picks the route before
		// entering that mode.
		if( route == getRoute() || sAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
			return;
		}
		
		switch (route) {
		case Receiver:
			sAudioManager.setSpeakerphoneOn(false);
			// Matching is a substring test on Build.MODEL, and the break stops after the first
			// hit, so the mode is toggled once and left at MODE_NORMAL.
			for (String phone : microphoneTroublePhones) {
				final String model = Build.MODEL;
				if (model.contains(phone)) {
					sAudioManager.setMode(AudioManager.MODE_IN_CALL);
					sAudioManager.setMode(AudioManager.MODE_NORMAL);
					break;
				}
			}
			break;
		case Speaker:
			sAudioManager.setSpeakerphoneOn(true);
			break;
		}
	}

	
	public static boolean isRingerMuted() {
		// Both silent and vibrate ringer modes count as muted.
		return sAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL; 
	}
	
	public static boolean shouldRingerVibrate() {
		return sAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
	}
	
	public static void setMode(int mode) {
		// Speaker must be chosen before the mode becomes RINGTONE, because setRoute returns early
		// once it is.
		if (mode == AudioManager.MODE_RINGTONE) {
			setRoute(AudioRoute.Type.Speaker);
		}
		sAudioManager.setMode(mode);
		
		// On leaving ringtone mode, the route is restored afterwards from the speaker setting read
		// from Instance.Audio.
		if (mode != AudioManager.MODE_RINGTONE) {
			setRoute(Instance.Audio.isSpeaker() ? AudioRoute.Type.Speaker : AudioRoute.Type.Receiver);
		}
	}
	
	public static int getMaxVolume() {
		return sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public static int getVolume() {
		return sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public static void setVolume(int index) {
		sAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, index, 0);
		syncPlaybackVolume();
	}
	
	/**
	 * The given stream is adjusted, but syncPlaybackVolume reads only the voice-call stream.
	 */
	public static void volumeUp(int stream) {
		sAudioManager.adjustStreamVolume(stream, 
				AudioManager.ADJUST_RAISE, 
				AudioManager.FLAG_SHOW_UI | 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		syncPlaybackVolume();
	}
	
	public static void volumeDown(int stream) {
		sAudioManager.adjustStreamVolume(stream, 
				AudioManager.ADJUST_LOWER, 
				AudioManager.FLAG_SHOW_UI | 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		syncPlaybackVolume();
	}
	
	private static void syncPlaybackVolume() {
		// Works only in MODE_NORMAL; e.g. volume 3 of 5 sets both channels to 0.6. The local copy
		// keeps the null check and the call on the same track.
		AudioTrack playback = sAudioTrack;
		if(playback != null && 
				sAudioManager.getMode() == AudioManager.MODE_NORMAL) {
			final int curVolume = sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			final int maxVolume = sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			
			final float volume = (float) curVolume / maxVolume;
			playback.setStereoVolume(volume, volume);
		}
	}
	
	public static void start() {
		sActive = true;
		
		if (hasPlaybackMode()) {
			sPlayback = new Thread(new Runnable() {
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

					int sampleRate = sSampleRate;
					short[] frame = new short[sFrameSize];

					int bufferSize = getPlaybackBufferSize(sampleRate);
					// With a recorder created by this start, the track plays as a voice call;
					// otherwise it uses the ring stream.
					int stream = sRecorder != null ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
					
					AudioTrack playback = new AudioTrack(stream, sampleRate, 
							CHANNEL_CONFIGURATION, AUDIO_FORMAT,
							bufferSize, AudioTrack.MODE_STREAM);
					playback.play();
					// Recording starts only from here, once the track is playing.
					if(sRecorder != null) {
						sRecorder.start();
					}
					
					sAudioTrack = playback;
					
					while (sActive) {
						recv(sampleRate, frame);
						// In stream mode write blocks until the frame is queued to the track,
						// which paces this loop along with recv.
						playback.write(frame, 0, frame.length);
					}

					// Cleared before stop and release, so volume syncs stop touching this track.
					sAudioTrack = null;
					
					playback.stop();
					playback.release();
				}
			});
		}
		
		if (hasRecorderMode()) {
			sRecorder = new Thread(new Runnable() {
				// A Stack, whose Vector methods are synchronized, lets the capture loop pull
				// frames and the encoder push them back for reuse.
				class FramePool extends Stack<short[]> {
					private static final long serialVersionUID = -891535683751826583L;
					private final int mLength;

					public FramePool(int length) {
						mLength = length;
					}

					/**
					 * Retrieves single frame from the pool. If the pool is empty
					 * new frame is allocated.
					 * 
					 * @return frame obtained from the pool
					 */
					public short[] pull() {
						try {
							return pop();
						} catch (EmptyStackException e) {
							 return new short[mLength];
						}
					}

					/**
					 * Puts frame back into the pool.
					 * 
					 * @param frame frame to give back to the pool
					 * @return frame given me in the case of successful push
					 */
					@Override
					public short[] push(short[] frame) {
						// Null is ignored and returns null, so the encoder can pass queue.poll()
						// straight in and learn from a non-null result that a frame was really
						// dropped.
						return frame == null ? null : super.push(frame);
					}
				}
				
				@Override
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
					while(sActive) {
						final int sampleRate = sSampleRate;
						// Each pass builds a fresh pool, queue and encoder from the current rate,
						// so a rate change takes effect on the next restart.
						final FramePool pool = new FramePool(sFrameSize);
						
						// Holds at most 8 frames, which is 160 ms of audio; an empty array is the
						// encoder's stop marker.
						final ArrayBlockingQueue<short[]> queue = new ArrayBlockingQueue<short[]>(8);
						Thread encoder = new Thread(new Runnable() {
							@Override
							public void run() {
								long overtime = 0;
								
								while (true) {
									try {
										short[] data = queue.take();
										if (data.length == 0) {
											break;
										}
										long time = System.currentTimeMillis();
										send(sampleRate, data);
										// Adds how far each send overran its 20 ms slot, plus 2 ms
										// per frame. E.g. a 40 ms send adds 22, one queued frame
										// is dropped and 2 remain; a 10 ms send gives -8, which is
										// clamped to 0.
										overtime += System.currentTimeMillis() - time - FRAME_LENGTH + 2;
										if (overtime < 0) {
											overtime = 0;
										} else {
											while (overtime >= FRAME_LENGTH) {
												overtime -= FRAME_LENGTH;
												// Each full 20 ms of backlog discards the oldest
												// queued frame into the pool.
												if (pool.push(queue.poll()) != null) {
													Log.w(TAG, "Outgoing audio frame dropped because of overload!");
												}
											}
										}
										pool.push(data);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						});
						encoder.start();
						
						int bufferSize = getRecorderBufferSize(sampleRate);
						AudioRecord recorder = new AudioRecord(AudioSource.MIC,
								sampleRate, CHANNEL_CONFIGURATION,
								AUDIO_FORMAT, bufferSize);
						int state = recorder.getState();
						
						if (state != AudioRecord.STATE_INITIALIZED) {
							// The stop marker ends this pass's encoder, as after recording.
							recorder.release();
							queue.offer(new short[0]);
							continue;
						}
						
						recorder.startRecording();
						// time is when the next frame is due, advanced 20 ms per loop from the
						// start of recording.
						long time = System.currentTimeMillis();
						int silents = 0;
						while (sActive) {
							short[] data = pool.pull();
							recorder.read(data, 0, data.length);
							boolean audible = false;
							// The scan stops at the first nonzero sample, and only an audible
							// frame resets the silence count.
							for (int i = 0; i < data.length; i++) {
								if (data[i] != 0) {
									silents = 0;
									audible = true;
									break;
								}
							}
							// three all-zero frames in a row restart the recorder
							if (!audible && ++silents == 3) {
								// The third silent frame goes back to the pool unsent; the first
								// two were queued.
								pool.push(data);
								break;
							}
							// When all 8 slots are full the frame is recycled instead of blocking
							// capture.
							if (!queue.offer(data)) {
								Log.w(TAG, "Outgoing audio buffer overflow!");
								pool.push(data);
							}
							time += FRAME_LENGTH;
							long sleep = time - System.currentTimeMillis();
							// Sleeps only when more than 5 ms ahead of schedule; otherwise the
							// blocking read paces the loop.
							if (sleep > 5) {
								try {
									Thread.sleep(sleep);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						recorder.stop();
						recorder.release();
						try {
							// put waits until the marker fits, then join waits for the encoder to
							// finish with this pass's pool and queue before the next pass starts.
							queue.put(new short[0]);
							encoder.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		// Only playback is started here; the playback thread starts the recorder.
		if(sPlayback != null) {
			sPlayback.start();
		}
	}
	
	public static void stop() {
		// Threads see the cleared flag after their current recv or read returns, and each join
		// waits for that thread's cleanup.
		sActive = false;

		try {
			if (sPlayback != null) {
				sPlayback.join();
				sPlayback = null;
			}
			if (sRecorder != null) {
				sRecorder.join();
				sRecorder = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void init(Context context) {
		// Sets mode, microphone mute and speakerphone to known values before any route, mode or
		// volume call.
		sAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		sAudioManager.setMode(AudioManager.MODE_NORMAL);
		sAudioManager.setMicrophoneMute(false);
		sAudioManager.setSpeakerphoneOn(false);
	}
	
	/**
	 * Phone models for which switching to the receiver briefly enters
	 * {@link AudioManager#MODE_IN_CALL} mode.
	 */
	private static final String microphoneTroublePhones[] = {
		"MB501",
		"Droid",
		"Milestone",
		"MB300",
		"ME600",
		"XT701",
		"MB200",
		"SAMSUNG",
		"SPH-",
		"SGH-",
		"GT-"
	};

}
