package cz.dorvezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language of the app's texts. By default the app follows the system language; a language
 * code kept under "language" in the "TRANSLATOR_PREFERENCES" file (for example "cs") replaces it.
 */
public class Translator {

    private static final String PREFERENCES = "TRANSLATOR_PREFERENCES";
    private static final String LANGUAGE = "language";

    /**
     * Call once at start, before any text is loaded.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String language = prefs.getString(LANGUAGE, null);

        if (language == null || language.length() == 0) {
            return;
        }

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
