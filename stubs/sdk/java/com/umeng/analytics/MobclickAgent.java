// Stand-in for the Umeng analytics SDK (MobclickAgent); this is not that SDK's code.
package com.umeng.analytics;

import android.util.Log;

/**
 * Page and switch calls are only logged; nothing is sent anywhere.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void a(boolean on) {
        Log.d(TAG, "a " + on);
    }

    public static void b(boolean on) {
        Log.d(TAG, "b " + on);
    }
}
