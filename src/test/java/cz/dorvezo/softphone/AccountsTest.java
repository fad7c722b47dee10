/*
 * Robolectric tests of how accounts are created, listed and switched. New accounts come from the
 * form dialog, which fill() completes, and are then read back through JNI. Other cases write the
 * data file directly, then check how the account lists are split and labelled and how the
 * providers dialog changes the default. The whitelabel and custom new-account settings are also
 * checked for how they alter the creation flow. Several cases set static Settings fields or write
 * the data file, and setUp resets the test app before each one.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PurchaseServer;
import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Completes the most recent dialog, which must be the account form. It runs pending work, then
     * writes one value into the EditText at child 1 of each of the first four rows of the form's
     * table, in order. It then presses the positive button and returns the dialog, so callers can
     * see whether the form stayed open after rejecting input or closed.
     */
    private static AlertDialog fill(String username) {
        TestApp.idle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup table = (ViewGroup) shadowOf(form).getView();
        // Row 0 is left empty. The password mixes &, <, ' and ", which are special in XML, and the
        // later check on "password" shows they come back unchanged.
        String[] values = { "", username, "p&<'\"", "sip.example" };
        for (int i = 0; i < values.length; i++) {
            ((EditText) ((ViewGroup) table.getChildAt(i)).getChildAt(1)).setText(values[i]);
        }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return form;
    }

    @Test
    public void newAccountIsOfferedAndCreatedFromTheForm() {
        PurchaseServer.recordPurchase(Shop.getLogin(Shop.getImei()));
        ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
        Activity dialer = c.get().getCurrentActivity();
        // With no account yet, the provider button leads the tab host to start the
        // create-providers offer. After 200 ms two intents that pass filterEquals with each other
        // have been started, and both are consumed here.
        dialer.findViewById(R.id.dial_provider).performClick();
        TestApp.idleFor(200);
        ShadowActivity tabs = shadowOf((Activity) c.get());
        Intent offer = tabs.getNextStartedActivity();
        assertTrue(tabs.getNextStartedActivity().filterEquals(offer));
        assertTrue(offer.getBooleanExtra("CreateProvidersActivity", false));

        // Opening settings with the offer intent shows the form. An empty username keeps the form
        // open, shows a toast and creates no account, while "alice" closes it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, offer).setup().get();
        assertTrue(fill("").isShowing());
        assertEquals("Please enter a username.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, JNI.getAccountCount());
        assertFalse(fill("alice").isShowing());

        // The first account becomes the default, so its stored fields can be read through the
        // default id. incomingDisabled is stored as "0" because the form never set it.
        Account a = new Account(JNI.getAccount(JNI.getDefaultAccountId()));
        assertEquals("alice", a.mMap.get("username").getBasicValue());
        assertEquals("p&<'\"", a.mMap.get("password").getBasicValue());
        assertEquals("sip.example", a.mMap.get("domain").getBasicValue());
        assertEquals("0", a.mMap.get("incomingDisabled").getBasicValue());
        // Lets the list and the dialer title pick up the new account before they are read.
        TestApp.idle();
        ListView list = (ListView) settings.findViewById(R.id.settings_accounts);
        assertEquals("SIP account (default)", list.getAdapter().getItem(0));
        assertEquals(" SIP account",
                ((TextView) dialer.findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString());

        // Pass 1 runs with one account, and the resume with showNewAccountDialogInOnResume set
        // starts the offer again. Pass 2 runs after bob's account is added and starts nothing, so
        // the flag has no effect once there are two accounts.
        for (int n = 1; n <= 2; n++) {
            MainTabActivity.showNewAccountDialogInOnResume = true;
            c.pause().resume();
            assertEquals(n == 1, tabs.getNextStartedActivity() != null);
            Remote.addAccount("B", "bob", "sip.example");
        }
    }

    @Test
    public void listsSeparateDisabledMarkDefaultAndHideGsm() throws Exception {
        // Four accounts are written, with "a" as the default: A is incoming-disabled, B is
        // disabled, G has type gsm, and d has no title and uses "true" and "yes" in place of 1.
        FileWriter w = new FileWriter(Remote.dataFile());
        w.write("<softphone default=\"a\">"
                + "<account id=\"a\" type=\"sip\"><title>A</title><incomingDisabled>1</incomingDisabled></account>"
                + "<account id=\"b\" type=\"sip\"><title>B</title><disabled>1</disabled></account>"
                + "<account id=\"g\" type=\"gsm\"><title>G</title></account>"
                + "<account id=\"d\" type=\"sip\"><incomingDisabled>true</incomingDisabled><disabled>yes</disabled></account>"
                + "</softphone>");
        w.close();
        // Starts the application after the file is written so the accounts are loaded from it.
        SoftphoneApplication.start();
        Settings.showGSMAccount = true;
        List<ListData> enabled = new ArrayList<ListData>();
        // Only the enabled list is kept. It holds A, G and d in that order, and d's
        // mIncomingDisabled stays false, so "true" is not read as set.
        ListData.fillLists(enabled, new ArrayList<ListData>());
        assertEquals("G", enabled.get(1).mTitle);
        assertTrue(enabled.get(0).mIncomingDisabled && enabled.get(1).mGSM && !enabled.get(2).mIncomingDisabled);

        Settings.showGSMAccount = false;
        ListView list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.settings_accounts);
        // Clicks position 2 (B, disabled), then position 1 (the untitled account). The expected
        // text shows the default moving to the untitled one, shown as "???", while B keeps its
        // "(disabled)" mark and stays last. With showGSMAccount off, G does not appear.
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(1);
        String shown = "";
        for (int i = 0; i < list.getCount(); i++) {
            shown += list.getItemAtPosition(i) + ",";
        }
        assertEquals("A,??? (default),B (disabled),", shown);
    }

    @Test
    public void providersDialogPicksTheDefault() {
        Remote.addAccount("A", "a", "sip.example");
        String b = Remote.addAccount("B", "b", "sip.example");
        ProvidersDialogActivity p = Robolectric.buildActivity(ProvidersDialogActivity.class).setup().get();
        // The first account added is the default and is checked. Picking row 1 makes B the
        // default, triggers exactly one registration attempt and closes the dialog.
        assertEquals(0, p.getListView().getCheckedItemPosition());
        shadowOf(p.getListView()).performItemClick(1);
        assertEquals(b, JNI.getDefaultAccountId());
        assertEquals(1, Remote.registrationAttempts());
        assertTrue(p.isFinishing());
    }

    @Test
    public void whitelabelCreatesOneAccountWithoutSwitching() {
        Settings.whitelabel = true;
        // In whitelabel mode with no account, launching the tabs opens the form after 200 ms. Once
        // one account exists, the provider button starts nothing and the providers dialog finishes
        // at once.
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TestApp.idleFor(200);
        fill("alice");
        assertEquals(1, JNI.getAccountCount());
        tabs.getCurrentActivity().findViewById(R.id.dial_provider).performClick();
        assertNull(shadowOf((Activity) tabs).getNextStartedActivity());
        assertTrue(Robolectric.buildActivity(ProvidersDialogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void customNewAccountFlowShowsTheRegistrationPage() {
        // DialogActivity stands in as the custom new-account screen, which the tabs start for a
        // result.
        Settings.customNewAccountActivity = DialogActivity.class;
        PurchaseServer.recordPurchase(Shop.getLogin(Shop.getImei()));
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        TestApp.idleFor(200);
        ShadowActivity s = shadowOf((Activity) tabs);
        // Answering with RESULT_REGISTER makes the tabs open the embedded browser, which loads
        // Settings.registrationUrl into the WebView that is the first child of its content view.
        s.receiveResult(s.getNextStartedActivityForResult().intent, MainTabActivity.RESULT_REGISTER, null);
        Intent web = s.getNextStartedActivityForResult().intent;
        Activity browser = Robolectric.buildActivity(EmbededBrowserActivity.class, web).setup().get();
        WebView view = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Settings.registrationUrl, shadowOf(view).getLastLoadedUrl());
        // Returning RESULT_LOGIN_AFTER_REGISTER from the browser brings up the ordinary account
        // form.
        s.receiveResult(web, MainTabActivity.RESULT_LOGIN_AFTER_REGISTER, null);
        fill("alice");
        assertEquals(1, JNI.getAccountCount());
    }
}
