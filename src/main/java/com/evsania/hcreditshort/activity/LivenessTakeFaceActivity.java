/*
 * Runs the face liveness capture on top of LivenessDetectionMainActivity and reports the outcome
 * through AppState.faceResult before closing with an opType. Detection starts only after the base
 * reports a successful initialization. When the verify callback fires, FaceVerifyTask reads the
 * detection frames off the main thread, stores a FaceResult and closes with opType 2. An
 * initialization failure stores a failed result and closes with opType 0, the back button closes
 * with 3, and onStop finishes the screen, so leaving it ends the capture.
 */
package com.evsania.hcreditshort.activity;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype.LivenessDetectionFrames;
import com.oliveapp.face.livenessdetectorsdk.livenessdetector.datatype.OliveappFaceInfo;
import com.oliveapp.libcommon.utility.LogUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.model.FaceResult;
import com.evsania.hcreditshort.utils.AppState;
import com.evsania.hcreditshort.utils.DeviceUtils;
import com.evsania.hcreditshort.utils.MIUIUtils;
import com.evsania.hcreditshort.utils.NavigationUtils;
import com.evsania.hcreditshort.view.LoadingDialog;

public class LivenessTakeFaceActivity extends LivenessDetectionMainActivity implements View.OnClickListener{
    public static final String TAG = LivenessTakeFaceActivity.class.getSimpleName();
    private LoadingDialog progressDialog;
    private ImageView backButton;
    private TextView stepButton;
    /**
     * Holds the verification bytes from the last FaceVerifyTask that found frames; this is the
     * same array placed in its FaceResult.
     */
    private byte[] verificationData;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Example: OR adds only the translucent-status bit to the window flags, and AND with its
        // complement clears only that bit, leaving the other flags unchanged.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    protected void setStatusBarStyle() {
        // Translucent status and tinting apply only on API 19 and later; Oppo devices get a fixed
        // tint colour and the rest get the transparent colour resource.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // 设置透明
            setTranslucentStatus(true);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            if(DeviceUtils.isOppo()) {
                tintManager.setTintColor(Color.parseColor("#B9B9B9"));
            } else {
                tintManager.setTintColor(getResources().getColor(R.color.color_transparent));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarStyle();
        // Dark status bar icons are set through vendor-specific calls on MIUI and Meizu.
        if (MIUIUtils.isMIUI()) {
            NavigationUtils.setMiuiStatusBarDarkMode(true, this);
        }
        if (DeviceUtils.isMeizu()) {
            NavigationUtils.setMeizuStatusBarDarkMode(true, this);
        }
        backButton = (ImageView) findViewById(R.id.header_back);
        backButton.setOnClickListener(this);
        stepButton = (TextView) findViewById(R.id.header_step);
        stepButton.setOnClickListener(this);
        // Step prompts start switched on, matching the selected state the step button starts in.
        stepButton.setSelected(true);

        setVerifyCallback(new LivenessDetectionMainActivity.VerifyCallback() {
            @Override
            public void verfiyCompleted() {
                new FaceVerifyTask().execute();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finishWithOpType(3);
                break;
            case R.id.header_step:
                // Each tap flips both the button state and stepPromptEnabled, then sends message
                // 520 to mainHandler once the flag is changed.
                if(stepButton.isSelected()) {
                    stepButton.setSelected(false);
                    stepPromptEnabled = false;
                } else {
                    stepButton.setSelected(true);
                    stepPromptEnabled = true;
                }
                mainHandler.sendEmptyMessage(520);
                break;
        }
    }

    @Override
    public void onLivenessSuccess(LivenessDetectionFrames frames, OliveappFaceInfo faceInfo) {
        LogUtil.e(TAG, "[JUMP] onLivenessSuccess old");
    }

    @Override
    public void onLivenessSuccess(OliveappFaceInfo faceInfo) {
        // Calls the base two-argument handler directly with null frames; because the call goes
        // through super, this class's own two-argument override is not reached.
        super.onLivenessSuccess(null, faceInfo);

        LogUtil.e(TAG, "[JUMP] onLivenessSuccess new");
    }

    @Override
    public void onInitializeFail(Throwable e) {
        super.onInitializeFail(e);
        LogUtil.e(TAG, "无法初始化活体检测...", e);
        Toast.makeText(this, "无法初始化活体检测", Toast.LENGTH_LONG).show();
        // A failed result is stored before closing, so AppState.faceResult reflects this attempt
        // rather than keeping an earlier value.
        AppState.faceResult = new FaceResult(false, null);
        finishWithOpType(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dropped on pause, so a later FaceVerifyTask builds a new one.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        stopDetection();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on stop means that leaving this screen ends the capture instead of resuming it
        // later.
        finish();
    }

    @Override
    public void onInitializeSucc() {
        super.onInitializeSucc();
        // Detection starts only once the base reports that the detector is ready.
        startDetection();
    }

    @Override
    public void onLivenessFail(int type, LivenessDetectionFrames frames) {
        super.onLivenessFail(type, frames);
    }

    private class FaceVerifyTask extends AsyncTask<Void, Void, FaceResult> {
        @Override
        protected FaceResult doInBackground(Void... params) {
            LivenessDetectionFrames detectionFrames = getDetectionFrames();
            FaceResult faceResult = null;
            // No frames gives a failed result; otherwise the verification bytes are kept in the
            // field and the result is marked as successful.
            if(detectionFrames == null) {
                faceResult = new FaceResult(false, null);
            } else {
                verificationData = detectionFrames.verificationData;
                faceResult = new FaceResult(true, verificationData);
            }
            return faceResult;
        }

        @Override
        protected void onPreExecute() {
            // Built once and kept until onPause discards it; touching outside the dialog does not
            // close it.
            if(progressDialog == null) {
                progressDialog = new LoadingDialog(LivenessTakeFaceActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle("正在处理...");
            }
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(FaceResult faceResult) {
            onVerifyResult(faceResult);
        }

        protected void onVerifyResult(FaceResult faceResult) {
            // The result is stored and the screen closes with opType 2 whether or not frames were
            // found, so the success flag in FaceResult carries the outcome.
            AppState.faceResult = faceResult;
            finishWithOpType(2);
        }
    }
}
