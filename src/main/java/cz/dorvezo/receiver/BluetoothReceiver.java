/*
 * A broadcast receiver whose constructor and onReceive are both empty, so a delivered intent
 * changes nothing in the app.
 */
package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Bluetooth broadcasts; currently ignores them
 */
public final class BluetoothReceiver extends BroadcastReceiver {
    
    public BluetoothReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
