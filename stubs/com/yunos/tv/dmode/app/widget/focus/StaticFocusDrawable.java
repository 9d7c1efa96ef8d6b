// Stand-in for the TV focus UI widget library (outside library): a focus frame that does not move
// or animate; the wrapped drawable is drawn around the focused area, spread by its own padding
// (a nine-patch frame's padding puts the frame outside the area).
package com.yunos.tv.dmode.app.widget.focus;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class StaticFocusDrawable {
    private final Drawable mDrawable;
    private final Rect mPadding = new Rect();

    public StaticFocusDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    void draw(Canvas canvas, Rect focusRect) {
        if (mDrawable == null) {
            return;
        }
        mPadding.setEmpty();
        mDrawable.getPadding(mPadding);
        mDrawable.setBounds(focusRect.left - mPadding.left, focusRect.top - mPadding.top,
                focusRect.right + mPadding.right, focusRect.bottom + mPadding.bottom);
        mDrawable.draw(canvas);
    }
}
