// Stand-in for the Getui push SDK (PushManager); this is not that SDK's code.
package com.igexin.sdk;

import android.content.Context;

/**
 * No push network exists, so the services are only remembered and no client id is ever issued.
 */
public class PushManager {

    private static PushManager instance;

    private Class<?> serviceClass;
    private Class<?> intentServiceClass;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context, Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        this.intentServiceClass = intentServiceClass;
    }

    public String getClientid(Context context) {
        return null;
    }
}
