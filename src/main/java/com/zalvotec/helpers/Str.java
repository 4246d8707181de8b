package com.zalvotec.helpers;

import java.util.Locale;

public class Str {
    static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** "3/10" */
    public static String progress(int progress, int max) {
        return progress + "/" + max;
    }

    /**
     * Bytes in the largest unit that keeps the value at 1 or more, with the given number of
     * significant digits: octetUnits(1536, 3) is "1.50 KB".
     */
    public static String octetUnits(long bytes, int digits) {
        double v = bytes;
        int u = 0;
        while (Math.abs(v) >= 1024 && u < UNITS.length - 1) {
            v /= 1024;
            u++;
        }
        if (u == 0)
            return bytes + " " + UNITS[0];
        int intDigits = String.valueOf((long) Math.abs(v)).length();
        return String.format(Locale.ENGLISH, "%." + Math.max(0, digits - intDigits) + "f %s", v, UNITS[u]);
    }

    public static String capitalize(String s) {
        return s.length() == 0 ? s : s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
    }
}
