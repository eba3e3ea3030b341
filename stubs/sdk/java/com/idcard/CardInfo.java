// Stand-in for the TR bank-card OCR SDK (CardInfo); this is not that SDK's code.
package com.idcard;

import java.io.Serializable;

/**
 * A recognised bank card: its number and class ("借记卡" or "贷记卡").
 */
public class CardInfo implements Serializable {

    public String number;
    public String cardClass;

    public CardInfo(String number, String cardClass) {
        this.number = number;
        this.cardClass = cardClass;
    }
}
