package cz.dorvezo.libsoftphone;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.R;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphone2.Tree;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.HistoryListActivity;
import cz.dorvezo.softphone.WiFiSettingsActivity;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.Util;

/**
 * Java face of the engine. As the engine's Observer it reads the changed state and hands it to
 * the listeners on the main thread. Each listener slot holds one listener; setting null clears it
 * (the call repository slot goes back to a tab host).
 */
public final class Softphone extends Instance implements Observer {

    public interface CallRepositoryListener {
        void onCallRepositoryChanged(int nonTerminalCallCount);
    }

    public interface CallStateListener {
        void onCallStateChanged(String callId, CallState.Type state);
    }

    public interface CallHoldListener {
        void onCallHoldChanged(String callId, HoldStates hold);
    }

    public interface CallRateListener {
        void onCallRate(String callId);
    }

    public interface IncomingCallListener {
        void onIncomingCall(String accountId, String callId);
    }

    public interface RegistrationListener {
        void onRegistrationStateChanged(String accountId, Tree account, RegistrationState.Type state);
    }

    public interface VoicemailListener {
        void onVoicemail(String accountId);
    }

    private static CallRepositoryListener sCallRepositoryListener;
    private static CallStateListener sCallStateListener;
    private static CallHoldListener sCallHoldListener;
    private static CallRateListener sCallRateListener;
    private static IncomingCallListener sIncomingCallListener;
    private static RegistrationListener sRegistrationListener;
    private static RegistrationListener sNotificationListener;
    private static VoicemailListener sVoicemailListener;

    private final Context mContext;
    private final Handler mHandler;

