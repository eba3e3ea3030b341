/*
 * Stores the identity card of one account, and the unique accountId limits it to a single row. The
 * constructor sets the image ids, while the image URLs, thumbnail URLs and the two isModify flags
 * start null or false and are set afterwards.
 */
package com.evsania.hcreditshort.dao;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

/**
 * 用户身份证信息(entertype 1 手动输入, 2 识别)
 */
public class IDCardUserRecord extends SugarRecord {

    // update() 以 @Unique 字段作为条件
    @Unique
    @Column(name = "accountId")
    public String accountId;
    public String cardno;
    public String cardname;
    public int entertype;
    public String posimageid;
    public String oppimageid;
    public String posimageurl;
    public String oppimageurl;
    public String posimagethumurl;
    public String oppimagethumurl;
    public boolean isModify;
    public boolean isModifyImages;
    @Ignore
    public String id;

    public IDCardUserRecord() {
    }

    public IDCardUserRecord(String accountId, String cardno, String cardname, int entertype,
                            String posimageid, String oppimageid) {
        this.accountId = accountId;
        this.cardno = cardno;
        this.cardname = cardname;
        this.entertype = entertype;
        this.posimageid = posimageid;
        this.oppimageid = oppimageid;
    }
}
