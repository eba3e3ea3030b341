/*
 * Generic reply that ApiClient.Call.onResult receives; handlers test retcode and read msg, and
 * IDCardResult extends it with a parsed card field.
 */
package com.evsania.hcreditshort.api.base.dyna;

import com.evsania.hcreditshort.platform.api.base.ProgressInfo;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

import java.io.Serializable;

/**
 * 通用接口返回结果
 */
public class DynaCommonResult implements Serializable {

    // 200 表示成功
    public int retcode;
    public String msg;
    // 整个返回的 JSON, 业务数据在 data.get("data")
    public ResultItem data;
    // 上传进度, 仅上传过程中的消息携带
    public ProgressInfo progress;

    public DynaCommonResult() {
    }
}
