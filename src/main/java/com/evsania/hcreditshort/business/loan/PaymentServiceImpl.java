/*
 * Stores only the Context it receives; no payment requests are defined on it.
 */
package com.evsania.hcreditshort.business.loan;

import android.content.Context;

public class PaymentServiceImpl implements PaymentService {

    private final Context context;

    public PaymentServiceImpl(Context context) {
        this.context = context;
    }
}
