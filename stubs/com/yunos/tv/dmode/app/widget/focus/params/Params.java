// Stand-in for the TV focus UI widget library (outside library): the animation settings of a focus
// layout (scale, focus frame and alpha steps), kept as given.
package com.yunos.tv.dmode.app.widget.focus.params;

import android.view.animation.Interpolator;

public class Params {
    public final float mScaleX;
    public final float mScaleY;
    public final int mScaleFrameRate;
    public final Interpolator mScaleInterpolator;
    public final boolean mFocusFrameChange;
    public final int mFocusFrameRate;
    public final Interpolator mFocusInterpolator;
    public final int mAlphaFrameRate;
    public final float mFromAlpha;
    public final float mToAlpha;
    public final Interpolator mAlphaInterpolator;

    public Params(float scaleX, float scaleY, int scaleFrameRate, Interpolator scaleInterpolator,
            boolean focusFrameChange, int focusFrameRate, Interpolator focusInterpolator,
            int alphaFrameRate, float fromAlpha, float toAlpha, Interpolator alphaInterpolator) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        mScaleFrameRate = scaleFrameRate;
        mScaleInterpolator = scaleInterpolator;
        mFocusFrameChange = focusFrameChange;
        mFocusFrameRate = focusFrameRate;
        mFocusInterpolator = focusInterpolator;
        mAlphaFrameRate = alphaFrameRate;
        mFromAlpha = fromAlpha;
        mToAlpha = toAlpha;
        mAlphaInterpolator = alphaInterpolator;
    }
}
