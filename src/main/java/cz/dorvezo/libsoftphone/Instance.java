/*
 * Fronts the native softphone library. A static block loads it when the class is first
 * initialized, init sets up audio and the native core, and nested classes group native calls for
 * audio, registration, calls, settings, logs and DNS. Events come back through the Observer passed
 * to setObserver.
 */
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.CpuFeatures;

public class Instance {

    static {
        int cpuFeatures = CpuFeatures.getCpuFeatures();

        if ((cpuFeatures & CpuFeatures.NEON) != 0) {
            System.loadLibrary("softphone-neon");
        } else {
            System.loadLibrary("softphone");
        }
    }

    static public void init(Context context) {
        // VoiceUnit is set up with the context before the native init runs.
        VoiceUnit.init(context);
        init();
    }


    /**
     * Private, so callers go through init(Context) and cannot skip the VoiceUnit step.
     */
    static private native void init();

    static public native void setObserver(Observer observer);

    /**
     * Audio keeps its own dtmfOn and dtmfOff, separate from the ones in JNI.
     */
    static public class Audio{
        static public native boolean isMute();
        static public native boolean isSpeaker();
        static public native void setMute(boolean isMute);
        static public native void setSpeaker(boolean isSpeaker);

        static public native void dtmfOn(byte digit);
        static public native void dtmfOff();

        static public native boolean isDeviceMuted();

    }

    static public class Registration {
        static public native boolean updateAccount(String jsonAccount, boolean reinitRegistration);
        static public native RegistrationState.Type getRegistrationState();
        static public native Balance.Record getBalance();
        static public native void excludeNonStandardSipHeader(String headerName, String destination);
        static public native void includeNonStandardSipHeader(String headerName, String headerValue, String destination);
        static public native void unregister();
        static public native void networkParametersChanged(NetworkType.Type networkType);
    }

    static public class Calls {
        /**
         * Calls are addressed by string call ids throughout this group, and isValidCallId checks
         * one.
         */
        static public native String call(NetworkType.Type networkType,String nummber);
        static public native CallState.Type getCallState(String callId);
        static public native HoldStates getHoldStates(final String callId);
        static public native boolean hold(final String callId, boolean hold);
        static public native boolean close(String callId);
        static public native CallRate.Record getCallRate(String callId);
        static public native Contact getContact(String callId);
        static public native String readIncomingCall();
        static public native boolean answerIncomingCall(final String callId, final NetworkType.Type networkType);
        static public native boolean notifyIncomingRinging(final String callId);
        static public native boolean ignoreIncomingCall(final String callId);
        static public native boolean rejectIncomingCall(final String callId);
        static public native Call.Statistics getStatistics(String callId);
        static public native Call.PayloadNumbers getPayloadNumbers(String callId);
        static public native String getCodecString(String callId);
        static public native String findSipHeader(final String callId, final String headerName);
        static public native boolean isValidCallId(String callId);
        static public native ResponseStatusLine getInviteResponseStatusLine(String callId);

    }

    /**
     * These setting calls are separate from the JNI option methods of the same names.
     */
    static public class Settings {
        static public native void setOptionValue(final String option, final String value);
        static public native String getOptionValue(final String option);
        static public native void clearChanges();
        static public native void triggerSettingsChanged();
    }

    static public class Log {
        static public native void clearLog();
        static public native String getLog();
    }
    static public class DNS {
        /**
         * querySRV returns a long that cancelQuery takes back, and Observer.onDNSQueryDone reports
         * results with a long request id and a DNSSRVRecord array.
         */
        static public native long querySRV(String service);
        static public native boolean cancelQuery(long queryId);
    }



}
