/*
 * Walks the video step of the data screens. A registered user opens the step and first tries to
 * submit with no video. The user then records through VideoRecordActivity, which picks a gallery
 * video here, and submits it. The recorder's result is handed back to the step by hand, because
 * separately built activities do not pass results to each other. The test ends by checking that
 * the upload progress reached 100, that the server marks the media done, and that one MediaRecord
 * is stored.
 */
package com.evsania.hcreditshort.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.business.ServerTestBase;
import com.evsania.hcreditshort.dao.MediaRecord;
import com.evsania.hcreditshort.view.LoadingDialog2;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideoStepTest extends ServerTestBase {

    @Test
    public void recordedVideoIsUploadedSubmittedAndKept() throws Exception {
        registerUser("13700000041", "secret1");
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ArchivesActivity step = openStep(16, 2, 2, 2, 2, 0);
        step.findViewById(R.id.tv_submit).performClick();
        // Submitting before any video is taken is refused with the missing-video toast.
        assertEquals(step.getString(R.string.video_fragment_video_null), ShadowToast.getTextOfLatestToast());

        step.findViewById(R.id.tv_video_fragment_take).performClick();
        ShadowActivity.IntentForResult record = shadowOf(step).getNextStartedActivityForResult();
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, record.intent).setup().get();
        // No camera here: the recorder takes a video from the phone's gallery
        recorder.findViewById(R.id.video_record_action).performClick();
        Intent gallery = shadowOf(recorder).getNextStartedActivityForResult().intent;
        Uri video = Uri.parse("content://media/external/video/media/7");
        // The recorder reads these 300,000 zero bytes, registered for the content URI, as the
        // picked video.
        byte[] bytes = new byte[300000];
        shadowOf(app.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(bytes));
        shadowOf(recorder).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(video));
        waitFor(recorder::isFinishing);
        shadowOf(step).receiveResult(record.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        step.findViewById(R.id.tv_submit).performClick();
        waitFor(step::isFinishing);
        assertEquals(step.getString(R.string.video_fragment_video_success), ShadowToast.getTextOfLatestToast());
        // The loading dialog may already be gone, so all dialogs shown are searched for one whose
        // bar reached 100.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog2
                && ((ProgressBar) d.findViewById(R.id.view_loading2_progress)).getProgress() == 100));
        assertTrue(homeStatus().dataing.isMediaFinish);
        assertEquals(1, MediaRecord.count(MediaRecord.class));
    }
}
