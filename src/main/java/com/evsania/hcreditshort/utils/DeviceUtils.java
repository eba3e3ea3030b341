/*
 * Checks the device maker in Build.MANUFACTURER, comparing case-insensitively by upper-casing both
 * sides.
 */
package com.evsania.hcreditshort.utils;

import android.os.Build;

public class DeviceUtils {

    public static boolean isMeizu(){
        boolean isMeizu = false;
        // If MANUFACTURER were null, toUpperCase would throw; the catch turns any exception into
        // false.
        try {
            if ("Meizu".toUpperCase().equals(Build.MANUFACTURER.toUpperCase())) {
                isMeizu = true;
            }
        }catch (Exception e){

        }
        return isMeizu;
    }

    public static boolean isOppo(){
        boolean isOppo = false;
        try {
            if ("OPPO".equals(Build.MANUFACTURER.toUpperCase())) {
                isOppo = true;
            }
        }catch (Exception e){

        }
        return isOppo;
    }
    
}
