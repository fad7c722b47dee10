// Stand-in for the native softphone library, for Robolectric: the call engine (calls, groups,
// transfers, recording, registration, balance and voicemail, audio switches) and its Observer.
package stubs;

import android.os.SystemClock;

import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallRecord;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.Contact;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.sound.VoiceUnit;

import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's state and rules. All of it is static (the library has one engine per process) and
 * guarded by the class lock; the Observer is called synchronously on the caller's thread after
 * each change. Times come from android.os.SystemClock, so tests move them with Robolectric's
 * clock.
 */
public final class Engine {

    public static final String CODEC = "G.711 A-law";
    public static final int SAMPLE_RATE = 8000;

    static final class Call {
        final String id;
        final String accountId;
        final String number;
        final String name;
        final boolean incoming;
        CallState.Type state;
        HoldState.Type holdLocal = HoldState.Type.None;
        HoldState.Type holdRemote = HoldState.Type.None;
        final long startWall;
        long establishedAt = -1;
        long endedAt = -1;
        RecordState.Type record = RecordState.Type.Initial;
        long recordedMs;
        long recordingSince;
        boolean beingTransferred;
        String transferredTo;
        String rate;

        Call(String id, String accountId, String number, String name, boolean incoming, CallState.Type state) {
            this.id = id;
            this.accountId = accountId;
            this.number = number == null ? "" : number;
            this.name = name == null ? "" : name;
            this.incoming = incoming;
            this.state = state;
            this.startWall = ShadowSystem.currentTimeMillis();
        }

        boolean live() {
            return !CallState.isTerminal(state);
        }
    }

    static Observer observer;

    private static final LinkedHashMap<String, Call> calls = new LinkedHashMap<String, Call>();
    /** groupId -> call ids, in creation order of the groups. */
    private static final LinkedHashMap<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    private static String activeGroup;
    private static final ArrayDeque<String> incomingQueue = new ArrayDeque<String>();
    private static int callCounter;
    private static int groupCounter;
    static String lastPlacedCallId;
    static String lastPlacedNumber;
    static String lastIncomingCallId;
    static boolean autoAnswer;

    private static RegistrationState.Type registration = RegistrationState.Type.NotRegistered;
    private static NetworkType.Type network = NetworkType.Type.None;
    static boolean autoRegistration = true;
    static int registrationAttempts;

    private static final HashMap<String, String> balances = new HashMap<String, String>();
    private static final HashMap<String, Integer> voicemails = new HashMap<String, Integer>();

    /** Read without the lock by the audio threads (Loopback). */
    static volatile boolean mute;
    static boolean speaker;
    static boolean dtmfOn;
    static char lastDtmf;
    static final StringBuilder dtmfDigits = new StringBuilder();

    /** Whether a call is established (VoiceUnit should run), and whether VoiceUnit was started. */
    static boolean voiceUnitRunning;
    private static boolean voiceUnitStarted;

    private Engine() {
    }

