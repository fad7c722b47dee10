// Stand-in for the native softphone library, for Robolectric: natives of Instance.Calls (also
// reached through Softphone.Calls, which inherits them).
package stubs;

import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Contact;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NetworkType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.Calls.class, isInAndroidSdk = false)
public class ShadowInstanceCalls {

    @Implementation
    protected static CallState.Type getCallState(String callId) {
        return Engine.getCallState(callId);
    }

    @Implementation
    protected static HoldStates getHoldStates(String callId) {
        return Engine.getHoldStates(callId);
    }

    @Implementation
    protected static boolean hold(String callId, boolean hold) {
        return Engine.hold(callId, hold);
    }

    @Implementation
    protected static boolean close(String callId) {
        return Engine.close(callId);
    }

    @Implementation
    protected static CallRate.Record getCallRate(String callId) {
        return Engine.getCallRate(callId);
    }

    @Implementation
    protected static Contact getContact(String callId) {
        return Engine.getContact(callId);
    }

    @Implementation
    protected static String readIncomingCall() {
        return Engine.readIncomingCall();
    }

    @Implementation
    protected static boolean answerIncomingCall(String callId, NetworkType.Type networkType) {
        return Engine.answerIncomingCall(callId, networkType);
    }

    @Implementation
    protected static boolean notifyIncomingRinging(String callId) {
        return Engine.notifyIncomingRinging(callId);
    }

    @Implementation
    protected static boolean ignoreIncomingCall(String callId) {
        return Engine.ignoreIncomingCall(callId);
    }

    @Implementation
    protected static boolean rejectIncomingCall(String callId) {
        return Engine.rejectIncomingCall(callId);
    }

    @Implementation
    protected static String getCodecString(String callId) {
        return Engine.getCodecString(callId);
    }
}
