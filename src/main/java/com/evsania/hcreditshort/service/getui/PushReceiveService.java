package com.evsania.hcreditshort.service.getui;

import android.content.Context;

import com.evsania.hcreditshort.model.NotifyInfo;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.util.Logger;
import com.igexin.sdk.GTIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 个推消息接收: 客户端 id 和透传消息
 */
public class PushReceiveService extends GTIntentService {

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
     * by MainActivity itself, so with Main in front it would be handled twice.)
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
            EventBus.getInstance().post(2222222, info);
        } catch (JSONException e) {
            Logger.error("PushReceiveService", "bad payload: " + e.getMessage());
        }
    }
}
