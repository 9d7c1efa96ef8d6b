// Stand-in for the TV focus UI widget library (outside library): a focusable, clickable TextView.
// With setFocusBackground(true) the FocusPositionManager draws the focus frame behind its text
// (as a background) instead of over it.
package com.yunos.tv.dmode.app.widget.focus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FocusTextView extends TextView {
    private boolean mFocusBackground = false;

    public FocusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setClickable(true);
    }

    public void setFocusBackground(boolean focusBackground) {
        mFocusBackground = focusBackground;
        invalidate();
    }

    public boolean isFocusBackground() {
        return mFocusBackground;
    }
}
