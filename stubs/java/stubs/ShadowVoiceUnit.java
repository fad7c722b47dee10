// Stand-in for the native softphone library, for Robolectric: natives of
// cz.dorvezo.sound.VoiceUnit (the audio path, a loopback).
package stubs;

import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VoiceUnit.class, isInAndroidSdk = false)
public class ShadowVoiceUnit {

    @Implementation
    protected static boolean hasPlaybackMode() {
        return true;
    }

    @Implementation
    protected static boolean hasRecorderMode() {
        return true;
    }

    /** The next looped-back frame, waiting at most 20 ms, else silence. */
    @Implementation
    protected static void recv(int sampleRate, short[] frame) {
        Loopback.recv(sampleRate, frame);
    }

    @Implementation
    protected static void send(int sampleRate, short[] data) {
        Loopback.send(sampleRate, data);
    }
}
