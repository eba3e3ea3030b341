package com.evsania.hcreditshort.platform.net.base;

/**
 * What a network task reports with each event.
 */
public class ResponseInfo {

    public String url;
    public String filePath;
    /** The HTTP status, or 0 when no response arrived. */
    public int httpCode;
    /** Bytes written so far and the whole length (-1 when the server sends none), for PROGRESS. */
    public long completeSize, totalSize = -1;
}
