package cz.dorvezo.libsoftphone;

import android.content.Context;

import com.facebook.android.R;

/**
 * State of one call, as returned by Calls.getCallState.
 */
public final class CallState {

    /**
     * The order follows R.array.call_states, which holds the labels.
     */
    public enum Type {
        None,
        Trying,
        Ringing,
        Established,
        Busy,
        Error,
        Unauthorized,
        Terminated,
        IncomingTrying,
        IncomingRinging,
        IncomingIgnored,
    }

    /**
     * A terminal call is over; it stays listed until it is closed.
     */
    public static boolean isTerminal(Type type) {
        switch (type) {
        case Busy:
        case Error:
        case Unauthorized:
        case Terminated:
            return true;
        default:
            return false;
        }
    }

    public static CharSequence getLabel(Context context, Type type) {
        return context.getResources().getStringArray(R.array.call_states)[type.ordinal()];
    }
}
