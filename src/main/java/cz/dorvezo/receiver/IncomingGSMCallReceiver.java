/*
 * Reacts to the system phone-state broadcast once the softphone has been started. It reads the
 * current telephony call state. Any non-idle state (ringing or off-hook) clears the active
 * softphone call group, so a GSM call takes over from SIP calls. The idle state runs the empty
 * makeSIPCallPossible hook. Both branches log the state.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneApplication;

/**
 * Listens for GSM phone status changes
 */
public class IncomingGSMCallReceiver extends BroadcastReceiver {
    
    private void setAllSIPCallsToOnHold(int currentGSMCallState) {
        // Deactivates the current call group instead of holding each call
        Softphone.Calls.setActiveGroup("");
    }
    
    private void makeSIPCallPossible() {
        // Nothing to do yet when the GSM call ends
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts that arrive before SoftphoneApplication.start() has run are dropped, so
        // Softphone is never touched before it is initialised.
        if (SoftphoneApplication.running()) {
            String action = intent.getAction();
            if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                TelephonyManager telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
                // The state is read from TelephonyManager at this moment rather than from the
                // intent's extras.
                int GSMCallState = telephonyManager.getCallState();
                if (GSMCallState == TelephonyManager.CALL_STATE_IDLE) {
                    makeSIPCallPossible();
                    JNI.log3("IncomingGSMCallReceiver: CALL_STATE_IDLE"); 
                } else {
                    setAllSIPCallsToOnHold(GSMCallState);
                    JNI.log3("IncomingGSMCallReceiver: CALL_STATE = " + GSMCallState);
                }
            }
        }
    }
    
}
