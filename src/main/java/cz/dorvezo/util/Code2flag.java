package cz.dorvezo.util;

import com.facebook.android.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps country codes (ISO 3166 alpha-3, as the number parser reports them) to flag drawables.
 */
public class Code2flag {

    private static final HashMap<String, Integer> sFlags = new HashMap<String, Integer>();

    static {
        sFlags.put("CZE", R.drawable.flag_cze);
        sFlags.put("SVK", R.drawable.flag_svk);
        sFlags.put("USA", R.drawable.flag_usa);
        sFlags.put("GBR", R.drawable.flag_gbr);
        sFlags.put("DEU", R.drawable.flag_deu);
    }

    /**
     * 0 when there is no flag for the code.
     */
    public static int getFlagResource(String code) {
        if (code == null) {
            return 0;
        }

        Integer resId = sFlags.get(code.toUpperCase(Locale.US));

        return resId != null ? resId.intValue() : 0;
    }
}
