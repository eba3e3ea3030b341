// Stand-in for the oliveapp common library (LogUtil); this is not that SDK's code.
package com.oliveapp.libcommon.utility;

import android.util.Log;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
