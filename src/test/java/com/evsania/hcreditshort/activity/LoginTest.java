/*
 * Drives the login screen against the test server from ServerTestBase. Before each test a user is
 * registered and then logged out, so every test starts logged out with that user's mobile
 * remembered. Password and SMS-code logins both end in landsOnMain, which checks the stored user,
 * the home status saved in SharedPrefs and where the home card now leads. Other tests check that
 * the form rules reject bad input before any request goes out, and that a login started from the
 * limit tab returns the running MainActivity to that tab.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.tab.HomeFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTestBase {

    private static final String MOBILE = "13800000001";

    @Before
    public void registeredUserLoggedOut() throws Exception {
        onTop(com.evsania.hcreditshort.activity.MainActivity.class);
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS);
        // Logging out right after registering leaves a logged-out state in which the login form
        // still finds this mobile to prefill, as the first two tests assert.
        registerUser(MOBILE, "secret1");
        UserContext.logout();
    }

    private static View screen(LoginActivity login) {
        return login.getWindow().getDecorView();
    }

    /** MainActivity opens with the fetched status; its home card is the logged-in one (it opens the application steps). */
    private void landsOnMain() {
        // The activity started by the login is built here. The await call must come before the
        // asserts, because the current user and home_status are read only after it returns.
        MainActivity main = nextActivity(MainActivity.class);
        await(1610612739);
        assertEquals(MOBILE, UserContext.getCurrentUser().getMobile());
        // A home_status of 1 goes with the logged-in card, whose button opens ArchivesActivity. In
        // LogoutTest the logged-out card opens RegisterActivity instead.
        assertEquals(1, SharedPrefs.getInt("home_status"));
        click(main.getWindow().getDecorView(), R.id.rl_home);
        // The tab switch does not hand back the fragment at once, so this polls until HomeFragment
        // is in frame_home and has a view before its button is clicked.
        waitFor(() -> home(main) instanceof HomeFragment && home(main).getView() != null);
        click(main.getWindow().getDecorView(), R.id.tv_go_borrow);
        assertEquals(ArchivesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns whatever fragment frame_home holds, or null before any tab has been committed.
     * LogoutTest keeps its own copy of this lookup.
     */
    static Fragment home(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_home);
    }

    @Test
    public void passwordLoginOpensMainAndTheMobileIsRemembered() {
        // setup runs create, start and resume, so the prefilled mobile can be read straight away.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MOBILE, ((TextView) login.findViewById(R.id.et_login_mobile)).getText().toString());
        // A wrong password gets the server's toast: wrong password, four tries left. The user
        // stays logged out. The correct password on the same screen then succeeds, so one failed
        // try does not lock the form.
        type(screen(login), R.id.et_login_password, "wrong12");
        click(screen(login), R.id.tv_login_btn);
        waitForToast("密码错误，还可尝试4次");
        assertFalse(UserContext.isLoggedIn());

        type(screen(login), R.id.et_login_password, "secret1");
        click(screen(login), R.id.tv_login_btn);
        landsOnMain();
    }

    @Test
    public void smsCodeLoginCountsDownAndOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switching to code login copies the remembered mobile into that mode's own mobile field.
        click(screen(login), R.id.ll_login_type_mobile_code);
        assertEquals(MOBILE, ((TextView) login.findViewById(R.id.et_login_for_mobile)).getText().toString());
        click(screen(login), R.id.tv_login_get_code);
        TextView button = login.findViewById(R.id.tv_login_get_code);
        // While the countdown runs the button text ends in the seconds-until-retry suffix, and the
        // button stays disabled.
        waitFor(() -> button.getText().toString().endsWith("秒后重试"));
        assertFalse(button.isEnabled());
        // The code typed is the one the test server last sent to this mobile. The same call
        // returns null at the end of formsAreCheckedBeforeAnythingIsSent when nothing was sent.
        type(screen(login), R.id.et_login_code, server.lastSmsCode(MOBILE, 2));
        click(screen(login), R.id.tv_login_btn);
        landsOnMain();
    }

    @Test
    public void formsAreCheckedBeforeAnythingIsSent() {
        // With the remembered mobile cleared the mobile field starts empty, so the first click
        // fails on the mobile rule.
        SharedPrefs.put("login_mobile", (Object) null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(screen(login), R.id.tv_login_btn);
        assertEquals(login.getString(R.string.register_activity_mobile_error), toast());
        type(screen(login), R.id.et_login_mobile, MOBILE);
        // A five-character password fails the length rule and shows the password hint.
        type(screen(login), R.id.et_login_password, "12345");
        click(screen(login), R.id.tv_login_btn);
        assertEquals(login.getString(R.string.register_activity_password_hint), toast());

        click(screen(login), R.id.ll_login_type_mobile_code);
        // A three-digit code gets the six-digit tip before the mobile is even checked in this
        // mode.
        type(screen(login), R.id.et_login_code, "123");
        click(screen(login), R.id.tv_login_btn);
        assertEquals(login.getString(R.string.login_code_limit_six_number_tip), toast());
        // A seven-digit mobile is rejected on the get-code button too, so no code is requested.
        type(screen(login), R.id.et_login_for_mobile, "1380000");
        click(screen(login), R.id.tv_login_get_code);
        assertEquals(login.getString(R.string.register_activity_mobile_error), toast());
        assertTrue(server.lastSmsCode(MOBILE, 2) == null && !UserContext.isLoggedIn());
    }

    @Test
    public void loginFromTheLimitTabReturnsToItWithTheStatus() {
        // MainActivity is built first and then paused, so an instance is already running when the
        // login finishes.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new android.content.Intent(app, LoginActivity.class).putExtra("jumpFrom", 7)).setup().get();
        main.pause();
        login(login);
        // MainActivity is singleTask: the running one gets the new intent
        android.content.Intent back;
        // Starts are read in order, skipping any that are not MainActivity. If no MainActivity
        // start was queued, the loop reaches a null intent and the test fails with an exception.
        do {
            back = shadowOf((Application) app).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(back.getComponent().getClassName()));
        // Passing the intent to the existing controller runs the singleTask path. After resume the
        // limit tab, not the home tab, must be in frame_home.
        main.newIntent(back).resume();
        waitFor(() -> home(main.get()) instanceof com.evsania.hcreditshort.activity.fragment.tab.LimitFragment);
    }

    /**
     * Logs in with the password on the prefilled form. The test waits for the screen to finish,
     * which happens only when the login succeeds.
     */
    private void login(LoginActivity login) {
        type(screen(login), R.id.et_login_password, "secret1");
        click(screen(login), R.id.tv_login_btn);
        waitFor(login::isFinishing);
    }
}
