/*
 * Covers the forgotten-password flow reached from the login screen: sending the reset SMS, setting
 * a new password, refusing wrong input, and the ID card row, which depends on the mobile number.
 * The setup registers a user and logs out, so each test starts at login. forgotFromLogin stores
 * the opened reset screen in the security field and returns its decor view with a code already
 * requested. The tests then fill in the rest of the form on that view.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends ServerTestBase {

    private static final String MOBILE = "13900000001";

    @Before
    public void registeredUserLoggedOut() throws Exception {
        // Puts MainActivity on top before anything else. This runs ahead of the registration and
        // logout that put the test at the login screen.
        onTop(com.evsania.hcreditshort.activity.MainActivity.class);
        // The reset screen's code request may read SMS, so the permission is granted for every
        // test.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS);
        registerUser(MOBILE, "secret1");
        UserContext.logout();
    }

    /**
     * Set by forgotFromLogin to the reset screen it opened. Other helpers and tests can then reach
     * the activity behind the returned view.
     */
    private SecurityActivity security;

    private View forgotFromLogin(String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.tv_login_forget_pass);
        // The login screen finishes when it hands over to the reset screen, which is opened with
        // fragment type 4.
        assertTrue(login.isFinishing());
        security = nextActivity(SecurityActivity.class);
        assertEquals(4, security.getIntent().getIntExtra("FRAGMNET_TYPE", 0));
        View screen = security.getWindow().getDecorView();
        type(screen, R.id.et_reset_fragment_mobile, mobile);
        click(screen, R.id.tv_reset_fragment_get_code);
        // The code button turns disabled once the request succeeds and its countdown starts, so
        // that is the signal the SMS was sent.
        waitFor(() -> !screen.findViewById(R.id.tv_reset_fragment_get_code).isEnabled());
        return screen;
    }

    private void login(LoginActivity login, String password) {
        type(login.getWindow().getDecorView(), R.id.et_login_password, password);
        click(login.getWindow().getDecorView(), R.id.tv_login_btn);
    }

    @Test
    public void newPasswordLogsInAndTheOldOneNoLonger() {
        View screen = forgotFromLogin(MOBILE);
        type(screen, R.id.et_reset_fragment_code, server.lastSmsCode(MOBILE, 3));
        type(screen, R.id.et_reset_fragment_password, "newpass1");
        click(screen, R.id.tv_reset_fragment_btn);
        waitForToast("密码找回成功");
        LoginActivity login = nextActivity(LoginActivity.class);
        assertEquals(MOBILE, ((TextView) login.findViewById(R.id.et_login_mobile)).getText().toString());

        // The old password now fails, and the toast counts down the remaining attempts.
        login(login, "secret1");
        waitForToast("密码错误，还可尝试4次");
        login(login, "newpass1");
        nextActivity(MainActivity.class);
        assertTrue(UserContext.isLoggedIn());
    }

    @Test
    public void wrongCodeOrUnknownMobileIsRefused() {
        View screen = forgotFromLogin(MOBILE);
        // Enters a code that cannot be the one sent, choosing between 000000 and 111111, so the
        // reset is refused with the expired-or-wrong code toast.
        type(screen, R.id.et_reset_fragment_code, "000000".equals(server.lastSmsCode(MOBILE, 3)) ? "111111" : "000000");
        type(screen, R.id.et_reset_fragment_password, "newpass1");
        click(screen, R.id.tv_reset_fragment_btn);
        waitForToast("验证码错误或已过期");

        // The code field still holds the wrong code. Switching to an unregistered number gets the
        // server's message for an unknown account instead.
        type(screen, R.id.et_reset_fragment_mobile, "13900000009");
        click(screen, R.id.tv_reset_fragment_btn);
        waitForToast(app.getString(R.string.code_1100001));
        // Logging in with the original password still returns 200, which shows that neither
        // refused attempt changed the password.
        account.login(MOBILE, "secret1", 1, "");
        assertEquals(200, retcode(536870913));
    }

    @Test
    public void idCardIsAskedOnlyForTheNumberTheLastCodeWentTo() throws Exception {
        registerUser("13900000002", "secret1");
        // Submitting a full ID card for the second user is what makes the reset screen ask that
        // number for its ID card.
        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", "110105199003071212",
                uploadFile("front.jpg", 1), uploadFile("back.jpg", 2), 1), uploadFile("face.jpg", 3));
        assertEquals(200, retcode(805306369));
        UserContext.logout();
        View screen = forgotFromLogin("13900000002");
        assertTrue(screen.findViewById(R.id.ll_reset_fragment_idcard).isShown());
        // Idles 61 seconds on the main looper so the first code's countdown ends and the code
        // button can be pressed again for the other number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        type(screen, R.id.et_reset_fragment_mobile, MOBILE);
        click(screen, R.id.tv_reset_fragment_get_code);
        waitFor(() -> !screen.findViewById(R.id.tv_reset_fragment_get_code).isEnabled());
        // The ID card row follows the number the latest code went to. MOBILE has no card, so the
        // row hides and the reset goes through without it.
        assertFalse(screen.findViewById(R.id.ll_reset_fragment_idcard).isShown());
        type(screen, R.id.et_reset_fragment_code, server.lastSmsCode(MOBILE, 3));
        type(screen, R.id.et_reset_fragment_password, "newpass1");
        click(screen, R.id.tv_reset_fragment_btn);
        waitForToast("密码找回成功");
    }

    @Test
    public void theCountdownIsThisScreensOwn() {
        forgotFromLogin(MOBILE);
        // A register screen opened while the reset countdown runs has its code button enabled and
        // showing its default text, so the countdown is not shared with it.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView registerButton = register.findViewById(R.id.tv_register_get_code);
        assertTrue(registerButton.isEnabled());
        assertEquals(register.getString(R.string.base_dynamic_code_get), registerButton.getText().toString());

        SecurityActivity again = Robolectric.buildActivity(SecurityActivity.class,
                new android.content.Intent(app, SecurityActivity.class).putExtra("FRAGMNET_TYPE", 4)).setup().get();
        TextView button = again.findViewById(R.id.tv_reset_fragment_get_code);
        waitFor(() -> button.getText().toString().endsWith("秒后重试"));
        assertFalse(button.isEnabled());
    }
}
