/*
 * Runs a one-shot video capture that ends by finishing with an opType. Camera mode goes
 * startRecording, then stopRecording, then a done layout whose buttons return 1 with the file or 2
 * after deleting it. Any failure to get a camera or start the recorder falls back to pick mode,
 * where the action button opens a video picker and copyPickedVideo returns 1 with the copy.
 * recorder, recording and videoFile are shared between these steps and onPause, which drops a
 * recording in progress.
 */
package com.evsania.hcreditshort.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.net.AppConstants;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.view.CameraSurfacePreview;
import com.evsania.hcreditshort.view.CameraSurfaceVideoPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 视频录制. Records from the camera with a MediaRecorder into AppConstants.StoragePaths.videoDir;
 * without a usable camera or recorder the user picks an existing video instead, which is copied
 * there. The result is RESULT_OK with int "opType": 1 = done (String "videoPath"), 2 = record
 * again, 3 = camera or microphone permission missing, 4 = the recording failed.
 */
public class VideoRecordActivity extends BasicActivity implements View.OnClickListener {

    private static final int REQUEST_PICK_VIDEO = 1;

    private CameraSurfacePreview cameraPreview;
    private MediaRecorder recorder;
    private TextView hintText;
    private TextView actionButton;
    private View doneLayout;
    private File videoFile;
    private boolean recording;
    /**
     * pickMode, once set, is never cleared; from then on the action button only opens the picker.
     */
    private boolean pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        findViewById(R.id.header_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.c_video_record_title);
        hintText = (TextView) findViewById(R.id.video_record_hint);
        actionButton = (TextView) findViewById(R.id.video_record_action);
        actionButton.setOnClickListener(this);
        doneLayout = findViewById(R.id.video_record_done_layout);
        findViewById(R.id.video_record_again).setOnClickListener(this);
        findViewById(R.id.video_record_use).setOnClickListener(this);

