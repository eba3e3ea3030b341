// Stand-in for the TR bank-card OCR SDK (TRCardScan); this is not that SDK's code.
package com.ui.card;

/**
 * n is the scanner's own result code; it differs from Activity.RESULT_OK.
 */
public class TRCardScan {

    public static int n = 2;
}
