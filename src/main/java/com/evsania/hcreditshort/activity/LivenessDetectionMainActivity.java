/*
 * Drives one face-photo capture. onCreate chooses camera or picker mode, initializeOnce reports
 * readiness a single time, and a subclass then calls startDetection. A taken or picked photo
 * passes through onPhoto, which stores it as detectionFrames, stops detection and calls
 * onLivenessSuccess so the VerifyCallback can read getDetectionFrames. Three flags carry the
 * state: initialized guards the ready report, detecting gates the capture button and picking holds
 * back finish while the picker is open. onLivenessFail leaves detection running so the user can
 * try again.
 */
package com.evsania.hcreditshort.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.util.ListUtils;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.view.CameraSurfacePreview;
import com.evsania.hcreditshort.view.CameraSurfaceVideoPreview;
import com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype.OliveappFaceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 活体检测: with a camera the user takes a face photo through the preview; without one (or when
 * it cannot be opened) the user gives a photo through an ACTION_GET_CONTENT pick. The photo, as
 * JPEG bytes, becomes the frames' verificationData. Initialisation reports onInitializeSucc; a
 * photo reports onLivenessSuccess and then the VerifyCallback.
 */
public class LivenessDetectionMainActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int MAX_IMAGE_SIZE = 1280;

    public interface VerifyCallback {
        void verfiyCompleted();
    }

    /**
     * Whether the step prompt is shown; message 520 on mainHandler applies it.
     */
    protected boolean stepPromptEnabled = true;

    /**
     * Only message 520 does anything, and it reads stepPromptEnabled at the moment the message is
     * handled.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 520) {
                promptText.setVisibility(stepPromptEnabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private VerifyCallback verifyCallback;
    private LivenessDetectionFrames detectionFrames;
    private CameraSurfacePreview cameraPreview;
    private TextView promptText;
    private TextView captureButton;
    /**
     * initialized makes onInitializeSucc run at most once per activity.
     */
    private boolean initialized;
    /**
     * detecting is true from startDetection until a photo is accepted or stopDetection runs;
     * capture does nothing while it is false.
     */
    private boolean detecting;
    private boolean picking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness_detection);
        promptText = (TextView) findViewById(R.id.liveness_prompt);
        captureButton = (TextView) findViewById(R.id.liveness_capture);
        captureButton.setEnabled(false);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });

        // With a camera, readiness waits for onCameraAvailable; an unusable camera switches to
        // picker mode first and still reports ready.
        if (Camera.getNumberOfCameras() > 0) {
            cameraPreview = new CameraSurfacePreview(this);
            ((FrameLayout) findViewById(R.id.liveness_preview)).addView(cameraPreview);
            cameraPreview.setCreateCallback(new CameraSurfaceVideoPreview.Callback() {
                @Override
                public void onSurfaceCreated() {
                }

                @Override
                public void onCameraAvailable(boolean isAvailable) {
                    if (!isAvailable) {
                        usePickedPictures();
                    }
                    initializeOnce();
                }
            });
        } else {
            usePickedPictures();
            // After onCreate, so subclasses have set up their views and callback.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeOnce();
                }
            });
        }
    }

    private void usePickedPictures() {
        // Drops the preview so later code sees cameraPreview == null, which is how startDetection
        // and capture choose the picker.
        if (cameraPreview != null) {
            ((FrameLayout) findViewById(R.id.liveness_preview)).removeView(cameraPreview);
            cameraPreview = null;
        }
        captureButton.setText(R.string.c_liveness_pick);
    }

    private void initializeOnce() {
        // An activity already finishing gets no ready report, and the flag is set before the call
        // so a nested call cannot repeat it.
        if (!initialized && !isFinishing()) {
            initialized = true;
            onInitializeSucc();
        }
    }

    public void setVerifyCallback(VerifyCallback callback) {
        this.verifyCallback = callback;
    }

    public void onInitializeSucc() {
        promptText.setText(R.string.c_liveness_ready);
    }

    public void onInitializeFail(Throwable e) {
        // Only disables capture; nothing is shown to the user here.
        stopDetection();
    }

    /**
     * Begins a capture: the button takes the photo; without a camera the picker opens at once.
     */
    public void startDetection() {
        detecting = true;
        // Clears any earlier photo, so getDetectionFrames returns null until the new one arrives.
        detectionFrames = null;
        captureButton.setEnabled(true);
        if (cameraPreview != null) {
            promptText.setText(R.string.c_liveness_prompt_camera);
        } else {
            promptText.setText(R.string.c_liveness_prompt_pick);
            pickPicture();
        }
    }

    public void stopDetection() {
        detecting = false;
        captureButton.setEnabled(false);
    }

    public LivenessDetectionFrames getDetectionFrames() {
        return detectionFrames;
    }

    public void onLivenessSuccess(LivenessDetectionFrames frames, OliveappFaceInfo faceInfo) {
        // A null frames argument keeps the photo already stored, so the callback still finds it
        // through getDetectionFrames.
        if (frames != null) {
            detectionFrames = frames;
        }
        if (verifyCallback != null) {
            verifyCallback.verfiyCompleted();
        }
    }

    public void onLivenessSuccess(OliveappFaceInfo faceInfo) {
        // onPhoto stores the frames before calling this, so this overload passes them on
        // unchanged; faceInfo is not used by this class.
        onLivenessSuccess(detectionFrames, faceInfo);
    }

    /**
     * No usable photo: the user may try again.
     */
    public void onLivenessFail(int type, LivenessDetectionFrames frames) {
        // Replaces the stored frames, with null on every failure raised in this class, and
        // re-enables capture.
        detectionFrames = frames;
        Toast.makeText(this, R.string.c_liveness_failed, Toast.LENGTH_SHORT).show();
        detecting = true;
        captureButton.setEnabled(true);
    }

    public void finishWithOpType(int opType) {
        Intent data = new Intent();
        data.putExtra("opType", opType);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * While the picker is in front this screen is stopped, and a subclass that finishes itself in
     * onStop would lose the picked photo, so finish waits for the pick to come back.
     */
    @Override
    public void finish() {
        if (picking) {
            return;
        }
        super.finish();
    }

    private void capture() {
        if (!detecting) {
            return;
        }
        if (cameraPreview == null) {
            pickPicture();
            return;
        }
        // Disabled while the camera works so a second tap cannot start another takePicture; every
        // failure path re-enables it through onLivenessFail.
        captureButton.setEnabled(false);
        try {
            cameraPreview.takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (data == null || data.length == 0) {
                        // The camera preview stops after takePicture, so an empty picture restarts
                        // it before onPhoto reports the failure and the user retries.
                        camera.startPreview();
                    }
                    onPhoto(data);
                }
            });
        } catch (RuntimeException e) {
            Logger.error("LivenessDetection", "takePicture: " + e.getMessage());
            onLivenessFail(1, null);
        }
    }

    private void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Set before the picker starts so that a finish arriving while it is in front is held
            // back.
            picking = true;
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // No camera and nothing to pick a photo with.
            picking = false;
            onInitializeFail(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // Cleared before the result is handled, so code reached from onPhoto may finish the
        // activity.
        picking = false;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            onPhoto(readJpeg(data.getData()));
        } else {
            // Nothing picked: the button picks again.
            promptText.setText(R.string.c_liveness_prompt_pick);
            detecting = true;
            captureButton.setEnabled(true);
        }
    }

    private void onPhoto(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            onLivenessFail(1, null);
            return;
        }
        // Only verificationData is filled: the photo's JPEG bytes.
        LivenessDetectionFrames frames = new LivenessDetectionFrames();
        frames.verificationData = jpeg;
        detectionFrames = frames;
        // Detection stops before the success report, so the button cannot capture a second photo
        // while the callback runs.
        stopDetection();
        onLivenessSuccess(new OliveappFaceInfo());
    }

    /**
     * The picked picture as JPEG bytes, scaled down to at most MAX_IMAGE_SIZE a side; null when
     * it cannot be read or decoded.
     */
    private byte[] readJpeg(Uri uri) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // The whole file is read into memory because BitmapFactory decodes it twice, first for
            // bounds and then for pixels, and a stream cannot be read again.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                raw.write(buffer, 0, n);
            }
            byte[] bytes = raw.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side, divided by it, fits. A 4000x3000
            // picture stops at 4, since 4000/2 = 2000 > 1280 but 4000/4 = 1000, giving about
            // 1000x750. When the bounds pass cannot read the data, outWidth and outHeight are -1
            // and the loop ends at 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Data that BitmapFactory cannot decode yields null, which onPhoto turns into
            // onLivenessFail.
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The bitmap is recycled once compressed, since only the JPEG bytes are returned.
            bitmap.recycle();
            return jpeg.toByteArray();
        } catch (Exception e) {
            Logger.error("LivenessDetection", "read picture: " + e.getMessage());
            return null;
        } finally {
            ListUtils.closeQuietly(in);
        }
    }
}
