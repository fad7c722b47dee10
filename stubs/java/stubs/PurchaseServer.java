// Stand-in for the native softphone library, for Robolectric: its HTTPS requests
// (JNI.getHttps), answered by a stand-in of the shop's purchase server.
package stubs;

import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.jni.HttpsCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The purchase server can't be had. Its stand-in answers every request with status 200 and body
 * "0" (not bought), unless the request's "login" query parameter (matched exactly) is a login
 * that a test recorded with {@link #recordPurchase}; then "1". Nothing else makes it answer "1".
 * The answer arrives like a network reply: posted to the main looper 100 ms later.
 */
public final class PurchaseServer {

    public static final long REPLY_DELAY_MS = 100;
    /** The query parameter that names the login. */
    public static final String LOGIN_PARAMETER = "login";

    private static final Set<String> purchases = new LinkedHashSet<String>();
    private static String lastUrl;

    private PurchaseServer() {
    }

    static synchronized void reset() {
        purchases.clear();
        lastUrl = null;
    }

    /** A test's own purchase for login (the code JNI.imeiLoginString gives). */
    public static synchronized void recordPurchase(String login) {
        if (login != null && login.length() > 0) {
            purchases.add(login);
        }
    }

    public static synchronized String lastUrl() {
        return lastUrl;
    }

    static boolean request(String url, final HttpsCallback callback) {
        if (url == null) {
            return false;
        }
        final String answer;
        synchronized (PurchaseServer.class) {
            lastUrl = url;
            answer = isBought(url) ? "1" : "0";
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onHttpsResult(200, answer);
                }
            }, REPLY_DELAY_MS);
        }
        return true;
    }

    private static boolean isBought(String url) {
        if (purchases.isEmpty()) {
            return false;
        }
        List<String> logins = new ArrayList<String>();
        String rest = url;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int q = rest.indexOf('?');
        if (q >= 0) {
            addLogins(logins, rest.substring(q + 1));
        }
        for (String login : logins) {
            if (purchases.contains(login)) {
                return true;
            }
        }
        return false;
    }

    /** Values of the "login" parameters of a query string. */
    private static void addLogins(List<String> logins, String query) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0 && decode(pair.substring(0, eq)).equals(LOGIN_PARAMETER)) {
                logins.add(decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