    static void reset() {
        synchronized (Engine.class) {
            voiceUnitRunning = false;
            observer = null;
            calls.clear();
            groups.clear();
            activeGroup = null;
            incomingQueue.clear();
            callCounter = 0;
            groupCounter = 0;
            lastPlacedCallId = null;
            lastPlacedNumber = null;
            lastIncomingCallId = null;
            autoAnswer = false;
            registration = RegistrationState.Type.NotRegistered;
            network = NetworkType.Type.None;
            autoRegistration = true;
            registrationAttempts = 0;
            balances.clear();
            voicemails.clear();
            mute = false;
            speaker = false;
            dtmfOn = false;
            lastDtmf = 0;
            dtmfDigits.setLength(0);
        }
        applyAudio();
        Loopback.reset();
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    // === observer

    static synchronized void setObserver(Observer o) {
        observer = o;
    }

    private static void fire(Runnable r) {
        if (observer == null) {
            return;
        }
        try {
            r.run();
        } catch (RuntimeException e) {
            observer.handleThrowable(e);
        }
    }

    private static void notifyCallState(final String callId) {
        final Observer o = observer;
        fire(new Runnable() {
            public void run() {
                o.onCallStateChanged(callId);
            }
        });
    }

    private static void notifyHold(final String callId) {
        final Observer o = observer;
        fire(new Runnable() {
            public void run() {
                o.onCallHoldStateChanged(callId);
            }
        });
    }

    private static void notifyRegistration() {
        final Observer o = observer;
        final String state = getRegistrationState().name();
        fire(new Runnable() {
            public void run() {
                o.onRegistrationStateChanged(state);
            }
        });
    }

    private static void notifyBalance(final String balance) {
        final Observer o = observer;
        fire(new Runnable() {
            public void run() {
                o.onBalance(balance);
            }
        });
    }

    // === accounts whose change moves the registration

    static synchronized String getDefaultAccountId() {
        return Store.defaultAccountId;
    }

    /** A different default account starts unregistered (the app registers it through manageConnection). */
    static synchronized void setDefaultAccountId(String id) {
        if (id != null && Store.account(id) == null) {
            return;
        }
        changeDefault(id);
    }

    private static void changeDefault(String id) {
        String old = Store.defaultAccountId;
        if (id == null ? old == null : id.equals(old)) {
            return;
        }
        RegistrationState.Type before = getRegistrationState();
        Store.defaultAccountId = id;
        registration = RegistrationState.Type.NotRegistered;
        if (getRegistrationState() != before) {
            notifyRegistration();
        }
    }

    static synchronized String createAccount(Map<String, String> values, String id) {
        String created = Store.createAccount(values, id);
        if (Store.defaultAccountId == null) {
            changeDefault(created);
        }
        return created;
    }

    /** Deleting the default account makes the first remaining one the default. */
    static synchronized void deleteAccount(String id) {
        if (!Store.deleteAccount(id)) {
            return;
        }
        balances.remove(id);
        voicemails.remove(id);
        if (id.equals(Store.defaultAccountId)) {
            changeDefault(Store.getAccountCount() > 0 ? Store.getAccountId(0) : null);
        }
    }

    // === registration (of the default account only)

    static synchronized RegistrationState.Type getRegistrationState() {
        return Store.defaultAccountId == null ? RegistrationState.Type.None : registration;
    }

    /**
     * Registers the default account on that network: Registering, then Registered at once while
     * auto registration is on (the default), else Registering until the registrar's answer
     * (Remote.registrationResult). A default account with incomingDisabled "1" is not
     * registered (NotRegistered). Network None unregisters.
     */
    static synchronized void networkParametersChanged(NetworkType.Type type) {
        network = type == null ? NetworkType.Type.None : type;
        if (network == NetworkType.Type.None) {
            unregister();
            return;
        }
        Store.Account account = Store.account(Store.defaultAccountId);
        if (account == null) {
            return;
        }
        if ("1".equals(account.get("incomingDisabled"))) {
            setRegistration(RegistrationState.Type.NotRegistered);
            return;
        }
        registrationAttempts++;
        setRegistration(RegistrationState.Type.Registering);
        if (autoRegistration) {
            setRegistration(RegistrationState.Type.Registered);
        }
    }

    static synchronized void unregister() {
        if (Store.defaultAccountId == null) {
            return;
        }
        setRegistration(RegistrationState.Type.NotRegistered);
    }

    /** The registrar's answer; ignored when there is no default account. */
    static synchronized void registrationResult(boolean ok) {
        if (Store.defaultAccountId == null) {
            return;
        }
        setRegistration(ok ? RegistrationState.Type.Registered : RegistrationState.Type.Error);
    }

    private static void setRegistration(RegistrationState.Type state) {
        if (registration == state && state != RegistrationState.Type.Registering) {
            return;
        }
        registration = state;
        notifyRegistration();
    }

    static synchronized NetworkType.Type network() {
        return network;
    }

    // === balance and voicemail

    static synchronized void setBalance(String accountId, String balance) {
        if (balance == null) {
            balances.remove(accountId);
        } else {
            balances.put(accountId, balance);
        }
        notifyBalance(balance == null ? "" : balance);
    }

    static synchronized void setVoicemail(String accountId, int newMessages) {
        voicemails.put(accountId, newMessages);
        String balance = balances.get(accountId);
        notifyBalance(balance == null ? "" : balance);
    }

    static synchronized Balance.Record getBalance(String accountId) {
        String b = accountId == null ? null : balances.get(accountId);
        return b == null ? null : new Balance.Record(b);
    }

    static synchronized String getBalanceString(String accountId) {
        String b = accountId == null ? null : balances.get(accountId);
        return b == null ? "" : b;
    }

    static synchronized Voicemail.Record getVoicemail(String accountId) {
        Integer n = accountId == null ? null : voicemails.get(accountId);
        return n == null ? null : new Voicemail.Record(n);
    }

    // === calls

    private static Call call(String callId) {
        return callId == null ? null : calls.get(callId);
    }

    private static Call addCall(String accountId, String number, String name, boolean incoming, CallState.Type state) {
        Call c = new Call("call" + (++callCounter), accountId, number, name, incoming, state);
        calls.put(c.id, c);
        List<String> group = new ArrayList<String>();
        group.add(c.id);
        groups.put("group" + (++groupCounter), group);
        return c;
    }

    /**
     * Places a call: Trying, then Ringing at the remote side (Established at once while auto
     * answer is on). An unknown account or no network gives Error. The number becomes option
     * "lastDialedUri" and the call's group the active one.
     */
    static String placeCall(String accountId, NetworkType.Type type, String number) {
        try {
            synchronized (Engine.class) {
                Store.setOption("lastDialedUri", number == null ? "" : number);
                boolean routable = Store.account(accountId) != null && type != null
                        && type != NetworkType.Type.None;
                Call c = addCall(accountId, number, "", false,
                        routable ? CallState.Type.Trying : CallState.Type.Error);
                lastPlacedCallId = c.id;
                lastPlacedNumber = c.number;
                activeGroup = groupOf(c.id);
                notifyCallState(c.id);
                if (routable) {
                    setState(c, CallState.Type.Ringing);
                    if (autoAnswer) {
                        setState(c, CallState.Type.Established);
                    }
                }
                return c.id;
            }
        } finally {
            applyAudio();
        }
    }

    /** A call from the remote side to the default account, queued for readIncomingCall. */
    static String incomingCall(String number, String name) {
        final String accountId;
        final String callId;
        synchronized (Engine.class) {
            accountId = Store.defaultAccountId;
            if (accountId == null) {
                throw new IllegalStateException("no default account to receive the call");
            }
            Call c = addCall(accountId, number, name, true, CallState.Type.IncomingTrying);
            incomingQueue.add(c.id);
            lastIncomingCallId = c.id;
            callId = c.id;
            notifyCallState(callId);
            final Observer o = observer;
            fire(new Runnable() {
                public void run() {
                    o.onIncomingCall(accountId);
                }
            });
        }
        return callId;
    }

    /**
     * The oldest incoming call not yet read, or null. Handing it to the app rings it: an
     * IncomingTrying call becomes IncomingRinging (the app's call screen expects that state).
     */
    static synchronized String readIncomingCall() {
        String id = incomingQueue.poll();
        Call c = call(id);
        if (c != null && c.state == CallState.Type.IncomingTrying) {
            setState(c, CallState.Type.IncomingRinging);
        }
        return id;
    }

    static synchronized boolean notifyIncomingRinging(String callId) {
        Call c = call(callId);
        if (c == null) {
            return false;
        }
        if (c.state == CallState.Type.IncomingTrying) {
            setState(c, CallState.Type.IncomingRinging);
        }
        return c.state == CallState.Type.IncomingRinging;
    }

    private static boolean isUnansweredIncoming(Call c) {
        return c != null && (c.state == CallState.Type.IncomingTrying || c.state == CallState.Type.IncomingRinging
                || c.state == CallState.Type.IncomingIgnored);
    }

    static boolean answerIncomingCall(String callId, NetworkType.Type type) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (!isUnansweredIncoming(c)) {
                    return false;
                }
                incomingQueue.remove(callId);
                activeGroup = groupOf(callId);
                setState(c, CallState.Type.Established);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    static synchronized boolean ignoreIncomingCall(String callId) {
        Call c = call(callId);
        if (c == null || (c.state != CallState.Type.IncomingTrying && c.state != CallState.Type.IncomingRinging)) {
            return false;
        }
        setState(c, CallState.Type.IncomingIgnored);
        return true;
    }

    static synchronized boolean rejectIncomingCall(String callId) {
        Call c = call(callId);
        if (!isUnansweredIncoming(c)) {
            return false;
        }
        incomingQueue.remove(callId);
        setState(c, CallState.Type.Terminated);
        return true;
    }

    /** Ends a live call (Terminated); forgets a terminal one (it leaves its group). */
    static boolean close(String callId) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (c == null) {
                    return false;
                }
                if (c.live()) {
                    setState(c, CallState.Type.Terminated);
                    return true;
                }
                calls.remove(callId);
                incomingQueue.remove(callId);
                String groupId = groupOf(callId);
                if (groupId != null) {
                    leaveGroup(callId, groupId, null);
                }
                notifyCallState(callId);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    static synchronized CallState.Type getCallState(String callId) {
        Call c = call(callId);
        return c == null ? CallState.Type.None : c.state;
    }

    static synchronized int getNonTerminalCallCount() {
        int n = 0;
        for (Call c : calls.values()) {
            if (c.live()) {
                n++;
            }
        }
        return n;
    }

    static synchronized HoldStates getHoldStates(String callId) {
        Call c = call(callId);
        return c == null ? new HoldStates(HoldState.Type.None, HoldState.Type.None)
                : new HoldStates(c.holdLocal, c.holdRemote);
    }

    /** Only an established call can be held; local side Held / Active. */
    static synchronized boolean hold(String callId, boolean hold) {
        Call c = call(callId);
        if (c == null || c.state != CallState.Type.Established) {
            return false;
        }
        HoldState.Type want = hold ? HoldState.Type.Held : HoldState.Type.Active;
        if (c.holdLocal != want) {
            c.holdLocal = want;
            notifyHold(callId);
        }
        return true;
    }

    static synchronized boolean holdByRemote(String callId, boolean hold) {
        Call c = call(callId);
        if (c == null || c.state != CallState.Type.Established) {
            return false;
        }
        HoldState.Type want = hold ? HoldState.Type.Held : HoldState.Type.Active;
        if (c.holdRemote != want) {
            c.holdRemote = want;
            notifyHold(callId);
        }
        return true;
    }

    static synchronized Contact getContact(String callId) {
        Call c = call(callId);
        // A party without a display name is shown by its number.
        return c == null ? null : new Contact(c.name.length() == 0 ? c.number : c.name, c.number);
    }

    static synchronized String getCodecString(String callId) {
        Call c = call(callId);
        if (c == null) {
            return null;
        }
        return c.establishedAt >= 0 ? CODEC : "";
    }

    static synchronized CallRate.Record getCallRate(String callId) {
        Call c = call(callId);
        return c == null || c.rate == null ? null : new CallRate.Record(c.rate);
    }

    static synchronized void setCallRate(String callId, final String rate) {
        Call c = call(callId);
        if (c == null) {
            return;
        }
        c.rate = rate;
        final Observer o = observer;
        fire(new Runnable() {
            public void run() {
                o.onCallRate(rate);
            }
        });
    }

    static synchronized CallRecord getCallRecord(String callId) {
        Call c = call(callId);
        if (c == null) {
            return null;
        }
        long duration = 0;
        if (c.establishedAt >= 0) {
            long end = c.endedAt >= 0 ? c.endedAt : now();
            duration = (end - c.establishedAt) / 1000;
        }
        return new CallRecord(c.startWall, duration);
    }

    // remote side of a call

    static boolean remoteAnswer(String callId) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (c == null || c.incoming
                        || (c.state != CallState.Type.Trying && c.state != CallState.Type.Ringing)) {
                    return false;
                }
                setState(c, CallState.Type.Established);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    static synchronized boolean remoteBusy(String callId) {
        Call c = call(callId);
        if (c == null || c.incoming || (c.state != CallState.Type.Trying && c.state != CallState.Type.Ringing)) {
            return false;
        }
        setState(c, CallState.Type.Busy);
        return true;
    }

    static boolean remoteFail(String callId) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (c == null || !c.live()) {
                    return false;
                }
                setState(c, CallState.Type.Error);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    static boolean remoteHangUp(String callId) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (c == null || !c.live()) {
                    return false;
                }
                incomingQueue.remove(callId);
                setState(c, CallState.Type.Terminated);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    private static void setState(Call c, CallState.Type state) {
        if (c.state == state) {
            return;
        }
        c.state = state;
        long t = now();
        if (state == CallState.Type.Established) {
            if (c.establishedAt < 0) {
                c.establishedAt = t;
            }
            c.holdLocal = HoldState.Type.Active;
            c.holdRemote = HoldState.Type.Active;
            // the "autoRecord" option (Call recording settings) records every call once it is up
            if (c.record == RecordState.Type.Initial && "1".equals(Store.getOption("autoRecord"))) {
                c.record = RecordState.Type.Recording;
                c.recordingSince = t;
            }
        } else if (CallState.isTerminal(state)) {
            if (c.establishedAt >= 0 && c.endedAt < 0) {
                c.endedAt = t;
            }
            if (c.record == RecordState.Type.Recording) {
                c.recordedMs += t - c.recordingSince;
                c.record = RecordState.Type.Paused;
            }
            c.beingTransferred = false;
            c.holdLocal = HoldState.Type.None;
            c.holdRemote = HoldState.Type.None;
        }
        notifyCallState(c.id);
        updateAudio();
    }

    // audio: VoiceUnit runs while at least one call is established

    /** Decides, under the lock; applyAudio acts on it. */
    private static void updateAudio() {
        boolean established = false;
        for (Call c : calls.values()) {
            if (c.state == CallState.Type.Established) {
                established = true;
                break;
            }
        }
        voiceUnitRunning = established;
    }

    /**
     * Starts or stops VoiceUnit as updateAudio decided, outside the lock (stop() joins the audio
     * threads). Called on the way out by every method that can establish a call or end an
     * established one.
     */
    private static void applyAudio() {
        boolean run;
        synchronized (Engine.class) {
            run = voiceUnitRunning;
            if (run == voiceUnitStarted) {
                return;
            }
            voiceUnitStarted = run;
        }
        if (run) {
            VoiceUnit.setSampleRate(SAMPLE_RATE);
            VoiceUnit.start();
        } else {
            VoiceUnit.stop();
        }
    }

    // === groups

    private static String groupOf(String callId) {
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            if (g.getValue().contains(callId)) {
                return g.getKey();
            }
        }
        return null;
    }

