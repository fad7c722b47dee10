// Stand-in for the native softphone library, for Robolectric: natives of Instance.Settings (the
// same option store as JNI.get/setOptionValue).
package stubs;

import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.Settings.class, isInAndroidSdk = false)
public class ShadowInstanceSettings {

    @Implementation
    protected static void setOptionValue(String option, String value) {
        Store.setOption(option, value);
    }

    @Implementation
    protected static String getOptionValue(String option) {
        return Store.getOption(option);
    }

    @Implementation
    protected static void clearChanges() {
        Store.clearChanges();
    }

    @Implementation
    protected static void triggerSettingsChanged() {
        Store.triggerSettingsChanged();
    }
}
