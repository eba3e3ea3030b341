/*
 * Address form data that AddressSubmitServiceImpl.submitAddress sends as eight request parameters.
 */
package com.evsania.hcreditshort.api.request.address;

import java.io.Serializable;

/**
 * 保存居住地及单位地址
 */
public class SaveAddressRequest implements Serializable {

    public String liveAreaCode;
    public String homeAddress;
    public String workAreaCode;
    public String workAddress;
    public String companyName;
    public String companyZone;
    public String companyPhone;
    public String companyExt;

    /**
     * Only the two areas and addresses are set here; the four company fields stay null until they
     * are assigned directly before submission.
     */
    public SaveAddressRequest(String liveAreaCode, String homeAddress, String workAreaCode, String workAddress) {
        this.liveAreaCode = liveAreaCode;
        this.homeAddress = homeAddress;
        this.workAreaCode = workAreaCode;
        this.workAddress = workAddress;
    }
}
