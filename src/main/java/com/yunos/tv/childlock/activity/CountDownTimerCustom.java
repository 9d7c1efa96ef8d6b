package com.yunos.tv.childlock.activity;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 * <p>
 * Example of showing a 30 second countdown in a text field:
 *
 * <pre class="prettyprint">
 * new CountDownTimerCustom(30000, 1000) {
 *
 *     public void onTick(long millisUntilFinished) {
 *         mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
 *     }
 *
 *     public void onFinish() {
 *         mTextField.setText("done!");
 *     }
 *  }.start();
 * </pre>
 * <p>
 * The calls to {@link #onTick(long)} are synchronized to this object so that
 * one call to {@link #onTick(long)} won't ever occur before the previous
 * callback is complete.  This is only relevant when the implementation of
 * {@link #onTick(long)} takes an amount of time to execute that is significant
 * compared to the countdown interval.
 */
public abstract class CountDownTimerCustom {
    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * Remaining millis. The handler overwrites it on every message, so start() after pause()
     * resumes from the value taken at the last message, not from the original total.
     */
    private volatile long mMillisInFuture;

    /**
     * The elapsed realtime at which the countdown ends
     */
    private long mStopTimeInFuture;

    /**
     * @param millisInFuture The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     */
    public CountDownTimerCustom(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
    	// Only drops pending messages. Neither onFinish() nor onPause() is called, and
    	// mMillisInFuture keeps its last value.
    	mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountDownTimerCustom start() {
        // A negative remainder finishes at once without posting a message. Zero still goes through
        // the handler.
        if (mMillisInFuture < 0) {
            onFinish();
        } else {
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }
    
    
    public synchronized final CountDownTimerCustom pause() {
        // Once the countdown has run out the remainder is negative, so pausing then fires
        // onFinish() a second time.
        if (mMillisInFuture < 0) {
            onFinish();
        } else {
            cancel();
            onPause();
        }
        return this;
    }
    
    private static final int MSG = 1;

    
    // handles counting down
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimerCustom.this) {
                // Recomputed from elapsed realtime each time, so late messages do not accumulate
                // drift.
                mMillisInFuture = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (mMillisInFuture < 0) {
                    onFinish();
                } else if (mMillisInFuture < mCountdownInterval) {
                	// Less than one interval left: no tick, just wait out the rest. onFinish()
                	// needs the remainder to be strictly negative.
                	sendMessageDelayed(obtainMessage(MSG), mMillisInFuture);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(mMillisInFuture);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;

                    // If onTick took 2500 ms with a 1000 ms interval, delay goes -1500, then -500,
                    // then 500, so missed ticks are skipped.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();
    
    /**
     * Callback fired when the time is pause.
     */
    public abstract void onPause();
}
