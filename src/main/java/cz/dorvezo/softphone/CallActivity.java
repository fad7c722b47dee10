/*
 * In-call screen for the softphone engine: it shows the selected call or call group, drives
 * answer, reject, hang-up, mute, speaker, hold, record, join, split, transfer and DTMF through the
 * Softphone API, and mirrors engine events back into the list rows. The static sList holds Call
 * and Group items across activity instances; onNewIntent adds a dialled or incoming call to it,
 * user actions reorder it so the selected item usually sits at index 0, and
 * onCallRepositoryChanged prunes calls the engine no longer lists. updateControls turns a
 * CallStateFunctions, supplied by a whitelabel class or by this activity, into button visibility.
 * A one-second Timer posts the activity itself as a Runnable to refresh durations and apply the
 * idle screen lock, while a static CallRinger plays the ringtone, possibly chosen by an async
 * contact lookup.
 */
package cz.dorvezo.softphone;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.ListActivity;
import android.app.admin.DevicePolicyManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.CallRate;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.HoldState;
import cz.dorvezo.libsoftphone.HoldStates;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;
import cz.dorvezo.libsoftphone2.Tree;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.receiver.DeviceAdmin;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.sound.Ringer;
import cz.dorvezo.sound.VoiceUnit;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for widgets, pager, sensor and the engine callbacks, and as the
 * fallback IWhitelabelCallActivity when no whitelabel class can be loaded.
 */
public final class CallActivity extends ListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, View.OnTouchListener, SensorEventListener, Softphone.CallRepositoryListener, Softphone.CallStateListener, Softphone.CallHoldListener, Softphone.CallRateListener, Runnable, IWhitelabelCallActivity {
    /**
     * Extra naming the account of an incoming call; together with INTENT_EXTRA_CALL_ID it selects
     * the incoming-call path in onNewIntent.
     */
    public static final String INTENT_EXTRA_ACCOUNT_ID = "accountId";
    public static final String INTENT_EXTRA_CALL_ID = "callId";

    /**
     * Seconds of inactivity before run() locks the screen; it is multiplied by 1000 to compare
     * with millisecond timestamps.
     */
    private static final int LOCK_TIMEOUT = 10;
    /**
     * Token for contact lookups started by list rows; onStop cancels only these, so a pending ring
     * lookup still completes.
     */
    private static final int QUERY_TOKEN = 1;
    /**
     * Token for the lookup started for a ringing call; its result may set a per-contact ringtone
     * before ringing starts.
     */
    private static final int RING_TOKEN = 2;

    /**
     * Static so the call list survives activity recreation; it mixes Call and Group entries, and a
     * Group entry is placed ahead of the Call entries that belong to it.
     */
    protected static final ArrayList<CallItem> sList = new ArrayList<CallItem>();
    /**
     * Wall-clock milliseconds of the last user interaction, read by run() to decide when the idle
     * lock applies.
     */
    private static long sLastButtonClick;
    /**
     * Created once from the application context in onCreate and kept static so it can keep ringing
     * and listening after the activity finishes.
     */
    private static CallRinger sRinger;

    /**
     * Ringer that only plays while a call id is assigned and silences itself when that call leaves
     * the IncomingRinging state.
     */
    private static final class CallRinger extends Ringer implements Softphone.CallStateListener {
        private String mCallId;

        public CallRinger(Context context) {
            super(context);
        }

        /**
         * Passing null disarms the ringer, so a delayed ring() request posted earlier does
         * nothing.
         */
        public void assign(String callId) {
            mCallId = callId;
        }

        @Override
        public void ring() {
            if (mCallId != null) {
                super.ring();
            }
        }

        @Override
        public void onCallStateChanged(String callId, CallState.Type state) {
            // With no call assigned, equals(null) is false and the event is ignored.
            if (callId.equals(mCallId)) {
                if (state != CallState.Type.IncomingRinging) {
                    if (isRinging()) {
                        stop(true);
                    }
                }
            }
        }
    }

    /**
     * Either an instance of the optional whitelabel class or this activity; updateControls asks it
     * which functions to show.
     */
    private IWhitelabelCallActivity mWhitelabelCallActivity;
    /**
     * Main-thread handler; the timer thread and the delayed ring check post through it so views
     * are touched on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private ContentResolver mContentResolver;
    private QueryHandler mQueryHandler;
    /**
     * Created in each onStart and cancelled in onStop, because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer mTimer;

    private CallAdapter mAdapter;

    /**
     * The item whose controls are shown; static alongside sList so both stay consistent across
     * recreation, and null means there is nothing to show.
     */
    private static CallItem sSelectedItem;

    private RadioGroup mWorkspace;
    private RadioButton mWorkspaceKeypad;
    private RadioButton mWorkspaceFunctions;
    private ViewPager mPager;
    private CompoundButton mMainView;
    private CompoundButton mMuteView;
    private CompoundButton mSpeakerView;
    private CompoundButton mKeypadView;
    private CompoundButton mHoldView;
    private CompoundButton mRecordView;
    private ViewSwitcher mGroupView;
    private CompoundButton mJoinView;
    private CompoundButton mSplitView;
    private View mTransferView;
    private View mAttendedTransferView;
    private Button mAnswerView;
    private Button mIgnoreView;
    private Button mRejectView;
    private Button mRetryView;
    private Button mCloseView;
    private Button mHangupView;
    private ListView mListView;

    /**
     * Null unless the lockCallScreen preference is set; every use checks for null except
     * onSensorChanged, which only runs when the sensor listener was registered under the same
     * preference.
     */
    private ScreenLockSoftware mScreenLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Set only when both lockCallScreen and proximitySensor are enabled; a null sensor manager
     * means the idle timer in run() drives locking instead.
     */
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private View mSwLockLayout;

    /**
     * Dials a number on the default account. For an account whose type attribute is "gv" it starts
     * the call, opens a dialog and returns null, which makes onNewIntent finish the screen;
     * otherwise it silences any ringing, switches audio to call mode and wraps the new call id in
     * a Call.
     */
    private Call call(String number) {
        Call call = null;

        final String accountId = InstanceEx.Registration.getDefaultAccountId();
        Tree account = InstanceEx.Registration.findAccountById(accountId);

        if (account != null && account.getAttribute("type").equals("gv")) {
            Softphone.Calls.callWithAccountId(accountId, Util.getNetworkType(), number);

            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("dialog", DialogActivity.DIALOG_GV_CALL);
            startActivity(intent);
        }
        else {
            // The ringer is disarmed before it is stopped so a delayed ring request cannot restart
            // it once the outgoing call is placed.
            sRinger.assign(null);
            if (sRinger.isRinging()) {
                sRinger.stop(false);
            }
            Softphone.Audio.setMode(AudioManager.MODE_IN_CALL);

            String callId = Softphone.Calls.callWithAccountId(accountId, Util.getNetworkType(), number);
            // The already resolved account is passed on so the Call constructor does not look it
            // up a second time.
            call = new Call(accountId, callId, account);
        }

        return call;
    }

