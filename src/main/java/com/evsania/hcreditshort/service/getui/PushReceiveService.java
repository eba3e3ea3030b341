/*
 * Handles the push SDK callbacks. A new client id is stored and posted on the EventBus. Each
 * transparent message is parsed from UTF-8 JSON into a NotifyInfo, which is posted to the open
 * screens when NavigationUtils has any activity registered; otherwise it is parked in
 * AppState.pendingNotify and shown as a system notification. Loan-state pushes also set a
 * SharedPrefs flag so the home status reloads later. Malformed JSON is logged and dropped.
 */
package com.evsania.hcreditshort.service.getui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.MainActivity;
import com.evsania.hcreditshort.model.NotifyInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.igexin.sdk.GTIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * 个推消息接收: 客户端 id 和透传消息
 */
public class PushReceiveService extends GTIntentService {

    /** Pushes that change the loan state. */
    private static final List<String> LOAN_STATES = Arrays.asList("CASHSUCCESS", "CASHFAIL", "CREDITPASSED");

    /**
     * The id is saved for AccountService.bindPush, then 268435479 (bind it) and 8888888 (the id)
     * go to the screens.
     */
    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Logger.info("PushReceiveService", "clientid: " + clientId);
        SharedPrefs.put("getui_client_id", clientId);
        EventBus.getInstance().post(268435479, clientId);
        EventBus.getInstance().post(8888888, clientId);
    }

    /**
     * A payload {status, desc, url, jumpInner} goes out as 2222222 with a NotifyInfo: the
     * fragment in front opens MainActivity with it, which handles it once. (1111111 is also taken
     * by MainActivity itself, so with Main in front it would be handled twice.) With no screen
     * open it becomes a system notification instead.
     */
    @Override
    public void onReceiveMessageData(Context context, byte[] payload) {
        if (payload == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            NotifyInfo info = new NotifyInfo();
            info.status = json.optString("status");
            info.desc = json.optString("desc");
            info.url = json.optString("url");
            info.jumpInner = json.optString("jumpInner");
            // optString returns "" for a missing key, so status is never null here, and a payload
            // without a status simply matches no loan state.
            if (LOAN_STATES.contains(info.status)) {
                // MainActivity.checkNotification reloads the home status when the home tab shows
                SharedPrefs.put("is_has_notification", true);
            }
            if (NavigationUtils.hasOpenScreen()) {
                EventBus.getInstance().post(2222222, info);
            } else {
                // No screen to take it: MainActivity acts on it when created, or on the tap's extra when running
                AppState.pendingNotify = info;
                showNotification(context, info);
            }
        } catch (JSONException e) {
            Logger.error("PushReceiveService", "bad payload: " + e.getMessage());
        }
    }

    /** A plain system notification with the push's text; its tap opens MainActivity with the push. */
    private void showNotification(Context context, NotifyInfo info) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating the "push" channel again on
        // each message is allowed and does not change the importance of a channel that already
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is added because the tap starts the activity from outside any activity.
        Intent open = new Intent(context, MainActivity.class).putExtra("notifyInfo", info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = info.status.hashCode();
        // The id comes from the status, so a later push with the same status replaces the earlier
        // notification instead of stacking. The same id is the PendingIntent request code, so
        // intents differ per status, and FLAG_UPDATE_CURRENT makes a tap deliver the newest push
        // of that status.
        manager.notify(id, new NotificationCompat.Builder(context, "push")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(info.desc)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