    static synchronized int getGroupCount() {
        return groups.size();
    }

    static synchronized String getGroup(int index) {
        if (index < 0 || index >= groups.size()) {
            return null;
        }
        return new ArrayList<String>(groups.keySet()).get(index);
    }

    static synchronized int getGroupSize(String groupId) {
        List<String> g = groupId == null ? null : groups.get(groupId);
        return g == null ? 0 : g.size();
    }

    static synchronized String getCallFromGroup(String groupId, int index) {
        List<String> g = groupId == null ? null : groups.get(groupId);
        if (g == null || index < 0 || index >= g.size()) {
            return null;
        }
        return g.get(index);
    }

    static synchronized String getGroupIdForCall(String callId) {
        return groupOf(callId);
    }

    /** Moves the call into another group (a conference); a group left empty disappears. */
    static synchronized boolean moveCall(String callId, String groupId) {
        String from = groupOf(callId);
        List<String> to = groupId == null ? null : groups.get(groupId);
        if (from == null || to == null || from.equals(groupId)) {
            return false;
        }
        leaveGroup(callId, from, groupId);
        to.add(callId);
        return true;
    }

    /** Takes the call out of its group; a group left empty disappears, and if it was active, next is. */
    private static void leaveGroup(String callId, String groupId, String next) {
        List<String> members = groups.get(groupId);
        members.remove(callId);
        if (members.isEmpty()) {
            groups.remove(groupId);
            if (groupId.equals(activeGroup)) {
                activeGroup = next;
            }
        }
    }

