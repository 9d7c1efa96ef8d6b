// Stand-in for the TV focus UI widget library (outside library): the animation settings of a focus
// layout (scale, focus frame and alpha steps).
package com.yunos.tv.dmode.app.widget.focus.params;

import android.view.animation.Interpolator;

public class Params {
    public Params(float scaleX, float scaleY, int scaleFrameRate, Interpolator scaleInterpolator,
            boolean focusFrameChange, int focusFrameRate, Interpolator focusInterpolator,
            int alphaFrameRate, float fromAlpha, float toAlpha, Interpolator alphaInterpolator) {
    }
}
