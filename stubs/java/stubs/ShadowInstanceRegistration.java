// Stand-in for the native softphone library, for Robolectric: natives of Instance.Registration
// (the registration of the default account).
package stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.NetworkType;
import cz.dorvezo.libsoftphone.RegistrationState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Instance.Registration.class, isInAndroidSdk = false)
public class ShadowInstanceRegistration {

    @Implementation
    protected static RegistrationState.Type getRegistrationState() {
        return Engine.getRegistrationState();
    }

    @Implementation
    protected static void unregister() {
        Engine.unregister();
    }

    @Implementation
    protected static void networkParametersChanged(NetworkType.Type networkType) {
        Engine.networkParametersChanged(networkType);
    }
}