    /** Takes the call out of its conference into a group of its own; false when it is alone. */
    static synchronized boolean splitCall(String callId) {
        String from = groupOf(callId);
        if (from == null || groups.get(from).size() < 2) {
            return false;
        }
        groups.get(from).remove(callId);
        List<String> own = new ArrayList<String>();
        own.add(callId);
        groups.put("group" + (++groupCounter), own);
        return true;
    }

    /** An unknown id (the app passes "") leaves no group active. */
    static synchronized void setActiveGroup(String groupId) {
        activeGroup = groupId != null && groups.containsKey(groupId) ? groupId : null;
    }

    static synchronized String activeGroup() {
        return activeGroup;
    }

    // === transfers

    static synchronized boolean beginTransfer(String callId) {
        Call c = call(callId);
        if (c == null || !c.live()) {
            return false;
        }
        c.beingTransferred = true;
        return true;
    }

    static synchronized boolean isBeingTransferred(String callId) {
        Call c = call(callId);
        return c != null && c.beingTransferred;
    }

    static synchronized void cancelTransfer(String callId) {
        Call c = call(callId);
        if (c != null) {
            c.beingTransferred = false;
        }
    }

    /** Sends the marked call to number; the call ends Terminated. */
    static boolean completeTransfer(String callId, String number) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                if (c == null || !c.beingTransferred || !c.live()) {
                    return false;
                }
                c.transferredTo = number;
                setState(c, CallState.Type.Terminated);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    /** Connects the two remote parties; both calls end Terminated. */
    static boolean attendedTransfer(String callId, String targetCallId) {
        try {
            synchronized (Engine.class) {
                Call c = call(callId);
                Call target = call(targetCallId);
                if (c == null || target == null || c == target || !c.live() || !target.live()) {
                    return false;
                }
                c.transferredTo = target.number;
                target.transferredTo = c.number;
                setState(c, CallState.Type.Terminated);
                setState(target, CallState.Type.Terminated);
                return true;
            }
        } finally {
            applyAudio();
        }
    }

