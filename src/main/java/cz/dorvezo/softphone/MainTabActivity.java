/*
 * Hosts the softphone's four-tab main screen and puts a licence check, an optional EULA and a
 * first-run account setup in front of it. onCreate starts the application, sizes and adds the
 * tabs, and shows a one-time demo notice. It then calls serviceHasStarted, which may launch the
 * EULA activity, reads a locally stored G729 flag in whitelabel builds, and otherwise asks Shop
 * whether the app and the G729 add-on were bought. A failed purchase shows the buy dialog and sets
 * the static exitApp flag, which makes the next onResume stop SoftphoneService and finish; a
 * successful one leads on to showNewAccountIfNotExists. Static flags outlive any single instance,
 * so the demo notice and the new-account prompt happen once per process unless
 * showNewAccountDialogInOnResume re-arms the prompt.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.controlls.TabCaptionView;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopListener;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainTabActivity extends BackToCallTabActivity
{
  public static final String QUICK_DIAL_ID = "QuickDial";
  public static final String HISTORY_ID = "History";
  public static final String DIALER_ID = "Dialer";
  public static final String CONTACTS_ID = "Contacts";
  /**
   * Result codes a custom new-account activity can return, which onActivityResult maps to login,
   * registration or login after registration. They start at 1000, so they differ from the
   * platform's RESULT_OK (-1) and RESULT_CANCELED (0).
   */
  public static final int RESULT_LOGIN = 1000;
  public static final int RESULT_REGISTER = RESULT_LOGIN + 1;
  public static final int RESULT_LOGIN_AFTER_REGISTER = RESULT_REGISTER + 1;
  private static final int REQUEST_CODE_EULA = 1;
  private static final int REQUEST_CODE_CUSTOM_NEW_ACCOUNT = 2;
  private static final int REQUEST_CODE_CUSTOM_REGISTER = 3;
  /**
   * Static, so it survives activity recreation; showNewAccountIfNotExists clears it on first use,
   * and only onResume sets it again.
   */
  private static boolean showNewAccountDialog = true;
  /**
   * When true, the next onResume clears it and reruns the new-account check with the static guard
   * forced back on.
   */
  public static boolean showNewAccountDialogInOnResume = false;
  /**
   * Set when the buy dialog is shown; from then on every onResume stops the service and finishes.
   */
  private static boolean exitApp = false;
  /**
   * Limits the demo notice to the first onCreate in the process.
   */
  private static boolean first = true;
  private static final int DEMO_DIALOG = 1;
  private static final int BUY_DIALOG = 2;
  
  /**
   * Static handle to the live activity, set in onCreate and cleared in onDestroy, so it is null
   * while no instance exists.
   */
  public static MainTabActivity instance;
  /**
   * Starts true on each instance, so the shop query runs unless a whitelabel build already found
   * the G729 flag stored.
   */
  private boolean mLastCheckFailed = true;

  @Override
  protected void onDestroy()
  {
    // Drops the static handle and flushes native persistent data before the superclass tears the
    // activity down.
    instance = null;
    JNI.savePersistentData();
    super.onDestroy();
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Runs first, ahead of the settings and native calls that follow.
    SoftphoneApplication.start();
    
    instance = this;
    setContentView(R.layout.main_tab);
    JNI.log3("MainTabActivity.onCreate");

    Settings.initSettings(this);

    // Get screen size
    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();
    
    // The longer side is used so the scale is the same in portrait and landscape; on a 480x800
    // screen it is 800, giving an icon of 65*800/480 = 108 by 25*800/480 = 41 and a tab bar of
    // 55*800/480 = 91 (integer division).
    int screenSize = screenWidth > screenHeight ? screenWidth : screenHeight;
    int tabIconWidth = scaleToHight(screenSize, 65);
    int tabIconHeight = scaleToHight(screenSize, 25);
    
    TabHost tabHost = getTabHost();
    tabHost.getTabWidget().getLayoutParams().height = scaleToHight(screenSize, 55);
    
    addTab(QUICK_DIAL_ID, tabIconWidth, tabIconHeight, 
        getResources().getText(R.string.quick_dial).toString(), R.drawable.selector_tab_quick_dial, QuickDialTableActivity.class);
    addTab(HISTORY_ID, tabIconWidth, tabIconHeight, 
        getResources().getText(R.string.history).toString(), R.drawable.selector_tab_history, HistoryListActivity.class);
    addTab(DIALER_ID, tabIconWidth, tabIconHeight,
        getResources().getText(R.string.dialer).toString(), R.drawable.selector_tab_dialer, DialerActivity.class);
    addTab(CONTACTS_ID, tabIconWidth, tabIconHeight,
        getResources().getText(R.string.contacts).toString(), R.drawable.selector_tab_contacts, ContactListActivity.class);

    // Index 2 is the Dialer tab, given the order in which the tabs are added above.
    tabHost.setCurrentTab(2);
    
    TabWidget tabWidget = tabHost.getTabWidget();
    // Runs after all addTab calls, because the indicator views it restyles exist only once their
    // tabs are added.
    for (int i = 0; i < tabWidget.getChildCount(); i++)
    {
      tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab);
    }

    // The flag is cleared whether or not this is a demo build, so recreating the activity never
    // shows the notice again.
    if (first)
    {
      first = false;
      if (Settings.demo)
      {
        showDialog(DEMO_DIALOG);
      }
    }
    
    serviceHasStarted();    
  }
 
  @Override
  public void onResume()
  {
    super.onResume();
    // Once the buy dialog has set exitApp, a later resume stops the service and closes the
    // activity instead of continuing.
    if (exitApp)
    {
      Intent intent = new Intent(this, SoftphoneService.class);
      stopService(intent); 
      finish();
    }
    else if (showNewAccountDialogInOnResume)
    {
      // Re-arms the static guard as well, otherwise showNewAccountIfNotExists would return at once
      // after its first use.
      showNewAccountDialogInOnResume = false;
      showNewAccountDialog = true;
      showNewAccountIfNotExists();
    }
  }
  
  @Override
  protected android.app.Dialog onCreateDialog(int id)
  {
    // Dialogs are built here on the first showDialog for each id; both are non-cancelable, so the
    // user must press a button, and other ids go to the superclass.
    Dialog dialog;
    switch (id)
    {
      case DEMO_DIALOG:
        dialog = new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.demo_version))
          .setMessage(getResources().getString(R.string.will_not_work))
          .setPositiveButton(getResources().getString(R.string.ok), 
              new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Whether the app actually closes depends on the year check in maybeTerminate.
              maybeTerminate();
            }
            
          })
          .setCancelable(false)
          .create();
        break;
        
      case BUY_DIALOG:
        // Beta builds get an exit-only dialog showing a code from Shop.getLogin(Shop.getImei())
        // instead of purchase options; its break skips the regular buy dialog.
        if (Settings.beta)
        {
          dialog = new AlertDialog.Builder(this)
            .setTitle("Limited beta version")
            .setMessage("Available for beta testers only. Contact beta@nimbus-phone.example if you would like to beta test Nimbus Phone. Please include the code " + Shop.getLogin(Shop.getImei()))
            .setPositiveButton(getResources().getString(R.string.exit),
                new DialogInterface.OnClickListener()
            {
  
              public void onClick(DialogInterface dialog, int whichButton)
              {
                JNI.log3("Not bought exit - beta");
      
                Intent intent = new Intent(MainTabActivity.this, SoftphoneService.class);
                stopService(intent); 
      
                finish();
              }
              
            })
            .setCancelable(false)
            .create();
          break;
        }
        
        // onResult sets exitApp when it shows this dialog, so returning from either purchase
        // screen still stops the service and finishes in onResume.
        dialog = new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.please_buy))
          .setMessage(getResources().getString(R.string.must_buy_softphone))
          .setPositiveButton(getResources().getString(R.string.buy_with_android_browser),
              new DialogInterface.OnClickListener()
          {

            public void onClick(DialogInterface dialog, int whichButton)
            {
              Shop.buyWithBrowser(Shop.SOFTPHONE, MainTabActivity.this);
            }
            
          })
          .setNeutralButton(getResources().getString(R.string.buy_with_pc_browser),
              new DialogInterface.OnClickListener()
          {
  
            public void onClick(DialogInterface dialog, int whichButton)
            {
              Intent intent = new Intent();
              intent.setClass(MainTabActivity.this, BuyWithPCActivity.class);
              startActivity(intent);  
            }
            
          })
          .setNegativeButton(getResources().getString(R.string.exit),
              new DialogInterface.OnClickListener()
          {
  
            public void onClick(DialogInterface dialog, int whichButton)
            {
              JNI.log3("Not bought exit");
    
              Intent intent = new Intent(MainTabActivity.this, SoftphoneService.class);
              stopService(intent); 
    
              finish();
            }
            
          })
          .setCancelable(false)
          .create();
        break;
        
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  /**
   * Builds a tab whose content is an Intent for activityClass and whose indicator is a
   * TabCaptionView sized to the scaled icon dimensions.
   */
  private void addTab(String tag, int tabIconWidth, int tabIconHeight, String caption, int iconResId, Class<?> activityClass)
  {
    TabHost tabHost = getTabHost();
    TabHost.TabSpec spec = tabHost.newTabSpec(tag);

    try // Set view indicator via reflection
    {
      // TabSpec.setIndicator(View) is found by reflection; on platform levels that lack it,
      // getMethod throws and the plain caption-and-icon indicator is used.
      Method setIndicatorMethod = spec.getClass().getMethod("setIndicator", new Class [] {View.class});
      setIndicatorMethod.invoke(spec, new TabCaptionView(this, caption, getResources().getDrawable(iconResId), tabIconWidth, tabIconHeight));
    }
    catch (Exception e) // Fall back to caption and icon indicator
    {
      spec.setIndicator(caption, getResources().getDrawable(iconResId));
    }
    
    spec.setContent(new Intent().setClass(this, activityClass));
    tabHost.addTab(spec);
  }
  
  /**
   * Scales a size meant for a 480-pixel reference screen in proportion to the screen's longer
   * side; screens of 480 or less keep the size unchanged, so nothing shrinks. Multiplying before
   * dividing keeps precision: 55 on a 1280 screen gives 70400/480 = 146.
   */
  private int scaleToHight(int screenHight, int hightInPixels)
  {
    final int STANDARD_HIGHT_VALUE = 480;
    if (screenHight <= STANDARD_HIGHT_VALUE)
    {
      return hightInPixels;
    }
    
    return (hightInPixels * screenHight / STANDARD_HIGHT_VALUE);
  }
  
  /**
   * Stops the service and finishes only when the current calendar year is past a fixed cutoff;
   * otherwise pressing OK just closes the demo notice.
   */
  private void maybeTerminate()
  {
    int year = Calendar.getInstance().get(Calendar.YEAR);
    if (year > 2011)
    {
      Intent intent = new Intent(MainTabActivity.this, SoftphoneService.class);
      stopService(intent); 

      finish();
    }
  }
  
  /**
   * Key in this activity's private preferences marking that the new-account flow has already been
   * launched.
   */
  private static final String NEW_ACCOUNT_PREFERENCES_STARTED = "NEW_ACCOUNT_PREFERENCES_STARTED";
  
  /**
   * Clears the static guard before anything else, so later calls from onActivityResult, the shop
   * listener or onResume do nothing until it is re-armed. With showNewAccountDialogOnce, the
   * preference is written before launching, so the flow counts as shown across restarts even if
   * the user leaves it at once.
   */
  private void showNewAccountIfNotExists()
  {
    if (Settings.showNewAccountDialog && showNewAccountDialog)
    {
      showNewAccountDialog = false;
      if(Settings.showNewAccountDialogOnce)
      {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean alreadyStarted = prefs.getBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, false);
        if(alreadyStarted)
          return;
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NEW_ACCOUNT_PREFERENCES_STARTED, true);
        editor.commit();
      }
      
      // Runs only while there is at most one account. A custom activity reports back through
      // onActivityResult; otherwise whitelabel builds open the account dialog and other builds
      // open SettingsActivity's provider screen.
      if (JNI.getAccountCount() <= 1)
      {
        if (Settings.customNewAccountActivity != null)
        {
          Intent intent = new Intent();
          intent.setClass(MainTabActivity.this, Settings.customNewAccountActivity);
          startActivityForResult(intent, REQUEST_CODE_CUSTOM_NEW_ACCOUNT);  
        }
        else if (Settings.whitelabel)
        {
          Util.startWhitelableAccountDialog(MainTabActivity.this, false);  
        }
        else
        {
          Intent intent = new Intent();
          intent.setClass(MainTabActivity.this, SettingsActivity.class);
          intent.putExtra("CreateProvidersActivity", true);
          startActivity(intent);  
        }
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Cancelling the EULA stops the service and closes the app; any other result continues to the
    // account prompt that serviceHasStarted held back.
    super.onActivityResult(requestCode, resultCode, intent);
    
    switch (requestCode)
    {
      case REQUEST_CODE_EULA:
        if (resultCode == RESULT_CANCELED)
        {
          Intent soft = new Intent(this, SoftphoneService.class);
          stopService(soft);
    
          finish();
        }
        else
        {
          showNewAccountIfNotExists();
        }
        break;
        
      case REQUEST_CODE_CUSTOM_NEW_ACCOUNT:
        switch (resultCode)
        {
          // RESULT_LOGIN and RESULT_LOGIN_AFTER_REGISTER both open the whitelabel login dialog,
          // while RESULT_REGISTER loads the registration URL in the embedded browser, whose result
          // comes back under REQUEST_CODE_CUSTOM_REGISTER; any other code, cancellation included,
          // does nothing.
          case RESULT_LOGIN:
            Util.startWhitelableAccountDialog(MainTabActivity.this, false);
            break;
            
          case RESULT_REGISTER:
            Intent registerIntent = new Intent();
            registerIntent.setAction(Intent.ACTION_VIEW);
            registerIntent .setData(Uri.parse(Settings.registrationUrl));
            registerIntent.setClass(this, EmbededBrowserActivity.class);
            startActivityForResult(registerIntent, REQUEST_CODE_CUSTOM_REGISTER);  
            break;
  
          case RESULT_LOGIN_AFTER_REGISTER:
            Util.startWhitelableAccountDialog(MainTabActivity.this, false);  
            break;
            
          default:
            break;
        }
        break;
        
      case REQUEST_CODE_CUSTOM_REGISTER:
        switch (resultCode)
        {
          case RESULT_LOGIN_AFTER_REGISTER:
            Util.startWhitelableAccountDialog(MainTabActivity.this, false);  
            break;
  
          default:
            break;
        }
        break;
        
      default:
        break;
    }
  }
  
  /**
   * Runs the startup gates in order: the EULA, then the locally stored G729 flag, then the shop
   * purchase query, whose callbacks enable the add-on and either show the buy dialog or go on to
   * the new-account prompt. When no query is needed, the prompt is shown directly, unless the EULA
   * deferred it.
   */
  private void serviceHasStarted()
  {
    boolean showNewAccount = true;
    
    if (Settings.eula != null)
    {
      // Both the preference file and the acceptance key are named by Settings.eula; if not
      // accepted, the EULA activity is launched and its result decides what happens next.
      SharedPreferences prefs = getSharedPreferences(Settings.eula.getEula(), 0);
      boolean accept = prefs.getBoolean(Settings.eula.getAccept(), false);
  
      if (!accept)
      {
        Intent i = new Intent(this, Settings.eula.getActivity());
        startActivityForResult(i, REQUEST_CODE_EULA);
        showNewAccount = false; // will be shown after user accepts EULA
      }
    }
    
    // captured by the shop listener below
    final boolean showNewAccountFinal = showNewAccount; 
    
    if (Settings.whitelabel)
    {
      // check whether user has G729 addon enabled. If yes then enable it locally
      SharedPreferences prefs = getSharedPreferences("G729PREFS", 0);
      boolean enabled = prefs.getBoolean("G729ENABLED", false);

      // A stored flag both enables the add-on natively and skips the shop query below.
      if (enabled)
      {
        JNI.setAddonEnabled(JNI.getG729AddonId(), true);
        mLastCheckFailed = false;
      }
    }
    
    if (mLastCheckFailed)
    {
      String appId = JNI.getApplicationId();
      List<String> addons = new ArrayList<String>();
      // The add-on is identified as the application id, a dot, then the G729 add-on id.
      addons.add(appId + '.' + JNI.getG729AddonId());
    
      Shop.hasBought(appId, addons, new ShopListener()
      {
        @Override
        public void onServerCheckStart()
        {
        }

        @Override
        public void onServerResult(boolean bought, List<String> addons, List<String> pending)
        {
          // used only for add-on
          if (addons != null && !addons.isEmpty())
          {
            JNI.setAddonEnabled(JNI.getG729AddonId(), true);
          }
        }

        @Override
        public void onResult(boolean bought)
        {
          // A failed check is acted on only in builds that are not demo, whitelabel or marked as
          // paid. If no tab activity is current, nothing happens and mLastCheckFailed stays true.
          if (!bought && !Settings.demo && !Settings.whitelabel && !Settings.payedMain)
          { 
            if (getLocalActivityManager().getCurrentActivity() != null) // show dialog only if current activtiy is running
            {
              showDialog(BUY_DIALOG);
              exitApp = true;
            }
          }
          else
          {
            // A purchase, or a build that needs none, clears the failure flag and continues to the
            // account prompt unless the EULA is still pending.
            mLastCheckFailed = false;
            if (showNewAccountFinal)
            {
              showNewAccountIfNotExists();
            }
          }
        }

        @Override
        public void onLocalCheckStart()
        {
        }

        @Override
        public void onLocalResult(boolean bought, List<String> addons, List<String> pending)
        {
          // used only for add-on
          if (addons != null && !addons.isEmpty())
          {
            JNI.setAddonEnabled(JNI.getG729AddonId(), true);
          }
          else
          {
            // Without the add-on, its state follows Settings.g729AlwaysOn, so this call can also
            // turn it off.
            JNI.setAddonEnabled(JNI.getG729AddonId(), Settings.g729AlwaysOn);
          }
        }
      });
    }
    else if (showNewAccountFinal)
    {
      showNewAccountIfNotExists();
    }
  }
}
