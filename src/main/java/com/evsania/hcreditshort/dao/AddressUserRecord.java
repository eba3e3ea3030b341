/*
 * Stores one address per Sugar ORM row, tied to an account by accountId. Home rows fill the
 * address fields, and work rows also fill the company fields. The empty constructor lets Sugar
 * build rows when loading, and the other two differ only in whether company details are set.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

/**
 * 用户地址信息(addrtype 1 居住地, 2 单位)
 */
public class AddressUserRecord extends SugarRecord {

    @Column(name = "accountId")
    public String accountId;
    public String addrarea;
    public String addrcity;
    public String addrprovince;
    public String fulladdr;
    public int addrtype;
    public String companyname;
    public String companyzone;
    public String comptelephone;
    public String compextensionnum;
    @Ignore
    public String id;

    public AddressUserRecord() {
    }

    public AddressUserRecord(String accountId, String addrarea, String addrcity, String addrprovince,
                             String fulladdr, int addrtype) {
        this.accountId = accountId;
        this.addrarea = addrarea;
        this.addrcity = addrcity;
        this.addrprovince = addrprovince;
        this.fulladdr = fulladdr;
        this.addrtype = addrtype;
    }

    /**
     * companyname is the last parameter here although it is declared first among the company
     * fields, so positional calls must follow this signature.
     */
    public AddressUserRecord(String accountId, String addrarea, String addrcity, String addrprovince,
                             String fulladdr, int addrtype, String companyzone, String comptelephone,
                             String compextensionnum, String companyname) {
        this(accountId, addrarea, addrcity, addrprovince, fulladdr, addrtype);
        this.companyzone = companyzone;
        this.comptelephone = comptelephone;
        this.compextensionnum = compextensionnum;
        this.companyname = companyname;
    }
}
