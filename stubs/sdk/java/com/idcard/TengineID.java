// Stand-in for the TR bank-card OCR SDK (TengineID); this is not that SDK's code.
package com.idcard;

public enum TengineID {
    TIDBANK
}
