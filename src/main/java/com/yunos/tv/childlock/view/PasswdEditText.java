/*
 * Non-focusable TextView that keeps the typed code in a volatile string. onClick appends a digit,
 * onDelete drops the last character and setContentChars replaces the whole code; each clears the
 * error colour and calls refreshText. In cipher mode the text shows one '*' per character, so
 * "1234" appears as "****". setError turns the text red until the next edit, and setErrorFrame
 * draws a red stroke inside the view's bounds in onDraw.
 */
package com.yunos.tv.childlock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The code display above the keypad. It takes no focus: digits come from the keypad through
 * onClick/onDelete. The typed code is kept in a field, so getContentChars may be called from any
 * thread.
 */
public class PasswdEditText extends TextView {

    private static final int ERROR_COLOR = Color.RED;

    private volatile String mContentChars = "";

    private boolean mCipher = false;

    private boolean mError = false;

    private boolean mErrorFrame = false;

    private int mNormalColor;

    private Paint mFramePaint;

    public PasswdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(false);
        setFocusableInTouchMode(false);
        // Captured at init so clearError can restore the layout's colour after setError.
        mNormalColor = getCurrentTextColor();
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(ERROR_COLOR);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // 2 dp in pixels: at density 2.0 this gives a 4 px stroke.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public String getContentChars() {
        return mContentChars;
    }

    public void setContentChars(String chars) {
        // null is stored as empty, so appending and length checks never meet null.
        mContentChars = chars == null ? "" : chars;
        clearError();
        refreshText();
    }

    public void onClick(String digit) {
        // Any string is appended as given; no length limit applies here.
        mContentChars = mContentChars + digit;
        clearError();
        refreshText();
    }

    public void onDelete() {
        // Deleting from empty content leaves it empty.
        if (mContentChars.length() > 0) {
            mContentChars = mContentChars.substring(0, mContentChars.length() - 1);
        }
        clearError();
        refreshText();
    }

    public void setCipher(boolean cipher) {
        mCipher = cipher;
        refreshText();
    }

    /**
     * Wrong-code cue: the text turns red until the next input.
     */
    public void setError() {
        mError = true;
        setTextColor(ERROR_COLOR);
    }

    public void setErrorFrame(boolean needDraw) {
        mErrorFrame = needDraw;
        invalidate();
    }

    private void clearError() {
        if (mError) {
            mError = false;
            setTextColor(mNormalColor);
        }
    }

    private void refreshText() {
        String chars = mContentChars;
        if (mCipher) {
            StringBuilder masked = new StringBuilder();
            for (int i = 0; i < chars.length(); i++) {
                masked.append('*');
            }
            setText(masked.toString());
        } else {
            setText(chars);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mErrorFrame) {
            // A stroke is centred on the rectangle's edge, so insetting by half its width keeps it
            // inside the view: a 4 px stroke gives a 2 px inset. Adding the scroll offsets keeps
            // the frame over the visible area when the text scrolls.
            float inset = mFramePaint.getStrokeWidth() / 2;
            canvas.drawRect(getScrollX() + inset, getScrollY() + inset,
                    getScrollX() + getWidth() - inset, getScrollY() + getHeight() - inset, mFramePaint);
        }
    }
}
