// Stand-in for the native softphone library, for Robolectric: clears the stand-in's static state
// between tests (shadows listed in robolectric.properties get no @Resetter call).
package stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Registered in META-INF/services/org.robolectric.internal.ShadowProvider. It provides no shadows
 * and no packages of its own; Robolectric calls reset after every test.
 */
public class StubsShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        resetAll();
    }

    /** Stops the audio threads and forgets calls, accounts, options, log and purchases. */
    static void resetAll() {
        Engine.reset();
        Store.reset();
        PurchaseServer.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
