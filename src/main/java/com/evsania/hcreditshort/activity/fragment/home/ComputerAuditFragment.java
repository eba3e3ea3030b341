/*
 * Shows a timed review screen with a progress bar and a frame animation. On the first view build
 * it sets a shared flag and starts a countdown that ticks once per second. The countdown length
 * comes from an end time that CountDownManager keeps under "computer_audit_time", so reopening the
 * screen resumes the same deadline; without a usable one it runs 30 seconds. When the countdown
 * ends it fills the bar, clears that end time and navigates home with code 8. Lifecycle callbacks
 * stop and restart the animation.
 */
package com.evsania.hcreditshort.activity.fragment.home;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsania.hcreditshort.R;
import com.evsania.hcreditshort.platform.base.config.SharedPrefs;
import com.evsania.hcreditshort.platform.util.Logger;
import com.evsania.hcreditshort.utils.CountDownManager;
import com.evsania.hcreditshort.utils.NavigationUtils;

import java.text.NumberFormat;

/**
 * description:电脑审核页面
 */
public class ComputerAuditFragment extends BaseHomeFragment {

    private String TAG = "ComputerAuditFragment";

    private Activity activity;
    private View rootView;
    private ProgressBar progressBar;
    private TextView progressText;
    private ImageView waitAnimationView;
    private AnimationDrawable waitAnimation;
    private AuditTimer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and then cached. A later call detaches the cached view from
        // its old parent so it can be returned again, and no second countdown starts.
        if (rootView == null) {
            activity = getActivity();
            rootView = activity.getLayoutInflater().inflate(R.layout.fragment_computer_audit, null);
            initViews();
            startAudit();
        } else {
            ViewGroup vp = (ViewGroup) rootView.getParent();
            if (vp != null) {
                vp.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (waitAnimation != null) {
            waitAnimation.stop();
        }
        // A card left for another tab comes back as this same instance and keeps counting; a
        // closed screen stops the countdown, which would else navigate from it.
        if (timer != null && activity.isFinishing()) {
            timer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the animation stops while the fragment is hidden; the countdown keeps running
        // through pauses, and onResume restarts the animation.
        if (waitAnimation != null) {
            waitAnimation.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (waitAnimation != null) {
            waitAnimation.start();
        }
    }

    private void initViews() {
        // 滚动条
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progressbar);
        progressBar.setProgress(0);
        // A max of 120 matches onTick, which adds 4 steps for each elapsed second of a 30-second
        // run.
        progressBar.setMax(120);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);

        waitAnimationView = (ImageView) rootView.findViewById(R.id.iv_wait_animation);
    }

    private void startAudit() {
        SharedPrefs.put("is_show_computer_audit_fragment", true);
        // 剩余时间 = 截止时间 - 当前时间
        long remainingTime = CountDownManager.getEndTime("computer_audit_time") - System.currentTimeMillis();
        // A remaining time of zero or less falls back to a fresh 30-second run.
        if (remainingTime > 0) {
            timer = new AuditTimer(remainingTime, 1000);
        } else {
            timer = new AuditTimer(30000, 1000);
        }
        timer.start();
        // 开启动画
        waitAnimation = (AnimationDrawable) waitAnimationView.getDrawable();
        waitAnimation.start();
        dismissLoadingDialog();
    }

    /**
     * 计时器
     */
    private class AuditTimer extends CountDownTimer {

        /**
         * @param millisInFuture    倒计时总时间（millisInFuture）
         * @param countDownInterval 间隔时间（countDownInterval）
         */
        public AuditTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // 计时器完成
            progressText.setText("100%");
            // The bar and text are forced to full here because the last onTick can fire up to a
            // second before the end, leaving them short of 100%.
            progressBar.setProgress(progressBar.getMax());
            CountDownManager.clear("computer_audit_time");
            NavigationUtils.navigateHome(activity, 8);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 每隔countDownInterval毫秒会回调一次onTick()方法
            int second = (int) (millisUntilFinished / 1000);
            Logger.debug(TAG, "剩余" + second + "秒");
            // 进度
            int progress = (30 - second) * 4;
            // 计算百分比
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            String result = numberFormat.format((float) progress / 120 * 100);
            progressText.setText(result + "%");
            progressBar.setProgress(progress);
        }
    }

}
