/*
 * Declares background uploads of location, device details and statistics batches; only
 * uploadStatistics reports back through callbacks, while saveGps may post one event.
 */
package com.evsania.hcreditshort.business.upload;

import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;

import org.json.JSONArray;

/**
 * 后台上传定位、设备信息和统计记录
 */
public interface DataUploader {

    /**
     * @param notify 为 true 时上传成功后发送 -2147483577
     */
    void saveGps(double lat, double lng, boolean notify);

    void saveDeviceInfo(DeviceInfoRequest deviceInfo);

    /**
     * @param onSaved 服务端返回 200 后在后台线程执行
     * @param onFailed 其他返回或请求失败时执行
     */
    void uploadStatistics(JSONArray records, Runnable onSaved, Runnable onFailed);
}
