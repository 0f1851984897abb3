/*
 * Turns a byte count into a short readable size, dividing by 1024 for each unit.
 */
package com.ixdevio.util;

import java.util.Locale;

/**
 * File sizes as people read them.
 */
public class ByteSizeConverter {
    private static final String[] UNITS = {"KB", "MB", "GB"};

    /**
     * @return e.g. "512 bytes", "1.2 MB"
     */
    public static String getFileSizeString(int bytes) {
        // Counts below 1024, negatives too, print as whole bytes.
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        // 1,258,291 bytes give 1228.8 KB, then 1.2 MB; the loop stops at GB, so larger sizes stay
        // in GB.
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }
}
