package com.evsania.hcreditshort.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.business.contact.ContactService;
import com.evsania.hcreditshort.business.address.AddressSubmitService;
import com.evsania.hcreditshort.business.loan.RepayService;
import com.evsania.hcreditshort.business.media.SubmitManager;
import com.evsania.hcreditshort.business.upload.DataUploader;
import com.evsania.hcreditshort.dao.GpsStatusRecord;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;

public class LoanJourneyTest extends ServerTestBase {

    private ArchiveModel archive;

    private HomeStatusInfo homeStatus() {
        archive.requestHomeStatus(1);
        return (HomeStatusInfo) await(1610612739);
    }

    private String upload(String name, int type) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes());
        out.close();
        account.uploadFiles(Collections.singletonList(file), 0, type);
        return ((ResultItem) ((DynaCommonResult) await(0x10000050 + type)).data.get("data")).getString("id");
    }

    /** The five items of the application, as the archive screens send them, then submit. */
    private void applyForCredit(String mobile) throws Exception {
        registerUser(mobile, "secret1");
        archive = ServiceManager.getService(ArchiveModel.class);
        assertEquals(1, homeStatus().status);

        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", "110105199003071212", upload("front.jpg", 1), upload("back.jpg", 2), 1), upload("face.jpg", 3));
        assertEquals(200, retcode(805306369));
        assertEquals(2, homeStatus().status);

        BankApi bank = ServiceManager.getService(BankApi.class);
        bank.queryBankName("6222021234567890003", 1);
        ResultItem found = (ResultItem) ((DynaCommonResult) await(805306371)).data.get("data");
        BankInfoResult card = new BankInfoResult(found.getString("bankcode"), "6222021234567890003", "440000", "440100");
        card.banktype = 1;
        bank.submitBankInfo(card);
        assertEquals(200, retcode(805306373));

        SaveAddressRequest address = new SaveAddressRequest("440106", "天河路1号", "440305", "科技园2号");
        address.companyName = "某公司";
        ServiceManager.getService(AddressSubmitService.class).submitAddress(address);
        assertEquals(200, retcode(1073741825));
        ServiceManager.getService(ContactService.class).submitContacts("王父&13900000001", "李友&13900000002", "赵同&13900000003");
        assertEquals(200, retcode(1342177281));
        ServiceManager.getService(SubmitManager.class).a(upload("video.mp4", 4), "");
        assertEquals(200, retcode(1879048193));
        ServiceManager.getService(DataUploader.class).saveGps(23.1, 113.3, true);
        assertEquals(200, retcode(-2147483577));
        assertTrue(GpsStatusRecord.isUpload(UserContext.getCurrentUser().getAccountId()));

        HomeStatusInfo dataing = homeStatus();
        assertTrue(dataing.dataing.isIdCardFinish && dataing.dataing.isBankFinish && dataing.dataing.isContactFinish);
        archive.saveExpectAmount(5000);
        assertEquals(200, retcode(805306375));
        archive.checkArchiveStatus();
        assertEquals(200, retcode(1610612745));
        archive.submitApply("1", null, null);
        assertEquals(200, retcode(1610612741));
    }

    @Test
    public void applicationIsAuditedIntoACreditLine() throws Exception {
        server.setReviewDelayMillis(60000);
        applyForCredit("13600000001");
        assertEquals(3, homeStatus().status);
        archive.submitApply("1", null, null);
        assertEquals(1260000, retcode(1610612741));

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
        assertEquals(1120002, retcode(1048577));
        repay.applyDrawings(3000, "123456", "01", code, "3", "", bankId);
        assertEquals(200, retcode(1048577));

        HomeStatusInfo loan = homeStatus();
        assertEquals(10, loan.status);
        assertEquals(3000, loan.repayment.factamount, 0.001);
        assertEquals(1060, loan.repayment.nowrepayamount, 0.001);

        repay.repay("0", bankId);
        assertEquals(200, retcode(1048579));
        HomeStatusInfo rest = homeStatus();
        assertEquals(10, rest.status);
        assertEquals(2120, rest.repayment.surplusAmount, 0.001);
        repay.repay(String.valueOf(rest.repayment.surplusAmount), bankId);
        assertEquals(200, retcode(1048579));
        HomeStatusInfo paid = homeStatus();
        assertEquals(6, paid.status);
        assertTrue(paid.withDrawal.showRepaymentAllSuccess);
        assertNull(paid.repayment);
    }
}
