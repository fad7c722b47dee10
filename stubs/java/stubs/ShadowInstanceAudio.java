// Stand-in for the native softphone library, for Robolectric: natives of Instance.Audio.
package stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.Audio.class, isInAndroidSdk = false)
public class ShadowInstanceAudio {

    @Implementation
    protected static boolean isMute() {
        return Engine.mute;
    }

    @Implementation
    protected static boolean isSpeaker() {
        synchronized (Engine.class) {
            return Engine.speaker;
        }
    }

    /** While muted, the microphone's frames are not transmitted (see Loopback). */
    @Implementation
    protected static void setMute(boolean isMute) {
        Engine.mute = isMute;
    }

    /** Routes the call audio, as the library does through VoiceUnit. */
    @Implementation
    protected static void setSpeaker(boolean isSpeaker) {
        synchronized (Engine.class) {
            Engine.speaker = isSpeaker;
        }
        VoiceUnit.setRoute(isSpeaker ? VoiceUnit.AudioRoute.Type.Speaker : VoiceUnit.AudioRoute.Type.Receiver);
    }

    @Implementation
    protected static void dtmfOn(byte digit) {
        Engine.dtmfOn(digit);
    }

    @Implementation
    protected static void dtmfOff() {
        Engine.dtmfOff();
    }
}
