/*
 * Plain device and install details that DataUploaderImpl.deviceParams turns into extra parameters
 * for the init request and the credit application.
 */
package com.evsania.hcreditshort.api.device.data;

import java.io.Serializable;

/**
 * 设备信息
 */
public class DeviceInfoRequest implements Serializable {

    public String model;
    public String osVersion;
    public String appVersion;
    public String imei;
    public String networkType;
    public String simOperator;
    public String simSerialNumber;
    public String channel;
    public String productId;
}
