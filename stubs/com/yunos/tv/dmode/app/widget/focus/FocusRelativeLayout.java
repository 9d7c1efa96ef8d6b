// Stand-in for the TV focus UI widget library (outside library): a RelativeLayout that can be
// focused as one item; it carries focus animation settings and tells FocusPositionManager where to
// draw the focus frame.
package com.yunos.tv.dmode.app.widget.focus;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.yunos.tv.dmode.app.widget.focus.params.FocusRectParams;
import com.yunos.tv.dmode.app.widget.focus.params.Params;

public class FocusRelativeLayout extends RelativeLayout {
    protected Params mParams;

    public FocusRelativeLayout(Context context) {
        super(context);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FocusRectParams getFocusParams() {
        Rect rect = new Rect();
        getDrawingRect(rect);
        return new FocusRectParams(rect);
    }
}
