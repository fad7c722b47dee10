package cz.dorvezo.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases of the app, kept by the shop's server under a login made from the device id.
 */
public class Shop {

    /**
     * Product id of the softphone itself.
     */
    public static final String SOFTPHONE = "softphone";

    /**
     * Asks whether the app appId has been bought on this device. Nothing is recorded on the
     * device, so the answer is the server's: its body "1" means bought, anything else, or no
     * connection, not bought. The server reports no add-ons, so the add-on lists passed on are
     * empty. The listener hears the server's answer on the main thread.
     */
    public static void hasBought(String appId, List<String> addons, final ShopListener listener) {
        listener.onLocalCheckStart();
        listener.onLocalResult(false, new ArrayList<String>(), new ArrayList<String>());

        listener.onServerCheckStart();

        final Handler handler = new Handler(Looper.getMainLooper());
        HttpsCallback callback = new HttpsCallback() {
            @Override
            public void onHttpsResult(int statusCode, String body) {
                final boolean bought = statusCode >= 0 && body != null && body.trim().equals("1");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onServerResult(bought, new ArrayList<String>(), new ArrayList<String>());
                        listener.onResult(bought);
                    }
                });
            }
        };

        String url = Settings.shopUrl + "check?login=" + Uri.encode(getLogin(getImei())) + "&app=" + Uri.encode(appId);

        if (!JNI.getHttps(url, callback)) {
            callback.onHttpsResult(-1, null);
        }
    }

    /**
     * The phone's device id, or the Android id where there is none or it may not be read.
     */
    public static String getImei() {
        Context context = SoftphoneApplication.sInstance;
        String imei = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            imei = null;
        }

        if (imei == null) {
            imei = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        return imei;
    }

    /**
     * The shop's login for this device.
     */
    public static String getLogin(String imei) {
        return JNI.imeiLoginString(imei);
    }

    /**
     * Opens the shop's page for buying product in the browser.
     */
    public static void buyWithBrowser(String product, Activity activity) {
        String url = Settings.shopUrl + "buy?product=" + Uri.encode(product) + "&login=" + Uri.encode(getLogin(getImei()));

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
