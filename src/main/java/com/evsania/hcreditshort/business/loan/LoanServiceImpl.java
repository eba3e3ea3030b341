/*
 * Maps each LoanService query to one ApiClient.post against its own ApiUrls address. It sends the
 * loan id or page index as form fields, together with the code pair the interface lists for that
 * query. Nothing is returned or stored here, so callers see results only through EventBus.
 */
package com.evsania.hcreditshort.business.loan;

import android.content.Context;

import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.platform.net.http.ApiClient;

public class LoanServiceImpl implements LoanService {

    private final Context context;

    public LoanServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public void queryProgress(String loanId) {
        ApiClient.post(context, ApiUrls.getInstance().getProgressUrl(), ApiClient.params("loanid", loanId), true, 1048581, 1048582);
    }

    @Override
    public void queryBills(int pageIndex) {
        // Page size is fixed at 20, so with the 0-based pageIndex of the interface, page 2 asks
        // for items 40 to 59.
        ApiClient.post(context, ApiUrls.getInstance().getRepaymentBasePageUrl(),
                ApiClient.params("pageindex", pageIndex, "pagesize", 20), true, 1048583, 1048584);
    }

    @Override
    public void queryBillPeriods(String loanId) {
        // This query and queryBillInfo send the loan id under the field name id, not loanid as
        // queryProgress does.
        ApiClient.post(context, ApiUrls.getInstance().getRepaymentBaseSubListUrl(), ApiClient.params("id", loanId), true, 1048585, 1048586);
    }

    @Override
    public void queryBillInfo(String loanId) {
        ApiClient.post(context, ApiUrls.getInstance().getRepaymentInfoUrl(), ApiClient.params("id", loanId), true, 1048587, 1048588);
    }
}
