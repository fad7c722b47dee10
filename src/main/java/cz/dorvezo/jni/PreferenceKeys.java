/*
 * Reads and writes the microphone and playback volume boosts through the engine's option store,
 * saving each as a decimal string under its own key and parsing it back to an int on reading.
 */
package cz.dorvezo.jni;

/**
 * Volume boosts kept as engine options, in steps from -7 to +8; unset reads as 0.
 */
public class PreferenceKeys {

	public static final String MIC_VOLUME_BOOST = "micVolumeBoost";
	public static final String AUDIO_VOLUME_BOOST = "audioVolumeBoost";

	public static int getVolumeBoostMicrophone() {
		return getInt(MIC_VOLUME_BOOST);
	}

	public static void setVolumeBoostMicrophone(int boost) {
		JNI.setOptionValue(MIC_VOLUME_BOOST, String.valueOf(boost));
	}

	public static int getVolumeBoostPlayback() {
		return getInt(AUDIO_VOLUME_BOOST);
	}

	public static void setVolumeBoostPlayback(int boost) {
		JNI.setOptionValue(AUDIO_VOLUME_BOOST, String.valueOf(boost));
	}

	/**
	 * Text that is not a whole decimal number, such as "2.5", gives 0, and so does a null option
	 * value, since parseInt throws NumberFormatException for null.
	 */
	private static int getInt(String key) {
		try {
			return Integer.parseInt(JNI.getOptionValue(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
