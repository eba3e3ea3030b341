/*
 * Built by CardSubmitterImpl.requestOcr, which copies the common reply fields and adds the
 * recognised name and number.
 */
package com.evsania.hcreditshort.api.idcard.data;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.model.IDCardInfo;

/**
 * 身份证识别结果, 服务端未返回时 idCardInfo 为 null
 */
public class IDCardResult extends DynaCommonResult {

    public IDCardInfo idCardInfo;
}
