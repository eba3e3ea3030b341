/*
 * Hosts the push SDK and adds no work of its own. START_STICKY asks the system to recreate the
 * service after it is killed; the new start gets a null intent unless starts are pending.
 */
package com.evsania.hcreditshort.service.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK is initialised with (PushManager.initialize). The SDK runs its own
 * work in it; the app adds none, so it only stays alive while started.
 */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
