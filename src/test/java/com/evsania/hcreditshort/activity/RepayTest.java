package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.OverdueFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepayFragmentCurrentFinish;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.model.HomeStatusInfo;

import org.junit.Test;

public class RepayTest extends ServerTestBase {

    @Test
    public void currentBillIsRepaidWithTheCardAndTheHomeMovesOn() throws Exception {
        borrow("13700000011");
        MainActivity main = openHome(RepaymentFragment.class);
        assertTrue(shown(main).contains("1,060.00"));
        main.findViewById(R.id.tv_repayment).performClick();
        VerifyActivity affirm = nextActivity(VerifyActivity.class);
        assertTrue(shown(affirm).contains("尾号0003"));
        affirm.findViewById(R.id.fragment_overdue_affirm).performClick();
        waitFor(affirm::isFinishing);
        waitFor(() -> homeCard(main) instanceof RepayFragmentCurrentFinish);
        HomeStatusInfo next = homeStatus();
        assertEquals(2120, next.repayment.surplusAmount, 0.001);
        assertEquals("2", next.repayment.repayperiod);

        daysLater(32);   // the next bill opens
        assertTrue(openHome(RepaymentFragment.class) != null);
    }

    @Test
    public void overdueSumIsRepaidInPartWithinItsBounds() throws Exception {
        borrow("13700000012");
        daysLater(40);
        MainActivity main = openHome(OverdueFragment.class);
        HomeStatusInfo overdue = homeStatus();
        assertEquals(13, overdue.status);
        main.findViewById(R.id.tv_repayment).performClick();
        SecurityActivity affirm = nextActivity(SecurityActivity.class);
        assertEquals(String.format("%,.2f", overdue.repayment.nowlatefeeamount), text(affirm, R.id.tv_overdue_fine_money));
        assertEquals("60.00", text(affirm, R.id.tv_overdue_commission_money));

        type(affirm.findViewById(R.id.tv_ovder_repay_money), "30");
        affirm.findViewById(R.id.tv_repayment).performClick();
        assertEquals(affirm.getString(R.string.overdue_repay_affirm_et_litter, "50"), toast());
        type(affirm.findViewById(R.id.tv_ovder_repay_money), String.valueOf(overdue.repayment.surplusAmount + 1));
        affirm.findViewById(R.id.tv_repayment).performClick();
        assertTrue(toast().contains(String.format("%,.2f", overdue.repayment.surplusAmount)));

        type(affirm.findViewById(R.id.tv_ovder_repay_money), "100");
        affirm.findViewById(R.id.tv_repayment).performClick();
        waitFor(affirm::isFinishing);
        assertEquals(overdue.repayment.surplusAmount - 100, homeStatus().repayment.surplusAmount, 0.001);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
