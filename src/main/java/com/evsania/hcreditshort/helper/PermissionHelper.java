/*
 * Static helpers for runtime permissions. checkPermissions either confirms that every permission
 * is granted or starts one request for the whole set, and isPermanentlyDenied reads a denial
 * afterwards. handlePermissionGranted starts DeviceService with a fixed action and an int extra.
 * The request's answer arrives in the activity's onRequestPermissionsResult under the same
 * requestCode, which is how callers pair the two.
 */
package com.evsania.hcreditshort.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evsania.hcreditshort.service.DeviceService;

/**
 * 运行时权限
 */
public class PermissionHelper {

    /**
     * True when every permission is granted. Otherwise all of them are requested on the activity,
     * in the given order, so the result arrays keep the callers' indexes.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The loop stops at the first missing permission, and then the whole array is
                // requested, not only the missing one.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Called after a denial: true when the permission can no longer be asked for ("never ask
     * again"), so the caller shows its settings dialog; false when asking again is still possible.
     */
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        // shouldShowRequestPermissionRationale is also false before the first request ever made,
        // so this answer only means "never ask again" once a denial has happened.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Starts DeviceService for the work that the granted permission allows.
     */
    public static void handlePermissionGranted(Activity activity, int type) {
        Intent intent = new Intent(activity, DeviceService.class);
        intent.setAction("com.evsania.hcreditshort.action.device.SERVICE_TYPE");
        // type travels under the "do_type" key, together with the action string set above.
        intent.putExtra("do_type", type);
        activity.startService(intent);
    }
}
