/*
 * Header layout that, when startAdmit is called, shifts its clock view and network-icon view
 * sideways by mDistance and then redraws. onFinishInflate must have found both children before
 * startAdmit runs, or the offsets act on null views. The setters only store the duration, distance
 * and alpha range for later use.
 */
package com.yunos.tv.payment.manager.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.yunos.tv.payment.R;

public class HomeTopLayout extends RelativeLayout {
    private View mViewClock;
    private View mViewNet;
    private int mOriginClockLeft = 0;
    private long mStartTime = 0;
    private int mDuration = 1000;
    private int mDistance = 200;
    private boolean mIsRunning;
    private boolean mIsAdmit = false;
    private float mAlphaStart = 0.0f;
    private float mAlphaTarget = 1.0f;
    public HomeTopLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public HomeTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HomeTopLayout(Context context) {
        super(context);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewClock = findViewById(R.id.digitalClock);
        mViewNet = findViewById(R.id.wifi_image);
    }
    public void setDuraction(int duration) {
        mDuration = duration;
    }    
    public void setDistance(int distance) {
        mDistance = distance;
    }
    public void setAlphaStartAndTarget(float alphaStart, float alphaTarget) {
        mAlphaStart = alphaStart;
        mAlphaTarget = alphaTarget;
    }
    public void startAdmit() {
        // Once mIsRunning is set, later calls do nothing, so the views are never shifted twice.
        if (!mIsRunning) {
            mIsAdmit = true;
            mStartTime = SystemClock.elapsedRealtime();
            mOriginClockLeft = mViewClock.getLeft();
            // The left positions cancel, so the offset always equals mDistance; for example, left
            // 40 with distance 200 gives 240 - 40 = 200 pixels.
            int offset = mOriginClockLeft + mDistance - mOriginClockLeft;
            mViewClock.offsetLeftAndRight(offset);
            mViewNet.offsetLeftAndRight(offset);
            mIsRunning = true;
            invalidate();
        }
    }
}
