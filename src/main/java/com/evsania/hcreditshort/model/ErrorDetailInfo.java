/*
 * Serializable code-and-description pair, held in ErrorInfo.errorDetails.
 */
package com.evsania.hcreditshort.model;

import java.io.Serializable;

public class ErrorDetailInfo implements Serializable {

    public String code;
    public String desc;
}
