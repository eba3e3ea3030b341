/*
 * Sends repayment and withdrawal requests by posting form fields to their ApiUrls addresses with
 * fixed code pairs. The codes 1048577 to 1048580 used here sit just below the 1048581 to 1048588
 * range of LoanServiceImpl, so new codes in either class must avoid both ranges.
 */
package com.evsania.hcreditshort.business.loan;

import android.content.Context;

import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class RepayServiceImpl implements RepayService {

    private final Context context;

    public RepayServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void repay(String amount, String bankId) {
        // amount passes through as text untouched, so "0" reaches the server as the string 0.
        ApiClient.post(context, ApiUrls.getInstance().getApplyRepaymentUrl(),
                ApiClient.params("amount", amount, "bankid", bankId), true, 1048579, 1048580);
    }

    @Override
    public void applyDrawings(int amount, String tradePassword, String purposeCode, String smsCode, String periods,
                              String creditCardId, String bankId) {
        // All seven values go out as given, including the trade password and SMS code; nothing is
        // checked or trimmed here.
        ApiClient.post(context, ApiUrls.getInstance().getApplyWithdrawUrl(), ApiClient.params("amount", amount,
                "password", tradePassword, "purpose", purposeCode, "code", smsCode, "periods", periods,
                "creditcardid", creditCardId, "bankid", bankId), true, 1048577, 1048578);
    }
}
