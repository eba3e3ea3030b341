// Stand-in for the TR bank-card OCR SDK (TRCardScan); this is not that SDK's code.
package com.ui.card;

/**
 * RESULT_GET_CARD_OK is the scanner's own result code; it differs from Activity.RESULT_OK.
 */
public class TRCardScan {

    public static int RESULT_GET_CARD_OK = 2;
}
