// Stand-in for the TR bank-card OCR SDK (TStatus); this is not that SDK's code.
package com.idcard;

public enum TStatus {
    TR_OK, TR_TIME_OUT, TR_FAIL, TR_BUILD_ERR
}
