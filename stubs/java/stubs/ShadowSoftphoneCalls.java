// Stand-in for the native softphone library, for Robolectric: the natives Softphone.Calls adds
// (groups, transfers, recording, call records).
package stubs;

import cz.dorvezo.libsoftphone.CallRecord;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.RecordState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Softphone.Calls.class, isInAndroidSdk = false)
public class ShadowSoftphoneCalls {

    @Implementation
    protected static String callWithAccountId(String accountId, NetworkType.Type networkType, String number) {
        return Engine.placeCall(accountId, networkType, number);
    }

    @Implementation
    protected static int getNonTerminalCallCount() {
        return Engine.getNonTerminalCallCount();
    }

    @Implementation
    protected static int getGroupCount() {
        return Engine.getGroupCount();
    }

    @Implementation
    protected static String getGroup(int index) {
        return Engine.getGroup(index);
    }

    @Implementation
    protected static int getGroupSize(String groupId) {
        return Engine.getGroupSize(groupId);
    }

    @Implementation
    protected static String getCallFromGroup(String groupId, int index) {
        return Engine.getCallFromGroup(groupId, index);
    }

    @Implementation
    protected static String getGroupIdForCall(String callId) {
        return Engine.getGroupIdForCall(callId);
    }

    @Implementation
    protected static boolean moveCall(String callId, String groupId) {
        return Engine.moveCall(callId, groupId);
    }

    @Implementation
    protected static boolean splitCall(String callId) {
        return Engine.splitCall(callId);
    }

    @Implementation
    protected static void setActiveGroup(String groupId) {
        Engine.setActiveGroup(groupId);
    }

    @Implementation
    protected static boolean beginTransfer(String callId) {
        return Engine.beginTransfer(callId);
    }

    @Implementation
    protected static boolean isBeingTransferred(String callId) {
        return Engine.isBeingTransferred(callId);
    }

    @Implementation
    protected static void cancelTransfer(String callId) {
        Engine.cancelTransfer(callId);
    }

    @Implementation
    protected static boolean completeTransfer(String callId, String number) {
        return Engine.completeTransfer(callId, number);
    }

    @Implementation
    protected static boolean attendedTransfer(String callId, String targetCallId) {
        return Engine.attendedTransfer(callId, targetCallId);
    }

    @Implementation
    protected static boolean startRecord(String callId) {
        return Engine.startRecord(callId);
    }

    @Implementation
    protected static boolean pauseRecord(String callId) {
        return Engine.pauseRecord(callId);
    }

    @Implementation
    protected static RecordState.Type getRecordState(String callId) {
        return Engine.getRecordState(callId);
    }

    @Implementation
    protected static long getRecordedDuration(String callId) {
        return Engine.getRecordedDuration(callId);
    }

    @Implementation
    protected static CallRecord getCallRecord(String callId) {
        return Engine.getCallRecord(callId);
    }
}
