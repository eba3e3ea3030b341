/*
 * Serializable review error: status and type codes, a message and its ErrorDetailInfo list;
 * ErrorInfoManager keeps one per slot.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;
import java.util.List;

/**
 * 资料审核错误(status 0 填写中, 1 完成, 2 错误)
 */
public class ErrorInfo implements Serializable {

    public int status;
    public int type;
    public String errorMsg;
    public List<ErrorDetailInfo> errorDetails;
}