    static synchronized String transferredTo(String callId) {
        Call c = call(callId);
        return c == null ? null : c.transferredTo;
    }

    // === recording

    static synchronized boolean startRecord(String callId) {
        Call c = call(callId);
        if (c == null || c.state != CallState.Type.Established) {
            return false;
        }
        if (c.record != RecordState.Type.Recording) {
            c.record = RecordState.Type.Recording;
            c.recordingSince = now();
            notifyCallState(callId);
        }
        return true;
    }

    static synchronized boolean pauseRecord(String callId) {
        Call c = call(callId);
        if (c == null || c.record != RecordState.Type.Recording) {
            return false;
        }
        c.recordedMs += now() - c.recordingSince;
        c.record = RecordState.Type.Paused;
        notifyCallState(callId);
        return true;
    }

    static synchronized RecordState.Type getRecordState(String callId) {
        Call c = call(callId);
        return c == null ? RecordState.Type.Initial : c.record;
    }

    static synchronized long getRecordedDuration(String callId) {
        Call c = call(callId);
        if (c == null) {
            return 0;
        }
        long ms = c.recordedMs;
        if (c.record == RecordState.Type.Recording) {
            ms += now() - c.recordingSince;
        }
        return ms / 1000;
    }

    // === audio switches

    static synchronized void dtmfOn(byte digit) {
        dtmfOn = true;
        lastDtmf = (char) (digit & 0xff);
        dtmfDigits.append(lastDtmf);
    }

    static synchronized void dtmfOff() {
        dtmfOn = false;
    }

    static synchronized List<String> callIds() {
        return new ArrayList<String>(calls.keySet());
    }
}
