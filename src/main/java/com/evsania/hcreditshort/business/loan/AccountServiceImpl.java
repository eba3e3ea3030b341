/*
 * Keeps the Context passed to the constructor; it defines no requests or other behaviour.
 */
package com.evsania.hcreditshort.business.loan;

import android.content.Context;

public class AccountServiceImpl implements AccountService {

    private final Context context;

    public AccountServiceImpl(Context context) {
        this.context = context;
    }
}
