/*
 * Follows a credit application and then a loan through the stub server. applyForCredit from
 * ServerTestBase sends the five application items and submits them. homeStatus reads the state the
 * home screen would get, and the server's clock and review delay decide when that state changes.
 * The statuses seen here are 3 while in review, 6 once granted, 10 with a loan, 16 when part
 * repaid, and 6 again when paid off.
 */
package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

import org.junit.Test;

public class LoanJourneyTest extends ServerTestBase {

    @Test
    public void applicationIsAuditedIntoACreditLine() throws Exception {
        // Set before applyForCredit to override the zero delay from startServer, so the submitted
        // application stays under review for 60000 ms.
        server.setReviewDelayMillis(60000);
        applyForCredit("13600000001");
        ArchiveModel archive = ServiceManager.getService(ArchiveModel.class);
        assertEquals(3, homeStatus().status);
        archive.submitApply("1", null, null);
        // A second submit while the application is in review is answered with 1260000.
        assertEquals(1260000, retcode(1610612741));

        // 61000 ms passes the 60000 ms review delay, so the line is granted: 5000, the expected
        // amount applyForCredit saved.
        server.advanceClock(61000);
        HomeStatusInfo granted = homeStatus();
        assertEquals(6, granted.status);
        assertEquals(5000, granted.withDrawal.creditline, 0.001);
        archive.queryBankList();
        assertEquals("6222021234567890003", ((ResultItem) ((DynaCommonResult) await(1610612749)).data.get("data")).getItems("card").get(0).getString("banknumber"));
    }

    @Test
    public void withdrawalCreatesALoanThatRepaymentsSettle() throws Exception {
        applyForCredit("13600000002");
        HomeStatusInfo granted = homeStatus();
        String bankId = granted.withDrawal.bankid;
        account.setCashPassword("123456", "", "110105199003071212");
        assertEquals(200, retcode(536870925));

        RepayService repay = ServiceManager.getService(RepayService.class);
        account.sendSmsCode("13600000002", 9);
        assertEquals(200, retcode(268435462));
        String code = server.lastSmsCode("13600000002", 9);
        repay.applyDrawings(3000, "654321", "01", code, "3", "", bankId);
        // A wrong cash password is refused with 1120002. The same SMS code still works for the
        // retry that follows.
        assertEquals(1120002, retcode(1048577));
        repay.applyDrawings(3000, "123456", "01", code, "3", "", bankId);
        assertEquals(200, retcode(1048577));

        HomeStatusInfo loan = homeStatus();
        assertEquals(10, loan.status);
        assertEquals(3000, loan.repayment.factamount, 0.001);
        // 3000 is drawn over 3 periods, and 1060 is due now.
        assertEquals(1060, loan.repayment.nowrepayamount, 0.001);

        repay.repay("0", bankId);
        assertEquals(200, retcode(1048579));
        HomeStatusInfo rest = homeStatus();
        assertEquals(16, rest.status);
        // After repaying with amount "0", 2120 remains, which is two more instalments of 1060.
        assertEquals(2120, rest.repayment.surplusAmount, 0.001);
        repay.repay(String.valueOf(rest.repayment.surplusAmount), bankId);
        assertEquals(200, retcode(1048579));
        HomeStatusInfo paid = homeStatus();
        assertEquals(6, paid.status);
        assertTrue(paid.withDrawal.showRepaymentAllSuccess);
        assertNull(paid.repayment);
    }
}
