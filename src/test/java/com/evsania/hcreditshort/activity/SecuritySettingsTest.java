/*
 * Exercises the safe settings screens reached from the Me tab. Before each test a user is
 * registered, the home status is forced so the cash password item is offered, the safe item is
 * tapped, and the SecurityActivity it started is rebuilt from its intent. openItem taps an item,
 * pauses the settings list and returns the SecurityActivity the tap started after checking its
 * FRAGMNET_TYPE. Later calls to safe.resume() make the list redraw its items. The tests read SMS
 * codes from the test server and verify each change there and through direct logins.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SecuritySettingsTest extends ServerTestBase {

    private static final String MOBILE = "13300000001";
    /**
     * The activity is kept as a controller so tests can pause and resume it, which redraws the
     * list after a change.
     */
    private ActivityController<SecurityActivity> safe;

    @Before
    public void openSafeSettingsFromTheMeTab() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS);
        registerUser(MOBILE, "secret1");
        MainActivity main = openMeTab();
        // The status a granted credit line leaves; the cash password is set only then
        SharedPrefs.put("home_status", 6);
        click(main.getWindow().getDecorView(), R.id.me_fragment_safe);
        Intent intent;
        // Started activities are drained until the SecurityActivity one, skipping any others the
        // Me tab started. The loop expects that activity to be there.
        do {
            intent = shadowOf((Application) app).getNextStartedActivity();
        } while (!SecurityActivity.class.getName().equals(intent.getComponent().getClassName()));
        // This intent opens the settings list as type 6. The items opened from it use 4 (login
        // password), 5 (mobile), 21 (set cash password) and 20 (change cash password).
        assertEquals(6, intent.getIntExtra("FRAGMNET_TYPE", 0));
        safe = Robolectric.buildActivity(SecurityActivity.class, intent).setup();
    }

    /** Taps an item of the safe settings and returns the screen it opens. */
    private View openItem(int item, int type) {
        click(safe.get().getWindow().getDecorView(), item);
        // The pause is what lets the later resume calls act as a return to the list.
        safe.pause();
        SecurityActivity opened = nextActivity(SecurityActivity.class);
        assertEquals(type, opened.getIntent().getIntExtra("FRAGMNET_TYPE", 0));
        return opened.getWindow().getDecorView();
    }

    @Test
    public void loginPasswordIsChangedBySmsCode() {
        View screen = openItem(R.id.iev_safe_fragment_change_login_pass, 4);
        // Only the masked mobile is shown: the first three and last four digits, with the middle
        // four starred.
        assertEquals("133****0001", ((TextView) screen.findViewById(R.id.et_reset_fragment_mobile)).getText().toString());
        click(screen, R.id.tv_reset_fragment_get_code);
        waitFor(() -> !screen.findViewById(R.id.tv_reset_fragment_get_code).isEnabled());
        // Codes for the current mobile are read as SMS type 4 throughout this file; a new mobile's
        // code is read as type 5.
        type(screen, R.id.et_reset_fragment_code, server.lastSmsCode(MOBILE, 4));
        type(screen, R.id.et_reset_fragment_password, "newpass1");
        click(screen, R.id.tv_reset_fragment_btn);
        waitForToast(app.getString(R.string.reset_pwd_success));
        // A successful reset ends the session and opens login. Afterwards the old password gets
        // retcode 1100003 and the new one gets 200.
        nextActivity(LoginActivity.class);
        assertFalse(UserContext.isLoggedIn());
        account.login(MOBILE, "secret1", 1, "");
        assertEquals(1100003, retcode(536870913));
        account.login(MOBILE, "newpass1", 1, "");
        assertEquals(200, retcode(536870913));
    }

    @Test
    public void cashPasswordIsSetThenChangedBySmsCode() {
        View item = safe.get().findViewById(R.id.iev_safe_fragment_change_use_pass);
        // Before a cash password exists, the item shows the set title. After the save and a
        // resume, it shows the change title.
        assertTrue(shown(item).contains(app.getString(R.string.drawings_password_fragment_title)));
        View screen = openItem(R.id.iev_safe_fragment_change_use_pass, 21);
        type(screen, R.id.et_drawings_password_fragment_password, "123456");
        type(screen, R.id.et_drawings_password_fragment_affirm_password, "123456");
        // Setting the password also takes an ID card number along with the password typed twice.
        type(screen, R.id.et_drawings_password_fragment_idcard_number, "110105199003071212");
        click(screen, R.id.tv_drawings_password_fragment_save);
        waitForToast(app.getString(R.string.drawings_password_fragment_set_success));
        assertTrue(server.hasCashPassword(MOBILE, "123456"));
        safe.resume();
        assertTrue(shown(item).contains(app.getString(R.string.safe_fragment_change_use_pass)));

        View change = openItem(R.id.iev_safe_fragment_change_use_pass, 20);
        assertTrue(shown(change).contains("133****0001"));
        click(change, R.id.tv_change_cash_pass_get_code);
        waitFor(() -> !change.findViewById(R.id.tv_change_cash_pass_get_code).isEnabled());
        type(change, R.id.et_change_cash_pass_code, server.lastSmsCode(MOBILE, 4));
        type(change, R.id.et_change_cash_pass_password, "654321");
        type(change, R.id.et_change_cash_pass_affirm, "654321");
        click(change, R.id.tv_change_cash_pass_btn);
        waitForToast(app.getString(R.string.change_cash_pass_success));
        assertTrue(server.hasCashPassword(MOBILE, "654321"));
        // The change replaces the stored password, so the old one no longer matches on the server.
        assertFalse(server.hasCashPassword(MOBILE, "123456"));
    }

    @Test
    public void mobileIsChangedOnceWithBothCodes() {
        View screen = openItem(R.id.iev_safe_fragment_change_mobile, 5);
        TextView mobile = screen.findViewById(R.id.et_change_mobile_mobile);
        assertEquals("133****0001", mobile.getText().toString());
        // The mobile field starts masked and disabled. It opens for editing only once the current
        // mobile's code is accepted, which the test waits for.
        assertFalse(mobile.isEnabled());
        click(screen, R.id.tv_change_mobile_get_code);
        waitFor(() -> !screen.findViewById(R.id.tv_change_mobile_get_code).isEnabled());
        type(screen, R.id.et_change_mobile_code, server.lastSmsCode(MOBILE, 4));
        click(screen, R.id.tv_change_mobile_btn);
        waitFor(mobile::isEnabled);

        // The second round sends a code to the new mobile under type 5, and the change then shows
        // both on the server and in UserContext.
        type(screen, R.id.et_change_mobile_mobile, "13300000009");
        click(screen, R.id.tv_change_mobile_get_code);
        waitFor(() -> !screen.findViewById(R.id.tv_change_mobile_get_code).isEnabled());
        type(screen, R.id.et_change_mobile_code, server.lastSmsCode("13300000009", 5));
        click(screen, R.id.tv_change_mobile_btn);
        waitForToast(app.getString(R.string.change_mobile_success));
        assertEquals("13300000009", UserContext.getCurrentUser().getMobile());
        account.login("13300000009", "secret1", 1, "");
        assertEquals(200, retcode(536870913));
        account.login(MOBILE, "secret1", 1, "");
        // The old mobile no longer logs in and gets 1100001.
        assertEquals(1100001, retcode(536870913));

        // Back on the list, the mobile item now only toasts a tip instead of opening the screen,
        // so the mobile can be changed only once.
        safe.resume();
        click(safe.get().getWindow().getDecorView(), R.id.iev_safe_fragment_change_mobile);
        assertEquals(app.getString(R.string.safe_fragment_change_phone_tips), toast());
    }

    @Test
    public void changeScreensRefuseBadInput() throws Exception {
        // The cash password is set directly through the account API. The cashpass_flag preference
        // plus a pause and resume then make the item open the change screen, type 20.
        account.setCashPassword("123456", "", "");
        assertEquals(200, retcode(536870925));
        SharedPrefs.put("cashpass_flag", 1);
        safe.pause().resume();
        View change = openItem(R.id.iev_safe_fragment_change_use_pass, 20);
        // Three bad inputs are tried in turn: a code shorter than six digits, a password with
        // letters, and a mismatched confirmation. Each toast is read right after the tap, without
        // waiting.
        type(change, R.id.et_change_cash_pass_code, "123");
        click(change, R.id.tv_change_cash_pass_btn);
        assertEquals(app.getString(R.string.login_code_limit_six_number_tip), toast());
        type(change, R.id.et_change_cash_pass_code, "000000");
        type(change, R.id.et_change_cash_pass_password, "12ab56");
        click(change, R.id.tv_change_cash_pass_btn);
        assertEquals(app.getString(R.string.drawings_password_fragment_password_error), toast());
        type(change, R.id.et_change_cash_pass_password, "654321");
        type(change, R.id.et_change_cash_pass_affirm, "654320");
        click(change, R.id.tv_change_cash_pass_btn);
        assertEquals(app.getString(R.string.drawings_password_fragment_password_affirm_error), toast());
        type(change, R.id.et_change_cash_pass_affirm, "654321");
        click(change, R.id.tv_change_cash_pass_btn);
        // With all fields well formed, the code 000000 goes to the server, which refuses it, so
        // the stored password stays 123456.
        waitForToast("验证码错误或已过期");
        assertTrue(server.hasCashPassword(MOBILE, "123456"));

        safe.resume();
        // A second account is needed for the taken-number check. Logging the first user back in
        // and parsing that reply makes it the current user again, as the last assertion requires.
        registerUser("13300000002", "secret2");
        account.login(MOBILE, "secret1", 1, "");
        com.evsania.hcreditshort.utils.ParseUtils.parseUserInfo((com.evsania.hcreditshort.api.base.dyna.DynaCommonResult) await(536870913));
        View screen = openItem(R.id.iev_safe_fragment_change_mobile, 5);
        type(screen, R.id.et_change_mobile_code, "000000");
        // The earlier refusal left the same toast text behind, so toasts are cleared to make the
        // wait see the new one.
        org.robolectric.shadows.ShadowToast.reset();
        click(screen, R.id.tv_change_mobile_btn);
        waitForToast("验证码错误或已过期");
        click(screen, R.id.tv_change_mobile_get_code);
        waitFor(() -> !screen.findViewById(R.id.tv_change_mobile_get_code).isEnabled());
        type(screen, R.id.et_change_mobile_code, server.lastSmsCode(MOBILE, 4));
        click(screen, R.id.tv_change_mobile_btn);
        waitFor(() -> screen.findViewById(R.id.et_change_mobile_mobile).isEnabled());
        // A seven-digit number is refused locally with the mobile error. The other account's
        // number is refused by the server as already registered, and the mobile stays unchanged.
        type(screen, R.id.et_change_mobile_mobile, "1330000");
        click(screen, R.id.tv_change_mobile_get_code);
        assertEquals(app.getString(R.string.register_activity_mobile_error), toast());
        type(screen, R.id.et_change_mobile_mobile, "13300000002");
        click(screen, R.id.tv_change_mobile_get_code);
        waitForToast("该手机号已注册");
        assertEquals(MOBILE, UserContext.getCurrentUser().getMobile());
    }
}
