package cz.dorvezo.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * CPU features the native library is chosen by.
 */
public class CpuFeatures {

    /**
     * The CPU can run NEON (Advanced SIMD) code.
     */
    public static final int NEON = 4;

    /**
     * Feature bits read from /proc/cpuinfo; 0 when it cannot be read.
     */
    public static int getCpuFeatures() {
        int features = 0;
        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;

            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');

                if (colon < 0) {
                    continue;
                }

                String name = line.substring(0, colon).trim();

                if (!name.equals("Features")) {
                    continue;
                }

                // The flags are separated by spaces; 64-bit ARM calls NEON "asimd".
                for (String flag : line.substring(colon + 1).trim().toLowerCase(Locale.US).split("\\s+")) {
                    if (flag.equals("neon") || flag.equals("asimd")) {
                        features |= NEON;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return features;
    }
}