    public Softphone(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * A tab's content and its tab host both take this slot. When the content leaves (null), the
     * slot goes back to the host.
     */
    public static void setCallRepositoryListener(CallRepositoryListener listener) {
        sCallRepositoryListener = listener == null ? tabHostOf(sCallRepositoryListener) : listener;
    }

    private static CallRepositoryListener tabHostOf(CallRepositoryListener listener) {
        if (listener instanceof Activity && ((Activity) listener).getParent() instanceof CallRepositoryListener) {
            return (CallRepositoryListener) ((Activity) listener).getParent();
        }
        return null;
    }

    /**
     * The tab host and its current tab's content are on screen together, so both hear of the
     * change, whichever of them holds the slot.
     */
    private static void notifyCallRepository(int nonTerminalCallCount) {
        CallRepositoryListener host = tabHostOf(sCallRepositoryListener);
        CallRepositoryListener listener = host != null ? host : sCallRepositoryListener;

        if (listener != null) {
            listener.onCallRepositoryChanged(nonTerminalCallCount);
        }
        if (listener instanceof ActivityGroup) {
            Activity content = ((ActivityGroup) listener).getCurrentActivity();
            if (content instanceof CallRepositoryListener) {
                ((CallRepositoryListener) content).onCallRepositoryChanged(nonTerminalCallCount);
            }
        }
    }

    public static void setCallStateListener(CallStateListener listener) {
        sCallStateListener = listener;
    }

    public static void setCallHoldListener(CallHoldListener listener) {
        sCallHoldListener = listener;
    }

    public static void setCallRateListener(CallRateListener listener) {
        sCallRateListener = listener;
    }

    public static void setIncomingCallListener(IncomingCallListener listener) {
        sIncomingCallListener = listener;
    }

    public static void setRegistrationListener(RegistrationListener listener) {
        sRegistrationListener = listener;
    }

    /**
     * A second registration slot, so the status notification and the dialer follow the state
     * together.
     */
    public static void setNotificationListener(RegistrationListener listener) {
        sNotificationListener = listener;
    }

    public static void setVoicemailListener(VoicemailListener listener) {
        sVoicemailListener = listener;
    }

    /**
     * The engine registers only the default account; every other account reads as None.
     */
    public static RegistrationState.Type getRegistrationState(String accountId) {
        if (accountId == null || !accountId.equals(InstanceEx.Registration.getDefaultAccountId())) {
            return RegistrationState.Type.None;
        }
        return Registration.getRegistrationState();
    }

    public static CharSequence getRegistrationStateLabel(Context context, RegistrationState.Type state) {
        return context.getResources().getStringArray(R.array.registration_states)[state.ordinal()];
    }

    /**
     * Registers the default account on the current network, or unregisters it when there is no
     * network or the Wi-Fi-only option is on and the network is not Wi-Fi.
     */
    public static void manageConnection(Context context) {
        NetworkType.Type type = Util.getNetworkType();
        boolean wifiOnly = Util.getBooleanPreference(WiFiSettingsActivity.WIFI_ONLY);

        if (type == NetworkType.Type.None || (wifiOnly && type != NetworkType.Type.Wifi)) {
            Registration.unregister();
        } else {
            Registration.networkParametersChanged(type);
        }
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private static void notifyRegistration() {
        String accountId = InstanceEx.Registration.getDefaultAccountId();
        Tree account = InstanceEx.Registration.findAccountById(accountId);
        RegistrationState.Type state = getRegistrationState(accountId);

        if (sRegistrationListener != null) {
            sRegistrationListener.onRegistrationStateChanged(accountId, account, state);
        }
        if (sNotificationListener != null) {
            sNotificationListener.onRegistrationStateChanged(accountId, account, state);
        }
    }

    @Override
    public void onRegistrationStateChanged(String registrationState) {
        post(new Runnable() {
            @Override
            public void run() {
                notifyRegistration();
            }
        });
    }

    /**
     * A call that has just ended (the engine reports a call's change to a terminal state once)
     * goes into the history at once, while the engine still holds it: a terminal call may be
     * closed, and so forgotten, before the main thread runs.
     */
    @Override
    public void onCallStateChanged(final String callId) {
        if (CallState.isTerminal(Calls.getCallState(callId))) {
            Contact party = Calls.getContact(callId);
            HistoryListActivity.add(mContext, party.username, party.title, Calls.getCallRecord(callId));
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sCallStateListener != null) {
                    sCallStateListener.onCallStateChanged(callId, Calls.getCallState(callId));
                }
                notifyCallRepository(Calls.getNonTerminalCallCount());
            }
        });
    }

    @Override
    public void onCallHoldStateChanged(final String callId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sCallHoldListener != null) {
                    sCallHoldListener.onCallHoldChanged(callId, Calls.getHoldStates(callId));
                }
            }
        });
    }

    /**
     * The engine reports only the new price, so every call now charged at it is passed on.
     */
    @Override
    public void onCallRate(final String ratePriceFormatted) {
        post(new Runnable() {
            @Override
            public void run() {
                for (int iGroup = 0; iGroup < Calls.getGroupCount(); iGroup++) {
                    final String groupId = Calls.getGroup(iGroup);

                    for (int iCall = 0; iCall < Calls.getGroupSize(groupId); iCall++) {
                        final String callId = Calls.getCallFromGroup(groupId, iCall);
                        final CallRate.Record rate = Calls.getCallRate(callId);

                        if (sCallRateListener != null && rate != null && rate.formattedRate.equals(ratePriceFormatted)) {
                            sCallRateListener.onCallRate(callId);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onIncomingCall(final String accountId) {
        post(new Runnable() {
            @Override
            public void run() {
                final String callId = Calls.readIncomingCall();

                if (sIncomingCallListener != null && callId != null) {
                    sIncomingCallListener.onIncomingCall(accountId, callId);
                }
            }
        });
    }

    /**
     * A new balance or voicemail count of the default account refreshes what shows the account.
     */
    @Override
    public void onBalance(String balance) {
        post(new Runnable() {
            @Override
            public void run() {
                notifyRegistration();
                if (sVoicemailListener != null) {
                    sVoicemailListener.onVoicemail(InstanceEx.Registration.getDefaultAccountId());
                }
            }
        });
    }

    @Override
    public void onDNSQueryDone(long requestId, DNSSRVRecord[] records) {
    }

    @Override
    public void handleThrowable(Throwable t) {
        JNI.log2("Softphone: " + t.toString());
    }

    static public class Audio extends Instance.Audio {
        static public void setMode(int mode) {
            VoiceUnit.setMode(mode);
        }
    }

    static public class Calls extends Instance.Calls {
        static public native String callWithAccountId(String accountId, NetworkType.Type networkType, String number);
        static public native int getNonTerminalCallCount();

        /**
         * Calls are kept in groups; a plain call is the only member of its group, a conference
         * has several. Only the active group has audio.
         */
        static public native int getGroupCount();
        static public native String getGroup(int index);
        static public native int getGroupSize(String groupId);
        static public native String getCallFromGroup(String groupId, int index);
        static public native String getGroupIdForCall(String callId);
        static public native boolean moveCall(String callId, String groupId);
        static public native boolean splitCall(String callId);
        static public native void setActiveGroup(String groupId);

        /**
         * A blind transfer: the call is marked, and completeTransfer sends it to the number
         * dialled next.
         */
        static public native boolean beginTransfer(String callId);
        static public native boolean isBeingTransferred(String callId);
        static public native void cancelTransfer(String callId);
        static public native boolean completeTransfer(String callId, String number);
        static public native boolean attendedTransfer(String callId, String targetCallId);

        static public native boolean startRecord(String callId);
        static public native boolean pauseRecord(String callId);
        static public native RecordState.Type getRecordState(String callId);
        static public native long getRecordedDuration(String callId);
        static public native CallRecord getCallRecord(String callId);
    }
}
