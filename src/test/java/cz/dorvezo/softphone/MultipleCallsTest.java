/*
 * Exercises the call screen with several calls at once: answering, picking calls from the list,
 * joining calls into groups, splitting them, transfers, the back-to-call bars and the reaction to
 * phone-state broadcasts. Calls arrive through Remote. The in helper builds the CallActivity from
 * the first incoming-call intent and passes later intents into the same controller, so one screen
 * is reused across a test. rows renders the list as the user sees it: a call's name, or a group
 * label with its member names, then the banner if one is shown. groups renders the engine's
 * grouping, so each step is checked from both sides.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class MultipleCallsTest {
    /**
     * Controller of the single call screen in a test; it is null until the first in call, and that
     * decides between building the screen and passing it a new intent.
     */
    private ActivityController<CallActivity> mCall;
    private CallActivity a;

    @Before
    public void setUp() {
        TestApp.reset();
        SoftphoneApplication.start();
        Remote.addAccount("Acc", "me", "sip.example.org");
    }

    private Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A call comes in, the app opens (or brings back) the call screen with it, the user answers. */
    private String in(String number, String name) {
        Remote.incomingCall(number, name);
        TestApp.idle();
        // Taken from the application shadow rather than the activity, because before the first
        // call no call screen exists to read from.
        Intent intent = shadowOf(SoftphoneApplication.sInstance).getNextStartedActivity();
        if (mCall == null) {
            mCall = Robolectric.buildActivity(CallActivity.class, intent).setup();
            a = mCall.get();
        } else {
            // Pausing, passing the new intent and resuming mirrors the lifecycle of a running
            // screen brought back to the front with another call.
            mCall.pause().newIntent(intent).resume();
        }
        // Answers through the screen's button, then returns the id Remote gave the newest incoming
        // call so the test can hang it up or inspect it.
        click(R.id.answer);
        return Remote.lastIncomingCallId();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private void tap(int row) {
        // Clicks by position only; the view and id arguments are passed as null and 0.
        a.getListView().performItemClick(null, row, 0);
        TestApp.idle();
    }

    private String rows() {
        ListView list = a.getListView();
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) v.findViewById(R.id.name);
            // A row with a name view is a single call; otherwise it is a group row, shown as label
            // plus members, e.g. "2 calls Ann, Bob". Every row is prefixed with a bar and the
            // first bar is cut off, so at least one row is expected.
            rows += "|" + (name != null ? name.getText() : ((TextView) v.findViewById(R.id.label)).getText() + " "
                    + ((TextView) v.findViewById(R.id.calls)).getText());
        }
        TextView banner = (TextView) a.findViewById(R.id.conference);
        // The conference banner, when visible, follows after " / ", e.g. "Bob|Ann / Pick a call to
        // join".
        return rows.substring(1) + (banner.getVisibility() == View.VISIBLE ? " / " + banner.getText() : "");
    }

    /** The engine's groups (any order), each with its members in order. */
    private static String groups() {
        // A TreeSet sorts the group strings so the result does not depend on the engine's group
        // order and prints like "[Ann+Bob, Xen]"; groups with identical member titles would
        // collapse into one entry.
        TreeSet<String> groups = new TreeSet<String>();
        for (int i = 0; i < Softphone.Calls.getGroupCount(); i++) {
            String id = Softphone.Calls.getGroup(i);
            String group = "";
            for (int j = 0; j < Softphone.Calls.getGroupSize(id); j++) {
                group += "+" + Softphone.Calls.getContact(Softphone.Calls.getCallFromGroup(id, j)).title;
            }
            groups.add(group.substring(1));
        }
        return groups.toString();
    }

    @Test
    public void tapExpandsListAndPicksCall() {
        in("111", "Ann");
        String bob = in("222", "Bob");
        // With two calls only the current one, Bob, is listed. Tapping it expands the list to all
        // calls, and tapping another row picks that call and collapses the list to it.
        assertEquals("Bob", rows());
        tap(0);
        assertEquals("Bob|Ann", rows());
        tap(1);
        assertEquals("Ann", rows());
        // Expanding and then tapping the first row again leaves Ann selected.
        tap(0);
        tap(0);
        assertEquals("Ann", rows());
        tap(0);
        Remote.hangUp(bob);
        // After the hang-up the call is closed in the engine too, and the list then holds only
        // Ann's row.
        Softphone.Calls.close(bob); // the engine forgets the ended call
        TestApp.idle();
        assertEquals(1, a.getListView().getCount());
    }

    @Test
    public void joinOfTwoCallsAndSplitOfTheGroup() {
        String ann = in("111", "Ann");
        // Xen is answered and hung up at once. The join that follows merges Ann and Bob without
        // asking, so the ended call is not offered as a partner, yet it still shows in the groups
        // and, after the split, in the list.
        Remote.hangUp(in("999", "Xen"));
        in("222", "Bob");
        click(R.id.join);
        assertEquals("2 calls Ann, Bob", rows());
        assertEquals("[Ann+Bob, Xen]", groups());
        // The active group is the one holding Ann's call.
        assertEquals(Softphone.Calls.getGroupIdForCall(ann), Remote.activeGroup());
        click(R.id.split);
        // Tapping after the split expands the list, showing every call as its own row.
        tap(0);
        assertEquals("Bob|Ann|Xen", rows());
        assertEquals("[Ann, Bob, Xen]", groups());
    }

    @Test
    public void joinOfMoreCallsLetsUserPick() {
        in("111", "Ann");
        in("222", "Bob");
        in("333", "Cid");
        click(R.id.join);
        // With three live calls, join asks for a partner, listing the other calls under the
        // banner. Tapping row 0 (Bob) joins him with the current call, Cid.
        assertEquals("Bob|Ann / Pick a call to join", rows());
        tap(0);
        assertEquals("2 calls Bob, Cid", rows());
        assertEquals("[Ann, Bob+Cid]", groups());
        tap(0);
        // Row indices count group rows and their member rows alike, so picking a single call in an
        // expanded list uses indices past the group's members.
        tap(3);
        click(R.id.join);
        tap(1);
        assertEquals("3 calls Bob, Cid, Ann", rows());
        assertEquals("[Bob+Cid+Ann]", groups());
        tap(0);
        tap(3);
        click(R.id.split);
        tap(0);
        // Splitting the three-call group takes out one call: the expanded list shows Ann alone,
        // then a two-call group row with an empty member text, followed by its members as rows.
        assertEquals("Ann|2 calls |Bob|Cid", rows());
        tap(3);
        click(R.id.split);
        tap(0);
        assertEquals("Cid|Bob|Ann", rows());
        assertEquals("[Ann, Bob, Cid]", groups());
    }

    @Test
    public void closedCallsLeaveListAndGroup() {
        in("111", "Ann");
        String bob = in("222", "Bob");
        click(R.id.join);
        Remote.hangUp(bob);
        Remote.hangUp(in("333", "Cid"));
        // A fresh screen built without an intent must rebuild its list from the engine: Bob's and
        // Cid's ended calls appear in neither the list nor the groups.
        click(R.id.main);
        mCall.pause().stop().destroy();
        a = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertEquals("Ann", rows());
        assertEquals("[Ann]", groups());
    }

    @Test
    public void attendedTransfer() {
        String ann = in("111", "Ann");
        Remote.hangUp(in("999", "Xen"));
        String bob = in("222", "Bob");
        // With only one other live call, attended transfer connects the two directly: each side is
        // transferred to the other's number.
        click(R.id.attended_transfer);
        assertEquals("111", Remote.transferredTo(bob));
        assertEquals("222", Remote.transferredTo(ann));
        assertEquals("Bob", rows());
        in("333", "Cid");
        in("444", "Dan");
        String eve = in("555", "Eve");
        click(R.id.attended_transfer);
        // With several candidates the screen asks for a target. Row 1 is Cid, so Eve is
        // transferred to 333, and afterwards one non-terminal call is left.
        assertEquals("Dan|Cid|Bob|Xen|Ann / Pick a call to transfer to", rows());
        tap(1);
        assertEquals("333", Remote.transferredTo(eve));
        assertEquals(1, Softphone.Calls.getNonTerminalCallCount());
    }

    @Test
    public void transferOfMarkedCallToDialledNumber() {
        in("111", "Ann");
        String bob = in("222", "Bob");
        // Plain transfer marks Bob as being transferred and finishes the call screen, which starts
        // the tab screen.
        click(R.id.transfer);
        assertTrue(Softphone.Calls.isBeingTransferred(bob) && a.isFinishing());
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, started(a)).setup().get();
        TextView bar = (TextView) tabs.getCurrentActivity().findViewById(R.id.back_to_call);
        assertEquals("Cancel transfer", bar.getText());
        // In transfer mode the bar reads "Cancel transfer"; clicking it clears the mark, and the
        // activity it starts is the call screen again.
        bar.performClick();
        assertFalse(Softphone.Calls.isBeingTransferred(bob));
        a = Robolectric.buildActivity(CallActivity.class, started(tabs)).setup().get();
        click(R.id.transfer);
        tabs = Robolectric.buildActivity(MainTabActivity.class, started(a)).setup().get();
        Activity dialer = tabs.getCurrentActivity();
        // Dialling 5, 4 and call in transfer mode transfers Bob to "54" instead of placing a new
        // call, then starts the call screen; the bar reads "Back to call" again.
        dialer.findViewById(R.id.dial_button_5).performClick();
        dialer.findViewById(R.id.dial_button_4).performClick();
        dialer.findViewById(R.id.dial_button_call).performClick();
        TestApp.idle();
        assertEquals("54", Remote.transferredTo(bob));
        assertEquals(CallActivity.class.getName(), started(dialer).getComponent().getClassName());
        bar = (TextView) tabs.getCurrentActivity().findViewById(R.id.back_to_call);
        assertEquals("Back to call", bar.getText());
    }

    @Test
    public void backToCallBarsFollowCalls() {
        String ann = in("111", "Ann");
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        View bar = tabs.getCurrentActivity().findViewById(R.id.back_to_call);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        assertEquals(CallActivity.class.getName(), started(tabs).getComponent().getClassName());
        // The history tab has its own bar. Both bars hide when Ann's call ends, and the dialer bar
        // shows again for a new incoming call even while tab 2 is current.
        tabs.getTabHost().setCurrentTab(1);
        View history = tabs.getCurrentActivity().findViewById(R.id.back_to_call);
        assertEquals(View.VISIBLE, history.getVisibility());
        Remote.hangUp(ann);
        TestApp.idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, history.getVisibility());
        tabs.getTabHost().setCurrentTab(2);
        Remote.incomingCall("222", "Bob");
        TestApp.idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void gsmCallTakesSipCallsOutOfActiveGroup() {
        in("111", "Ann");
        in("222", "Bob");
        click(R.id.join);
        String group = Remote.activeGroup();
        Context app = SoftphoneApplication.sInstance;
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        Intent phoneState = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // sRunning is set false through reflection, so the off-hook broadcast arrives while the
        // application counts as not running, and the group stays active. Back to true, the idle
        // state also keeps it; of the three states tried, only ringing clears the active group.
        ReflectionHelpers.setStaticField(SoftphoneApplication.class, "sRunning", false);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.sendBroadcast(phoneState);
        TestApp.idle();
        assertEquals(group, Remote.activeGroup());
        ReflectionHelpers.setStaticField(SoftphoneApplication.class, "sRunning", true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(phoneState);
        TestApp.idle();
        assertEquals(group, Remote.activeGroup());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(phoneState);
        TestApp.idle();
        assertEquals(null, Remote.activeGroup());
    }
}
