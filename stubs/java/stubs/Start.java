// The start of this app under Robolectric, its host here (not a test: Surefire runs it only by name,
// as the README's start command does). The host creates SoftphoneApplication and MainTabActivity with
// the native library's stand-in, lets the shop's answer arrive, and prints what the first screen shows.
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.softphone.MainTabActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // the purchase server's answer arrives like a network reply
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        StringBuilder tabs = new StringBuilder();
        TabWidget tabWidget = activity.getTabHost().getTabWidget();
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(text(tabWidget.getChildTabViewAt(i)));
        }
        System.out.println("Tabs: " + tabs);
        System.out.println("Current tab: " + activity.getTabHost().getCurrentTabTag());
        System.out.println("Dialer: " + ((TextView) activity.getCurrentActivity()
                .findViewById(cz.dorvezo.softphone.R.id.main_tab_dialing_left_top_text)).getText());
        System.out.println("Application started: " + SoftphoneApplication.running()
                + ", engine observer set: " + Remote.hasObserver());
        Intent service = shadowOf(SoftphoneApplication.sInstance).peekNextStartedService();
        System.out.println("Service started: " + (service == null ? "none" : service.getComponent().getClassName()));
        System.out.println("Shop asked: " + PurchaseServer.lastUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
