/*
 * Robolectric tests for the my-cards screen and the card forms it opens: adding, changing and
 * unbinding cards, and reloading after a failed load. myCards walks from the home screen through
 * the me tab to the cards list and waits until it has loaded. tapCard and addCreditCard open the
 * ArchivesActivity forms, and fillCreditCard drives the number field, bank lookup and expiry
 * pickers. returnResult passes a finished form's result back to the list, which then reloads from
 * the test server.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.model.BankInfo;
import com.evsania.hcreditshort.net.ApiUrls;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BankCardsTest extends ServerTestBase {

    /**
     * The cards entry appears only after the me tab has been built, so its existence is waited on
     * before the click.
     */
    private VerifyActivity myCards() {
        MainActivity main = openHome(DrawingsFragment.class);
        main.findViewById(R.id.rl_my).performClick();
        waitFor(() -> main.findViewById(R.id.me_fragment_card) != null);
        main.findViewById(R.id.me_fragment_card).performClick();
        VerifyActivity cards = nextActivity(VerifyActivity.class);
        // The list counts as loaded once "0003" appears in its text.
        waitFor(() -> shown(cards).contains("0003"));
        return cards;
    }

    private ArchivesActivity tapCard(VerifyActivity cards, int list) {
        ListView view = cards.findViewById(list);
        // Row 0 is built from the adapter and clicked; the click must open an ArchivesActivity,
        // which is returned.
        view.getAdapter().getView(0, null, view).performClick();
        return nextActivity(ArchivesActivity.class);
    }

    private static ArchivesActivity addCreditCard() {
        // Opens the add-credit-card form directly with FRAGMNET_TYPE 11, skipping the list.
        return Robolectric.buildActivity(ArchivesActivity.class, new Intent().putExtra("FRAGMNET_TYPE", 11)).setup().get();
    }

    /** Number and bank lookup, then the expiry (year index, month index) from its picker. */
    private void fillCreditCard(ArchivesActivity add, int year, int month) {
        // The number is typed with spaces; the lookup must still resolve its bank.
        type(add.findViewById(R.id.et_credit_card), "6253 3012 3456 7892");
        add.findViewById(R.id.bank_bind_fragment_picker_bank).performClick();
        waitFor(() -> "工商银行".equals(((TextView) add.findViewById(R.id.bank_bind_fragment_picker_bank)).getText().toString()));
        add.findViewById(R.id.bank_bind_fragment_picker_validity).performClick();
        // Year and month are picker positions, not calendar values.
        pick(add, R.id.view_picker_1, year);
        pick(add, R.id.view_picker_2, month);
        popup(add, R.id.view_picker_ok).performClick();
    }

    @Test
    public void creditCardAddedFromMyCardsIsListedAfterTheReload() throws Exception {
        grantedUser("13700000021");
        VerifyActivity cards = myCards();
        cards.findViewById(R.id.tv_add_credit).performClick();
        ArchivesActivity add = nextActivity(ArchivesActivity.class);
        // Year position 2 and month position 4 give an expiry in the future.
        fillCreditCard(add, 2, 4);
        add.findViewById(R.id.tv_select_due_date).performClick();
        // Due-day position 9 of the picker.
        pick(add, R.id.view_picker_1, 9);
        popup(add, R.id.view_picker_ok).performClick();
        add.findViewById(R.id.add_credit_card_button).performClick();
        waitFor(add::isFinishing);
        // The finished form's result is handed to the cards list, which triggers the reload that
        // shows the new card.
        returnResult(cards, add);
        waitFor(() -> shown(cards).contains("7892"));
    }

    @Test
    public void debitCardIsChangedAndTheListShowsTheNewOne() throws Exception {
        grantedUser("13700000022");
        VerifyActivity cards = myCards();
        ArchivesActivity change = tapCard(cards, R.id.bank_list_view);
        waitFor(() -> shown(change).contains("工商银行"));
        type(change.findViewById(R.id.bank_binding_fragment_card_number), "6222021234567894");
        ((EditText) change.findViewById(R.id.bank_binding_fragment_card_number)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(805306371);
        change.findViewById(R.id.bank_bind_fragment_save).performClick();
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.bank_modify_success), toast());
        returnResult(cards, change);
        waitFor(() -> shown(cards).contains("7894"));
        // The home status reflects the new debit number as the withdrawal card.
        assertEquals("6222021234567894", homeStatus().withDrawal.bankkNumber);
    }

    @Test
    public void creditCardRepayDayIsChangedAndTheCardUnbound() throws Exception {
        grantedUser("13700000023");
        // The card is added with repay day "5" before the list is opened, so the detail screen
        // shows the 5th.
        addCreditCard("6253301234567892", "5");
        VerifyActivity cards = myCards();
        ArchivesActivity detail = tapCard(cards, R.id.credit_list_view);
        assertTrue(shown(detail).contains("每月5日"));
        detail.findViewById(R.id.tv_change_date).performClick();
        // Picker position 19 shows as the 20th, so position i stands for day i + 1.
        pick(detail, R.id.view_picker_1, 19);
        popup(detail, R.id.view_picker_ok).performClick();
        waitFor(() -> shown(detail).contains("每月20日"));
        assertEquals(detail.getString(R.string.modify_repayday_success_tip), toast());

        detail.findViewById(R.id.tv_relieve_bind).performClick();
        // Unbinding needs the confirm popup's right button.
        popup(detail, R.id.view_confirm_right).performClick();
        waitFor(detail::isFinishing);
        returnResult(cards, detail);
        waitFor(() -> !shown(cards).contains("7892"));
        // With no credit card left, the list shows the add-credit prompt.
        assertTrue(shown(cards).contains(cards.getString(R.string.lay_add_credit)));
    }

    @Test
    public void creditCardUnboundInTheFrom2FlowGoesOnToTheCardsCheck() throws Exception {
        grantedUser("13700000026");
        addCreditCard("6253301234567892", "5");
        ListView credit = myCards().findViewById(R.id.credit_list_view);
        // The detail form is built directly with FRAGMNET_TYPE 26, from 2 and the list's BankInfo
        // item.
        ArchivesActivity detail = Robolectric.buildActivity(ArchivesActivity.class, new Intent().putExtra("FRAGMNET_TYPE", 26)
                .putExtra("from", 2).putExtra("bankinfo", (BankInfo) credit.getAdapter().getItem(0))).setup().get();
        detail.findViewById(R.id.tv_relieve_bind).performClick();
        popup(detail, R.id.view_confirm_right).performClick();
        // In this flow, unbinding starts the cards screen with FRAGMNET_TYPE 10.
        assertEquals(10, nextActivity(VerifyActivity.class).getIntent().getIntExtra("FRAGMNET_TYPE", 0));
    }

    @Test
    public void creditCardNeedsAFutureExpiryAndARepayDay() throws Exception {
        grantedUser("13700000024");
        ArchivesActivity add = addCreditCard();
        fillCreditCard(add, 0, 0);   // January this year: past, or this month in January
        add.findViewById(R.id.tv_select_due_date).performClick();
        // A due day is chosen here, so only the expiry can cause the refusal.
        popup(add, R.id.view_picker_ok).performClick();
        add.findViewById(R.id.add_credit_card_button).performClick();
        // The expiry refusal toast starts with "信用卡" and ends with "请更换".
        assertTrue(toast().startsWith("信用卡") && toast().endsWith("请更换"));

        ArchivesActivity noDay = addCreditCard();
        // Year position 1 with month position 0 is in the future, but no due day is picked, so the
        // refusal must be the repay-day error and the form stays open.
        fillCreditCard(noDay, 1, 0);
        noDay.findViewById(R.id.add_credit_card_button).performClick();
        assertEquals(noDay.getString(R.string.credit_card_repay_error_hit), toast());
        assertFalse(noDay.isFinishing());
    }

    @Test
    public void myCardsUnreachableShowsTheReloadViewAndReloadListsThem() throws Exception {
        grantedUser("13700000025");
        // Nothing listens on port 9 of localhost, so the first load fails and shows the error
        // view.
        ApiUrls.getInstance().setBaseUrl("http://127.0.0.1:9/api");
        VerifyActivity cards = Robolectric.buildActivity(VerifyActivity.class, new Intent().putExtra("FRAGMNET_TYPE", 10)).setup().get();
        waitFor(() -> cards.findViewById(R.id.load_error_view).isShown());
        // The real server address is restored before the reload click, so the reload succeeds and
        // hides the error view.
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/api");
        cards.findViewById(R.id.click_to_reload).performClick();
        waitFor(() -> shown(cards).contains("0003"));
        assertFalse(cards.findViewById(R.id.load_error_view).isShown());
    }
}
