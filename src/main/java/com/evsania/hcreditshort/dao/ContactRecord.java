/*
 * Stores one contact per Sugar ORM row, linked by accountId with no unique constraint, so an
 * account can hold several rows told apart by contacttype.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

/**
 * 联系人(contacttype 4 家人, 6 朋友, 7 同事)
 */
public class ContactRecord extends SugarRecord {

    @Column(name = "accountId")
    public String accountId;
    public String contactname;
    public String contactphone;
    public int contacttype;
    @Ignore
    public String id;

    public ContactRecord() {
    }

    public ContactRecord(String accountId, String contactname, String contactphone, int contacttype) {
        this.accountId = accountId;
        this.contactname = contactname;
        this.contactphone = contactphone;
        this.contacttype = contacttype;
    }
}
