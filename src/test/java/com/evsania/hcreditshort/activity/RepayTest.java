/*
 * Checks repayment from the home screen against the test server. Each test borrows on a fresh
 * mobile, and daysLater moves the clock past the due date for the overdue cases. openHome opens
 * the main screen and waits for the given home card, and homeStatus reads the status the server
 * reports. Current bills are confirmed on a VerifyActivity screen and overdue sums on a
 * SecurityActivity amount screen. setSettleDelayMillis together with advanceClock holds a debit
 * pending, so the in-progress card can be seen before the debit settles.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.OverdueFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepayFragmentCurrentFinish;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentFragment;
import com.evsania.hcreditshort.activity.fragment.home.RepaymentIngFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.util.DateUtils;

import org.junit.Test;

public class RepayTest extends ServerTestBase {

    @Test
    public void currentBillIsRepaidWithTheCardAndTheHomeMovesOn() throws Exception {
        borrow("13700000011");
        MainActivity main = openHome(RepaymentFragment.class);
        // The first bill is 1,060.00. After it is paid, the surplus is 2120 (two bills of 1060 out
        // of three) and the period moves to 2.
        assertTrue(shown(main).contains("1,060.00"));
        main.findViewById(R.id.tv_repayment).performClick();
        VerifyActivity affirm = nextActivity(VerifyActivity.class);
        assertTrue(shown(affirm).contains("尾号0003"));
        affirm.findViewById(R.id.fragment_overdue_affirm).performClick();
        waitFor(affirm::isFinishing);
        // Two separate waits are needed: the confirm screen closing and the home card changing are
        // checked as separate events.
        waitFor(() -> homeCard(main) instanceof RepayFragmentCurrentFinish);
        HomeStatusInfo next = homeStatus();
        assertEquals(2120, next.repayment.surplusAmount, 0.001);
        assertEquals("2", next.repayment.repayperiod);
        // The notice embeds the next bill time formatted with this same pattern, so the match
        // depends on both sides using it.
        assertTrue(shown(main).contains("[本期已还清，下期账单日(" + DateUtils.formatDate(next.repayment.nextbilltime, "yyyy-MM-dd HH:mm:ss") + ")]"));

        // Thirty-two days puts the clock past the next bill time, so the repayment card is offered
        // again.
        daysLater(32);   // the next bill opens
        assertTrue(openHome(RepaymentFragment.class) != null);
    }

    @Test
    public void repaymentShowsTheRepayingCardAndItsProgressUntilItSettles() throws Exception {
        // A one-hour settle delay keeps the debit pending until advanceClock passes it by one
        // millisecond.
        server.setSettleDelayMillis(3600000);
        borrow("13700000014");
        MainActivity main = openHome(RepaymentFragment.class);
        main.findViewById(R.id.tv_repayment).performClick();
        VerifyActivity affirm = nextActivity(VerifyActivity.class);
        affirm.findViewById(R.id.fragment_overdue_affirm).performClick();
        waitFor(affirm::isFinishing);
        waitFor(() -> homeCard(main) instanceof RepaymentIngFragment);
        assertTrue(shown(main).contains("[正在从工商银行(尾号0003)扣款，请稍候] [查看借款详情] [本期应还(元)] [1060.00] [还款期数] [第1/3期]"));
        main.findViewById(R.id.tv_view_progress).performClick();
        VerifyActivity progress = nextActivity(VerifyActivity.class);
        waitFor(() -> shown(progress).contains("[还款1060.00元扣款中 未完成]"));
        server.advanceClock(3600001);   // the debit goes through
        openHome(RepayFragmentCurrentFinish.class);
    }

    @Test
    public void overdueSumIsRepaidInPartWithinItsBounds() throws Exception {
        borrow("13700000012");
        daysLater(40);
        MainActivity main = openHome(OverdueFragment.class);
        HomeStatusInfo overdue = homeStatus();
        // Forty days after borrowing, the server reports status 13 and the home shows the overdue
        // card.
        assertEquals(13, overdue.status);
        main.findViewById(R.id.tv_repayment).performClick();
        SecurityActivity affirm = nextActivity(SecurityActivity.class);
        // The fine is compared with the late fee formatted with grouping and two decimals; for
        // example, 1234.5 shows as 1,234.50.
        assertEquals(String.format("%,.2f", overdue.repayment.nowlatefeeamount), text(affirm, R.id.tv_overdue_fine_money));
        assertEquals("60.00", text(affirm, R.id.tv_overdue_commission_money));

        type(affirm.findViewById(R.id.tv_ovder_repay_money), "30");
        affirm.findViewById(R.id.tv_repayment).performClick();
        // 30 is below the minimum of 50 named in the message, so it is refused with that bound.
        assertEquals(affirm.getString(R.string.overdue_repay_affirm_et_litter, "50"), toast());
        // One above the overdue sum is refused, and the toast carries the sum itself in the same
        // format.
        type(affirm.findViewById(R.id.tv_ovder_repay_money), String.valueOf(overdue.repayment.surplusAmount + 1));
        affirm.findViewById(R.id.tv_repayment).performClick();
        assertTrue(toast().contains(String.format("%,.2f", overdue.repayment.surplusAmount)));
        type(affirm.findViewById(R.id.tv_ovder_repay_money), "");   // no amount, not the one tried before
        affirm.findViewById(R.id.tv_repayment).performClick();
        assertEquals(affirm.getString(R.string.overdue_repay_affirm_et_litter, "50"), toast());
        // A lone dot is refused with the same minimum message as an empty field.
        type(affirm.findViewById(R.id.tv_ovder_repay_money), ".");
        affirm.findViewById(R.id.tv_repayment).performClick();
        assertEquals(affirm.getString(R.string.overdue_repay_affirm_et_litter, "50"), toast());

        // A one-minute delay keeps the payment of 100 pending, so the in-progress card and status
        // 17 are seen before settling. After settling, the surplus has dropped by exactly 100.
        server.setSettleDelayMillis(60000);
        type(affirm.findViewById(R.id.tv_ovder_repay_money), "100");
        affirm.findViewById(R.id.tv_repayment).performClick();
        waitFor(affirm::isFinishing);
        waitFor(() -> homeCard(main) instanceof RepaymentIngFragment);
        assertTrue(shown(main).contains("[还款金额(元)] [100.00] [借款期数] [共3期]"));
        assertEquals(17, homeStatus().status);
        server.advanceClock(60001);
        assertEquals(overdue.repayment.surplusAmount - 100, homeStatus().repayment.surplusAmount, 0.001);
    }

    @Test
    public void overdueSumIsRepaidInFullFromTheDebitCardChangedThere() throws Exception {
        borrow("13700000013");
        daysLater(40);
        openHome(OverdueFragment.class).findViewById(R.id.tv_repayment).performClick();
        SecurityActivity affirm = nextActivity(SecurityActivity.class);
        affirm.findViewById(R.id.tv_modify).performClick();
        // Changing the card first asks for confirmation in a popup, whose right button opens the
        // card screen.
        popup(affirm, R.id.view_confirm_right).performClick();
        ArchivesActivity change = nextActivity(ArchivesActivity.class);
        type(change.findViewById(R.id.bank_binding_fragment_card_number), "6222021234567894");
        ((EditText) change.findViewById(R.id.bank_binding_fragment_card_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // This waits for the reply to what the done action on the card number sent, so save is
        // tapped only after that reply arrives.
        await(805306371);
        change.findViewById(R.id.bank_bind_fragment_save).performClick();
        waitFor(change::isFinishing);
        // returnResult hands the card screen's result back to the amount screen, which then shows
        // the last four digits of the typed card, 7894.
        returnResult(affirm, change);
        assertTrue(text(affirm, R.id.tv_bank_info).endsWith("尾号7894）"));
        affirm.findViewById(R.id.tv_repayment).performClick();   // the whole overdue sum, as filled in
        waitFor(affirm::isFinishing);
        // After the whole overdue sum is paid, the status is 6, the same value
        // SecuritySettingsTest stores for a granted credit line.
        assertEquals(6, homeStatus().status);
    }

    /**
     * Reads the text of the view with this id, which must be a TextView for the cast to hold.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
