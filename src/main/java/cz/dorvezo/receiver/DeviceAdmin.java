/*
 * Device-admin receiver for locking. It has a static helper that asks the user to grant admin
 * rights and another that withdraws them.
 */
package cz.dorvezo.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.R;

public final class DeviceAdmin extends DeviceAdminReceiver {
    
    public DeviceAdmin() {
    }
    
    public static void activate(Context context) {
        // This only opens the system consent screen with the lock explanation text. Whether the
        // user grants the rights is decided there and is not reported back to the caller.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, DeviceAdmin.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.lock_admin_explanation));
        context.startActivity(intent);
    }
    
    public static void deactivate(Context context) {
        DevicePolicyManager mgr = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The ComponentName must name this same receiver class that activate registered, or
        // nothing is removed.
        mgr.removeActiveAdmin(new ComponentName(context, DeviceAdmin.class));
    }

}
