/*
 * Tells whether Build.MANUFACTURER is "Xiaomi", ignoring case.
 */
package com.evsania.hcreditshort.utils;

import android.os.Build;

public class MIUIUtils {

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
