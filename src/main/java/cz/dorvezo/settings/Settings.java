package cz.dorvezo.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.facebook.android.R;

import cz.dorvezo.forms.data.AccountManagement;

import java.util.HashMap;

/**
 * Build switches. The values here are those of the plain build: not demo, not beta, not
 * whitelabel, not paid. A build variant changes them in its own initSettings before the app uses
 * them.
 */
public class Settings {

    /**
     * A licence the user has to accept before the app is used.
     */
    public interface Eula {
        /**
         * Name of the SharedPreferences file that keeps the answer.
         */
        String getEula();

        /**
         * Key of the accepted flag in that file.
         */
        String getAccept();

        /**
         * The activity that shows the licence; it returns RESULT_CANCELED when refused.
         */
        Class<?> getActivity();
    }

    public static class Features {
        public static class Calls {
            public static boolean recording = true;
            public static boolean transfer = true;
            public static boolean multiple = true;
            public static boolean groups = true;
        }
    }

    public static class Show {
        public static class Calls {
            public static boolean codec = true;
        }
    }

    // build kind
    public static boolean demo = false;
    public static boolean beta = false;
    public static boolean whitelabel = false;
    public static boolean payedMain = false;

    // no EULA screen in this build
    public static Eula eula = null;

    public static AccountManagement accountManagement = new AccountManagement();

    // accounts
    public static boolean showNewAccountDialog = true;
    public static boolean showNewAccountDialogOnce = false;
    public static Class<?> customNewAccountActivity = null;
    public static boolean showGSMAccount = false;
    public static String registrationUrl = "https://www.nimbus-phone.example/register";

    // dialer
    public static boolean showTopBar = true;
    public static boolean voiceMail = true;
    public static boolean voiceMailButtonHidden = false;
    public static boolean addBalance = true;
    public static boolean showFlagAndCountryCode = true;
    public static boolean changeCallButtons = false;
    public static boolean hideDeleteScross = false;
    public static boolean backgroundOptionInExitConfirmation = true;

    // call screen
    public static boolean showPhotoOnCallIfNoContact = true;
    public static boolean showCallEstablishedState = true;
    /**
     * Visibility of a call function button that does not apply to the selected call.
     */
    public static int call6ButtonsHiddenState = View.GONE;

    // preferences
    public static boolean showAdvancedPreferences = false;
    public static boolean loggingEnabled = false;

    // shop
    public static String shopUrl = "https://shop.nimbus-phone.example/";
    public static boolean g729AlwaysOn = false;

    // versions
    public static int osVersionCode = Build.VERSION.SDK_INT;
    public static int appVersionCode = 0;

    /**
     * Plist names the native account code asks for, mapped to the raw resources that hold them.
     */
    public static HashMap<String, Integer> mapPlist2Resource = new HashMap<String, Integer>();

    static {
        mapPlist2Resource.put("accounttemplate.plist", R.raw.accounttemplate);
    }

    /**
     * Fills in what only the running package knows.
     */
    public static void initSettings(Activity activity) {
        try {
            appVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
