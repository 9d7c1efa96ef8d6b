// Stand-in for the TV focus UI widget library (outside library): the area, in the view's own
// coordinates, around which the focus frame is drawn.
package com.yunos.tv.dmode.app.widget.focus.params;

import android.graphics.Rect;

public class FocusRectParams {
    private final Rect mRect;

    public FocusRectParams(Rect rect) {
        mRect = new Rect(rect);
    }

    public Rect focusRect() {
        return new Rect(mRect);
    }
}
