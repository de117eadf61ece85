package com.dalnoren.xiaoqu.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 获取验证码的倒计时按钮
 * startTiming counts down from 60 once a second, showing "60s", "59s", ..., and takes no clicks
 * meanwhile; at the end, or on stopTiming, it shows its original text again and is clickable.
 */
public class TimingView extends TextView {

    private static final int TOTAL_SECONDS = 60;

    private Handler mHandler = new Handler();
    private CharSequence mOriginalText;
    private int mSeconds;
    private boolean isTiming = false;

    private Runnable mTimingRunnable = new Runnable() {
        @Override
        public void run() {
            mSeconds--;
            if (mSeconds <= 0) {
                stopTiming();
            } else {
                setText(mSeconds + "s");
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public TimingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 开始倒计时
     */
    public void startTiming() {
        if (!isTiming) {
            mOriginalText = getText();
        }
        isTiming = true;
        mHandler.removeCallbacks(mTimingRunnable);
        mSeconds = TOTAL_SECONDS;
        setText(mSeconds + "s");
        setEnabled(false);
        setClickable(false);
        mHandler.postDelayed(mTimingRunnable, 1000);
    }

    /**
     * 结束倒计时，恢复原来的文字和点击
     */
    public void stopTiming() {
        mHandler.removeCallbacks(mTimingRunnable);
        if (isTiming) {
            isTiming = false;
            setText(mOriginalText);
        }
        setEnabled(true);
        setClickable(true);
    }
}
