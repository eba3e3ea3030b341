// Stand-in for the TR bank-card OCR SDK (TRECAPIImpl); this is not that SDK's code.
package com.idcard;

import android.content.Context;

import java.io.Serializable;

/**
 * There is no recognition engine and no licence for one: start-up is refused as an expired engine,
 * whatever time key is given. The app still opens the capture screen, where the user types the
 * card number.
 */
public class TRECAPIImpl implements Serializable {

    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_TIME_OUT;
    }

    public String TR_GetEngineTimeKey() {
        return "";
    }
}
