// Stand-in for the TR bank-card OCR SDK (TRECAPIImpl); this is not that SDK's code.
package com.idcard;

import android.content.Context;

import java.io.Serializable;

/**
 * There is no recognition engine: the capture screen lets the user type the card number, so the
 * start-up always succeeds.
 */
public class TRECAPIImpl implements Serializable {

    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_OK;
    }

    public String TR_GetEngineTimeKey() {
        return "";
    }
}
