/*
 * Checks the Me tab of a logged-in user: the masked profile, the name that appears once an ID card
 * is on file, the avatar flow from camera through crop to upload, logging in again after a logout,
 * and a refused camera permission. serverProfile reads back what the server stored, so the screen
 * can be compared with it. The avatar test has to do by hand what Robolectric leaves out: it
 * registers a camera handler, writes the photo file, runs the cropper and feeds both results back
 * to MainActivity.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.api.base.dyna.DynaCommonResult;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.business.card.CardSubmitter;
import com.evsania.hcreditshort.model.CardInfo;
import com.evsania.hcreditshort.net.UserContext;
import com.evsania.hcreditshort.platform.base.manager.ServiceManager;
import com.evsania.hcreditshort.utils.ParseUtils;
import com.evsania.hcreditshort.platform.net.base.ResultItem;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MeTabTest extends ServerTestBase {

    private MainActivity main;
    /**
     * Captured once in setup. Tests that switch tabs away and back keep reading this view, so they
     * rely on the Me fragment's view being kept across the switch.
     */
    private View me;

    @Before
    public void loggedInOnTheMeTab() throws Exception {
        registerUser("13100000001", "secret1");
        main = openMeTab();
        me = main.getSupportFragmentManager().findFragmentById(R.id.frame_home).getView();
    }

    /**
     * Requests user info and casts the awaited result, then takes its data entry as a ResultItem.
     * It calls the server each time rather than reading UserContext.
     */
    private ResultItem serverProfile() {
        account.requestUserInfo();
        return (ResultItem) ((DynaCommonResult) await(536870939)).data.get("data");
    }

    @Test
    public void profileComesFromTheServer() throws Exception {
        // Only the first three and last four digits are shown: 13100000001 becomes 131****0001.
        assertEquals("131****0001", ((TextView) me.findViewById(R.id.tv_my_user_name)).getText().toString());
        assertEquals(app.getString(R.string.my_say_hi_lable), ((TextView) me.findViewById(R.id.tv_my_hello)).getText().toString());
        assertEquals("", serverProfile().getString("headimgid"));

        // Once the ID card is on file, the next login brings the name
        ServiceManager.getService(CardSubmitter.class).submit(new CardInfo("张三", "110105199003071212",
                uploadFile("front.jpg", 1), uploadFile("back.jpg", 2), 1), uploadFile("face.jpg", 3));
        assertEquals(200, retcode(805306369));
        // A fresh login, parsed into the user state, brings the name. Going to the home tab and
        // back to Me makes the tab redraw with it.
        account.login("13100000001", "secret1", 1, "");
        ParseUtils.parseUserInfo((DynaCommonResult) await(536870913));
        click(main.getWindow().getDecorView(), R.id.rl_home);
        click(main.getWindow().getDecorView(), R.id.rl_my);
        // The name is masked down to an asterisk and its last character.
        waitFor(() -> "*三".equals(((TextView) me.findViewById(R.id.tv_my_hello)).getText().toString()));
        assertEquals("*三", ((TextView) me.findViewById(R.id.tv_my_hello)).getText().toString());
        assertEquals("131****0001", ((TextView) me.findViewById(R.id.tv_my_user_name)).getText().toString());
    }

    @Test
    public void avatarIsTakenCroppedUploadedAndShown() throws Exception {
        // Camera permission is granted, and a resolver entry makes the capture intent resolvable,
        // so the take-photo choice can start it.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        click(me, R.id.iv_me_icon);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.view_photo_take);
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        // The capture is started for result with request code 2.
        assertEquals(2, shot.requestCode);
        // The camera app writes its picture to the given file
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A blank 800×600 RGB image gives the cropper real JPEG bytes to decode at the output
        // path.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // UCropActivity is built from the crop intent. Setup alone leaves RESULT_OK, and that
        // result intent is then passed back to MainActivity, which uploads the file.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        waitForToast(app.getString(R.string.my_change_photo_success));
        String url = UserContext.getCurrentUser().getHeadimgUrl();
        // The avatar URL points under the test server's file path and ends in the headimgid the
        // server now holds, so the client and the server agree.
        assertTrue(url.startsWith(server.baseUrl() + "/file/"));
        ResultItem profile = serverProfile();
        assertTrue(url.endsWith(profile.getString("headimgid")));
        ImageView avatar = me.findViewById(R.id.iv_me_icon);
        // The image loads asynchronously, so this waits until the view holds a bitmap.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void loggingInAgainAfterALogoutShowsTheLogoutButton() {
        click(me, R.id.tv_me_activity_login_out);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.view_confirm_right);
        // Waiting until the logout button hides shows that the tab has redrawn in its logged-out
        // form.
        waitFor(() -> !me.findViewById(R.id.tv_me_activity_login_out).isShown());
        account.login("13100000001", "secret1", 1, "");
        ParseUtils.parseUserInfo((DynaCommonResult) await(536870913));
        click(main.getWindow().getDecorView(), R.id.rl_home);
        click(main.getWindow().getDecorView(), R.id.rl_my);
        // After the login, switching tabs must hide the login prompt again, and then the logout
        // button shows.
        waitFor(() -> !me.findViewById(R.id.tv_me_login).isShown());
        assertTrue(me.findViewById(R.id.tv_me_activity_login_out).isShown());
    }

    @Test
    public void refusedCameraLeadsToTheSettings() {
        click(me, R.id.iv_me_icon);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.view_photo_take);
        // No camera permission is granted in this test, so the take-photo click asks for it with
        // request code 6. The denial is then delivered by calling the callback directly.
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(6, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shown(dialog).contains(app.getString(R.string.permission_camera_dialog)));
        // Confirming the explanation dialog opens the app's details page in system settings.
        click(dialog, R.id.view_confirm_right);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
