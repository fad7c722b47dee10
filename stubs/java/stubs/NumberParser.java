// Stand-in for the native softphone library, for Robolectric: the number parser behind
// cz.dorvezo.jni.Callee, with a small calling-code table.
package stubs;

import cz.dorvezo.jni.CountryCodeRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A number written internationally ("+" or "00", then a known calling code) gets its country and
 * the grouping "+CODE ddd ddd ddd" (the rest in groups of three from the left). Separators
 * (spaces, '-', '.', '(', ')', '/') are dropped; any other character, an unknown code or a
 * national number leaves the number as typed and no country.
 */
public final class NumberParser {

    /** Calling code -> ISO alpha-3, matching the app's flag drawables. */
    static final Map<String, String> COUNTRIES = new LinkedHashMap<String, String>();

    static {
        COUNTRIES.put("420", "CZE");
        COUNTRIES.put("421", "SVK");
        COUNTRIES.put("1", "USA");
        COUNTRIES.put("44", "GBR");
        COUNTRIES.put("49", "DEU");
    }

    private NumberParser() {
    }

    /** Digits after the international prefix, or null when the number is not international. */
    private static String internationalDigits(String number) {
        if (number == null) {
            return null;
        }
        String s = number.trim();
        String rest;
        if (s.startsWith("+")) {
            rest = s.substring(1);
        } else if (s.startsWith("00")) {
            rest = s.substring(2);
        } else {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (" -.()/".indexOf(c) < 0) {
                return null;
            }
        }
        return digits.length() == 0 ? null : digits.toString();
    }

    /** The longest known calling code the digits start with, or null. */
    private static String code(String digits) {
        String best = null;
        for (String code : COUNTRIES.keySet()) {
            if (digits.startsWith(code) && (best == null || code.length() > best.length())) {
                best = code;
            }
        }
        return best;
    }

    public static CountryCodeRecord countryRecord(String number) {
        String digits = internationalDigits(number);
        String code = digits == null ? null : code(digits);
        return code == null ? null : new CountryCodeRecord(code, COUNTRIES.get(code));
    }

    public static String humanReadable(String number) {
        if (number == null) {
            return "";
        }
        String digits = internationalDigits(number);
        String code = digits == null ? null : code(digits);
        if (code == null) {
            return number;
        }
        StringBuilder sb = new StringBuilder("+").append(code);
        String rest = digits.substring(code.length());
        for (int i = 0; i < rest.length(); i += 3) {
            sb.append(' ').append(rest, i, Math.min(i + 3, rest.length()));
        }
        return sb.toString();
    }
}
