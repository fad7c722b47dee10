// Stand-in for the native softphone library, for Robolectric: natives of
// cz.dorvezo.libsoftphone.Instance (init, setObserver).
package stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.class, isInAndroidSdk = false)
public class ShadowInstance {

    /** Loads the data savePersistentData wrote, when there is any. */
    @Implementation
    protected static void init() {
        Store.load();
    }

    @Implementation
    protected static void setObserver(Observer observer) {
        Engine.setObserver(observer);
    }
}
