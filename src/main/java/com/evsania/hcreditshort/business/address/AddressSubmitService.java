/*
 * Contract for saving the home and work address form in one request.
 */
package com.evsania.hcreditshort.business.address;

import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;

/**
 * 居住地及单位地址提交. 结果通过 EventBus 发送
 */
public interface AddressSubmitService {

    void submitAddress(SaveAddressRequest request);
}
