// Stand-in for the native softphone library, for Robolectric: the remote side (peer, registrar,
// provider) that tests and the start example play, and the accessors tests read.
package stubs;

import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.RegistrationState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything here runs synchronously on the caller's thread and notifies the Observer given to
 * Instance.setObserver, just as the engine does for the app's own calls. (The app's Softphone
 * then posts to the main looper, so a test idles the looper to see the UI follow.)
 */
public final class Remote {

    private Remote() {
    }

    // === the peer of a call

    /**
     * A call arrives for the default account from number (display name name): IncomingTrying,
     * queued for Calls.readIncomingCall, then Observer.onIncomingCall(accountId). Returns the
     * call id. Throws IllegalStateException when there is no default account.
     */
    public static String incomingCall(String number, String name) {
        return Engine.incomingCall(number, name);
    }

    /** The peer answers an outgoing call (Trying/Ringing -> Established). */
    public static boolean answer(String callId) {
        return Engine.remoteAnswer(callId);
    }

    /** The peer is busy (outgoing Trying/Ringing -> Busy). */
    public static boolean busy(String callId) {
        return Engine.remoteBusy(callId);
    }

    /** The call fails on the network (any live call -> Error). */
    public static boolean fail(String callId) {
        return Engine.remoteFail(callId);
    }

    /** The peer hangs up, or gives up calling (any live call -> Terminated). */
    public static boolean hangUp(String callId) {
        return Engine.remoteHangUp(callId);
    }

    /** The peer puts an established call on hold, or takes it off. */
    public static boolean holdByRemote(String callId, boolean hold) {
        return Engine.holdByRemote(callId, hold);
    }

    /** The provider prices the call: Calls.getCallRate(callId) gives it, Observer.onCallRate(rate). */
    public static void setCallRate(String callId, String formattedRate) {
        Engine.setCallRate(callId, formattedRate);
    }

    /** While on, a placed call is answered at once (Trying, Ringing, Established). Off by default. */
    public static void setAutoAnswer(boolean on) {
        synchronized (Engine.class) {
            Engine.autoAnswer = on;
        }
    }

    // === the registrar and the provider

    /** The registrar's answer for the default account: Registered, or Error. */
    public static void registrationResult(boolean ok) {
        Engine.registrationResult(ok);
    }

    /**
     * On (the default): a registration completes at once (Registering, then Registered). Off:
     * it stays Registering until {@link #registrationResult}.
     */
    public static void setAutoRegistration(boolean on) {
        synchronized (Engine.class) {
            Engine.autoRegistration = on;
        }
    }

    /** The provider reports a balance: Observer.onBalance(balance); null forgets it. */
    public static void setBalance(String accountId, String balance) {
        Engine.setBalance(accountId, balance);
    }

    /** The voicemail box reports new messages: Observer.onBalance(the account's balance or ""). */
    public static void setVoicemail(String accountId, int newMessages) {
        Engine.setVoicemail(accountId, newMessages);
    }

    // === test set-up

    /** Adds a SIP account as JNI.createAccount would (the first becomes the default); returns its id. */
    public static String addAccount(String title, String username, String domain) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("title", title);
        values.put("username", username);
        values.put("domain", domain);
        values.put("incomingDisabled", "0");
        values.put("disabled", "0");
        return Engine.createAccount(values, null);
    }

    /** Changes an account's type attribute ("sip", "gsm" or "gv"). */
    public static void setAccountType(String accountId, String type) {
        synchronized (Store.class) {
            Store.Account a = Store.account(accountId);
            if (a != null) {
                a.type = type;
            }
        }
    }

    // === accessors

    public static String lastPlacedCallId() {
        synchronized (Engine.class) {
            return Engine.lastPlacedCallId;
        }
    }

    public static String lastPlacedNumber() {
        synchronized (Engine.class) {
            return Engine.lastPlacedNumber;
        }
    }

    public static String lastIncomingCallId() {
        synchronized (Engine.class) {
            return Engine.lastIncomingCallId;
        }
    }

    /** Every call the engine still knows (closed terminal calls are forgotten), oldest first. */
    public static List<String> callIds() {
        return Engine.callIds();
    }

    /** The number a call was transferred to (blind), or the other party (attended); else null. */
    public static String transferredTo(String callId) {
        return Engine.transferredTo(callId);
    }

    public static String activeGroup() {
        return Engine.activeGroup();
    }

    public static RegistrationState.Type registrationState() {
        return Engine.getRegistrationState();
    }

    /** How many times a registration was started (networkParametersChanged with an account). */
    public static int registrationAttempts() {
        synchronized (Engine.class) {
            return Engine.registrationAttempts;
        }
    }

    /** The network last given to Registration.networkParametersChanged. */
    public static NetworkType.Type network() {
        return Engine.network();
    }

    /** The last DTMF digit pressed (as a character), or 0 when none was. */
    public static char lastDtmfDigit() {
        synchronized (Engine.class) {
            return Engine.lastDtmf;
        }
    }

    /** Every DTMF digit pressed, in order. */
    public static String dtmfDigits() {
        synchronized (Engine.class) {
            return Engine.dtmfDigits.toString();
        }
    }

    public static boolean isDtmfOn() {
        synchronized (Engine.class) {
            return Engine.dtmfOn;
        }
    }

    /** Whether the engine has started VoiceUnit (a call is established). */
    public static boolean isVoiceUnitRunning() {
        synchronized (Engine.class) {
            return Engine.voiceUnitRunning;
        }
    }

    /** Frames VoiceUnit gave to send (the microphone side). */
    public static long framesSent() {
        return Loopback.sent.get();
    }

    /** Frames recv handed back to VoiceUnit from the loopback (silence not counted). */
    public static long framesReceived() {
        return Loopback.received.get();
    }

    public static boolean hasObserver() {
        synchronized (Engine.class) {
            return Engine.observer != null;
        }
    }

    /** Whether JNI.setLoggingEnabled found the "logSdcard" option on. */
    public static boolean isLoggingEnabled() {
        synchronized (Store.class) {
            return Store.loggingEnabled;
        }
    }

    /** How many times the app called triggerSettingsChanged. */
    public static int settingsChangedCount() {
        synchronized (Store.class) {
            return Store.settingsChangedCount;
        }
    }

    /** The file savePersistentData writes and Instance.init reads. */
    public static File dataFile() {
        return Store.dataFile();
    }
}
