/*
 * Robolectric tests for the debit-card step of the application flow: typing a number, bank lookup,
 * camera scan, city choice, saving and refusal of bad numbers. openBankCard loads init data,
 * registers a user and opens the step into the shared step field, which every helper then reads.
 * lookUp and saveWithFirstCity drive the card-number field, the bank picker, the city popup and
 * the save button in the order the screen expects. Results are checked through toasts, the step
 * finishing, and the home status returned by the test server.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.archive.ArchiveModel;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.turui.bank.ocr.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BankCardStepTest extends ServerTestBase {

    /**
     * Set by openBankCard; the helpers and assertions all act on this activity.
     */
    private ArchivesActivity step;

    private void openBankCard(String mobile) throws Exception {
        loadInitData();
        registerUser(mobile, "secret1");
        // Init data is loaded before registering, and the step is opened after the user exists.
        step = openStep(9, 2, 0, 0, 0, 0);
    }

    /**
     * The bank picker's text stays empty until a lookup succeeds.
     */
    private String bank() {
        return ((TextView) step.findViewById(R.id.bank_bind_fragment_picker_bank)).getText().toString();
    }

    private void lookUp(String number) {
        // Toasts are reset first so the wait below can tell that a new toast was shown.
        ShadowToast.reset();
        type(step.findViewById(R.id.bank_binding_fragment_card_number), number);
        step.findViewById(R.id.bank_bind_fragment_picker_bank).performClick();
        // The wait ends on either outcome, a toast or a filled bank name, so callers assert which
        // one happened.
        waitFor(() -> ShadowToast.shownToastCount() > 0 || bank().length() > 0);
    }

    private void saveWithFirstCity() {
        step.findViewById(R.id.bank_bind_fragment_picker_city).performClick();
        // The city popup's OK is pressed without moving the picker, so its first entries are
        // taken.
        shadowOf((Application) app).getLatestPopupWindow().getContentView().findViewById(R.id.view_picker_ok).performClick();
        step.findViewById(R.id.bank_bind_fragment_save).performClick();
    }

    @Test
    public void typedDebitCardIsLookedUpAndSaved() throws Exception {
        openBankCard("13700000031");
        lookUp("6222021234567890003");
        assertEquals("工商银行", bank());
        saveWithFirstCity();
        // The step finishing is the sign that the save went through.
        waitFor(step::isFinishing);
        assertEquals(step.getString(R.string.bank_bind_success), ShadowToast.getTextOfLatestToast());
        assertTrue(homeStatus().dataing.isBankFinish);
    }

    @Test
    public void scannedCardComesBackWithItsBank() throws Exception {
        // Camera permission is granted before the tap, and the test then expects a started
        // activity for result.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        openBankCard("13700000032");
        step.findViewById(R.id.iv_bank_binding_fragment_open_camera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(step).getNextStartedActivityForResult();
        // The scanner screen is built from the intent the step started, because Robolectric does
        // not launch it by itself.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The scanner's form is the first child of the content view. Child 1 is the number field
        // and child 3 is the control that returns the result, chosen by position.
        ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        type((EditText) form.getChildAt(1), "6217001234567890007");
        form.getChildAt(3).performClick();
        // The scanner's result code and intent are passed back to the step by hand.
        shadowOf(step).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        // After the scan, the step opens a confirmation screen, which is also driven by hand.
        ShadowActivity.IntentForResult check = shadowOf(step).getNextStartedActivityForResult();
        BankORCResultActivity result = Robolectric.buildActivity(BankORCResultActivity.class, check.intent).setup().get();
        // The scanned number is shown in groups of four digits.
        assertTrue(shown(result).contains("[6217 0012 3456 7890 007] [卡类型] [借记卡]"));
        result.findViewById(R.id.bank_ocr_confirm).performClick();
        shadowOf(step).receiveResult(check.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        waitFor(() -> bank().equals("建设银行"));
        saveWithFirstCity();
        waitFor(step::isFinishing);
        // Queries the bank list and reads the stored card number from the reply that await
        // returns, so it checks what the server kept.
        ServiceManager.getService(ArchiveModel.class).queryBankList();
        ResultItem cards = (ResultItem) ((DynaCommonResult) await(1610612749)).data.get("data");
        assertEquals("6217001234567890007", cards.getItems("card").get(0).getString("banknumber"));
    }

    @Test
    public void emptyUnknownOrCreditCardNumberIsRefused() throws Exception {
        openBankCard("13700000033");
        // A save with an empty number is refused with the number hint.
        step.findViewById(R.id.bank_bind_fragment_save).performClick();
        assertEquals(step.getString(R.string.bank_bind_card_number_hint), ShadowToast.getTextOfLatestToast());
        // A number whose bank the lookup does not know gives the unsupported-bank toast.
        lookUp("6000001234567890007");
        assertEquals("暂不支持该银行", ShadowToast.getTextOfLatestToast());
        // A credit-card number gives the card-class tip, and saving afterwards keeps refusing with
        // the same tip.
        lookUp("6253301234567890009");
        assertEquals(step.getString(R.string.bank_card_info_bank_class_tips), ShadowToast.getTextOfLatestToast());
        saveWithFirstCity();
        assertEquals(step.getString(R.string.bank_card_info_bank_class_tips), ShadowToast.getTextOfLatestToast());
        // Home status stays at 1, so nothing was recorded.
        assertEquals(1, homeStatus().status);
    }
}
