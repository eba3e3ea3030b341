/*
 * Builds a fresh DeviceInfoRequest on each build call. The model and OS release come from Build;
 * the app version, IMEI, SIM operator, SIM serial and two manifest meta-data entries come through
 * KeyboardUtils; the network type comes from ConnectivityManager. Every value is read again on
 * each call, so the result reflects the moment of the call.
 */
package com.evsania.hcreditshort.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;
import com.evsania.hcreditshort.platform.util.KeyboardUtils;

/**
 * 采集设备信息
 */
public class ClientInfoBuilder {

    private final Context context;

    public ClientInfoBuilder(Context context) {
        // The application context is kept when there is one, so a builder that outlives an
        // Activity does not keep that Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public DeviceInfoRequest build() {
        DeviceInfoRequest info = new DeviceInfoRequest();
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        info.appVersion = KeyboardUtils.getVersionName(context);
        info.imei = KeyboardUtils.getImei(context);
        info.networkType = getNetworkType();
        info.simOperator = KeyboardUtils.getSimOperator(context);
        info.simSerialNumber = KeyboardUtils.getSimSerialNumber(context);
        // Both this entry and productId are looked up by key in the manifest meta-data.
        info.channel = KeyboardUtils.getMetaData(context, "UMENG_CHANNEL");
        info.productId = KeyboardUtils.getMetaData(context, "SINA_IF_PRODUCT_ID");
        return info;
    }

    /**
     * "WIFI", "MOBILE" and so on, or "NONE" without a connection.
     */
    private String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            // cm and the active NetworkInfo may each be null, and a network that is not yet
            // connected is treated like none; all three cases fall through to the fallback.
            if (network != null && network.isConnected()) {
                return network.getTypeName();
            }
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the type is unknown.
        }
        return "NONE";
    }
}
