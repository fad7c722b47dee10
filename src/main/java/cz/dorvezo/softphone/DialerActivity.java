/*
 * Runs a phone keypad screen. Key taps, hardware-keyboard characters and a long press on 0 add
 * characters to a dial field, and touch-down and touch-up on the keys start and stop a DTMF tone
 * when the keyTones option is set. The call, GSM, SMS and voicemail buttons pass the field's text
 * to a SIP call, the system dialer or the SMS app; an empty field instead reloads the last dialed
 * URI. onResume shows the current registration and voicemail state and registers this activity as
 * listener, and onPause removes it again. The typed number is saved to shared preferences when the
 * activity finishes and restored in onCreate.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.components.TextViewWithSwKeyboard.ChangeInterface;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Tree;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.provider.Contact.Insert;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/** The activity with the phone dialer (number pad).
 */
public class DialerActivity extends SoftphoneActivity implements OnClickListener, OnTouchListener, Softphone.RegistrationListener, Softphone.VoicemailListener
{
    /**
     * Menu item id added only when the top bar is hidden; onOptionsItemSelected handles it next to
     * the ids from the inflated menu resource.
     */
    private static final int MENU_SETTINGS   	=	1;

    /**
     * Static, so the last account title and id outlive a single activity instance; updateBalance
     * overwrites them only with non-null arguments, so a null argument keeps the previous value.
     */
    private static String lastAccountName = "";
    private static String lastAccountId   = null;

    /**
     * Click targets for the account icon; onRegistrationStateChanged picks the selector when at
     * least one account is enabled, otherwise the creator.
     */
    OnClickListener  	mNewProviderListener;
    OnClickListener     mSelectProviderListener;

    /**
     * May be null when the layout lacks the view; onCreate checks for null before attaching a
     * listener.
     */
    View mButtonAdd;
    View mButtonDelete;
    /**
     * Keypad keys; each gets this activity as both click and touch listener, and onClick and
     * onTouch map a view to its character by identity comparison.
     */
    View mButton0;
    View mButton1;
    View mButton2;
    View mButton3;
    View mButton4;
    View mButton5;
    View mButton6;
    View mButton7;
    View mButton8;
    View mButton9;
    View mButtonAsta;
    View mButtonHash;
    /**
     * Any of these may be null; each is wired only when present, and onRegistrationStateChanged
     * checks mButtonCall and mButtonVoiceMail before using them.
     */
    View mButtonCall;
    View mButtonCallGsm;
    View mButtonSMS;
    View mButtonVoiceMail;


    ImageView mDialAccountButton;
    TextView  mDialVoicemailButton;
    TextViewWithSwKeyboard 	mTextDial;
    ImageView 				mFlag;
    ImageView 				mScross;
    LinearLayout 			mCountryLayout;
    TextView 				mCountry;

    /**
     * The parent activity is used as the intent's class context, so this screen runs embedded in a
     * parent activity.
     */
    private void startSettings()
    {
        Intent openSettings = new Intent();
        openSettings.setClass(this.getParent(), SettingsActivity.class);
        startActivity(openSettings);
    }

    /**
     * Reads the last dialed URI from the native option store into the field; the call, GSM and SMS
     * buttons use this on an empty field, so a first press recalls and a second press dials.
     */
    private void loadLastCalledNumber()
    {
        String lastDialedNumber = JNI.getOptionValue("lastDialedUri");
        mTextDial.setText(lastDialedNumber);
    }

