// Stand-in for the TV focus UI widget library (outside library): an interpolator for frame
// animations that starts and ends slowly and is fastest in the middle.
package com.yunos.tv.dmode.app.widget.Interpolator;

import android.view.animation.Interpolator;

public class AccelerateDecelerateFrameInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0) + 0.5f;
    }
}
