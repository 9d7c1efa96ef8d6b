/*
 * Extends the focus-aware relative layout with the same fixed Params as the linear variant, set in
 * every constructor after super. It differs only in reporting isScale as false.
 */
package com.yunos.tv.payment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.yunos.tv.dmode.app.widget.Interpolator.AccelerateDecelerateFrameInterpolator;
import com.yunos.tv.dmode.app.widget.focus.FocusRelativeLayout;
import com.yunos.tv.dmode.app.widget.focus.params.Params;

public class SettingFocusRelativeLayout extends FocusRelativeLayout{
    private static final int SCALE_FRAME_RATE = 1;
    private static final int FOCUS_FRAME_RATE = 1;
    private static final int ALPHA_FRAME_RATE = 1;

    public SettingFocusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettingFocusRelativeLayout();
    }

    public SettingFocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettingFocusRelativeLayout();
    }

    public SettingFocusRelativeLayout(Context context) {
        super(context);
        initSettingFocusRelativeLayout();
    }

    /**
     * Runs after the parent constructor, so this Params replaces any the parent assigned. The
     * argument list matches the linear layout's, keeping both layouts' focus animation alike.
     */
    void initSettingFocusRelativeLayout() {
        mParams = new Params(1.0F, 1.0F, SCALE_FRAME_RATE, null,true, FOCUS_FRAME_RATE, new AccelerateDecelerateFrameInterpolator(), ALPHA_FRAME_RATE, 0.0F, 1.0F, new LinearInterpolator());
    }

    /**
     * Constant false, unlike the linear variant's true; callers checking isScale treat this layout
     * as not scaling.
     */
    public boolean isScale() {
        return false;
    }
}
