/*
 * Checks the overview step of the credit application, opened with openStep(14). finishSteps sends
 * the earlier steps straight through their services, three or all five. The overview then shows
 * each step's status, refuses to submit until the steps are done and the agreement is checked,
 * takes a location through DeviceService, and after confirming moves the home tab from the audit
 * card to the drawings card as time passes. A refused application can still reopen its saved
 * steps.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.ComputerAuditFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.api.bank.data.BankInfoResult;
import com.evsania.hcreditshort.api.request.address.SaveAddressRequest;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.address.AddressSubmitService;
import com.evsania.hcreditshort.business.bank.BankApi;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.business.contact.ContactService;
import com.evsania.hcreditshort.business.media.SubmitManager;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.service.DeviceService;
import com.evsania.hcreditshort.view.ConfirmDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OverviewSubmitTest extends ServerTestBase {

    /** The steps as their screens send them (each screen has its own test): three, or all five. */
    private void finishSteps(boolean all) throws Exception {
        // Each submit is checked for 200 on its own request code before the next is sent, so a
        // failure stops at the step that failed.
        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", "110105199003071212", uploadFile("f.jpg", 1), uploadFile("b.jpg", 2), 1), uploadFile("face.jpg", 3));
        assertEquals(200, retcode(805306369));
        // A bank card of type 1 with its number, bank and area codes.
        BankInfoResult card = new BankInfoResult("ICBC", "6222021234567890003", "440000", "440100");
        card.banktype = 1;
        ServiceManager.getService(BankApi.class).submitBankInfo(card);
        assertEquals(200, retcode(805306373));
        SaveAddressRequest address = new SaveAddressRequest("440106", "天河路1号", "440305", "科技园2号");
        address.companyName = "某公司";
        ServiceManager.getService(AddressSubmitService.class).submitAddress(address);
        assertEquals(200, retcode(1073741825));
        // With all false, only identity, bank and address are done, and contacts and video stay
        // unfinished.
        if (!all) {
            return;
        }
        // Three contacts, each given as name&mobile.
        ServiceManager.getService(ContactService.class).submitContacts("王父&13900000001", "李友&13900000002", "赵同&13900000003");
        assertEquals(200, retcode(1342177281));
        // The video is saved from an uploaded file with an empty second argument.
        ServiceManager.getService(SubmitManager.class).saveMedia(uploadFile("video.mp4", 4), "");
        assertEquals(200, retcode(1879048193));
    }

    @Test
    public void allFiveDoneAgreedAndLocatedSubmitsAndHomeShowsTheAudit() throws Exception {
        registerUser("13700000061", "secret1");
        finishSteps(true);
        MainActivity main = openMain();
        ArchivesActivity overview = openStep(14);
        waitFor(() -> shown(overview).contains("[视频认证] [已完成]"));
        // The first commit is refused with the agreement hint because the box is still unchecked.
        overview.findViewById(R.id.archive_loan_commit).performClick();
        assertEquals(overview.getString(R.string.template_fragment_accept_the_agreement_hint), ShadowToast.getTextOfLatestToast());
        overview.findViewById(R.id.archive_agree_checkbox).performClick();
        // Location permission and a simulated GPS fix are in place before the second commit, which
        // asks for a location.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.12);
        here.setLongitude(113.32);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        overview.findViewById(R.id.archive_loan_commit).performClick();
        Intent locate;
        // Started services are read in order until the one with do_type 8. Robolectric only
        // records started services, so that intent is then run on DeviceService by hand.
        do {
            locate = shadowOf((Application) app).getNextStartedService();
        } while (locate.getIntExtra("do_type", 0) != 8);
        Robolectric.buildIntentService(DeviceService.class, locate).create().handleIntent();
        // Once the location is handled, a ConfirmDialog with the submit tips appears. Confirming
        // closes the overview and moves home to ComputerAuditFragment.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(shown(confirm.getWindow().getDecorView()).contains(overview.getString(R.string.template_fragment_dialog_tips)));
        confirm.findViewById(R.id.view_confirm_right).performClick();
        waitFor(overview::isFinishing);
        waitFor(() -> home(main) instanceof ComputerAuditFragment);
        // After 15 simulated seconds the audit shows 50%. After 16 more, 31 in all, the home card
        // becomes DrawingsFragment with a 20,000.00 limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shown(main).contains("[系统正在审核您的资料，请稍候] [50%]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> home(main) instanceof DrawingsFragment);
        assertTrue(shown(main).contains("[可借额度(元)] [20,000.00] [立即借款]"));
    }

    @Test
    public void savedStepsOpenAgainFromTheOverviewOfARefusedApplication() throws Exception {
        loadInitData();
        // The birth date in this ID number makes the applicant a minor, so the application is
        // refused and ends with status 5.
        applyForCredit("13700000063", "110105201203071217");   // a minor: the ID card is refused
        assertEquals(5, homeStatus().status);
        ArchivesActivity overview = openStep(14);
        // The overview shows the age rule as the refusal reason.
        waitFor(() -> shown(overview).contains("申请人年龄须在18至60周岁之间"));
        overview.findViewById(R.id.rl_bank_item).performClick();
        ArchivesActivity bank = nextActivity(ArchivesActivity.class);
        // The bank step opens again with its error tip hidden, and the contacts step shows the
        // contact saved by applyForCredit.
        assertEquals(View.GONE, bank.findViewById(R.id.tv_bank_error_tips_view).getVisibility());
        overview.findViewById(R.id.rl_contact_item).performClick();
        ArchivesActivity contacts = nextActivity(ArchivesActivity.class);
        assertTrue(shown(contacts).contains("[王父]"));
    }

    /**
     * Returns the fragment currently in frame_home.
     */
    private static Fragment home(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_home);
    }

    @Test
    public void itemsShowTheirStatusOpenTheirStepsAndTheAgreements() throws Exception {
        loadInitData();
        registerUser("13700000062", "secret1");
        finishSteps(false);
        ArchivesActivity overview = openStep(14);
        waitFor(() -> shown(overview).contains("[基本信息] [已完成]"));
        assertTrue(shown(overview).contains("[身份认证] [已完成] [银行卡信息] [已完成]"));
        // Contacts are not done, so even with the box checked the commit is refused with the
        // contacts-unfinished toast.
        assertTrue(!shown(overview).contains("[联系人信息] [已完成]"));
        overview.findViewById(R.id.archive_agree_checkbox).performClick();
        overview.findViewById(R.id.archive_loan_commit).performClick();
        assertEquals(overview.getString(R.string.template_fragment_contact_unfinished), ShadowToast.getTextOfLatestToast());

        overview.findViewById(R.id.rl_contact_item).performClick();
        Intent step = shadowOf(overview).getNextStartedActivity();
        // The contacts row opens step type 15 with an origin of 2.
        assertEquals(15, step.getIntExtra("FRAGMNET_TYPE", 0));
        assertEquals(2, step.getIntExtra("from", 0));
        TextView agreement = overview.findViewById(R.id.archive_agree_checkbox_text);
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        // The agreement text holds three links. The second opens WebActivity with the non-empty
        // URL stored under loan_agren_my_url.
        assertEquals(3, links.length);
        links[1].onClick(agreement);
        Intent page = shadowOf(overview).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").length() > 0);
        assertEquals(SharedPrefs.getString("loan_agren_my_url"), page.getStringExtra("url"));
    }
}
