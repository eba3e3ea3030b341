/*
 * Checks the update and notice dialogs the app shows. The test server is given a newer release or
 * a blocking message before the app starts. startApp sets the guide flag, grants storage and
 * phone-state access, builds the init screen, waits for its reply and takes the main screen it
 * opens, so the dialog the reply triggers is the latest one.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.activity.fragment.MoreInfoFragment;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckTest extends ServerTestBase {

    private MainActivity startApp() {
        SharedPrefs.put("KEY_SHOW_GUIDER", true);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(InitActivity.class).setup();
        await(268435473);   // the init reply, within the start-up countdown as on a phone
        return nextActivity(MainActivity.class);
    }

    private static String text(Dialog dialog) {
        return shown(dialog.getWindow().getDecorView());
    }

    @Test
    public void newerReleaseShowsAtStartAndDownloadsWithProgress() {
        // 200,000 bytes filled with 7 make a download whose size can be checked on the file the
        // install intent points to.
        byte[] apk = new byte[200_000];
        Arrays.fill(apk, (byte) 7);
        server.setNewerRelease(999, "9.9.9", "修复了若干问题", server.publishFile("app.apk", "application/vnd.android.package-archive", apk), false);
        MainActivity main = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains("修复了若干问题"));

        dialog.findViewById(R.id.view_confirm_right).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Intent[] install = new Intent[1];
        // The install intent is the first started activity with ACTION_VIEW. By then the progress
        // is 100 and the progress dialog is closed.
        waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(apk.length, new File(install[0].getData().getPath()).length());
    }

    @Test
    public void moreInfoSaysUpToDateOrOffersTheForcedUpdate() {
        MessageActivity host = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("FRAGMNET_TYPE", 1)).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new MoreInfoFragment()).commitNow();
        host.findViewById(R.id.item_version).performClick();
        // With no newer release set, the version item only toasts that the app is up to date.
        waitFor(() -> "您已是最新版本，无需升级".equals(ShadowToast.getTextOfLatestToast()));

        server.setNewerRelease(999, "9.9.9", "必须升级", server.publishFile("app.apk", "application/octet-stream", new byte[10]), true);
        host.findViewById(R.id.item_version).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog()).contains("必须升级"));
        Dialog forced = ShadowDialog.getLatestDialog();
        // A forced release gives a dialog that cannot be cancelled and has no visible left button.
        assertFalse(shadowOf(forced).isCancelable());
        assertFalse(forced.findViewById(R.id.view_confirm_left).isShown());
    }

    @Test
    public void blockingMessageFromInitShowsItsDialog() {
        server.setForceMessage("系统升级", "服务暂停，请稍后再来");
        MainActivity main = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains("服务暂停，请稍后再来"));
        // The blocking message's single button closes the main screen.
        dialog.findViewById(R.id.view_confirm2_button).performClick();
        assertTrue(main.isFinishing());
    }
}
