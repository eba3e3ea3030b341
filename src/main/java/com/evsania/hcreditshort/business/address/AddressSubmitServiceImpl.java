/*
 * Sends a SaveAddressRequest as one post, mapping each field to its own form key, with fixed
 * success and failure codes.
 */
package com.evsania.hcreditshort.business.address;

import android.content.Context;

import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class AddressSubmitServiceImpl implements AddressSubmitService {

    private final Context context;

    public AddressSubmitServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void submitAddress(SaveAddressRequest request) {
        // All eight fields go out as they stand, so company fields that were never assigned reach
        // ApiClient.params as null.
        ApiClient.post(context, ApiUrls.getInstance().getSaveAddressUrl(), ApiClient.params(
                "livearea", request.liveAreaCode, "liveaddr", request.homeAddress,
                "workarea", request.workAreaCode, "workaddr", request.workAddress,
                "companyname", request.companyName, "companyzone", request.companyZone,
                "companyphone", request.companyPhone, "companyext", request.companyExt), true, 1073741825, 1073741826);
    }
}
