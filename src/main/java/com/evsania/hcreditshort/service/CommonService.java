/*
 * Ends itself on every start request without doing any work.
 */
package com.evsania.hcreditshort.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 启动页拉起的公共后台服务(DO_TYPE 1). DO_TYPE 1 has no work to do,
 * so the service stops as soon as it is started.
 */
public class CommonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) stops the service only if this is the newest start request;
        // START_NOT_STICKY keeps the system from recreating it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