        // Without any camera the screen starts directly in pick mode and asks for no permission.
        if (Camera.getNumberOfCameras() == 0) {
            showPickMode();
            return;
        }
        // Permissions are only checked, never requested: with either one missing the activity
        // returns opType 3 at once.
        if (!isGranted(Manifest.permission.CAMERA) || !isGranted(Manifest.permission.RECORD_AUDIO)) {
            finishWithOpType(3, null);
            return;
        }
        cameraPreview = new CameraSurfacePreview(this);
        ((FrameLayout) findViewById(R.id.video_record_preview)).addView(cameraPreview);
        // A camera that turns out unusable after the preview is attached also switches to pick
        // mode.
        cameraPreview.setCreateCallback(new CameraSurfaceVideoPreview.Callback() {
            @Override
            public void onSurfaceCreated() {
            }

            @Override
            public void onCameraAvailable(boolean isAvailable) {
                if (!isAvailable) {
                    showPickMode();
                }
            }
        });
        hintText.setText(R.string.c_video_record_hint);
        actionButton.setText(R.string.c_video_record_start);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header_back) {
            finish();
        } else if (id == R.id.video_record_action) {
            // The one action button picks a video in pick mode and otherwise toggles between
            // starting and stopping a recording.
            if (pickMode) {
                pickVideo();
            } else if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (id == R.id.video_record_again) {
            deleteVideo();
            finishWithOpType(2, null);
        } else if (id == R.id.video_record_use) {
            finishWithOpType(1, videoFile.getAbsolutePath());
        }
    }

    private void showPickMode() {
        pickMode = true;
        // Releases any recorder left from a failed start and hides the done layout so only the
        // pick button stays.
        releaseRecorder();
        hintText.setText(R.string.c_video_pick_hint);
        actionButton.setText(R.string.c_video_pick);
        actionButton.setVisibility(View.VISIBLE);
        doneLayout.setVisibility(View.GONE);
    }

    private File newVideoFile() {
        File dir = new File(AppConstants.StoragePaths.videoDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Names each file by the current millisecond, so successive recordings and copies get
        // separate files in videoDir.
        return new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
    }

    private void startRecording() {
        Camera camera = cameraPreview == null ? null : cameraPreview.getCamera();
        // Without a camera the tap switches to pick mode instead of recording.
        if (camera == null) {
            showPickMode();
            return;
        }
        videoFile = newVideoFile();
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before setCamera, and MediaRecorder requires this order:
            // sources, then profile, output file and preview surface, then prepare and start.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // The recorder cannot run on this device: the user gives a video instead.
            Logger.error("VideoRecordActivity", "recorder: " + e.getMessage());
            // The empty file is deleted, and showPickMode releases the half-set recorder and locks
            // the camera again.
            deleteVideo();
            showPickMode();
            return;
        }
        // recording is set only after start succeeds, so onPause and the next tap treat the
        // recorder as running only when it really is.
        recording = true;
        hintText.setText(R.string.c_video_recording);
        actionButton.setText(R.string.c_video_record_stop);
    }

    private void stopRecording() {
        // Cleared first, so the activity counts as not recording whatever happens below.
        recording = false;
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when nothing was recorded.
            saved = false;
        }
        releaseRecorder();
        // A failed stop, a missing file or an empty file counts as a failed recording: the file is
        // removed and the activity returns opType 4.
        if (!saved || !videoFile.exists() || videoFile.length() == 0) {
            deleteVideo();
            finishWithOpType(4, null);
            return;
        }
        hintText.setText(R.string.c_video_record_done);
        actionButton.setVisibility(View.GONE);
        doneLayout.setVisibility(View.VISIBLE);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset and release free the recorder, then lock gives the camera back to this process
            // for the preview; a failed lock is only logged.
            recorder.reset();
            recorder.release();
            recorder = null;
            Camera camera = cameraPreview == null ? null : cameraPreview.getCamera();
            if (camera != null) {
                try {
                    camera.lock();
                } catch (RuntimeException e) {
                    Logger.warn("VideoRecordActivity", "lock: " + e.getMessage());
                }
            }
        }
    }

    private void deleteVideo() {
        if (videoFile != null) {
            // videoFile is nulled so a second call does nothing.
            videoFile.delete();
            videoFile = null;
        }
    }

    private void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK_VIDEO);
        } catch (ActivityNotFoundException e) {
            // With no app to pick a video, the user only gets a toast and stays in pick mode.
            showToast(getString(R.string.c_video_pick_none));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored; the screen stays in pick mode so the user can tap
        // again.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            copyPickedVideo(data.getData());
        }
    }

    /**
     * Copies the picked video into videoDir off the main thread, then returns it as recorded.
     */
    private void copyPickedVideo(final Uri uri) {
        hintText.setText(R.string.c_video_copying);
        // The button stays disabled during the copy so a second pick cannot start another copy.
        actionButton.setEnabled(false);
        final File target = newVideoFile();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean copied = false;
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getContentResolver().openInputStream(uri);
                    if (in != null) {
                        out = new FileOutputStream(target);
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        copied = true;
                    }
                } catch (Exception e) {
                    Logger.error("VideoRecordActivity", "copy: " + e.getMessage());
                } finally {
                    ListUtils.closeQuietly(in);
                    ListUtils.closeQuietly(out);
                }
                // A copy counts only when the stream opened, every byte was written and the file
                // is non-empty; target.length() is 0 when the file was never created.
                final boolean ok = copied && target.length() > 0;
                // The result goes back to the UI thread before views are touched or the activity
                // is finished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            videoFile = target;
                            finishWithOpType(1, target.getAbsolutePath());
                        } else {
                            // A partial or empty copy is deleted and the pick prompt comes back
                            // for another try.
                            target.delete();
                            actionButton.setEnabled(true);
                            hintText.setText(R.string.c_video_pick_hint);
                            showToast(getString(R.string.c_video_copy_failed));
                        }
                    }
                });
            }
        }).start();
    }

    private void finishWithOpType(int opType, String videoPath) {
        Intent data = new Intent();
        data.putExtra("opType", opType);
        // videoPath is added only when a path is given; every outcome uses RESULT_OK, so callers
        // must read opType.
        if (videoPath != null) {
            data.putExtra("videoPath", videoPath);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving during a recording drops it; the camera goes with the preview surface.
        if (recording) {
            // Unlike stopRecording, a stop failure here is only logged, and the screen goes back
            // to its start state instead of finishing.
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.warn("VideoRecordActivity", "stop: " + e.getMessage());
            }
            releaseRecorder();
            deleteVideo();
            hintText.setText(R.string.c_video_record_hint);
            actionButton.setText(R.string.c_video_record_start);
        }
    }
}
