package cz.dorvezo.ali;

/**
 * Facts about the running Android program, filled in at start-up.
 */
public final class AndroidUtil {

    /**
     * The versionName of the installed package; null until SoftphoneApplication has read it.
     */
    public static String sProgramVersionName;

    private AndroidUtil() {
    }
}
