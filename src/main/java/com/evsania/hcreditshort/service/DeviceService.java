/*
 * For each start intent, an IntentService worker reads "do_type" and hands either the newest
 * cached location or a freshly built device-info record to the registered DataUploader. Intents
 * run one at a time on the service's background thread, and the service stops once its queue is
 * empty. If no DataUploader is registered, the intent is dropped without any work.
 */
package com.evsania.hcreditshort.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.helper.ClientInfoBuilder;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.util.Logger;

/**
 * 后台上传定位和设备信息. Started with action
 * "com.evsania.hcreditshort.action.device.SERVICE_TYPE" and int extra "do_type":
 * 8 = location, answered with -2147483577 once saved; 5 = location, silently;
 * 7 = device info. Other types have no work.
 */
public class DeviceService extends IntentService {

    public DeviceService() {
        super("DeviceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        DataUploader uploader = ServiceManager.getService(DataUploader.class);
        if (uploader == null) {
            return;
        }
        int type = intent.getIntExtra("do_type", 0);
        // Both location types do the same lookup and differ only in the last argument, which is
        // true for type 8 alone.
        if (type == 8 || type == 5) {
            Location location = getLastLocation();
            // Without a location nothing is sent; the waiting screen has its own timeout.
            if (location != null) {
                uploader.saveGps(location.getLatitude(), location.getLongitude(), type == 8);
            } else {
                Logger.info("DeviceService", "no location");
            }
        } else if (type == 7) {
            uploader.saveDeviceInfo(new ClientInfoBuilder(this).build());
        }
    }

    /**
     * The newest last known location over all providers, or null.
     */
    private Location getLastLocation() {
        // No new fix is requested; only cached last known locations are read, so a device that has
        // none yields null.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                // Fixes are compared by time, so a newer network fix wins over an older GPS fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.warn("DeviceService", provider + ": " + e.getMessage());
            }
        }
        return best;
    }
}
