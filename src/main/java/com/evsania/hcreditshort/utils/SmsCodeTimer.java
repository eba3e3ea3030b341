/*
 * Locks the SMS code button during a countdown, showing the remaining seconds on a TextView and
 * disabling it until the timer finishes.
 */
package com.evsania.hcreditshort.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.evsania.hcreditshort.R;

/**
 * 计时器
 */
public class SmsCodeTimer extends CountDownTimer {
    private TextView textView;
    
    public SmsCodeTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    /**
     * Must be called before start(), since both callbacks use textView without a null check.
     */
    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onFinish() {
        //设置状态为可点击状态
        textView.setText(R.string.base_dynamic_code_get);
        textView.setEnabled(true);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        //设置状态为不可点击状态
        int seconds = (int) (millisUntilFinished / 1000);
        textView.setText(seconds+"秒后重试");
        textView.setEnabled(false);
    }
}
