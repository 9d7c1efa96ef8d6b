// Stand-in for the TV focus UI widget library (outside library): the root of a focus screen. It
// gives focus to its children rather than taking it, and draws its selector (the focus frame)
// around whichever descendant has focus, redrawing whenever focus moves in the window.
package com.yunos.tv.dmode.app.widget.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FocusPositionManager extends FrameLayout {
    private StaticFocusDrawable mSelector;
    private final Rect mFocusRect = new Rect();
    private boolean mLeavingTouchMode;

    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusChangeListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    invalidate();
                }
            };

    public FocusPositionManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // requestFocus() on the root lands on its first focusable child.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setSelector(StaticFocusDrawable selector) {
        mSelector = selector;
        invalidate();
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // A focus screen is driven by keys: leave touch mode, where views that are focusable only
        // for keys cannot take focus. requestFocusFromTouch comes back here; a window that stays
        // in touch mode (or none yet) gets the plain request.
        if (isInTouchMode() && !mLeavingTouchMode) {
            mLeavingTouchMode = true;
            try {
                return requestFocusFromTouch();
            } finally {
                mLeavingTouchMode = false;
            }
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusChangeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View focused = findFocus();
        boolean drawFrame = mSelector != null && focused != null && focused != this;
        boolean behind = false;
        if (drawFrame) {
            mFocusRect.set(getFocusRect(focused));
            offsetDescendantRectToMyCoords(focused, mFocusRect);
            behind = focused instanceof FocusTextView && ((FocusTextView) focused).isFocusBackground();
        }
        if (drawFrame && behind) {
            mSelector.draw(canvas, mFocusRect);
        }
        super.dispatchDraw(canvas);
        if (drawFrame && !behind) {
            mSelector.draw(canvas, mFocusRect);
        }
    }

    private static Rect getFocusRect(View focused) {
        if (focused instanceof FocusLinearLayout) {
            return ((FocusLinearLayout) focused).getFocusParams().focusRect();
        }
        if (focused instanceof FocusRelativeLayout) {
            return ((FocusRelativeLayout) focused).getFocusParams().focusRect();
        }
        Rect rect = new Rect();
        focused.getDrawingRect(rect);
        return rect;
    }
}
