/*
 * Application subclass that initialises SharedPrefs first and then listens for connectivity
 * broadcasts. The receiver compares each reading with the previous one in networkConnected and
 * posts to EventBus only on a change from offline to online. Repeated broadcasts while online
 * therefore post nothing.
 */
package com.evsania.hcreditshort.platform.base.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;

/**
 * Base Application: opens the preferences store first, then watches connectivity and posts
 * 6666666 on the bus each time the network comes back.
 */
public class BaseApplication extends Application {

    private static final int MSG_NETWORK_BACK = 6666666;

    private boolean networkConnected;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = KeyboardUtils.isNetworkAvailable(context);
            if (connected && !networkConnected) {
                EventBus.getInstance().post(MSG_NETWORK_BACK);
            }
            // Stored after the check so the next broadcast compares against this reading; going
            // offline sets it false, so the next reconnect posts again.
            networkConnected = connected;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before anything else so that later code here, and every screen, finds the store
        // ready.
        SharedPrefs.init(this);
        // The sticky broadcast delivered on registration sees the current state, so it posts nothing.
        networkConnected = KeyboardUtils.isNetworkAvailable(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(networkReceiver);
    }
}
