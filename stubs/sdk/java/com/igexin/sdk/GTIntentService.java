// Stand-in for the Getui push SDK (GTIntentService); this is not that SDK's code.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands an intent's extra "clientid" (String) or "payload" (byte[]) to the subclass.
 */
public abstract class GTIntentService extends IntentService {

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("clientid")) {
            onReceiveClientId(this, intent.getStringExtra("clientid"));
        }
        if (intent.hasExtra("payload")) {
            onReceiveMessageData(this, intent.getByteArrayExtra("payload"));
        }
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    /**
     * Getui's own callback here receives a GTTransmitMessage, whose getPayload() gives these
     * bytes.
     */
    public void onReceiveMessageData(Context context, byte[] payload) {
    }
}
