/*
 * Process-wide singleton holding one ErrorInfo per slot. Every access is synchronized on the
 * instance, so threads see consistent slots, and reset empties all of them.
 */
package com.evsania.hcreditshort.helper;

import com.evsania.hcreditshort.model.ErrorInfo;

/**
 * 资料审核错误信息(0-5 各一项)
 */
public class ErrorInfoManager {

    private static final ErrorInfoManager instance = new ErrorInfoManager();
    private final ErrorInfo[] errorInfos = new ErrorInfo[6];

    public static ErrorInfoManager getInstance() {
        return instance;
    }

    /**
     * slot must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException, and an empty
     * slot returns null.
     */
    public synchronized ErrorInfo getErrorInfo(int slot) {
        return errorInfos[slot];
    }

    public synchronized void put(int slot, ErrorInfo info) {
        errorInfos[slot] = info;
    }

    public synchronized void reset() {
        for (int i = 0; i < errorInfos.length; i++) {
            errorInfos[i] = null;
        }
    }
}
