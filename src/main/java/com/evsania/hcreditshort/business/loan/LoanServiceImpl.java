package com.evsania.hcreditshort.business.loan;

import android.content.Context;

public class LoanServiceImpl implements LoanService {

    private final Context context;

    public LoanServiceImpl(Context context) {
        this.context = context;
    }
}
