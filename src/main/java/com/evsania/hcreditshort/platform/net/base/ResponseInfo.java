package com.evsania.hcreditshort.platform.net.base;

/**
 * What a network task reports with each event.
 */
public class ResponseInfo {

    public String url;
    public String filePath;
    /** The HTTP status, or 0 when no response arrived. */
    public int httpCode;
}
