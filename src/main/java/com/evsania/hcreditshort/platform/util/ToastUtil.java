/*
 * Keeps one static Toast; each show cancels the current one first, so quick successive messages
 * replace each other instead of queueing.
 */
package com.evsania.hcreditshort.platform.util;

import android.content.Context;
import android.widget.Toast;

/**
 * One shared Toast: a new message replaces the one showing.
 */
public class ToastUtil {

    private static Toast toast;

    public static void showToast(Context context, String msg) {
        cancel();
        // The application context is used so that the static field never keeps an Activity alive.
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, String msg, int gravity) {
        cancel();
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
