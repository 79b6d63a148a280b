/*
 * True when manufacturer or brand equals this literal, ignoring case.
 */
package com.braviria.rycdkh.utils;

import android.os.Build;

public class OSUtils {

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER) || "oppo".equalsIgnoreCase(Build.BRAND);
    }
}