    /**
     * Handles both launch routes: intent data carries a number to dial, while the account and call
     * id extras carry an incoming call. Either route ends with sSelectedItem inserted at the head
     * of sList; an intent with neither returns early and adds nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                // A data URI from which no number can be read leaves the selection unchanged; if
                // it is still null, onCreate finishes.
                String number = PhoneNumberUtils.getNumberFromIntent(intent, this);
                if (number == null) {
                    return;
                }

                final Call call = call(number);
                // A null result comes from the "gv" branch of call(), which shows its own dialog,
                // so this screen is closed.
                if (call == null) {
                    finish();
                    return;
                }

                sSelectedItem = call;
            }
            else {
                String accountId = intent.getStringExtra(INTENT_EXTRA_ACCOUNT_ID);
                if (accountId == null) {
                    return;
                }
                final String callId = intent.getStringExtra(INTENT_EXTRA_CALL_ID);
                if (callId == null) {
                    return;
                }

                final Call call = new Call(accountId, callId);
                // An incoming call that is no longer ringing by the time the screen opens is
                // closed and not shown.
                if (Softphone.Calls.getCallState(callId) != CallState.Type.IncomingRinging) {
                    Softphone.Calls.close(callId);
                    return;
                }
                sSelectedItem = call;

                Softphone.Calls.notifyIncomingRinging(callId);
                // Ringing and the ringtone lookup only happen when this is the sole live call; a
                // second incoming call is added to the list without ringing.
                if (Softphone.Calls.getNonTerminalCallCount() == 1) {
                    // Marking the number as LOADING stops bindView from starting a second lookup
                    // for it while the ring lookup runs.
                    mAdapter.setContactInfo(call.number, ContactInfo.LOADING);
                    Contact.Phone.Lookup.startQuery(mQueryHandler, RING_TOKEN, call, call.number);

                    // Fallback ring after 500 ms in case the contact lookup has not rung yet; it
                    // rechecks the call state and whether ringing already started.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Softphone.Calls.getCallState(callId) == CallState.Type.IncomingRinging) {
                                if (!sRinger.isRinging()) {
                                    sRinger.ring();
                                }
                            }
                        }
                    }, 500);

                    // Runs synchronously, before either the delayed check or the async lookup
                    // result, so both find the ringer armed for this call, with any previous
                    // ringing stopped and the ringtone URI reset to null until a contact ringtone
                    // is found.
                    sRinger.assign(callId);
                    if (sRinger.isRinging()) {
                        sRinger.stop(true);
                    }
                    sRinger.setRingtoneUri(null);
                }
            }

            // Also runs for a second incoming call, so the newest call becomes the selected, front
            // item.
            sList.add(0, sSelectedItem);
        }
    }

    /**
     * Hands the query handler to the recreated activity so lookups in flight still deliver;
     * onCreate reattaches it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mQueryHandler;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The intent is stripped of its number and call extras so that, if the same intent is
        // replayed through onNewIntent in onCreate, it neither dials again nor adds the call
        // twice; the static list and selection keep the screen going.
        Intent intent = getIntent();
        intent.setData(null);
        intent.removeExtra(INTENT_EXTRA_CALL_ID);
        intent.removeExtra(INTENT_EXTRA_ACCOUNT_ID);
    }

    /**
     * Order matters: the engine, ringer and whitelabel hook are prepared first, then views are
     * bound, the retained query handler restored, the adapter set, and only then is the launch
     * intent processed, because onNewIntent uses the adapter and query handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JNI.log2(getClass() + ".onCreate()");

        SoftphoneApplication.start();

        if (sRinger == null) {
            sRinger = new CallRinger(this.getApplicationContext());
        }

        try {
            // Loading by name lets a whitelabel build supply its own button rules; any failure,
            // including a missing class or failed cast, falls back to this activity.
            Class<?> whitelabelCallActivity = Class.forName("cz.dorvezo.softphone.WhitelabelCallActivity");
            mWhitelabelCallActivity = (IWhitelabelCallActivity)whitelabelCallActivity.newInstance();
        } catch (Exception ignore) {
            mWhitelabelCallActivity = this;
        }

        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock(getPackageName());

        // The lock mode is fixed at creation: proximity sensing only if both preferences are on,
        // and the hardware lock only if requested and the platform is at least API 8; otherwise an
        // overlay view is used.
        if (Util.getBooleanPreference("lockCallScreen")) {
            if (Util.getBooleanPreference("proximitySensor")) {
                mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            if (Util.getBooleanPreference("hardwareLock") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                mScreenLock = new ScreenLockHardware(this);
            }
            else {
                mScreenLock = new ScreenLockSoftware(this);
            }
        }

        setContentView(R.layout.call_list);

        mSwLockLayout = findViewById(R.id.call_locked_layout);

        mListView = getListView();

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(new WorkspaceAdapter(mPager));
        mPager.setOnPageChangeListener(this);

        mWorkspace = (RadioGroup)findViewById(R.id.workspace);
        mWorkspace.setOnCheckedChangeListener(this);

        mWorkspaceKeypad = (RadioButton)mWorkspace.findViewById(R.id.workspace_keypad);
        mWorkspaceFunctions = (RadioButton)mWorkspace.findViewById(R.id.workspace_functions);
        mWorkspaceFunctions.setChecked(true);

        mMainView = (CompoundButton)findViewById(R.id.main);
        mMuteView = (CompoundButton)findViewById(R.id.mute);
        mSpeakerView = (CompoundButton)findViewById(R.id.speaker);
        mKeypadView = (CompoundButton)findViewById(R.id.keypad);
        mHoldView = (CompoundButton)findViewById(R.id.hold);
        mRecordView = (CompoundButton)findViewById(R.id.record);
        mGroupView = (ViewSwitcher)findViewById(R.id.group);
        mJoinView = (CompoundButton)mGroupView.findViewById(R.id.join);
        mSplitView = (CompoundButton)mGroupView.findViewById(R.id.split);
        mTransferView = findViewById(R.id.transfer);
        mAttendedTransferView = findViewById(R.id.attended_transfer);
        mAnswerView = (Button)findViewById(R.id.answer);
        mIgnoreView = (Button)findViewById(R.id.ignore);
        mRejectView = (Button)findViewById(R.id.reject);
        mRetryView = (Button)findViewById(R.id.retry);
        mCloseView = (Button)findViewById(R.id.close);
        mHangupView = (Button)findViewById(R.id.hangup);

        // A retained object of any type other than QueryHandler is treated as fatal and logged
        // before throwing.
        Object retained = getLastNonConfigurationInstance();
        if (retained == null) {
            mQueryHandler = new QueryHandler(this);
        }
        else if (!(retained instanceof QueryHandler)) {
            JNI.log2("ClassCastException(Invalid retained type)");
            throw new ClassCastException("Invalid retained type");
        }
        else {
            mQueryHandler = (QueryHandler)retained;
            mQueryHandler.attach(this);
        }

        mContentResolver = getContentResolver();
        // The conference TextView is passed in so the adapter can show the join or
        // attended-transfer prompt while picking another call.
        mAdapter = new CallAdapter(this, R.layout.call_group_collapsed, R.layout.call_group_expanded, R.layout.call_item, (TextView)findViewById(R.id.conference));
        setListAdapter(mAdapter);

        onNewIntent(getIntent());

        // With nothing selected the activity finishes at once and no listeners are wired up.
        if (sSelectedItem == null) {
            finish();
        }
        else {
            mMainView.setOnClickListener(this);
            mMuteView.setOnCheckedChangeListener(this);
            mMuteView.setOnClickListener(this);
            mSpeakerView.setOnCheckedChangeListener(this);
            mSpeakerView.setOnClickListener(this);
            mKeypadView.setOnClickListener(this);
            mHoldView.setOnCheckedChangeListener(this);
            mRecordView.setOnCheckedChangeListener(this);
            mJoinView.setOnClickListener(this);
            mSplitView.setOnClickListener(this);
            mAnswerView.setOnClickListener(this);
            mIgnoreView.setOnClickListener(this);
            mRejectView.setOnClickListener(this);
            mRetryView.setOnClickListener(this);
            mCloseView.setOnClickListener(this);
            mHangupView.setOnClickListener(this);
            mTransferView.setOnClickListener(this);
            mAttendedTransferView.setOnClickListener(this);
            // Keypad keys use touch rather than click so a DTMF tone can last as long as the key
            // is held; onTouch reads each key's tag.
            findViewById(R.id.keypad_1).setOnTouchListener(this);
            findViewById(R.id.keypad_2).setOnTouchListener(this);
            findViewById(R.id.keypad_3).setOnTouchListener(this);
            findViewById(R.id.keypad_4).setOnTouchListener(this);
            findViewById(R.id.keypad_5).setOnTouchListener(this);
            findViewById(R.id.keypad_6).setOnTouchListener(this);
            findViewById(R.id.keypad_7).setOnTouchListener(this);
            findViewById(R.id.keypad_8).setOnTouchListener(this);
            findViewById(R.id.keypad_9).setOnTouchListener(this);
            findViewById(R.id.keypad_0).setOnTouchListener(this);
            findViewById(R.id.keypad_star).setOnTouchListener(this);
            findViewById(R.id.keypad_hash).setOnTouchListener(this);

            setUpSeekBars();
            JNI.log2(getClass() + ".onCreate() - finished without crash");
        }
    }

    /**
     * Registers everything that must stop while the screen is not visible: keyguard suppression,
     * the proximity listener, the contact cache and the one-second refresh timer.
     */
    @Override
    protected void onStart() {
        super.onStart();

        sRinger.setDefaultRingtone(getDefaultRingtone());
        mKeyguardLock.disableKeyguard();
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Clearing the cache makes every row look up its contact again when bound, picking up
        // changes made while the screen was stopped.
        mAdapter.clearContactInfo();

        mTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so it only posts this activity to the main
        // handler, where run() updates views.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(CallActivity.this);
            }
        }, 1000, 1000);
    }

    /**
     * Resets the idle clock, refreshes controls, collapses the list and resynchronises sList with
     * the engine before registering the engine listeners.
     */
    @Override
    protected void onResume() {
        super.onResume();
        JNI.log2(getClass() + ".onResume()");

        logButtonPressed();
        updateControls(sSelectedItem.call().callId, null);
        mAdapter.setExpanded(false);
        // A synthetic repository change reconciles sList with calls that ended while the activity
        // was paused.
        onCallRepositoryChanged(0);
        Softphone.setCallRepositoryListener(this);
        Softphone.setCallStateListener(this);
        Softphone.setCallHoldListener(this);
        Softphone.setCallRateListener(this);
    }

    /**
     * Listeners are removed only when the screen is finishing; the ringer stays registered for
     * state changes if it is still ringing so it can stop itself when the call is answered
     * elsewhere or ends.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            Softphone.setCallRepositoryListener(null);
            Softphone.setCallStateListener(sRinger.isRinging() ? sRinger : null);
            Softphone.setCallHoldListener(null);
            Softphone.setCallRateListener(null);
        }
    }

    /**
     * Undoes onStart in reverse: stops the timer, cancels pending row lookups, drops the cache,
     * unregisters the sensor, restores the keyguard and lifts any screen lock.
     */
    @Override
    protected void onStop() {
        super.onStop();

        mTimer.cancel();
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mAdapter.clearContactInfo();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        mKeyguardLock.reenableKeyguard();
        if (mScreenLock != null) {
            mScreenLock.unlock();
        }
    }

    /**
     * Detaching stops late query results from touching this instance; when finishing, every call
     * the engine holds in a terminal state is closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        JNI.log2(getClass() + ".onDestroy()");

        mQueryHandler.detach();

        if (isFinishing()) {
            final int nGroup = Softphone.Calls.getGroupCount();

            for (int iGroup = 0; iGroup < nGroup; iGroup++) {
                final String groupId = Softphone.Calls.getGroup(iGroup);
                final int nCall = Softphone.Calls.getGroupSize(groupId);

                for (int iCall = 0; iCall < nCall; iCall++) {
                    final String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                    if (CallState.isTerminal(Softphone.Calls.getCallState(callId))) {
                        Softphone.Calls.close(callId);
                    }
                }
            }
        }
    }

    /**
     * Row tags are GroupViewHolder or CallViewHolder, both ViewCall; group rows carry a null
     * callId, so callId comparisons never match them.
     */
    private ViewCall getViewCall(View view) {
        return (ViewCall)view.getTag();
    }

    /**
     * Attended transfer from the selected call to the call at this sList index; groups, the
     * selected item itself and terminated calls are ignored.
     */
    private void attended(int position) {
        final CallItem item = sList.get(position);

        if (item != sSelectedItem && !item.isGroup()) {
            if (!CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
                Softphone.Calls.attendedTransfer(sSelectedItem.call().callId, item.call().callId);
            }
        }
    }

    /**
     * Moves the selected call into the engine group of the item at this sList index and mirrors
     * that locally. Example: sList [A(selected), B, C], join(2) makes a new Group G holding C,
     * moves C to the front giving [C, A, B], inserts G giving [G, C, A, B], adds A so G is [C, A],
     * and selects G.
     */
    private void join(int position) {
        final CallItem item = sList.get(position);
        final Call call = item.call();
        // For a group item call() returns its first member, so the group id comes from that
        // member.
        final String groupId = Softphone.Calls.getGroupIdForCall(call.callId);
        Softphone.Calls.moveCall(sSelectedItem.call().callId, groupId);
        Softphone.Calls.setActiveGroup(groupId);

        final Group group;

        // Joining an existing group reuses its Group object; its list entry is removed so the loop
        // below can move its members to the front.
        if (item.isGroup() || call.isChild()) {
            group = item.group();

            if (!item.isGroup()) {
                position = sList.indexOf(group);
            }

            sList.remove(position);
        }
        else {
            group = new Group();
            group.add(call);
        }

        // Each member sits at position + i after the removal; taking it out and inserting it at i
        // keeps the later indices unchanged, so the members end up at the front in order.
        for (int i = 0; i < group.size(); i++) {
            sList.add(i, sList.remove(position + i));
        }

        sList.add(0, group);
        group.add(sSelectedItem.call());
        sSelectedItem = group;

        updateControls(group.call().callId, null);
    }

    /**
     * Only with multiple calls enabled. A tap on the collapsed list expands it; in the expanded
     * list it either completes a join or attended-transfer pick, or makes the tapped item the
     * selection; every expanded tap then collapses the list.
     */
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        if (Settings.Features.Calls.multiple) {
            if (mAdapter.isExpanded()) {
                if (mAdapter.isPickingAnotherCall()) {
                    // While picking, the selected item is hidden from the list, so the adapter
                    // position is shifted to the sList index.
                    position = mAdapter.fixPosition(position);

                    if (mAdapter.isConference()) {
                        join(position);
                    }
                    else {
                        attended(position);
                    }
                }
                else {
                    final CallItem item = mAdapter.getItem(position);

                    if (item != sSelectedItem) {
                        final Call call = item.call();

                        if (item.isGroup() || call.isChild()) {
                            Group group = item.group();

                            if (!item.isGroup()) {
                                position = sList.indexOf(group);
                            }

                            // The bound is inclusive because the group entry and its members move
                            // together. Example: [X, G, a, b] with G tapped at 1 moves G, a and b
                            // to indices 0 to 2, giving [G, a, b, X].
                            for (int i = 0; i <= group.size(); i++) {
                                sList.add(i, sList.remove(position + i));
                            }
                        }
                        else {
                            sList.add(0, sList.remove(position));
                        }

                        sSelectedItem = item;
                        // For a group this is its first member's id; updateControls uses the group
                        // rules anyway.
                        updateControls(call.callId, null);
                    }
                }

                mAdapter.setExpanded(false);
            }
            else {
                mAdapter.setExpanded(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every handled button counts as activity for the idle lock.
        logButtonPressed();

        switch (view.getId()) {
            case R.id.main:
                // Leaves the call screen for the main tabs; calls keep running in the engine.
                startActivity(new Intent(this, MainTabActivity.class));
                finish();
                break;
            case R.id.answer:
                // Disarms the ringer before stopping it so the delayed ring check cannot restart
                // it after answering.
                sRinger.assign(null);
                if (sRinger.isRinging()) {
                    sRinger.stop(false);
                }
                Softphone.Audio.setMode(AudioManager.MODE_IN_CALL);
                Softphone.Calls.answerIncomingCall(sSelectedItem.call().callId, Util.getNetworkType());
                break;
            case R.id.ignore:
                Softphone.Calls.ignoreIncomingCall(sSelectedItem.call().callId);
                break;
            case R.id.reject:
                Softphone.Calls.rejectIncomingCall(sSelectedItem.call().callId);
                break;
            // Closes the failed call and dials its number again, putting the new call in the old
            // call's list position.
            case R.id.retry: {
                    final int position = sList.indexOf(sSelectedItem);

                    Softphone.Calls.close(sSelectedItem.call().callId);
                    sSelectedItem = call(sSelectedItem.call().number);
                    sList.set(position, sSelectedItem);
                    updateControls(sSelectedItem.call().callId, null);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.close:
                // For a group, every member is closed; a single call falls through to the hangup
                // case.
                if (sSelectedItem.isGroup()) {
                    final Group group = sSelectedItem.group();

                    for (Call call : group) {
                        Softphone.Calls.close(call.callId);
                    }
                    break;
                }
                // A single call is closed like a hangup.
            case R.id.hangup:
                Softphone.Calls.close(sSelectedItem.call().callId);
                break;
            case R.id.keypad:
                // Checking the keypad radio moves the pager through the radio group listener.
                mWorkspaceKeypad.setChecked(true);
                break;
            case R.id.transfer:
                // Starts a transfer and hands over to the main screen, where the transfer target
                // is chosen.
                Softphone.Calls.beginTransfer(sSelectedItem.call().callId);
                startActivity(new Intent(this, MainTabActivity.class));
                finish();
                break;
            case R.id.join:
                // Join only starts from the collapsed list with a plain call selected; a group or
                // group member shows split instead.
                if (!mAdapter.isExpanded() && !sSelectedItem.isGroup() && !sSelectedItem.call().isChild()) {
                    // With more than two live calls the user picks the partner from the expanded
                    // list; with two or fewer the first other live plain call in sList is joined
                    // directly.
                    if (Softphone.Calls.getNonTerminalCallCount() > 2) {
                        mAdapter.setExpanded(true);
                        mAdapter.pickAnotherCall(true);
                    }
                    else {
                        for (int i = 0; i < sList.size(); i++) {
                            final CallItem item = sList.get(i);
                            if (item != sSelectedItem && !item.isGroup()) {
                                if (!CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
                                    join(i);
                                    mAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            // Splitting a group breaks up all its members and selects the last one; splitting a
            // member removes only that call and dissolves the group when one call would be left; a
            // plain selected call is left alone.
            case R.id.split: {
                final Group group = sSelectedItem.group();

                if (sSelectedItem.isGroup()) {
                    for (Call call : group) {
                        Softphone.Calls.splitCall(call.callId);
                        call.group = null;
                    }

                    // Make sure conference is not selected.
                    sList.remove(sSelectedItem);
                    // The group entry is gone from sList, so the selection moves to a member
                    // before the list is reordered below.
                    sSelectedItem = group.get(group.size() - 1);
                }
                else if (sSelectedItem.call().isChild()) {
                    final Call call = sSelectedItem.call();
                    Softphone.Calls.splitCall(call.callId);
                    group.remove(sSelectedItem);

                    if (group.size() == 1) {
                        // Split last call out of group
                        group.remove(0);
                        sList.remove(group);
                    }
                }
                else {
                    break;
                }

                // The new selection is moved to the front, matching the order other selection
                // changes keep.
                sList.remove(sSelectedItem);
                sList.add(0, sSelectedItem);
                updateControls(sSelectedItem.call().callId, null);
                mAdapter.notifyDataSetChanged();
            }
                break;
            case R.id.attended_transfer:
                if (!mAdapter.isExpanded() && !sSelectedItem.isGroup() && !sSelectedItem.call().isChild()) {
                    final int callsCount = Softphone.Calls.getNonTerminalCallCount();

                    // With exactly two live calls the transfer goes straight to the other live
                    // plain call; with more the user picks one from the expanded list; with fewer
                    // nothing happens.
                    if (callsCount >= 2) {
                        if (callsCount == 2) {
                            for (int i = 0; i < sList.size(); i++) {
                                final CallItem item = sList.get(i);
                                if (item != sSelectedItem && !item.isGroup()) {
                                    if (!CallState.isTerminal(Softphone.Calls.getCallState(item.call().callId))) {
                                        Softphone.Calls.attendedTransfer(sSelectedItem.call().callId, item.call().callId);
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            mAdapter.setExpanded(true);
                            mAdapter.pickAnotherCall(false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Applies toggle changes to the engine; updateControls detaches this listener from hold and
     * record while it syncs them, so only user changes reach these cases.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        logButtonPressed();

        switch (view.getId()) {
            case R.id.mute:
                Softphone.Audio.setMute(isChecked);
                break;
            case R.id.speaker:
                Softphone.Audio.setSpeaker(isChecked);
                break;
            case R.id.hold:
                Softphone.Calls.hold(sSelectedItem.call().callId, isChecked);
                break;
            case R.id.record:
                // Unchecking pauses recording rather than ending it, so a later check resumes it.
                if (isChecked) {
                    Softphone.Calls.startRecord(sSelectedItem.call().callId);
                }
                else {
                    Softphone.Calls.pauseRecord(sSelectedItem.call().callId);
                }
                break;
        }
    }

    /**
     * Maps the checked radio to a pager page by counting only the enabled radios before it,
     * because WorkspaceAdapter drops the pages of disabled functions. Example: with a disabled
     * keypad radio first, the functions radio maps to page 0.
     */
    @Override
    public void onCheckedChanged(RadioGroup view, int checkedId) {
        logButtonPressed();

        int position = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            final View radio = view.getChildAt(i);

            if (radio.getId() == checkedId) {
                mPager.setCurrentItem(position);
                break;
            }

            if (radio.isEnabled()) {
                position++;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* NOOP */
    }

    /**
     * Inverse of the radio mapping: the position counts down over enabled radios only, and the one
     * reached at zero is checked.
     */
    @Override
    public void onPageSelected(int position) {
        logButtonPressed();

        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            final RadioButton radio = (RadioButton)mWorkspace.getChildAt(i);

            if (radio.isEnabled()) {
                if (position-- == 0) {
                    radio.setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* NOOP */
    }

    /**
     * The key's tag is a one-character string whose first byte is sent as the DTMF digit; the tone
     * starts on press and stops on release or cancel.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        logButtonPressed();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Softphone.Audio.dtmfOn(((String)view.getTag()).getBytes()[0]);
                view.setPressed(true);
                // Returning true consumes the gesture, so the pressed state is set here by hand to
                // keep the key's visual feedback.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Softphone.Audio.dtmfOff();
                view.setPressed(false);
                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logButtonPressed();

        switch (keyCode) {
            // Volume keys steer the ring stream while ringing and the call stream otherwise, and
            // are consumed so the default volume handling does not run.
            case KeyEvent.KEYCODE_VOLUME_UP:
                VoiceUnit.volumeUp(sRinger.isRinging() ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                VoiceUnit.volumeDown(sRinger.isRinging() ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /* NOOP */
    }

    /**
     * Android proximity readings are distances in centimetres; a reading above 3 or equal to the
     * sensor's maximum range counts as far and unlocks, anything else locks. The range check
     * covers sensors that only report near or their maximum, for example 0 or 1.0 on a sensor
     * whose maximum range is 1.0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values.length == 0) {
            return;
        }

        float distance = event.values[0];
        if (distance > 3 || distance == mProximitySensor.getMaximumRange()) {
            mScreenLock.unlock();
        }
        else {
            mScreenLock.lock();
        }
    }

    /**
     * Reconciles sList with the engine: plain calls are collected by id, every id still in any
     * engine group is struck off, and the leftovers are dropped from sList and from their groups.
     * The event argument is not read.
     */
    @Override
    public void onCallRepositoryChanged(int event) {
        final HashMap<String, Call> calls = new HashMap<String, Call>(sList.size());

        for (CallItem item : sList) {
            if (!item.isGroup()) {
                Call call = (Call)item;
                calls.put(call.callId, call);
            }
        }

        final int nGroup = Softphone.Calls.getGroupCount();

        for (int iGroup = 0; iGroup < nGroup; iGroup++) {
            final String groupId = Softphone.Calls.getGroup(iGroup);
            final int nCall = Softphone.Calls.getGroupSize(groupId);

            for (int iCall = 0; iCall < nCall; iCall++) {
                final String callId = Softphone.Calls.getCallFromGroup(groupId, iCall);
                calls.remove(callId);
            }
        }

        for (Call call : calls.values()) {
            if (call.isChild()) {
                final Group group = call.group;

                group.remove(call);

                // A group reduced to one call is disbanded: the last call's group link is cleared
                // and the group entry removed, leaving that call as a plain list item.
                if (group.size() == 1) {
                    // Only one call left in group so disband it.
                    group.remove(0);
                    sList.remove(group);
                }
            }

            sList.remove(call);
        }

        // No calls left means the screen closes.
        if (sList.isEmpty()) {
            finish();
        }
        else if (sList.contains(sSelectedItem)) {
            // With a single item there is nothing to join or pick, so any pick in progress is
            // cancelled and the group button hidden.
            if (sList.size() == 1) {
                if (mAdapter.isPickingAnotherCall()) {
                    mAdapter.setExpanded(false);
                }

                mGroupView.setVisibility(Settings.call6ButtonsHiddenState);
            }
            mAdapter.notifyDataSetChanged();
        }
        else {
            // Switch to first item in list.
            if (mAdapter.isPickingAnotherCall()) {
                mAdapter.setExpanded(false);
            }

            // The previous selection ended, so the first remaining item becomes selected.
            sSelectedItem = sList.get(0);

            updateControls(sSelectedItem.call().callId, null);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards to the ringer while it rings, since this activity replaced it as the engine's state
     * listener, then rebinds visible rows and refreshes controls when the event is for the
     * selected plain call.
     */
    @Override
    public void onCallStateChanged(String callId, CallState.Type state) {
        if (sRinger.isRinging()) {
            sRinger.onCallStateChanged(callId, state);
        }

        // Only visible rows are rebound; rows scrolled out of view get current data when getView
        // binds them again.
        for (int i = 0; i < mListView.getChildCount(); i++) {
            final View view = mListView.getChildAt(i);

            if (callId.equals(getViewCall(view).callId)) {
                mAdapter.bindState(view, callId, state);
            }
        }

        if (!sSelectedItem.isGroup() && callId.equals(sSelectedItem.call().callId)) {
            updateControls(callId, state);

            switch (state) {
                case Terminated:
                    // In timer-driven lock mode an ended call lifts the overlay and restarts the
                    // idle clock, so the screen is readable after hang-up.
                    if (mScreenLock != null && mProximitySensor == null) {
                        mScreenLock.unlock();
                    }

                    logButtonPressed();
                    break;
            }
        }
    }

    /**
     * Rebinds visible rows of the call whose hold state changed; the call state is read fresh
     * inside bindState.
     */
    @Override
    public void onCallHoldChanged(String callId, HoldStates hold) {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            final View view = mListView.getChildAt(i);

            if (callId.equals(getViewCall(view).callId)) {
                mAdapter.bindState(view, callId, hold);
            }
        }
    }

    /**
     * A new rate for a call updates its balance field; the account id is taken from the row
     * holder.
     */
    @Override
    public void onCallRate(String callId) {
        for (int i = 0; i < mListView.getChildCount(); i++) {
            final View view = mListView.getChildAt(i);
            final String id = getViewCall(view).callId;

            if (callId.equals(id)) {
                mAdapter.bindBalance(view, callId, getViewCall(view).accountId);
            }
        }
    }

    /**
     * Timer tick on the main thread: updates the running duration of each visible call row, then
     * in timer lock mode locks the screen when the selection is established and idle for over
     * LOCK_TIMEOUT seconds. Example: last click at 0 ms and a tick at 10,001 ms locks.
     */
    @Override
    public void run() {
        // The timer can still fire between finish() and onStop, so ticks after finishing are
        // skipped.
        if (isFinishing()) {
            return;
        }

        for (int i = 0; i < mListView.getChildCount(); i++) {
            final View view = mListView.getChildAt(i);
            final ViewCall call = getViewCall(view);

            if (call.callId != null) {
                mAdapter.bindTimer(view, call.callId, Softphone.Calls.getCallState(call.callId));
            }
        }

        if (mScreenLock != null && mProximitySensor == null && isEstablished()) {
            final long now = Calendar.getInstance().getTimeInMillis();

            if (now - sLastButtonClick > LOCK_TIMEOUT * 1000) {
                mScreenLock.lock();
            }
        }
    }

    /**
     * Controls for a selected group: no answer or hangup buttons, and close ends every member;
     * record and transfer follow feature settings.
     */
    @Override
    public CallStateFunctions getGroupStateFunctions() {
        CallStateFunctions functions = new CallStateFunctions();
        functions.main = true;
        functions.mute = true;
        functions.speaker = true;
        functions.keypad = true;
        functions.hold = true;
        functions.record = Settings.Features.Calls.recording;
        functions.group = true;
        functions.transfer = Settings.Features.Calls.transfer;
        functions.close = true;
        functions.workspace = true;
        return functions;
    }

    /**
     * Chooses controls from the call state. Ringing or trying incoming calls fall through to the
     * ignored case and add ignore; group joining needs the groups feature and more than one list
     * item. Any state not listed, such as Terminated, returns null, and updateControls then leaves
     * the buttons as they were.
     */
    @Override
    public CallStateFunctions getCallStateFunctions(
            CallState.Type state, List<?> calls) {

        CallStateFunctions functions = new CallStateFunctions();
        switch (state) {
            case IncomingTrying:
            case IncomingRinging:
                functions.ignore = true;
            case IncomingIgnored:
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.answer = true;
                functions.reject = true;
                break;

            case Error:
            case Busy:
            case Unauthorized:
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.retry = true;
                functions.close = true;
                break;

            case Ringing:
            case Trying:
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.keypad = true;
                functions.record = Settings.Features.Calls.recording;
                functions.hangup = true;
                break;

            case Established:
                functions.hold = true;
                functions.group = (Settings.Features.Calls.groups && calls.size() > 1);
                functions.transfer = Settings.Features.Calls.transfer;
                functions.main = true;
                functions.mute = true;
                functions.speaker = true;
                functions.keypad = true;
                functions.record = Settings.Features.Calls.recording;
                functions.hangup = true;
                break;

            default: return null;
        }

        functions.workspace = true;
        return functions;
    }

    /**
     * Uses the passed state when given, otherwise asks the engine, then syncs toggles, visibility,
     * the join/split switcher and the workspace pager from the chosen functions; a null function
     * set changes nothing.
     */
    private void updateControls(String callId, CallState.Type state) {
        CallStateFunctions functions;

        if (sSelectedItem.isGroup()) {
            functions = mWhitelabelCallActivity.getGroupStateFunctions();
        } else {
            final CallState.Type type = state == null ?
                    Softphone.Calls.getCallState(callId) : state;
            functions = mWhitelabelCallActivity.getCallStateFunctions(type, sList);
        }

        if (functions != null) {
            if (functions.mute) {
                mMuteView.setChecked(Softphone.Audio.isMute());
            }
            if (functions.speaker) {
                mSpeakerView.setChecked(Softphone.Audio.isSpeaker());
            }
            if (functions.hold) {
                // The listener is removed while syncing so setting the toggle from engine state
                // does not send a hold request back.
                mHoldView.setOnCheckedChangeListener(null);
                mHoldView.setChecked(Softphone.Calls.getHoldStates(callId).local == HoldState.Type.Held);
                mHoldView.setOnCheckedChangeListener(this);
            }
            if (functions.record) {
                mRecordView.setOnCheckedChangeListener(null);
                mRecordView.setChecked(Softphone.Calls.getRecordState(callId) == RecordState.Type.Recording);
                mRecordView.setOnCheckedChangeListener(this);
            }

            // The six function buttons use a configurable hidden state, while the action buttons
            // below are always removed from layout when not allowed.
            mMainView.setVisibility(functions.main ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mMuteView.setVisibility(functions.mute ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mSpeakerView.setVisibility(functions.speaker ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mKeypadView.setVisibility(functions.keypad ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mHoldView.setVisibility(functions.hold ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mRecordView.setVisibility(functions.record ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mTransferView.setVisibility(functions.transfer ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mAttendedTransferView.setVisibility(functions.transfer ? View.VISIBLE : Settings.call6ButtonsHiddenState);
            mAnswerView.setVisibility(functions.answer ? View.VISIBLE : View.GONE);
            mIgnoreView.setVisibility(functions.ignore ? View.VISIBLE : View.GONE);
            mRejectView.setVisibility(functions.reject ? View.VISIBLE : View.GONE);
            mRetryView.setVisibility(functions.retry ? View.VISIBLE : View.GONE);
            mCloseView.setVisibility(functions.close ? View.VISIBLE : View.GONE);
            mHangupView.setVisibility(functions.hangup ? View.VISIBLE : View.GONE);

            if (functions.group) {
                // A plain call shows join; a group or a group member shows split.
                final CompoundButton groupButton =
                        (!sSelectedItem.isGroup()) && (!sSelectedItem.call().isChild())
                                ? mJoinView : mSplitView;
                mGroupView.setDisplayedChild(mGroupView.indexOfChild(groupButton));
            }

            mGroupView.setVisibility(functions.group ? View.VISIBLE : Settings.call6ButtonsHiddenState);

            mWorkspaceKeypad.setEnabled(functions.keypad);

            ((WorkspaceAdapter) mPager.getAdapter()).setEnabled(mPager, functions);

            if (functions.workspace) {
                // If the keypad page is checked but no longer allowed, switch to functions;
                // otherwise rerun the radio handler so the pager follows the checked radio after
                // its pages may have changed.
                if (mWorkspaceKeypad.isChecked() && !functions.keypad) {
                    mWorkspaceFunctions.setChecked(true);
                } else {
                    onCheckedChanged(mWorkspace, mWorkspace.getCheckedRadioButtonId());
                }

                mWorkspace.setVisibility(View.VISIBLE);
            } else {
                mWorkspaceFunctions.setChecked(true);
                mWorkspace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ringtone option 0 returns 0; any other option is used as an index into the ringresources
     * array, yielding its resource id or 0 if that entry has none.
     */
    private int getDefaultRingtone() {
        final SharedPreferences preferences = getSharedPreferences("Sound", MODE_PRIVATE);
        final int option = preferences.getInt("Ringtone", 0);

        if (option == 0) {
            return 0;
        }

        final TypedArray ringtones = getResources().obtainTypedArray(R.array.ringresources);
        final int ringtone = ringtones.getResourceId(option, 0);
        // The TypedArray must be recycled after reading so its storage can be reused.
        ringtones.recycle();

        return ringtone;
    }

    /**
     * Opening the menu counts as activity and hides the overlay lock so the menu is usable.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        logButtonPressed();
        if (mSwLockLayout != null)
            mSwLockLayout.setVisibility(View.GONE);

        return super.onPrepareOptionsMenu(menu);
    }

    private static void logButtonPressed() {
        sLastButtonClick = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * A group counts as established if any one member is established; a plain call only if it is
     * itself established.
     */
    private boolean isEstablished() {
        boolean isEstablished = false;

        if (sSelectedItem == null) {
            return false;
        }

        if (sSelectedItem.isGroup()) {
            Group group = sSelectedItem.group();

            for (Call call : group) {
                CallState.Type state = Softphone.Calls.getCallState(call.callId);
                if (state == CallState.Type.Established) {
                    isEstablished = true;
                    break;
                }
            }

        }
        else {
            Call call = sSelectedItem.call();
            CallState.Type state = Softphone.Calls.getCallState(call.callId);
            isEstablished = (state == CallState.Type.Established);
        }

        return isEstablished;
    }

    /**
     * Both bars are optional in the layout. Their 0 to 15 progress maps to a stored boost of -7 to
     * +8 through an offset of 7: stored 0 shows as 7, and progress 15 stores +8. Each change
     * notifies the native settings and persists them.
     */
    private void setUpSeekBars() {
        SeekBar inBoostBar = (SeekBar) findViewById(R.id.input_boost_seek_bar);
        SeekBar outBoostBar = (SeekBar) findViewById(R.id.output_boost_seek_bar);

        if (inBoostBar != null) {
            inBoostBar.setMax(15);
            inBoostBar.setProgress(PreferenceKeys.getVolumeBoostMicrophone() + 7);
            inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PreferenceKeys.setVolumeBoostMicrophone(progress - 7);
                    JNI.triggerSettingsChanged();
                    JNI.savePersistentData();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        if (outBoostBar != null) {
            outBoostBar.setMax(15);
            outBoostBar.setProgress(PreferenceKeys.getVolumeBoostPlayback() + 7);
            outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    PreferenceKeys.setVolumeBoostPlayback(progress - 7);
                    JNI.triggerSettingsChanged();
                    JNI.savePersistentData();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * Cached contact details per number; LOADING and REMOVED are sentinel instances compared by
     * identity, marking a lookup in flight and a number with no contact.
     */
    private static final class ContactInfo {
        public static final ContactInfo LOADING = new ContactInfo();
        public static final ContactInfo REMOVED = new ContactInfo();

        public long id;
        public String name;
        public String label;
    }

    /**
     * Survives configuration changes through onRetainNonConfigurationInstance; the activity it
     * reports to is swapped with attach and detached on destroy.
     */
    private static final class QueryHandler extends AsyncQueryHandler {
        private CallActivity mActivity;

        public QueryHandler(CallActivity activity) {
            super(activity.getContentResolver());
            attach(activity);
        }

        public void attach(CallActivity activity) {
            mActivity = activity;
        }

        public void detach() {
            mActivity = null;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final Call call = (Call)cookie;

            // A ring lookup only acts if the call is still ringing and the 500 ms fallback has not
            // already started the ringer; a contact ringtone found in the cursor is applied before
            // ringing.
            if (token == RING_TOKEN && Softphone.Calls.getCallState(call.callId) == CallState.Type.IncomingRinging && !sRinger.isRinging()) {
                if (cursor != null && cursor.moveToFirst()) {
                    final String uri = cursor.getString(RINGTONE);
                    if (!TextUtils.isEmpty(uri)) {
                        sRinger.setRingtoneUri(Uri.parse(uri));
                    }
                }

                sRinger.ring();
            }

            if (cursor != null) {
                // Results for a detached or finishing activity are discarded, but the cursor is
                // still closed.
                if (mActivity != null && !mActivity.isFinishing()) {
                    if (cursor.moveToFirst()) {
                        final int type = cursor.getInt(PHONE_TYPE);
                        final String label = cursor.getString(PHONE_LABEL);

                        final ContactInfo info = new ContactInfo();
                        info.id = cursor.getLong(ID);
                        info.name = cursor.getString(DISPLAY_NAME);
                        info.label = Contact.Utils.getPhoneLabel(mActivity, type, label).toString();

                        mActivity.mAdapter.setContactInfo(call.number, info);
                    }
                    else {
                        // No matching contact stores REMOVED so the row falls back to the engine's
                        // name without a new lookup.
                        mActivity.mAdapter.clearContactInfo(call.number);
                    }

                    // The list is redrawn only when no further row lookup results are queued, so a
                    // burst of results triggers one refresh.
                    if (!hasMessages(QUERY_TOKEN)) {
                        mActivity.mAdapter.notifyDataSetChanged();
                    }

                    cursor.close();
                }
                else {
                    cursor.close();
                }
            }
        }

        /**
         * Column indexes into the cursor returned by the phone lookup query.
         */
        private static final int ID = 0;
        private static final int RINGTONE = 6;
        private static final int DISPLAY_NAME = 2;
        private static final int PHONE_TYPE = 3;
        private static final int PHONE_LABEL = 4;
    }

    /**
     * A list entry is either a single Call or a Group; group() gives a call's owning group or
     * null, and call() gives a group's first member.
     */
    private static interface CallItem {
        boolean isGroup();

        Group group();

        Call call();
    }

    /**
     * Keeps each member Call's group back-link in step with membership through add and both remove
     * methods; other ArrayList mutators leave the link untouched.
     */
    private static final class Group extends ArrayList<Call> implements CallItem {
        private static final long serialVersionUID = 4154838907340508097L;

        @Override
        public boolean add(Call call) {
            call.group = this;
            return super.add(call);
        }

        @Override
        public boolean remove(Object object) {
            ((Call)object).group = null;
            return super.remove(object);
        }

        @Override
        public Call remove(int index) {
            get(index).group = null;
            return super.remove(index);
        }

        @Override
        public boolean isGroup() {
            return true;
        }

        @Override
        public Group group() {
            return this;
        }

        @Override
        public Call call() {
            return get(0);
        }
    }

    /**
     * Base of the row holders; the callId and accountId of the bound call let engine callbacks
     * find that call's row.
     */
    private static class ViewCall {
        public String accountId;
        public String callId;
    }

    @SuppressWarnings("unused")
    private static class Call implements CallItem {
        public final String accountId;
        public final String name;
        public final String number;
        public final String account;
        public final String country;
        public final String callId;

        public Group group;
        public ContactInfo info;

        public Call(String accountId, String callId) {
            this(accountId, callId, InstanceEx.Registration.findAccountById(accountId));
        }

        /**
         * Reads the contact title and username from the engine for this call, takes the account
         * title from the tree or uses an empty string, and keeps the country flag code only when
         * it is exactly three characters long.
         */
        public Call(String accountId, String callId, Tree account) {
            this.accountId = accountId;
            this.callId = callId;

            final cz.dorvezo.libsoftphone.Contact contact = Softphone.Calls.getContact(callId);
            this.name = contact.title;
            this.number = contact.username;
            if (account != null) {
                this.account = account.getChild("title").getValue();
            } else {
                this.account = "";
            }

            final Callee callee = new Callee(number);
            final CountryCodeRecord countryCodeRecord = callee.getCountryRecord();

            if(countryCodeRecord != null && countryCodeRecord.mFlag != null &&
                    countryCodeRecord.mFlag.length() == 3) {
                this.country = countryCodeRecord.mFlag;
            } else {
                this.country = null;
            }

            // Called once the country record has been read from the callee.
            callee.done();
        }

        /**
         * True while the call belongs to a Group, which Group.add and Group.remove keep current.
         */
        public boolean isChild() {
            return group != null;
        }

        @Override
        public boolean isGroup() {
            return false;
        }

        @Override
        public Group group() {
            return group;
        }

        @Override
        public Call call() {
            return this;
        }

        /**
         * Used by TextUtils.join for the collapsed group label: the looked-up contact name when
         * present, otherwise the engine's title.
         */
        @Override
        public String toString() {
            return info != null ? info.name : name;
        }
    }

    @SuppressWarnings("unused")
    private final class CallAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_GROUP_COLLAPSED = 0;
        private static final int ITEM_TYPE_GROUP_EXPANDED = 1;
        private static final int ITEM_TYPE_CHILD = 2;
        private static final int ITEM_TYPE_COUNT = 3;

        private final LayoutInflater mLayoutInflater;
        private final TextView mConferenceView;
        private final HashMap<String, ContactInfo> mInfo = new HashMap<String, ContactInfo>();
        private final int mGroupCollapsedLayout;
        private final int mGroupExpandedLayout;
        private final int mChildLayout;

        /**
         * True when the pick in progress is for a conference join, false for attended transfer.
         */
        private boolean mConference = true;
        private boolean mExpanded;
        /**
         * Integer.MAX_VALUE means no pick in progress; otherwise the sList index of the selected
         * item that is hidden during the pick.
         */
        private int mSelectedPosition;

        private final class GroupViewHolder extends ViewCall {
            public TextView label;
            public TextView calls;
        }

        private final class CallViewHolder extends ViewCall {
            public ImageView photo;
            public TextView name;
            public TextView label;
            public TextView country;
            public TextView duration;
            public TextView state;
            public View record;
            public TextView recorded;
            public CheckedTextView recording;
            public TextView balance;
            public TextView account;
            public TextView codec;
        }

        public CallAdapter(Context context, int groupCollapsedLayout, int groupExpandedLayout, int childLayout, TextView conferenceView) {
            mConferenceView = conferenceView;
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mGroupCollapsedLayout = groupCollapsedLayout;
            mGroupExpandedLayout = groupExpandedLayout;
            mChildLayout = childLayout;
        }

        private GroupViewHolder getGroupViewHolder(View view) {
            GroupViewHolder holder = (GroupViewHolder)view.getTag();

            if (holder == null) {
                holder = new GroupViewHolder();

                holder.label = (TextView)view.findViewById(R.id.label);
                holder.calls = (TextView)view.findViewById(R.id.calls);

                view.setTag(holder);
            }

            return holder;
        }

        private CallViewHolder getCallViewHolder(View view) {
            CallViewHolder holder = (CallViewHolder)view.getTag();

            if (holder == null) {
                holder = new CallViewHolder();

                holder.photo = (ImageView)view.findViewById(R.id.photo);
                holder.name = (TextView)view.findViewById(R.id.name);
                holder.label = (TextView)view.findViewById(R.id.label);
                holder.country = (TextView)view.findViewById(R.id.country);
                holder.duration = (TextView)view.findViewById(R.id.duration);
                holder.state = (TextView)view.findViewById(R.id.state);
                holder.record = view.findViewById(R.id.record);
                holder.recorded = (TextView)view.findViewById(R.id.recorded);
                holder.recording = (CheckedTextView)view.findViewById(R.id.recording);
                holder.balance = (TextView)view.findViewById(R.id.balance);
                holder.account = (TextView)view.findViewById(R.id.account);
                holder.codec = (TextView)view.findViewById(R.id.codec);

                view.setTag(holder);
            }

            return holder;
        }

        public boolean isExpanded() {
            return mExpanded;
        }

        /**
         * Any change of expansion also ends a pick in progress and hides the prompt.
         */
        public void setExpanded(boolean expanded) {
            mExpanded = expanded;
            mSelectedPosition = Integer.MAX_VALUE;

            mConferenceView.setVisibility(View.GONE);

            notifyDataSetChanged();
        }

        public boolean isPickingAnotherCall() {
            return mSelectedPosition != Integer.MAX_VALUE;
        }

        /**
         * Starts a pick by hiding the selected item's index and showing the conference or
         * attended-transfer prompt; the caller expands the list first, which would otherwise reset
         * the pick.
         */
        public void pickAnotherCall(boolean conference) {
            mConference = conference;
            mSelectedPosition = sList.indexOf(sSelectedItem);
            mConferenceView.setText((conference) ? getResources().getText(R.string.conference) : getResources().getText(R.string.attended));
            mConferenceView.setVisibility(View.VISIBLE);
        }

        public boolean isConference() {
            return mConference;
        }

        /**
         * Skips the hidden selected item. Example: with the selected item at index 0, position 0
         * maps to 1; with it at 2, positions 0 and 1 stay and 2 maps to 3. Outside a pick the
         * limit is Integer.MAX_VALUE, so positions pass through unchanged.
         */
        public int fixPosition(int position) {
            return position < mSelectedPosition ? position : position + 1;
        }

        @Override
        public int getCount() {
            // Expanded shows all items, one fewer during a pick; collapsed always shows a single
            // row.
            return mExpanded ? sList.size() - (isPickingAnotherCall() ? 1 : 0) : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are tappable only when multiple calls are enabled and there is more than one
            // item to switch between.
            return Settings.Features.Calls.multiple && sList.size() > 1;
        }

        @Override
        public CallItem getItem(int position) {
            return mExpanded ? sList.get(fixPosition(position)) : sSelectedItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate types for collapsed groups, expanded groups and calls make the ListView
            // recycle only views inflated from the matching layout.
            return getItem(position).isGroup() ? mExpanded ? ITEM_TYPE_GROUP_EXPANDED : ITEM_TYPE_GROUP_COLLAPSED : ITEM_TYPE_CHILD;
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final CallItem item = getItem(position);

            // A recycled view of the same type is reused as is; only a fresh row is inflated.
            if (view == null) {
                int layout;

                if (item.isGroup()) {
                    layout = mExpanded ? mGroupExpandedLayout : mGroupCollapsedLayout;
                }
                else {
                    layout = mChildLayout;
                }

                view = mLayoutInflater.inflate(layout, parent, false);
            }

            bindView(view, item);

            return view;
        }

        /**
         * Fills a row: group rows show a member count and, when collapsed, the member names; call
         * rows show contact or engine name, photo, account, country flag, state, timer and
         * balance.
         */
        private void bindView(View view, CallItem item) {
            if (isFinishing()) {
                return;
            }

            if (item.isGroup()) {
                final GroupViewHolder holder = getGroupViewHolder(view);

                // Group rows clear callId so the engine callbacks that match rows by call id skip
                // them.
                holder.callId = null;
                holder.label.setText(String.format(getString(R.string.group), item.group().size()));

                if (!mExpanded) {
                    holder.calls.setText(TextUtils.join(", ", item.group()));
                }
            }
            else {
                final CallViewHolder holder = getCallViewHolder(view);
                final Call call = item.call();

                holder.accountId = call.accountId;
                holder.callId = call.callId;

                final Drawable background = view.getBackground();
                if (background != null) {
                    if (call.isChild()) {
                        // Members get a background level counting down from the group size, so in
                        // a group of 3 the first member gets 3 and the last gets 1; plain calls
                        // get 0.
                        background.setLevel(call.group.size() - call.group.indexOf(call));
                    }
                    else {
                        background.setLevel(0);
                    }
                }

                ContactInfo info = mInfo.get(call.number);

                // The first bind of a number starts one lookup and marks it LOADING; while
                // LOADING, the call keeps whatever info it had before.
                if (info == null) {
                    mInfo.put(call.number, ContactInfo.LOADING);
                    Contact.Phone.Lookup.startQuery(mQueryHandler, QUERY_TOKEN, item, call.number);
                }
                else if (info == ContactInfo.REMOVED) {
                    call.info = null;
                }
                else if (info != ContactInfo.LOADING) {
                    call.info = info;
                }

                if (call.info != null) {
                    final Bitmap photo = Contact.Utils.getPhoto(mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, call.info.id));
                    if (photo != null) {
                        holder.photo.setImageBitmap(photo);
                    } else {
                        holder.photo.setImageResource(R.drawable.call_photo);
                    }

                    holder.photo.setVisibility(View.VISIBLE);
                    holder.name.setText(call.info.name);
                    holder.label.setText(call.info.label);
                }
                else {
                    if (Settings.showPhotoOnCallIfNoContact) {
                        holder.photo.setVisibility(View.VISIBLE);
                        holder.photo.setImageResource(R.drawable.call_photo);
                    }
                    else {
                        holder.photo.setVisibility(View.GONE);
                    }

                    holder.name.setText(call.name);
                }

                holder.account.setText(call.account);

                if(call.country != null) {
                    holder.country.setText(call.country);
                    holder.country.setCompoundDrawablesWithIntrinsicBounds(
                            0, Code2flag.getFlagResource(call.country), 0, 0);
                    holder.country.setVisibility(View.VISIBLE);
                } else {
                    holder.country.setVisibility(View.GONE);
                }

                // The call state is read once and shared by the three bind steps so they agree.
                final CallState.Type state = Softphone.Calls.getCallState(call.callId);
                bindState(view, call.callId, state);
                bindTimer(view, call.callId, state);
                bindBalance(view, call.callId, call.accountId);
            }
        }

        /**
         * Fills in the hold states from the engine when only the call state is known.
         */
        public void bindState(View view, String callId, CallState.Type state) {
            bindState(view, callId, state, Softphone.Calls.getHoldStates(callId));
        }

        /**
         * Fills in the call state from the engine when only the hold states changed.
         */
        public void bindState(View view, String callId, HoldStates hold) {
            bindState(view, callId, Softphone.Calls.getCallState(callId), hold);
        }

        /**
         * The status text follows a priority: held locally, then held by the other side, then any
         * non-established state label, and finally the established state, whose label is optional.
         * The photo is marked selected only for an established call that is not on hold.
         */
        public void bindState(View view, String callId, CallState.Type state, HoldStates hold) {
            final CallViewHolder holder = getCallViewHolder(view);

            if (hold.local == HoldState.Type.Held) {
                holder.photo.setSelected(false);
                holder.state.setText(R.string.on_hold);
            }
            else if (hold.remote == HoldState.Type.Held) {
                holder.photo.setSelected(false);
                holder.state.setText(R.string.placed_on_hold);
            }
            else if (state != CallState.Type.Established) {
                holder.photo.setSelected(false);
                holder.state.setText(CallState.getLabel(view.getContext(), state));
            }
            else {
                holder.photo.setSelected(true);
                holder.state.setText(Settings.showCallEstablishedState ? CallState.getLabel(view.getContext(), state) : null);
            }

            switch (state) {
                case Established:
                    holder.duration.setVisibility(View.VISIBLE);
                    break;
                // For a terminated call a zero recorded duration leaves the duration view's
                // visibility as it was.
                case Terminated:
                    if (Softphone.Calls.getCallRecord(callId).duration != 0) {
                        // Show the duration only if the call lasted.
                        holder.duration.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (!Settings.showCallEstablishedState) {
                        // Hide timer.
                        holder.duration.setVisibility(View.GONE);
                    }
                    else {
                        holder.duration.setVisibility(View.INVISIBLE);
                    }
            }

            final RecordState.Type record = Softphone.Calls.getRecordState(callId);

            // The recording indicator is shown once recording has ever started for the call,
            // checked only while it is recording.
            if (record != RecordState.Type.Initial) {
                holder.recording.setChecked(record == RecordState.Type.Recording);
                holder.record.setVisibility(View.VISIBLE);
            }
            else {
                holder.record.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Only established calls get new text, so an ended call keeps showing the last duration
         * written.
         */
        public void bindTimer(View view, String callId, CallState.Type state) {
            final CallViewHolder holder = getCallViewHolder(view);

            switch (state) {
                case Established:
                    holder.duration.setText(Softphone.Calls.getCallRecord(callId).getElapsedLabel());
                    holder.recorded.setText(DateUtils.formatElapsedTime(Softphone.Calls.getRecordedDuration(callId)));
                    if (Settings.Show.Calls.codec) {
                        holder.codec.setText(Softphone.Calls.getCodecString(callId));
                    }
                    break;
            }
        }

        /**
         * The per-call rate is preferred; otherwise the account balance is shown, and with neither
         * the text is left as it was.
         */
        public void bindBalance(View view, String callId, String accountId) {
            final CallViewHolder holder = getCallViewHolder(view);
            final CallRate.Record rate = Softphone.Calls.getCallRate(callId);

            if (rate != null) {
                holder.balance.setText(rate.formattedRate);
            } else {
                final Balance.Record balance =
                        InstanceEx.Registration.getBalance(accountId);
                if (balance != null) {
                    holder.balance.setText(balance.balanceString);
                }
            }
        }

        public void setContactInfo(String number, ContactInfo info) {
            mInfo.put(number, info);
        }

        /**
         * Marks the number as having no contact rather than deleting the entry, so bindView does
         * not query it again.
         */
        public void clearContactInfo(String number) {
            mInfo.put(number, ContactInfo.REMOVED);
        }

        /**
         * Empties the cache so each number is looked up again on its next bind.
         */
        public void clearContactInfo() {
            mInfo.clear();
        }
    }

    /**
     * Overlay lock: a full-screen layout from the call layout is shown to block touches and hidden
     * to unlock; the context argument is not used.
     */
    private class ScreenLockSoftware {
        public ScreenLockSoftware(Context context) {
            /* NOOP */
        }

        public void lock() {
            if (mSwLockLayout != null)
                mSwLockLayout.setVisibility(View.VISIBLE);
        }

        public void unlock() {
            if (mSwLockLayout != null)
                mSwLockLayout.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private final class ScreenLockHardware extends ScreenLockSoftware {
        private final DevicePolicyManager mDevicePolicyManager;
        private final ComponentName mDeviceAdmin;
        private final PowerManager.WakeLock mWakeLock;

        @SuppressWarnings("deprecation")
        public ScreenLockHardware(Context context) {
            super(context);

            mDeviceAdmin = new ComponentName(context, DeviceAdmin.class);
            mDevicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            final String tag = context.getPackageName();
            // The wake lock flags make acquiring it switch the screen on and keep it on for a
            // while after release.
            mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag);
        }

        @Override
        public void lock() {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
                // Turns the screen off and locks the device through device policy.
                mDevicePolicyManager.lockNow();
            }
            else {
                super.lock();
            }
        }

        @Override
        public void unlock() {
            if (mDevicePolicyManager.isAdminActive(mDeviceAdmin)) {
                // Acquiring and releasing at once is enough to wake the screen because of the
                // flags chosen in the constructor.
                mWakeLock.acquire();
                mWakeLock.release();
            }
            else {
                super.unlock();
            }
        }
    }

    /**
     * Pages the pager's own child views from the layout rather than creating pages; each child is
     * tagged with its original index so disabled pages can be put back in order.
     */
    static final class WorkspaceAdapter extends PagerAdapter {
        private final ArrayList<View> mEnabled;
        private final ArrayList<View> mDisabled;

        public WorkspaceAdapter(ViewPager pager) {
            final int count = pager.getChildCount();

            mDisabled = new ArrayList<View>(count);
            mEnabled = new ArrayList<View>(count);

            for (int i = 0; i < count; i++) {
                final View view = pager.getChildAt(i);
                view.setTag(Integer.valueOf(i));
                mEnabled.add(view);
            }
        }

        /**
         * With the workspace allowed, all pages are restored in original order and the page at
         * original index 0 is dropped when the keypad is not allowed; with it disallowed, every
         * page is removed. Example: two pages with the keypad not allowed leaves one. The pager is
         * only told to refresh when the page count changes.
         */
        public void setEnabled(ViewPager pager, IWhitelabelCallActivity.CallStateFunctions functions) {
            final int enabled = mEnabled.size();

            if (functions.workspace) {
                mEnabled.addAll(mDisabled);
                mDisabled.clear();

                Collections.sort(mEnabled, new Comparator<View>() {
                    @Override
                    public int compare(View lhs, View rhs) {
                        return ((Integer)lhs.getTag()).compareTo((Integer)rhs.getTag());
                    }
                });

                if (!functions.keypad) {
                    mDisabled.add(mEnabled.remove(0));
                }
            }
            else {
                mDisabled.addAll(mEnabled);
                mEnabled.clear();
            }

            if (enabled != mEnabled.size()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mEnabled.size();
        }

        @Override
        public void startUpdate(View container) {
            /* NOOP */
        }

        @Override
        public void finishUpdate(View container) {
            /* NOOP */
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Pages are already children of the pager, so instantiating only makes the view
            // visible, and destroyItem only hides it.
            final View view = mEnabled.get(position);
            view.setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((View)object).setVisibility(View.GONE);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            /* NOOP */
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages no longer enabled report POSITION_NONE so the pager drops them after
            // notifyDataSetChanged.
            final int position = mEnabled.indexOf(object);
            return (position == -1) ? POSITION_NONE : position;
        }
    }
}
