/*
 * Keeps a per-key SMS countdown going across screens by storing each running countdown's end time
 * in a static map. getTimer swaps in a new SmsCodeTimer bound to the given TextView, and it
 * resumes from the stored end time when that time is still ahead. onFinish and clear drop the end
 * time, so the next request starts a full 60-second count. All map access holds the class lock,
 * the same lock the static synchronized methods take.
 */
package com.evsania.hcreditshort.utils;

import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 key 保存验证码倒计时,离开页面再回来时继续计时
 */
public class CountDownManager {

    private static final long TOTAL = 60000;
    private static final Map<String, SmsCodeTimer> timers = new HashMap<>();
    private static final Map<String, Long> endTimes = new HashMap<>();

    /**
     * 倒计时未结束时返回已开始的剩余计时器,否则返回未开始的新计时器
     */
    public static synchronized SmsCodeTimer getTimer(TextView view, final String key) {
        SmsCodeTimer old = timers.remove(key);
        if (old != null) {
            old.cancel();
        }
        // With no stored end, getEndTime gives 0 and left is negative. For example, if the
        // countdown started at T (end T+60000) and the screen reopens at T+20000, left is 40000
        // and the timer starts at once from 40 s.
        long left = getEndTime(key) - System.currentTimeMillis();
        boolean running = left > 0;
        SmsCodeTimer timer = new SmsCodeTimer(running ? left : TOTAL, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                synchronized (CountDownManager.class) {
                    // Only the first tick writes, so the end time stays fixed and drift in later
                    // ticks cannot move it.
                    if (!endTimes.containsKey(key)) {
                        endTimes.put(key, System.currentTimeMillis() + millisUntilFinished);
                    }
                }
                super.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                synchronized (CountDownManager.class) {
                    endTimes.remove(key);
                }
                super.onFinish();
            }
        };
        timer.setTextView(view);
        timers.put(key, timer);
        // A fresh timer is returned unstarted. The caller must start it, and its first tick then
        // records the end time.
        if (running) {
            timer.start();
        }
        return timer;
    }

    public static synchronized void clear(String key) {
        SmsCodeTimer timer = timers.remove(key);
        if (timer != null) {
            timer.cancel();
        }
        endTimes.remove(key);
    }

    public static synchronized long getEndTime(String key) {
        Long end = endTimes.get(key);
        return end == null ? 0 : end;
    }
}
