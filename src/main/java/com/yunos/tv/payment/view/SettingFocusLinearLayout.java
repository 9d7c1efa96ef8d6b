/*
 * Extends the focus-aware linear layout so that every constructor replaces the inherited mParams
 * with one fixed Params built from constants. It reports isScale as true. Its getFocusParams only
 * defers to the parent, so focus rectangles come unchanged from FocusLinearLayout.
 */
package com.yunos.tv.payment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.yunos.tv.dmode.app.widget.Interpolator.AccelerateDecelerateFrameInterpolator;
import com.yunos.tv.dmode.app.widget.focus.FocusLinearLayout;
import com.yunos.tv.dmode.app.widget.focus.params.FocusRectParams;
import com.yunos.tv.dmode.app.widget.focus.params.Params;

public class SettingFocusLinearLayout extends FocusLinearLayout{
    /**
     * All three constants equal 1 and fill the third, sixth and eighth Params arguments by
     * position.
     */
    private static final int SCALE_FRAME_RATE = 1;
    private static final int FOCUS_FRAME_RATE = 1;
    private static final int ALPHA_FRAME_RATE = 1;

    public SettingFocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettingFocusLinearLayout();
    }

    public SettingFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettingFocusLinearLayout();
    }

    public SettingFocusLinearLayout(Context context) {
        super(context);
        initSettingFocusLinearLayout();
    }

    /**
     * Runs after super in each constructor, so it overwrites whatever mParams the parent
     * constructor set; each layout gets its own interpolator instances.
     */
    void initSettingFocusLinearLayout() {
        mParams = new Params(1.0F, 1.0F, SCALE_FRAME_RATE, null,true, FOCUS_FRAME_RATE, new AccelerateDecelerateFrameInterpolator(), ALPHA_FRAME_RATE, 0.0F, 1.0F, new LinearInterpolator());
    }

    public boolean isScale() {
        return true;
    }

    @Override
    public FocusRectParams getFocusParams() {
        return super.getFocusParams();
    }
}
