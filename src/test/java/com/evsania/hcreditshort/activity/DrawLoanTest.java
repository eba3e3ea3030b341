/*
 * Drives the loan drawing flow end to end against the test server, from the home card of a granted
 * credit line through the plan and withdrawal screens. The plan and withdrawal helpers run in that
 * order, and each hands the next the screen it left open. The tests check three things: a
 * successful draw and its progress, the amount limits that are refused before anything is sent,
 * and the failures for a wrong SMS code and a wrong cash password. The last test opens the plan
 * screen with no home status behind it.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsFragment;
import com.evsania.hcreditshort.activity.fragment.home.DrawingsProgressFragment;
import com.evsania.hcreditshort.business.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawLoanTest extends ServerTestBase {

    /** The plan screen (type 27) for 3000 over 3 months, from the home card of a granted line. */
    private SecurityActivity plan(MainActivity main) {
        // Leaving the home card by this button opens a SecurityActivity, and the helper expects
        // that as the next started activity.
        main.findViewById(R.id.tv_drawings).performClick();
        SecurityActivity plan = nextActivity(SecurityActivity.class);
        // A confirm popup comes up over the plan screen first and has to be dismissed before the
        // amount field can be typed into.
        popup(plan, R.id.view_confirm2_button).performClick();
        type(plan.findViewById(R.id.et_borrow_money), "3000");
        plan.findViewById(R.id.tv_three_tag).performClick();
        return plan;
    }

    /** The withdrawal screen (type 28) with the credit card and purpose chosen and an SMS code sent. */
    private SecurityActivity withdrawal(SecurityActivity plan) {
        // From here the withdrawal screen is reached only through the confirming popup, so the
        // next SecurityActivity is looked up after that click.
        plan.findViewById(R.id.tv_next).performClick();
        popup(plan, R.id.view_confirm_right).performClick();
        SecurityActivity replace = nextActivity(SecurityActivity.class);
        // The bank line loads asynchronously, and it ends with the last four digits of the card
        // that addCreditCard registered, 6253301234567892. Waiting for it makes sure the card is
        // chosen before the purpose is picked.
        waitFor(() -> ((android.widget.TextView) replace.findViewById(R.id.tv_bank_info)).getText().toString().endsWith("（尾号7892）"));
        replace.findViewById(R.id.tv_use_money).performClick();
        // Picks the second entry of the purpose picker. The first test later expects that entry's
        // text on the screen.
        pick(replace, R.id.view_picker_1, 1);
        popup(replace, R.id.view_picker_ok).performClick();
        // READ_SMS is granted before the code is requested, because the screen may try to read the
        // incoming SMS.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS);
        replace.findViewById(R.id.tv_get_mobile_code).performClick();
        // Blocks until the SMS code request answers, so the code can be read from the server
        // afterwards.
        await(268435462);
        return replace;
    }

    @Test
    public void grantedLineIsDrawnOnACreditCardAndTheHomeShowsItsProgress() throws Exception {
        grantedUser("13700000001");
        addCreditCard("6253301234567892", "5");
        // Holds disbursement back for an hour, so the home status stays on the in-progress card
        // while the test looks at it.
        server.setDisburseDelayMillis(3600000);
        MainActivity main = openHome(DrawingsFragment.class);
        assertTrue(shown(main).contains("5,000.00"));

        SecurityActivity plan = plan(main);
        // The plan shows a monthly payment of 1,060.00, which is 3180 remaining ÷ 3 periods, as
        // the progress screen states below.
        assertTrue(shown(plan).contains("1,060.00"));
        SecurityActivity replace = withdrawal(plan);
        assertTrue(shown(replace).contains("装修"));
        type(replace.findViewById(R.id.et_mobile_code), server.lastSmsCode("13700000001", 9));
        replace.findViewById(R.id.tv_fast_borrow).performClick();
        // After the SMS code, the cash password popup asks for 123456, the one the server accepts.
        // The screen is expected to finish once it has been checked.
        type(popup(replace, R.id.view_code_input), "123456");
        waitFor(replace::isFinishing);
        waitFor(() -> homeCard(main) instanceof DrawingsProgressFragment);
        // The home status moves to 9 once the draw is accepted, and the home card switches to
        // DrawingsProgressFragment.
        assertEquals(9, homeStatus().status);
        main.findViewById(R.id.tv_view_progress).performClick();
        VerifyActivity progress = nextActivity(VerifyActivity.class);
        waitFor(() -> shown(progress).contains("[放款成功 未完成]"));
        // The remaining amount of 3180 is the 3000 borrowed plus 180, spread over 3 periods of
        // 1060.
        assertTrue(shown(progress).contains("借款 3000 元，3 期，已还 0 期，剩余应还 3180 元"));
    }

    @Test
    public void amountOutsideTheLineIsRefusedBeforeAnyRequest() throws Exception {
        grantedUser("13700000002");
        SecurityActivity plan = plan(openHome(DrawingsFragment.class));
        // 6000 is above the 5000 line, so the too-much tip appears as soon as it is typed and
        // again when Next is pressed.
        type(plan.findViewById(R.id.et_borrow_money), "6000");
        assertEquals(plan.getString(R.string.drawings_much_tip, "5000"), toast());
        plan.findViewById(R.id.tv_next).performClick();
        assertEquals(plan.getString(R.string.drawings_much_tip, "5000"), toast());
        // 300 falls below the amount in the too-little tip, so Next stays disabled. That tip only
        // shows after a wait, hence waitFor rather than a direct assertion.
        type(plan.findViewById(R.id.et_borrow_money), "300");
        assertFalse(plan.findViewById(R.id.tv_next).isEnabled());
        waitFor(() -> plan.getString(R.string.drawings_litter_tip, "500").equals(toast()));
    }

    @Test
    public void wrongSmsCodeIsToldAndWrongCashPasswordOffersToResetIt() throws Exception {
        grantedUser("13700000003");
        addCreditCard("6253301234567892", "5");
        SecurityActivity replace = withdrawal(plan(openHome(DrawingsFragment.class)));
        // Types a code that is sure to differ from the one sent: 000000, or 111111 if 000000
        // happens to be the real code.
        type(replace.findViewById(R.id.et_mobile_code), "000000".equals(server.lastSmsCode("13700000003", 9)) ? "111111" : "000000");
        replace.findViewById(R.id.tv_fast_borrow).performClick();
        waitFor(() -> toast() != null && toast().contains("验证码"));

        type(replace.findViewById(R.id.et_mobile_code), server.lastSmsCode("13700000003", 9));
        replace.findViewById(R.id.tv_fast_borrow).performClick();
        // 654321 is not the accepted cash password, so a confirm dialog reports the wrong
        // password. Its right button starts another SecurityActivity for resetting it.
        type(popup(replace, R.id.view_code_input), "654321");
        waitFor(() -> shown(popup(replace, R.id.view_confirm_message).getRootView()).contains("交易密码错误"));
        popup(replace, R.id.view_confirm_right).performClick();
        assertEquals(SecurityActivity.class.getName(), shadowOf(replace).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void planWithoutAHomeStatusSaysSoAndCloses() {
        // Opens the plan screen type directly, with no home status in the intent. The screen is
        // expected to show a toast and finish at once.
        SecurityActivity plan = Robolectric.buildActivity(SecurityActivity.class, new Intent(app, SecurityActivity.class).putExtra("FRAGMNET_TYPE", 27)).setup().get();
        assertEquals("参数丢失", toast());
        assertTrue(plan.isFinishing());
    }
}
