/*
 * Robolectric tests of the dialer tab inside MainTabActivity. start() builds the tab host and
 * takes its current local activity as the dialer, and every helper acts on that dialer. The tests
 * press keys, set the dial field and tap buttons, then check the typed text, the intents started
 * on the application, the drawable resources shown and what Remote records of tones, calls,
 * registration and transfers. Some tests change static Settings fields before calling start().
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.TestApp;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.CallState;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.Remote;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    /**
     * The order matches the expected text "0123456789*#", so the loops below can compare it
     * directly.
     */
    private static final int[] KEYS = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2,
        R.id.dial_button_3, R.id.dial_button_4, R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7,
        R.id.dial_button_8, R.id.dial_button_9, R.id.dial_button_asta, R.id.dial_button_hash };

    private ActivityController<MainTabActivity> mMain;
    private DialerActivity mDialer;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Runs pending posts before taking the dialer. Each call replaces mMain and mDialer, so a
     * later start() works on a new instance.
     */
    private DialerActivity start() {
        mMain = Robolectric.buildActivity(MainTabActivity.class).setup();
        TestApp.idle();
        return mDialer = (DialerActivity) mMain.get().getLocalActivityManager().getCurrentActivity();
    }

    private void click(int id) {
        mDialer.findViewById(id).performClick();
    }

    private String text() {
        return mDialer.mTextDial.getText();
    }

    private static String str(View view) {
        return ((TextView) view).getText().toString();
    }

    private String title() {
        return str(mDialer.findViewById(R.id.main_tab_dialing_left_top_text));
    }

    /**
     * Consumes the next started intent, or returns null if none is left, so each call sees a new
     * one.
     */
    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Compares icons by the resource id their drawable was created from.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends only a bare DOWN or UP event at (0, 0), with no click; the key tone starts and stops
     * on these events.
     */
    private void touch(int id, int action) {
        mDialer.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void keypadAndKeyTones() {
        start();
        for (int key : KEYS) {
            click(key);
            touch(key, MotionEvent.ACTION_DOWN);
        }
        // Key tones are off at first, so neither clicks nor touches send any DTMF digit.
        assertEquals(0, Remote.lastDtmfDigit());
        // A long press on 0 adds '+', and the hardware 7 key adds '7'. The DEL key event sent
        // through the tab host leaves the text unchanged, while the delete button removes the last
        // character.
        mDialer.findViewById(R.id.dial_button_0).performLongClick();
        mMain.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        mMain.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("0123456789*#+7", text());
        click(R.id.dial_button_delete);
        assertEquals("0123456789*#+", text());
        assertEquals(View.VISIBLE, mDialer.mScross.getVisibility());
        // The clear button empties the field and then hides itself.
        mDialer.mScross.performClick();
        assertEquals("", text());
        assertEquals(View.INVISIBLE, mDialer.mScross.getVisibility());

        // With key tones on, each DOWN sends its digit, so all twelve arrive in order with the
        // tone still on. An UP on any key, here 5, turns it off.
        JNI.setOptionValue(SoundSettingsActivity.KEY_TONES, "1");
        for (int k : KEYS) {
            touch(k, MotionEvent.ACTION_DOWN);
        }
        assertEquals("0123456789*#", Remote.dtmfDigits());
        assertTrue(Remote.isDtmfOn());
        touch(R.id.dial_button_5, MotionEvent.ACTION_UP);
        assertFalse(Remote.isDtmfOn());
    }

    @Test
    public void numberReadableWithCountryAndFlag() {
        start();
        mDialer.mTextDial.setText("+420123456789");
        // A known prefix is shown grouped, as "+420 123 456 789", along with its country code and
        // flag. The unknown +999 hides the country layout and stays ungrouped.
        assertEquals("+420 123 456 789", str(mDialer.mTextDial.getChildAt(0)));
        assertEquals(View.VISIBLE, mDialer.mCountryLayout.getVisibility());
        assertEquals("CZE", str(mDialer.mCountry));
        assertEquals(View.VISIBLE, mDialer.mFlag.getVisibility());
        assertEquals(R.drawable.flag_cze, image(mDialer.mFlag));
        mDialer.mTextDial.setText("+999123");
        assertEquals(View.INVISIBLE, mDialer.mCountryLayout.getVisibility());
        assertEquals("+999123", str(mDialer.mTextDial.getChildAt(0)));
        // With flag and country display turned off, the country layout stays hidden even for a
        // known prefix.
        Settings.showFlagAndCountryCode = false;
        mDialer.mTextDial.setText("+420123");
        assertEquals(View.INVISIBLE, mDialer.mCountryLayout.getVisibility());
    }

    @Test
    public void softKeyboardEditingJoinsKeypad() {
        start();
        // Tapping the number reveals an EditText whose text becomes the dial text. A keypad press
        // then hides it and appends the digit, giving "+420 123" with CZE.
        mDialer.mTextDial.performClick();
        EditText edit = mDialer.mTextDial.getEditText();
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("+42012");
        assertEquals("+42012", text());
        click(R.id.dial_button_3);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("+420 123", str(mDialer.mTextDial.getChildAt(0)));
        assertEquals("CZE", str(mDialer.mCountry));
    }

    @Test
    public void callPlacesSipCallThenEmptyCallRecallsLastNumber() {
        Remote.addAccount("Work", "alice", "sip.example");
        start();
        // With an empty field and no earlier call, the call button starts nothing.
        click(R.id.dial_button_call);
        assertEquals("", text());
        assertNull(started());
        mDialer.mTextDial.setText("+420123456789");
        click(R.id.dial_button_call);
        assertEquals("", text());
        Intent call = started();
        assertEquals(CallActivity.class.getName(), target(call));
        Robolectric.buildActivity(CallActivity.class, call).setup();
        assertEquals("+420123456789", Remote.lastPlacedNumber());
        assertEquals(CallState.Type.Ringing, Softphone.Calls.getCallState(Remote.lastPlacedCallId()));

        // After a call, pressing call on an empty field refills it with the last number and starts
        // nothing.
        click(R.id.dial_button_call);
        assertEquals("+420123456789", text());
        assertNull(started());
    }

    @Test
    public void gsmSmsAndAddContactIntents() {
        start();
        // The same *123# goes to a tel: call aimed at the com.android.phone package, to an sms:
        // view, and to a contact insert as the PHONE extra.
        mDialer.mTextDial.setText("*123#");
        click(R.id.dial_button_gsm);
        Intent gsm = started();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertEquals("tel", gsm.getScheme());
        assertEquals("*123#", gsm.getData().getSchemeSpecificPart());
        assertEquals("com.android.phone", gsm.getComponent().getPackageName());
        click(R.id.dial_button_sms);
        Intent sms = started();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getScheme());
        assertEquals("*123#", sms.getData().getSchemeSpecificPart());
        click(R.id.dial_button_add);
        Intent add = started();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(Contacts.People.CONTENT_URI, add.getData());
        assertEquals("*123#", add.getStringExtra(Contacts.Intents.Insert.PHONE));
    }

    @Test
    public void voicemailBadgeAndButton() {
        String id = JNI.createNewAccountFromSimpleXml(
                "<account><title>Work</title><voiceMailNumber>*99</voiceMailNumber></account>");
        Remote.setVoicemail(id, 3);
        start();
        // The badge shows the count of 3, and a count of 0 hides it; the voicemail button still
        // dials *99 through CallActivity.
        assertEquals(View.VISIBLE, mDialer.mDialVoicemailButton.getVisibility());
        assertEquals("3", str(mDialer.mDialVoicemailButton));
        Remote.setVoicemail(id, 0);
        TestApp.idle();
        assertEquals(View.GONE, mDialer.mDialVoicemailButton.getVisibility());
        click(R.id.dial_button_vm);
        Intent call = started();
        assertEquals(CallActivity.class.getName(), target(call));
        assertEquals("*99", call.getData().getSchemeSpecificPart());

        // The count changes to 5 while the contacts tab is current, and the dialer still shows 5
        // when it comes back.
        mMain.get().getTabHost().setCurrentTabByTag(MainTabActivity.CONTACTS_ID);
        Remote.setVoicemail(id, 5);
        TestApp.idle();
        mMain.get().getTabHost().setCurrentTabByTag(MainTabActivity.DIALER_ID);
        assertEquals("5", str(mDialer.mDialVoicemailButton));
        // With the account deleted, the voicemail button starts nothing.
        JNI.deleteAccount(id);
        click(R.id.dial_button_vm);
        assertNull(started());
    }

    @Test
    public void registrationIndicatorTitleBalanceAndProviderButton() {
        // With automatic registration off, the indicator first shows changing. Success gives inout
        // and the title " Work\n5 EUR", and failure gives err.
        Remote.setAutoRegistration(false);
        String id = Remote.addAccount("Work", "alice", "sip.example");
        start();
        ImageView provider = mDialer.mDialAccountButton;
        assertEquals(R.drawable.conn_indicator_changing_inout, image(provider));
        Remote.registrationResult(true);
        Remote.setBalance(id, "5 EUR");
        TestApp.idle();
        assertEquals(R.drawable.conn_indicator_inout, image(provider));
        assertEquals(" Work\n5 EUR", title());
        Remote.registrationResult(false);
        TestApp.idle();
        assertEquals(R.drawable.conn_indicator_err, image(provider));
        // While an account exists, the provider button opens ProvidersDialogActivity.
        provider.performClick();
        assertEquals(ProvidersDialogActivity.class.getName(), target(started()));

        JNI.deleteAccount(id);
        TestApp.idle();
        assertEquals(R.drawable.conn_indicator_err, image(provider));
        assertEquals(" No account", title());
        // With no account left, the title reads " No account" and the button opens settings with
        // the create-providers flag.
        provider.performClick();
        Intent create = started();
        assertEquals(SettingsActivity.class.getName(), target(create));
        assertTrue(create.getBooleanExtra("CreateProvidersActivity", false));
    }

    @Test
    public void outgoingOnlyAccountAndWhitelabelProviderButton() {
        Settings.whitelabel = true;
        start();
        // In whitelabel mode with no account, the provider button shows a dialog rather than
        // starting an activity.
        mDialer.mDialAccountButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JNI.createNewAccountFromSimpleXml("<account><title>Out</title><incomingDisabled>1</incomingDisabled></account>");
        Remote.registrationResult(true);
        TestApp.idle();
        // An account with incoming calls disabled shows the out-only indicator once registered,
        // and the button then starts nothing.
        assertEquals(R.drawable.conn_indicator_out, image(mDialer.mDialAccountButton));
        mDialer.mDialAccountButton.performClick();
        assertNull(started());
    }

    @Test
    public void callDuringTransferCompletesIt() {
        Remote.addAccount("Work", "alice", "sip.example");
        start();
        mDialer.mTextDial.setText("200");
        click(R.id.dial_button_call);
        // This started() consumes the first call's intent, so the one read at the end comes from
        // the second call press.
        Robolectric.buildActivity(CallActivity.class, started()).setup();
        String callId = Remote.lastPlacedCallId();
        Remote.answer(callId);
        Softphone.Calls.beginTransfer(callId);
        mDialer.mTextDial.setText("300");
        // While a transfer is pending, calling 300 sends the transfer to Remote. The intent that
        // follows carries no number.
        click(R.id.dial_button_call);
        assertEquals("300", Remote.transferredTo(callId));
        assertNull(started().getData());
    }

    @Test
    public void menuSettingsHideAndExit() {
        Settings.showTopBar = false;
        Remote.addAccount("Work", "alice", "sip.example");
        start();
        assertEquals(View.GONE, mDialer.findViewById(R.id.dial_top_bar).getVisibility());
        Menu menu = new RoboMenu(mDialer);
        mDialer.onCreateOptionsMenu(menu);
        // Item 1 opens settings. Hide finishes the tab host but leaves the account Registered, and
        // resetIsFinishing clears that flag so the exit check means something.
        mDialer.onOptionsItemSelected(menu.findItem(1));
        assertEquals(SettingsActivity.class.getName(), target(started()));
        mDialer.onOptionsItemSelected(menu.findItem(R.id.menu_dialer_hide));
        assertTrue(mMain.get().isFinishing());
        assertEquals(RegistrationState.Type.Registered, Remote.registrationState());
        shadowOf((Activity) mMain.get()).resetIsFinishing();

        mDialer.onOptionsItemSelected(menu.findItem(R.id.menu_dialer_exit));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Really exit?", shadowOf(dialog).getTitle().toString());
        // Confirming exit finishes the tab host, unregisters the account and stops
        // SoftphoneService.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(mMain.get().isFinishing());
        assertEquals(RegistrationState.Type.NotRegistered, Remote.registrationState());
        assertEquals(SoftphoneService.class.getName(),
                target(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()));
    }

    @Test
    public void typedNumberKeptOnFinishAndRestored() {
        start();
        mDialer.mTextDial.setText("555");
        // finish() before destroy keeps "555" for the next start. A destroy without finish() does
        // not store "777", so the restart still shows 555.
        mMain.get().finish();
        mMain.pause().stop().destroy();
        assertEquals("555", start().mTextDial.getText());
        mDialer.mTextDial.setText("777");
        mMain.pause().stop().destroy();
        assertEquals("555", start().mTextDial.getText());
    }
}
