// Stand-in for the native softphone library, for Robolectric: natives of Instance.Log (the same
// log as JNI.getLog/clearLog).
package stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.Log.class, isInAndroidSdk = false)
public class ShadowInstanceLog {

    @Implementation
    protected static void clearLog() {
        Store.clearLog();
    }

    @Implementation
    protected static String getLog() {
        return Store.getLog();
    }
}
