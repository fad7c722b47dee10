// Host set-up for Robolectric, not part of the native library's stand-in: Robolectric's own shadows of
// ActivityGroup, TabActivity and TabHost keep the tabs in a list of their own and never start a tab's activity. These
// empty shadows take their place, so the real Android code runs: MainTabActivity's tabs start their
// activities through the LocalActivityManager as on a phone, with the tab host as their parent.
package stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class HostTabs {

    private HostTabs() {
    }

    /**
     * Robolectric's ShadowActivity answers getParent from a field only a test sets; a tab's
     * activity has the tab host as its parent, as on a phone.
     */
    @Implements(Activity.class)
    public static class RealActivity extends ShadowActivity {
        @RealObject
        private Activity mRealActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.<Activity>getField(mRealActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * ActivityThread asks it with a system context that Robolectric's ActivityThread lacks; a tab's
     * activity is never an SDK sandbox activity.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
