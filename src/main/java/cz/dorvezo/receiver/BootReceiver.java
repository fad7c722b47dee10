package cz.dorvezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.service.SoftphoneService;

/**
 * Starts the softphone when the phone boots, if "Start after reboot" is on. The service starts
 * the app.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The Other settings screen keeps the option in this file; unset reads as off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE).getBoolean("rebootStart", false)) {
            context.startService(new Intent(context, SoftphoneService.class));
        }
    }

}