    /**
     * Restores the text written by saveCurrentNumber; the empty-string default leaves the field
     * blank when nothing was saved.
     */
    private void loadLastSavedNumber()
    {
        SharedPreferences prefs = getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE);
        String inputText = prefs.getString("LAST_DIALED_NUMBER", "");
        mTextDial.setText(inputText);
    }

    /**
     * commit() writes synchronously, so the value is stored before onDestroy continues into
     * super.onDestroy().
     */
    private void saveCurrentNumber(String number)
    {
        SharedPreferences prefs = getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LAST_DIALED_NUMBER", number);
        editor.commit();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);
        Util.setBackToCallView(this);

        // When the top bar is hidden, onCreateOptionsMenu adds a Settings menu entry instead,
        // keeping settings reachable.
        if (Settings.showTopBar == false)
        {
            View button = findViewById(R.id.dial_top_bar);
            if (button != null) button.setVisibility(View.GONE);
        }

        // Get the layout element containing the input fields
        View layout = findViewById(R.id.dial_layout);

        mDialAccountButton = (ImageView)findViewById(R.id.dial_provider);
        mScross = (ImageView)findViewById(R.id.dial_scross);
        mCountryLayout = (LinearLayout)findViewById(R.id.dial_country_layout);
        mFlag = (ImageView)findViewById(R.id.dial_flag);
        mCountry = (TextView)findViewById(R.id.dial_country);

        mTextDial = (TextViewWithSwKeyboard)findViewById(R.id.dial_text);
        mTextDial.setChangeListener(new ChangeInterface()
        {
            @Override
            public void changed(boolean editing, String number, String flag)
            {
                // The callback passes the detected country code; an empty number makes
                // updateScrossAndFlag hide the clear cross.
                updateScrossAndFlag(flag, number.length() == 0);
            }
        });

        // Restores the number that was in the field when the activity last finished.
        loadLastSavedNumber();

        // Forward printable characters typed on a hardware keyboard to the dial field
        Util.setOnKeyListenerToAll(layout, new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down events are consumed. Characters below 0x20 return false so normal
                // handling goes on; these include the 0 that getUnicodeChar returns for keys
                // without a character.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    char c = (char)event.getUnicodeChar();

                    if (c < 0x20) return false;
                    mTextDial.addChar(c);
                    return true;
                }
                return false;
            }
        }, mTextDial.getEditText());

        Button button = (Button)findViewById(R.id.dial_settings);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startSettings();
            }
        });

        // Tapping the voicemail note, which shows the new-message count set in onVoicemail, calls
        // the voicemail number.
        mDialVoicemailButton = (TextView)findViewById(R.id.dial_voice_mail_note);
        mDialVoicemailButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                callVoiceMail();
            }
        });


        mButton0 = findViewById(R.id.dial_button_0);
        mButton1 = findViewById(R.id.dial_button_1);
        mButton2 = findViewById(R.id.dial_button_2);
        mButton3 = findViewById(R.id.dial_button_3);
        mButton4 = findViewById(R.id.dial_button_4);
        mButton5 = findViewById(R.id.dial_button_5);
        mButton6 = findViewById(R.id.dial_button_6);
        mButton7 = findViewById(R.id.dial_button_7);
        mButton8 = findViewById(R.id.dial_button_8);
        mButton9 = findViewById(R.id.dial_button_9);
        mButtonAsta = findViewById(R.id.dial_button_asta);
        mButtonHash = findViewById(R.id.dial_button_hash);

        try {
        	mButtonDelete = findViewById(R.id.dial_button_delete);
        	mButtonAdd = findViewById(R.id.dial_button_add);
        } catch (ClassCastException e) {
        	// optional buttons; leave them unset
        }

        mButtonCall = findViewById(R.id.dial_button_call);
        mButtonCallGsm = findViewById(R.id.dial_button_gsm);
        mButtonSMS = findViewById(R.id.dial_button_sms);
        mButtonVoiceMail = findViewById(R.id.dial_button_vm);
        if (mButtonVoiceMail != null)
        {
            mButtonVoiceMail.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    callVoiceMail();
                }
            });
        }

        if (mButtonAdd != null) {
            mButtonAdd.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent(Insert.ACTION, Contact.CONTENT_URI)
                    .putExtra(Insert.PHONE, mTextDial.getText()));
                }
            });
        }

        mButton0.setOnClickListener(this);
        // A long press on 0 enters '+'; returning true marks the long press as handled, so the
        // ordinary click that would add '0' does not follow.
        mButton0.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                addNumberChar('+');
                return true;
            }
        });

        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButtonAsta.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);

        // The touch listener only plays tones and returns false, so the click listener still
        // receives the tap and adds the character.
        mButton0.setOnTouchListener(this);
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButtonAsta.setOnTouchListener(this);
        mButtonHash.setOnTouchListener(this);

        mSelectProviderListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing when account switching is not allowed.
                if (Settings.accountManagement.allowSwitchAccounts() == false) return;

                Intent intent = new Intent();
                intent.setClass(getParent(), ProvidersDialogActivity.class);
                DialerActivity.this.startActivity(intent);
            }
        };

        if (mNewProviderListener == null)
        {
            mNewProviderListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Whitelabel setups show their own account dialog; otherwise settings opens
                    // with the CreateProvidersActivity extra set.
                    if (Settings.whitelabel)
                    {
                        Util.startWhitelableAccountDialog(DialerActivity.this, false);
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.setClass(getParent(), SettingsActivity.class);
                        intent.putExtra("CreateProvidersActivity", true);
                        DialerActivity.this.startActivity(intent);
                    }
                }
            };
        }

        if (mButtonCall != null)
        {
            mButtonCall.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String inputText = mTextDial.getText();
                    // An empty field recalls the last dialed number instead of calling; pressing
                    // again then dials it.
                    if (inputText.length() == 0)
                    {
                        loadLastCalledNumber();
                    }
                    else
                    {
                        sipCall(inputText);
                    }
                }
            });
        }

        if (mButtonCallGsm != null)
        {
            mButtonCallGsm.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String inputText = mTextDial.getText();
                    if (inputText.length() == 0)
                    {
                        loadLastCalledNumber();
                    }
                    else
                    {
                        // fromParts takes the typed text as the scheme-specific part and encodes
                        // it, so characters such as '#' are not read as a URI fragment.
                        Uri callUri = Uri.fromParts("tel", inputText, null);

                        // Targets the system phone component explicitly first; if starting it
                        // throws, the implicit ACTION_CALL intent lets the system pick a handler.
                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL, callUri);
                            intent.setComponent(new ComponentName("com.android.phone",
                                "com.android.phone.OutgoingCallBroadcaster"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Intent.ACTION_CALL, callUri);
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        if (mButtonSMS != null)
        {
            mButtonSMS.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String inputText = mTextDial.getText();
                    if (inputText.length() == 0)
                    {
                        loadLastCalledNumber();
                    }
                    else
                    {
                        // Opens an SMS composer for the typed number through an sms: URI.
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", inputText, null));
                        startActivity(smsIntent);
                    }
                }
            });
        }

        if (mButtonDelete != null) {
	        mButtonDelete.setOnClickListener(new OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                mTextDial.deleteChar();
	            }
	        });
        }

        // The cross clears the whole field; updateScrossAndFlag hides it while the field is empty.
        mScross.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTextDial.setText("");
            }
        });

        mTextDial.requestFocus();
    }

    /**
     * The field is cleared before the call is handed to Contact.call, so the number is gone when
     * the user returns to the keypad.
     */
    private void sipCall(String number)
    {
        mTextDial.setText("");
        Contact.call(this, number);
    }

    /**
     * Reads voiceMailNumber from the default account's map. Any exception along the way is logged
     * and no call is made, and a null number likewise places no call.
     */
    private void callVoiceMail()
    {
        String number = null;

        try
        {
            Account account = new Account(JNI.getAccount(JNI.getDefaultAccountId()));
            number = Util.get(account.mMap, "voiceMailNumber");
        }
        catch(Exception ex)
        {
            JNI.log2("can not call voice");
        }

        if (number != null)
        {
            sipCall(number);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Applies the current state once before registering the listener, so the header and
        // buttons are right even before any change arrives.
        String id = InstanceEx.Registration.getDefaultAccountId();
        Tree account = InstanceEx.Registration.findAccountById(id);
        RegistrationState.Type state = Softphone.getRegistrationState(id);
        onRegistrationStateChanged(id, account, state);

        Softphone.setRegistrationListener(this);

        // The voicemail count and listener are set up only when the feature is enabled; onPause
        // clears both listeners regardless.
        if (Settings.voiceMail)
        {
            onVoicemail(id);
            Softphone.setVoicemailListener(this);
        }

        updateExtraButton();
    }

    @Override
    public void onClick(View v)
    {
        // In onCreate this listener is attached only to the twelve keypad keys, so one of the
        // branches below always replaces the '?'.
        char c = '?';

        if (v == mButton0)
            c = '0';
        else if (v == mButton1)
            c = '1';
        else if (v == mButton2)
            c = '2';
        else if (v == mButton3)
            c = '3';
        else if (v == mButton4)
            c = '4';
        else if (v == mButton5)
            c = '5';
        else if (v == mButton6)
            c = '6';
        else if (v == mButton7)
            c = '7';
        else if (v == mButton8)
            c = '8';
        else if (v == mButton9)
            c = '9';
        else if (v == mButtonAsta)
            c = '*';
        else if (v == mButtonHash)
            c = '#';

        addNumberChar(c);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Key release stops the tone; key press maps the key to its ASCII byte, with -1 meaning no
        // keypad key matched. Returning false lets the click go through.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            JNI.dtmfOff();
        }
        else if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            byte c = -1;

            if (v == mButton0)
                c = '0';
            else if (v == mButton1)
                c = '1';
            else if (v == mButton2)
                c = '2';
            else if (v == mButton3)
                c = '3';
            else if (v == mButton4)
                c = '4';
            else if (v == mButton5)
                c = '5';
            else if (v == mButton6)
                c = '6';
            else if (v == mButton7)
                c = '7';
            else if (v == mButton8)
                c = '8';
            else if (v == mButton9)
                c = '9';
            else if (v == mButtonAsta)
                c = '*';
            else if (v == mButtonHash)
                c = '#';

            // The tone plays only when the keyTones option reads as true.
            if (c != -1 && Util.string2Boolean(JNI.getOptionValue("keyTones")))
            {
                JNI.dtmfOn(c);
            }
        }

        return false;
    }



    /**
     * Account management decides how the extra and delete buttons look.
     */
    public void updateExtraButton()
    {
        View extraButton = findViewById(R.id.dial_button_extra);
        View deleteButton = findViewById(R.id.dial_button_delete);
        Settings.accountManagement.adaptImageButton(extraButton, deleteButton);
    }

    /**
     * Builds the header text from the saved name and optional balance. For example, name "Home"
     * with balance "12.50" gives " Home" and "12.50" on a second line at text size 10; with no
     * balance it gives just " Home".
     */
    public void updateBalance(String account, String id)
    {
        if (account != null) lastAccountName = account;
        if (id != null) lastAccountId = id;

        String balance = "";
        TextView name = (TextView)findViewById(R.id.main_tab_dialing_left_top_text);

        if (Settings.addBalance && lastAccountId != null)
        {
            balance = Settings.accountManagement.getBalance(lastAccountId);
            if (balance == null) balance = "";
            if (balance.length() > 0)
            {
                balance = '\n' + balance;
                name.setTextSize(10);
            }
        }

        name.setText(" " + lastAccountName + balance);
    }

    @Override
    public void onRegistrationStateChanged(String id, Tree account, RegistrationState.Type state)
    {
        // A missing account is forced to Error, so the call button turns inactive and the
        // indicator shows the error icon.
        if (account == null) state = RegistrationState.Type.Error;

        // Registered and NotRegistered count as usable and get the active call button; every other
        // state, including the transitional ones, gets the inactive look.
        switch (state)
        {
            case Registered:
            case NotRegistered:
                if (mButtonCall != null)
                {
                    if (Settings.changeCallButtons) mButtonCall.setVisibility(View.VISIBLE);
                    mButtonCall.setBackgroundResource(R.drawable.button_call_selector);
                }

                // The voicemail button follows the call button only when changeCallButtons and
                // voiceMail are on and the voicemail button is not set hidden.
                if (Settings.changeCallButtons &&
                    Settings.voiceMail &&
                    Settings.voiceMailButtonHidden == false)
                {
                    if (mButtonVoiceMail != null) mButtonVoiceMail.setVisibility(View.VISIBLE);
                }
                break;

            default:
                if (mButtonCall != null)
                {
                    if (Settings.changeCallButtons) mButtonCall.setVisibility(View.GONE);
                    mButtonCall.setBackgroundResource(R.drawable.button_call_inactive_selector);
                }

                if (Settings.changeCallButtons &&
                    Settings.voiceMail &&
                    Settings.voiceMailButtonHidden == false)
                {
                    if (mButtonVoiceMail != null) mButtonVoiceMail.setVisibility(View.GONE);
                }
                break;
        }

        // Incoming calls count as disabled when the account's incomingDisabled child has the value
        // "1"; a null account counts as enabled, but its state was already forced to Error.
        boolean incomingDisabled = (account != null && account.getChild("incomingDisabled").getValue().equals("1"));

        int drawable;

        // With incoming disabled, Registered and NotRegistered both show the outgoing-only icon.
        // Otherwise Registered shows in-and-out and NotRegistered outgoing-only. Transitional
        // states show a changing icon, and anything else shows the error icon.
        if (incomingDisabled)
        {
            switch (state)
            {
                case Discovering:
                case Registering:
                case Unregistering:
                    drawable = R.drawable.conn_indicator_changing_out;
                    break;

                case NotRegistered:
                case Registered:
                    drawable = R.drawable.conn_indicator_out;
                    break;

                default:
                    drawable = R.drawable.conn_indicator_err;
                    break;
            }
        }
        else
        {
            switch (state)
            {
                case Discovering:
                case Registering:
                case Unregistering:
                    drawable = R.drawable.conn_indicator_changing_inout;
                    break;

                case NotRegistered:
                    drawable = R.drawable.conn_indicator_out;
                    break;

                case Registered:
                    drawable = R.drawable.conn_indicator_inout;
                    break;

                default:
                    drawable = R.drawable.conn_indicator_err;
                    break;
            }
        }

        mDialAccountButton.setImageResource(drawable);
        // With at least one enabled account the icon opens the provider chooser; with none it
        // opens account creation.
        mDialAccountButton.setOnClickListener(JNI.getEnabledAccounts().length > 0 ? mSelectProviderListener : mNewProviderListener);

        String value;
        // A missing account gets the None label, even though its state is Error. An account in
        // state None also gets the None label, and any other state shows the account's title.
        if (account == null) value = Softphone.getRegistrationStateLabel(this, RegistrationState.Type.None).toString();
        else value = state != RegistrationState.Type.None ? account.getChild("title").getValue() : Softphone.getRegistrationStateLabel(this,state).toString();

        updateBalance(value, id);
    }

    @Override
    public void onVoicemail(String id)
    {
        // A null record leaves the note as it was; zero new messages hide it, and three show "3".
        Voicemail.Record record = InstanceEx.Registration.getVoicemail(id);

        if (record != null)
        {
            if (record.newMessages > 0)
            {
                mDialVoicemailButton.setText(String.valueOf(record.newMessages));
                mDialVoicemailButton.setVisibility(TextView.VISIBLE);
            }
            else
            {
                mDialVoicemailButton.setVisibility(TextView.GONE);
            }
        }
    }

    private void updateScrossAndFlag(String flag, boolean empty)
    {
        // The country area is shown only for a non-null code with the setting on. A flag resource
        // of 0 means there is no image for the code, and INVISIBLE keeps the layout's space.
        if(flag != null && Settings.showFlagAndCountryCode)
        {
            mCountry.setText(flag);
            int resId = Code2flag.getFlagResource(flag);
            if (resId != 0)
            {
                mFlag.setVisibility(View.VISIBLE);
                mFlag.setImageResource(resId);
            }
            else
            {
                mFlag.setVisibility(View.INVISIBLE);
            }

            mCountryLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mCountryLayout.setVisibility(View.INVISIBLE);
        }

        // With hideDeleteScross set the cross is GONE; otherwise it is INVISIBLE on an empty field
        // and VISIBLE once text exists.
        mScross.setVisibility(Settings.hideDeleteScross ? View.GONE : empty ? View.INVISIBLE : View.VISIBLE);
    }

    private void addNumberChar(char c)
    {
        // Each keypad character is written to the native traffic log before it is appended.
        JNI.trafficLog("Dorvezo dialing, char '" + c + "'\n");
        mTextDial.addChar(c);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onResume registers these listeners again.
        Softphone.setRegistrationListener(null);
        Softphone.setVoicemailListener(null);
    }

    @Override
    protected void onDestroy()
    {
        // Saved only when the activity is finishing, not when it is destroyed for recreation;
        // loadLastSavedNumber restores it.
        if (isFinishing()) saveCurrentNumber(mTextDial.getText());
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dialer_menu, menu);

        if (Settings.showTopBar == false)
        {
            // Group 0 and order 0; the id is handled in onOptionsItemSelected.
            menu.add(0,MENU_SETTINGS, 0, R.string.settings);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void onMenuExit()
    {
        // Exit unregisters all accounts and finishes the parent. The optional Hide button finishes
        // the parent without unregistering, and Cancel only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(getResources().getString(R.string.really_exit))
            .setMessage(getResources().getString(R.string.exit_warning))
            .setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Util.exitWithUnregisterAll();

                        DialerActivity.this.getParent().finish();
                    }
                });

        if (Settings.backgroundOptionInExitConfirmation)
        {
            dialog = dialog.setNeutralButton(getResources().getString(R.string.hide), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        DialerActivity.this.getParent().finish();
                    }
                });
        }

        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create().show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_SETTINGS:
                startSettings();
                return true;

            case R.id.menu_dialer_hide:
                // Hide finishes the parent without unregistering, unlike Exit, which asks for
                // confirmation first.
                getParent().finish();
                return true;

            case R.id.menu_dialer_exit:
                onMenuExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
