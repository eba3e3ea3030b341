/*
 * Robolectric tests for the bills screen reached from the me tab: the loan list, a loan's periods
 * and back navigation, plus the empty list when there is no loan. The loan comes from the borrow
 * helper in ServerTestBase and is partly repaid through RepayService before the home screen opens.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.RepayFragmentCurrentFinish;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;

import org.junit.Test;

public class BillsTest extends ServerTestBase {

    @Test
    public void billsFromTheMeTabListTheLoanAndOpenItsPeriods() throws Exception {
        // borrow creates the loan; one period is then repaid to the loan's repayment bank card.
        String bankId = borrow("13700000041").repayment.bankid;
        ServiceManager.getService(RepayService.class).repay("0", bankId);
        // The repay request must have returned code 200 before the screens are opened.
        assertEquals(200, retcode(1048579));
        MainActivity main = openHome(RepayFragmentCurrentFinish.class);
        main.findViewById(R.id.rl_my).performClick();
        waitFor(() -> main.findViewById(R.id.me_fragment_bill) != null);
        main.findViewById(R.id.me_fragment_bill).performClick();
        OrderActivity bills = nextActivity(OrderActivity.class);
        waitFor(() -> shown(bills).contains("借款 3000 元 还款中"));

        ListView list = bills.findViewById(R.id.lv_bills);
        // Row 0 is built from the adapter and passed to performItemClick to open the loan's
        // periods.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> shown(bills).contains("第3期"));
        String detail = shown(bills);
        // 3000 over 3 periods gives 1060 per period. After one repayment, 2 × 1060 = 2120 remains.
        assertTrue(detail, detail.contains("借款 3000 元，3 期，用途 日常消费，剩余应还 2120 元，已还 1 次"));
        assertTrue(detail, detail.contains("应还 1060 元 已还") && detail.contains("应还 1060 元 待还"));

        // The first back returns from the periods to the list; the second finishes the screen.
        bills.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        bills.onBackPressed();
        assertTrue(bills.isFinishing());
    }

    @Test
    public void noLoanYetShowsAnEmptyList() throws Exception {
        grantedUser("13700000042");
        // With no loan, the screen loads the empty-bill text.
        OrderActivity bills = org.robolectric.Robolectric.buildActivity(OrderActivity.class).setup().get();
        waitFor(() -> shown(bills).contains(bills.getString(R.string.bill_empty)));
    }
}
