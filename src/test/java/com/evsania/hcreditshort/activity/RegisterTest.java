/*
 * Drives registration end to end against the test server. Each test starts from the login screen,
 * taps its register link and takes the register activity that follows. requestCode types a mobile,
 * waits for the server to issue an image code and for the image loader to finish, then submits
 * that code or a wrong one in the dialog. The tests then read the SMS code the server recorded and
 * either finish or fail registration. The server, UserContext and the application's queues of
 * started services and toasts are shared across these steps.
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

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.net.http.image.ImageLoader;
import com.evsania.hcreditshort.service.DeviceService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegisterTest extends ServerTestBase {

    private RegisterActivity register;

    @Before
    public void openFromLogin() throws Exception {
        onTop(com.evsania.hcreditshort.activity.MainActivity.class);
        // READ_SMS is granted before the login and register activities are built, so the register
        // screen runs with the permission already held.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_SMS);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.getWindow().getDecorView(), R.id.tv_login_register);
        register = nextActivity(RegisterActivity.class);
    }

    private View screen() {
        return register.getWindow().getDecorView();
    }

    /** Waits until the image loads under way have finished: the code the dialog shows is then the server's last. */
    private static void imagesLoaded() throws Exception {
        tasksDone(ImageLoader.class, ImageLoader.getInstance());
    }

    /** Mobile, image code dialog, SMS code; returns the image code dialog's root. */
    private View requestCode(String mobile, boolean rightImageCode) throws Exception {
        type(screen(), R.id.et_register_mobile, mobile);
        click(screen(), R.id.tv_register_get_code);
        // The dialog is looked up only after the server has issued an image code for this mobile,
        // so the lookup never runs ahead of the request.
        waitFor(() -> server.lastImageCode(mobile) != null);
        imagesLoaded();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // When rightImageCode is false, the fixed text XXXX is typed and the server is expected to
        // refuse it.
        type(dialog, R.id.view_image_code_input, rightImageCode ? server.lastImageCode(mobile) : "XXXX");
        click(dialog, R.id.tv_dialog_image_code_submit);
        return dialog;
    }

    @Test
    public void newUserRegistersAndLandsOnMain() throws Exception {
        requestCode("13700000001", true);
        // The get-code button turning disabled is taken as the sign that the SMS request went
        // through, so the SMS code is read only after that.
        waitFor(() -> !screen().findViewById(R.id.tv_register_get_code).isEnabled());
        type(screen(), R.id.et_register_code, server.lastSmsCode("13700000001", 1));
        type(screen(), R.id.et_register_password, "secret1");
        click(screen(), R.id.tv_register_register);
        nextActivity(MainActivity.class);
        assertEquals("13700000001", UserContext.getCurrentUser().getMobile());
        Intent service;
        // Started services are taken in order until one carries do_type 7. The loop expects such
        // an intent to have been queued, because a null from the queue cannot be read.
        do {
            service = shadowOf((Application) app).getNextStartedService();
        } while (service.getIntExtra("do_type", 0) != 7);
        assertEquals(DeviceService.class.getName(), service.getComponent().getClassName());

        // The agreement link is checked on the register activity's own started-activity queue,
        // after the main screen has opened.
        click(screen(), R.id.tv_register_agreement);
        assertEquals(WebActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badInputIsRefusedWithItsMessage() throws Exception {
        // With the mobile field empty, get-code refuses with the mobile error, and a four-digit
        // number gets the same toast from register.
        click(screen(), R.id.tv_register_get_code);
        assertEquals(register.getString(R.string.register_activity_mobile_error), toast());
        type(screen(), R.id.et_register_mobile, "1234");
        click(screen(), R.id.tv_register_register);
        assertEquals(register.getString(R.string.register_activity_mobile_error), toast());
        type(screen(), R.id.et_register_mobile, "13700000002");
        type(screen(), R.id.et_register_password, "abc");
        click(screen(), R.id.tv_register_register);
        assertEquals(register.getString(R.string.register_activity_password_error), toast());

        View dialog = requestCode("13700000002", false);
        // After the wrong image code the dialog stays open and a new image is loaded, so the code
        // typed next is the newly issued one.
        waitForToast(register.getString(R.string.img_dynamic_code_error));
        imagesLoaded();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(dialog, R.id.view_image_code_input, server.lastImageCode("13700000002"));
        click(dialog, R.id.tv_dialog_image_code_submit);
        waitFor(() -> !screen().findViewById(R.id.tv_register_get_code).isEnabled());
        type(screen(), R.id.et_register_password, "secret1");
        // Picks a six-digit code that is sure to differ from the one sent: if the server's code is
        // 000000 it types 111111, otherwise it types 000000.
        type(screen(), R.id.et_register_code, "000000".equals(server.lastSmsCode("13700000002", 1)) ? "111111" : "000000");
        click(screen(), R.id.tv_register_register);
        waitForToast("验证码错误或已过期");
        // The refused SMS code leaves no session, and a direct login with the same mobile and
        // password is then checked for retcode 1100001.
        assertFalse(UserContext.isLoggedIn());
        account.login("13700000002", "secret1", 1, "");
        assertEquals(1100001, retcode(536870913));
    }

    @Test
    public void registeredMobileIsRefused() throws Exception {
        // The session that registerUser leaves is dropped first, so the last check shows that the
        // refused mobile opened no new session.
        registerUser("13700000003", "secret1");
        UserContext.logout();
        type(screen(), R.id.et_register_mobile, "13700000003");
        click(screen(), R.id.tv_register_get_code);
        waitForToast("该手机号已注册");
        assertFalse(UserContext.isLoggedIn());
    }
}
