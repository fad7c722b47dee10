/*
 * Drives the main tab screen under Robolectric from a fresh start and checks the tab captions, the
 * dialer as the opening tab, the started softphone service, and the purchase prompt that appears
 * once the clock has run. The start helper resets the test app and sets the demo and beta flags
 * before building the activity, so each scenario in a test begins from its own state. dialog and
 * click find the newest dialog, check its title and press a button. assertExited checks the two
 * effects the exit buttons have here: the service stopped and the activity finishing.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubs.PurchaseServer;
import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class MainTabStartTest {

    /**
     * Application shadow, read for the intents of started activities and of started and stopped
     * services.
     */
    private ShadowApplication app;

    @Before
    public void setUp() {
        TestApp.reset();
        app = shadowOf(SoftphoneApplication.sInstance);
    }

    /**
     * Resets before setting the flags so an earlier start in the same test leaves nothing behind.
     * It then idles 150 ms of the test clock; the first test shows the prompt missing right after
     * setup and present after 100 ms.
     */
    private MainTabActivity start(boolean demo, boolean beta) {
        TestApp.reset();
        Settings.demo = demo;
        Settings.beta = beta;
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TestApp.idleFor(150);
        return a;
    }

    /**
     * Fails unless the newest dialog is showing with exactly this title, so a test can't press
     * buttons on a stale or wrong dialog.
     */
    private AlertDialog dialog(String title) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    /**
     * Idles after the click so whatever the button handler posts, such as an activity start or a
     * service stop, has run before the caller asserts.
     */
    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        TestApp.idle();
    }

    /**
     * Takes one entry from the queue of stopped services, so each call uses up the stop caused by
     * the latest exit.
     */
    private void assertExited(MainTabActivity a) {
        assertEquals(SoftphoneService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void startShowsTabsAndAsksToBuy() {
        MainTabActivity a = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TabWidget tabs = a.getTabHost().getTabWidget();
        String captions = "";
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Reads each tab indicator's second child (index 1) as its caption and appends a bar,
            // so four tabs give "A|B|C|D|".
            captions += ((TextView) ((ViewGroup) tabs.getChildTabViewAt(i)).getChildAt(1)).getText() + "|";
        }
        assertEquals("Quick Dial|History|Dialer|Contacts|", captions);
        assertEquals(MainTabActivity.DIALER_ID, a.getTabHost().getCurrentTabTag());
        assertTrue(a.getCurrentActivity() instanceof DialerActivity);
        assertTrue(SoftphoneApplication.running());
        assertTrue(Remote.hasObserver());
        assertEquals(SoftphoneService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // No dialog exists right after setup; the buy prompt only appears after the clock is
        // advanced.
        assertNull(ShadowDialog.getLatestDialog());

        TestApp.idleFor(100);
        AlertDialog buy = dialog("Please buy");
        assertEquals("Exit", buy.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void buyDialogButtonsBuildVariantsAndPurchase() {
        // Login derived from the device identifier; it is expected in the shop URL, on the
        // buy-with-PC screen and at the end of the beta message.
        String login = Shop.getLogin(Shop.getImei());
        start(false, false);
        // Positive opens the shop buy page through a VIEW intent, neutral opens BuyWithPCActivity,
        // and negative exits; each needs a fresh start because every choice closes the prompt.
        click(dialog("Please buy"), AlertDialog.BUTTON_POSITIVE);
        Intent view = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Settings.shopUrl + "buy?product=softphone&login=" + login, view.getDataString());

        start(false, false);
        click(dialog("Please buy"), AlertDialog.BUTTON_NEUTRAL);
        BuyWithPCActivity pc = Robolectric.buildActivity(BuyWithPCActivity.class, app.getNextStartedActivity()).setup().get();
        assertEquals(login, ((TextView) pc.findViewById(R.id.buy_with_pc_login)).getText().toString());

        MainTabActivity a = start(false, false);
        click(dialog("Please buy"), AlertDialog.BUTTON_NEGATIVE);
        assertExited(a);

        // With the demo flag the prompt is titled "Demo version" and its positive button exits.
        a = start(true, false);
        click(dialog("Demo version"), AlertDialog.BUTTON_POSITIVE);
        assertExited(a);

        // With the beta flag only the positive button stays visible, and it exits.
        a = start(false, true);
        AlertDialog beta = dialog("Limited beta version");
        assertTrue(shadowOf(beta).getMessage().toString().endsWith(login));
        assertEquals(View.GONE, beta.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.GONE, beta.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(beta, AlertDialog.BUTTON_POSITIVE);
        assertExited(a);

        // Clearing the queue first keeps earlier buy intents from being read. After a recorded
        // purchase the latest dialog is not showing, and the next activity is the settings screen
        // with the CreateProvidersActivity extra set.
        PurchaseServer.recordPurchase(login);
        app.clearNextStartedActivities();
        start(false, false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent account = app.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("CreateProvidersActivity", false));
    }
}
