/*
 * Reads the screen size and density from the resources' display metrics and converts dp to pixels.
 */
package com.evsania.hcreditshort.utils;

import android.content.Context;

public class DensityUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5, so 28 px.
        return (int) (dp * getDensity(context) + 0.5f);
    }
}
