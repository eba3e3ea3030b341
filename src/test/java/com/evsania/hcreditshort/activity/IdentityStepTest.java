/*
 * Tests the identity step of the application: taking the ID card front and back through the
 * captor, the liveness face capture, and saving name and number. It also tests the landscape card
 * camera and its preview screen. Gallery pictures are served from the content resolver and the
 * captor and liveness results are handed back by hand. controller.pause().resume() then brings the
 * step back to the foreground, and the step reacts there. openIdentity has to run first, because
 * the take helpers use its controller and step fields.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.HomeStatusInfo;
import com.evsania.hcreditshort.net.AppConstants.StoragePaths;
import com.evsania.hcreditshort.net.ApiUrls;
import com.evsania.hcreditshort.view.ConfirmDialog2;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.oliveapp.liveness.sample.idcard_captor.SampleIdcardCaptorActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IdentityStepTest extends ServerTestBase {

    /** A picture in the phone's gallery: a small JPEG, with the card's printed text when given. */
    private Uri picture(int n, String text) throws Exception {
        // Builds a small light grey 64×40 image, so the bytes still decode as a JPEG before any
        // text is appended.
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The card text is written after the JPEG data rather than drawn into the image. An empty
        // string leaves a plain picture.
        out.write(text.getBytes("UTF-8"));
        // n keeps the front, back and face pictures at different URIs, so each registered stream
        // is found separately.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        return uri;
    }

    /** The captor the step opened takes the picture the user picks from the gallery, then the step is back. */
    private void capture(Uri picture) {
        Activity captor = nextActivity(SampleIdcardCaptorActivity.class);
        ((ViewGroup) ((ViewGroup) captor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        Intent pick = shadowOf(captor).getNextStartedActivityForResult().intent;
        shadowOf(captor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(captor.isFinishing());
        // Pausing and resuming the step stands for the user returning to it, which is when it
        // takes the captured picture.
        controller.pause().resume();
    }

    private ActivityController<ArchivesActivity> controller;
    private ArchivesActivity step;

    private void openIdentity(String mobile) throws Exception {
        registerUser(mobile, "secret1");
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // Opens the identity step as fragment type 12 from source 1, with five zero entries in
        // statusList.
        controller = Robolectric.buildActivity(ArchivesActivity.class, new Intent(app, ArchivesActivity.class).putExtra("FRAGMNET_TYPE", 12)
                .putExtra("from", 1).putIntegerArrayListExtra("statusList", new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0)))).setup();
        step = controller.get();
    }

    /** Front then back through the captor; the step uploads each when the user comes back to it. */
    private void takeCard(String frontText) throws Exception {
        step.findViewById(R.id.tv_bg_id_front_demo).performClick();
        capture(picture(1, frontText));
        // The back picture carries no text. Only the front is read for name and number.
        capture(picture(2, ""));
    }

    /** The face through the liveness screens; the step takes it when the user comes back to it. */
    private void takeFace() throws Exception {
        step.findViewById(R.id.rl_identity_auto_shoot_face_item).performClick();
        LivenessModelActivity model = nextActivity(LivenessModelActivity.class);
        model.findViewById(R.id.tv_btn_create).performClick();
        Intent take = shadowOf(model).getNextStartedActivityForResult().intent;
        LivenessTakeFaceActivity face = Robolectric.buildActivity(LivenessTakeFaceActivity.class, take).setup().get();
        Intent pick = shadowOf(face).getNextStartedActivityForResult().intent;
        shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(3, "")));
        waitFor(face::isFinishing);
        // The face screen's own result is passed on to the liveness model screen, which finishes
        // with it as the real chain would.
        shadowOf(model).receiveResult(take, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        assertTrue(model.isFinishing());
        controller.pause().resume();
    }

    private String field(int id) {
        return ((EditText) step.findViewById(id)).getText().toString();
    }

    @Test
    public void cardIsReadFaceCheckedAndIdentitySaved() throws Exception {
        openIdentity("13700000051");
        takeCard("姓名 张三 性别 男 民族 汉 公民身份号码 110105199003071212");
        waitFor(() -> field(R.id.real_name_fragment_name).equals("张三"));
        assertEquals("110105199003071212", field(R.id.real_name_fragment_id));

        takeFace();
        assertTrue(shown(step).contains("[人脸识别] [已完成]"));

        step.findViewById(R.id.real_name_fragment_save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog2);
        Dialog saved = ShadowDialog.getLatestDialog();
        assertTrue(shown(saved.getWindow().getDecorView()).contains(step.getString(R.string.idcard_take_save_success_tips)));
        saved.findViewById(R.id.view_confirm2_button).performClick();
        assertTrue(step.isFinishing());
        // Saving leads on to the next step, type 14, and the home status moves to 2 with the ID
        // card marked finished.
        assertEquals(14, shadowOf((Application) app).getNextStartedActivity().getIntExtra("FRAGMNET_TYPE", 0));
        HomeStatusInfo status = homeStatus();
        assertEquals(2, status.status);
        assertTrue(status.dataing.isIdCardFinish);
    }

    @Test
    public void missingPhotoNameOrFaceIsAskedFor() throws Exception {
        openIdentity("13700000052");
        step.findViewById(R.id.real_name_fragment_save).performClick();
        // Saving before any photo stops at the front-photo tip, with no request sent.
        assertEquals(step.getString(R.string.idcard_front_tip), ShadowToast.getTextOfLatestToast());
        // A card with no text leaves name and number empty, so the next save is refused with the
        // empty-name hint once reading has answered.
        takeCard("");
        step.findViewById(R.id.real_name_fragment_save).performClick();
        waitFor(() -> step.getString(R.string.idcard_idcard_name_text_null_hint).equals(ShadowToast.getTextOfLatestToast()));
        type(step.findViewById(R.id.real_name_fragment_name), "李四");
        type(step.findViewById(R.id.real_name_fragment_id), "110105199003071212");
        step.findViewById(R.id.real_name_fragment_save).performClick();
        // With name and number filled in by hand, the face is still missing, so saving stops at
        // the face hint and the home status stays at 1.
        assertEquals(step.getString(R.string.identity_auto_take_face_hint_1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, homeStatus().status);
    }

    @Test
    public void identityIsSavedWhenTheFaceFileHasNoFolder() throws Exception {
        openIdentity("13700000053");
        takeCard("姓名 张三 公民身份号码 110105199003071212");
        waitFor(() -> field(R.id.real_name_fragment_name).equals("张三"));
        takeFace();
        // The storage cannot hold the face file's folder: a file stands where its parent should be.
        File images = new File(StoragePaths.livingDir).getParentFile(), kept = new File(images.getPath() + ".kept");
        // Moves the real folder aside and puts a plain file at its path, so no directory can be
        // made under it.
        assertTrue(images.renameTo(kept) && images.createNewFile());
        try {
            step.findViewById(R.id.real_name_fragment_save).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog2);
        } finally {
            // Restores the folder even if the save fails. The assertion makes a failed restore
            // fail the test instead of leaving the storage broken for later tests.
            assertTrue(images.delete() && kept.renameTo(images));
        }
    }

    /** The ID-card camera takes a shot and opens its preview, where the user keeps it; the test hands the result back. */
    private Intent[] shootAndKeep(LandscapeCameraActivity camera) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Hands the camera a 64×40 JPEG as if the shutter had fired. The camera then opens its
        // preview screen, which may not happen synchronously, hence the waitFor.
        camera.onPictureTaken(jpeg.toByteArray(), Camera.open());
        Intent[] preview = new Intent[1];
        waitFor(() -> (preview[0] = shadowOf(camera).getNextStartedActivity()) != null);
        PictureLandscapePreviewActivity screen = Robolectric.buildActivity(PictureLandscapePreviewActivity.class, preview[0]).setup().get();
        screen.findViewById(R.id.button_takephoto_success).performClick();
        // Returns the preview intent with the kept result. The caller can then deliver the result
        // whenever it wants, and so choose the order in which answers arrive.
        return new Intent[]{preview[0], shadowOf(screen).getResultIntent()};
    }

    /** The back is kept while the front's upload is still under way: no answer is handled in between. */
    @Test
    public void cardCameraWaitsForTheFrontWhenTheBackIsKeptBeforeItsUploadAnswers() throws Exception {
        registerUser("13700000053", "secret1");
        LandscapeCameraActivity camera = Robolectric.buildActivity(LandscapeCameraActivity.class).setup().get();
        Intent[] front = shootAndKeep(camera);
        // Both shots are kept before either result is delivered. The camera must hold the back
        // until the front's upload has answered.
        Intent[] back = shootAndKeep(camera);
        // Results are delivered front then back with result code 200. The camera finishes only
        // once both image ids are ready.
        shadowOf(camera).receiveResult(front[0], 200, front[1]);
        shadowOf(camera).receiveResult(back[0], 200, back[1]);
        waitFor(camera::isFinishing);
        Intent result = shadowOf(camera).getResultIntent();
        assertNotNull(result.getStringExtra("posimageid"));
        assertNotNull(result.getStringExtra("oppimageid"));
    }

    /** A retaken front whose reading fails still comes back; a retaken back whose upload fails says so. */
    @Test
    public void cardCameraRetakeEndsWhenReadingFailsAndReportsAFailedUpload() throws Exception {
        registerUser("13700000054", "secret1");
        // The base URL is set to a failing path while uploads keep the file URL, so only the card
        // reading fails.
        ApiUrls.getInstance().setBaseUrl(server.baseUrl() + "/down");   // reading fails, uploads still work
        LandscapeCameraActivity front = Robolectric.buildActivity(LandscapeCameraActivity.class,
                new Intent(app, LandscapeCameraActivity.class).putExtra("takeType", 1)).setup().get();
        Intent[] shot = shootAndKeep(front);
        shadowOf(front).receiveResult(shot[0], 200, shot[1]);
        waitFor(front::isFinishing);
        // Even without a reading, the retaken front comes back with the id of its upload.
        assertNotNull(shadowOf(front).getResultIntent().getStringExtra("idcardId"));

        // Now the file URL fails too, so the back's upload fails and the camera shows the server
        // error tip instead of finishing.
        ApiUrls.getInstance().setFileUrl(server.baseUrl() + "/down");   // now uploads fail too
        LandscapeCameraActivity back = Robolectric.buildActivity(LandscapeCameraActivity.class,
                new Intent(app, LandscapeCameraActivity.class).putExtra("takeType", 2)).setup().get();
        shot = shootAndKeep(back);
        shadowOf(back).receiveResult(shot[0], 200, shot[1]);
        waitForToast(back.getString(R.string.base_server_error_tip));
    }

    /** A camera photo of 12 megapixels is shown decoded down to the screen, not at full size. */
    @Test
    public void cardPreviewShowsAPhotoOfManyMegapixelsAtTheScreensSize() throws Exception {
        File photo = new File(app.getCacheDir(), "IMG_big.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 4000×3000 is 12,000,000 pixels, which the preview must not keep at full size.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PictureLandscapePreviewActivity preview = Robolectric.buildActivity(PictureLandscapePreviewActivity.class,
                new Intent(app, PictureLandscapePreviewActivity.class).putExtra("filePath", photo.getPath())).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.iv_pic_show)).getDrawable()).getBitmap();
        DisplayMetrics screen = preview.getResources().getDisplayMetrics();
        // The shown bitmap's width is checked against the larger screen dimension, so it holds in
        // portrait or landscape.
        assertTrue(shown.getWidth() <= Math.max(screen.widthPixels, screen.heightPixels));
    }
}
