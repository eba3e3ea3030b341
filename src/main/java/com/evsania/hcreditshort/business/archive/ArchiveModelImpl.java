/*
 * Maps each ArchiveModel call to one ApiClient post with a fixed or caller-chosen pair of message
 * codes. Only requestHomeStatus processes the reply itself: a 200 reply is parsed into
 * HomeStatusInfo and written to a local file before being returned. The context field is the only
 * state.
 */
package com.evsania.hcreditshort.business.archive;

import android.content.Context;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.device.data.DeviceInfoRequest;
import com.evsania.hcreditshort.business.upload.DataUploaderImpl;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.utils.ParseUtils;

import java.util.Map;

public class ArchiveModelImpl implements ArchiveModel {

    private final Context context;

    public ArchiveModelImpl(Context context) {
        this.context = context;
    }

    @Override
    public void requestHomeStatus(int from) {
        // LoginActivity runs over a live MainActivity, so each caller has its own codes
        int okWhat = from == 1 ? 1610612739 : 1610612767;
        int failWhat = from == 1 ? 1610612740 : 1610612777;
        ApiClient.post(context, ApiUrls.getInstance().getMainStatusUrl(), ApiClient.params(), true, okWhat, failWhat,
                new ApiClient.Call() {
                    @Override
                    public Object onResult(DynaCommonResult result) {
                        if (result.retcode != 200) {
                            // A non-200 reply returns null and skips the save, so the file written
                            // by the last successful call is left as it was.
                            return null;
                        }
                        HomeStatusInfo info = ParseUtils.parseHomeStatus(result);
                        // The parsed object is saved under this file name, and the same object is
                        // then returned.
                        NavigationUtils.saveObject(context, "HomeStatusInfo.dat", info);
                        return info;
                    }
                });
    }

    @Override
    public void queryBankList() {
        ApiClient.post(context, ApiUrls.getInstance().getBankListUrl(), ApiClient.params(), true, 1610612749, 1610612750);
    }

    @Override
    public void saveExpectAmount(int amount) {
        ApiClient.post(context, ApiUrls.getInstance().getSaveApplyAmountUrl(),
                ApiClient.params("applyamount", amount), true, 805306375, 805306376);
    }

    @Override
    public void submitApply(String type, String sendSyncCode, DeviceInfoRequest deviceInfo) {
        // A null sendSyncCode is sent as an empty string; the device parameters are merged
        // afterwards and would override a key with the same name.
        Map<String, String> params = ApiClient.params("type", type, "sendsync", sendSyncCode == null ? "" : sendSyncCode);
        params.putAll(DataUploaderImpl.deviceParams(deviceInfo));
        ApiClient.post(context, ApiUrls.getInstance().getSubmitCreditUrl(), params, true, 1610612741, 1610612742);
    }

    @Override
    public void checkArchiveStatus() {
        ApiClient.post(context, ApiUrls.getInstance().getCreditStatusUrl(), ApiClient.params(), true, 1610612745, 1610612746);
    }

    @Override
    public void requestAuthStatus() {
        // The auth status list comes from the more-info list URL.
        ApiClient.post(context, ApiUrls.getInstance().getMoreInfoListUrl(), ApiClient.params(), true, 1610612743, 1610612744);
    }
}
