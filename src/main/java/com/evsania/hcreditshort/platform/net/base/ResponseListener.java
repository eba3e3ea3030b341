package com.evsania.hcreditshort.platform.net.base;

/**
 * Receives the events of a network task on the main thread.
 */
public interface ResponseListener {

    void onResponse(ProtocolType.ResponseEvent event, ResponseInfo info);
}
