/*
 * Uploads GPS coordinates, device details and statistics records through ApiClient.post, each
 * passing ApiClient.SILENT as both codes. saveGps uses a local GpsStatusRecord to mark, once per
 * account, that a location reached the server, and may post -2147483577 with the raw result.
 * uploadStatistics hands the outcome to the caller's two Runnables, choosing one by retcode or by
 * request failure. deviceParams is public and static so other code can build the same field map.
 */
package com.evsania.hcreditshort.business.upload;

import android.content.Context;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;
import com.evsania.hcreditshort.dao.GpsStatusRecord;
import com.evsania.hcreditshort.model.UserInfo;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.EventBus;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

import org.json.JSONArray;

import java.util.Map;

public class DataUploaderImpl implements DataUploader {

    private final Context context;

    public DataUploaderImpl(Context context) {
        this.context = context;
    }

    /**
     * 设备信息请求字段, 字段名为小写
     */
    public static Map<String, String> deviceParams(DeviceInfoRequest info) {
        // A null request gives the empty map of ApiClient.params(), so saveDeviceInfo still posts,
        // just with no fields.
        if (info == null) {
            return ApiClient.params();
        }
        // Nine fixed name-value pairs; a new DeviceInfoRequest field is sent only once it is added
        // here.
        return ApiClient.params("model", info.model, "osversion", info.osVersion, "appversion", info.appVersion,
                "imei", info.imei, "networktype", info.networkType, "simoperator", info.simOperator,
                "simserialnumber", info.simSerialNumber, "channel", info.channel, "productid", info.productId);
    }

    @Override
    public void saveGps(double lat, double lng, final boolean notify) {
        // Nothing is posted on an error; TemplateFragment's own timeout handles that
        ApiClient.post(context, ApiUrls.getInstance().getSaveGpsUrl(), ApiClient.params("latitude", lat, "longitude", lng),
                true, ApiClient.SILENT, ApiClient.SILENT, new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        // Only retcode 200 counts as saved; any other code leaves both the local
                        // record and the event untouched.
                        if (result.retcode == 200) {
                            UserInfo user = UserContext.getCurrentUser();
                            // isUpload makes this write happen once per account, because a second
                            // successful upload finds the existing row and skips it. With no
                            // current user nothing is stored, but the event can still be posted.
                            if (user != null && !GpsStatusRecord.isUpload(user.getAccountId())) {
                                GpsStatusRecord record = new GpsStatusRecord();
                                record.accountid = user.getAccountId();
                                record.save();
                            }
                            if (notify) {
                                EventBus.getInstance().post(-2147483577, result);
                            }
                        }
                        // The raw result is returned unchanged whatever the retcode.
                        return result;
                    }
                });
    }

    @Override
    public void saveDeviceInfo(DeviceInfoRequest deviceInfo) {
        ApiClient.post(context, ApiUrls.getInstance().getSaveDeviceInfoUrl(), deviceParams(deviceInfo), true,
                ApiClient.SILENT, ApiClient.SILENT);
    }

    @Override
    public void uploadStatistics(JSONArray records, final Runnable onSaved, final Runnable onFailed) {
        // records.toString() turns the whole array into one JSON text, sent as the single data
        // field.
        ApiClient.post(context, ApiUrls.getInstance().getBatchInsertStatisticsUrl(),
                ApiClient.params("data", records.toString()), false, ApiClient.SILENT, ApiClient.SILENT,
                new ApiClient.Call() {
                    // Exactly one Runnable runs per response: onSaved for retcode 200, onFailed
                    // for any other code, for example 500.
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        (result.retcode == 200 ? onSaved : onFailed).run();
                        return result;
                    }

                    // With this path, onFailed runs both for a bad retcode and for a request that
                    // fails outright.
                    @Override
                    public void onFailure() {
                        onFailed.run();
                    }
                });
    }
}
