/*
 * Counts down to a stored end time by re-posting a tick on the main thread. Each tick rewrites the
 * seconds left until the time runs out. The end time is static, so all TimeButton instances share
 * one countdown, and it outlives any single view.
 */
package com.cyridor.app.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码的倒计时按钮：startCount后不可点击并显示剩余秒数，到时或stopCount后恢复
 */
public class TimeButton extends Button {
    // 倒计时结束的时刻，界面重建(onCreate)时据此继续计时
    private static long countEndTime;

    /**
     * Default is 60 seconds; setLenght affects only the next startCount.
     */
    private long length = 60 * 1000L;
    private String textBefore = "获取验证码";
    private String textAfter = "秒后重新获取";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = countEndTime - System.currentTimeMillis();
            if (left <= 0) {
                stopCount();
                return;
            }
            // Rounds up, so 59,500 ms left shows 60.
            setText((left + 999) / 1000 + textAfter);
            // Waits until the next whole second: 59,500 ms left waits 500 ms and 59,000 ms waits
            // 1000, so each tick lands where the shown number drops.
            handler.postDelayed(this, (left - 1) % 1000 + 1);
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeButton setTextBefore(String textBefore) {
        this.textBefore = textBefore;
        setText(textBefore);
        return this;
    }

    public TimeButton setTextAfter(String textAfter) {
        this.textAfter = textAfter;
        return this;
    }

    public TimeButton setLenght(long length) {
        this.length = length;
        return this;
    }

    public void startCount() {
        countEndTime = System.currentTimeMillis() + length;
        setEnabled(false);
        // Dropping any pending tick keeps just one chain running.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stopCount() {
        handler.removeCallbacks(tick);
        countEndTime = 0;
        setEnabled(true);
        setText(textBefore);
    }

    /**
     * 上次界面销毁时仍在倒计时，则继续
     */
    public void onCreate(Bundle savedInstanceState) {
        if (countEndTime > System.currentTimeMillis()) {
            setEnabled(false);
            tick.run();
        }
    }

    public void onDestroy() {
        // Removes the pending tick so the handler stops updating this view. countEndTime is kept
        // for the next onCreate.
        handler.removeCallbacks(tick);
    }
}
