package com.evsania.hcreditshort.model;

import java.io.Serializable;

/**
 * 身份证识别结果
 */
public class IDCardInfo implements Serializable {

    public String cardName;
    public String cardNo;
}
