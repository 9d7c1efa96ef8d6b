/*
 * GridView fixed at three columns that turns selection moves and focus changes into calls on one
 * FocusItemSelectedListener. It remembers the last selected view and position. When selection
 * moves, the old item is first reported with hasFocus false, then the new one with the grid's
 * focus state. onFocusChanged reports the current selection again with the focus gained or lost.
 */
package com.yunos.tv.childlock.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * The 3-column keypad. A FocusItemSelectedListener hears every selection move and the grid's own
 * focus changes, with hasFocus telling whether the item is to be shown as selected.
 */
public class KeyGridView extends GridView {

    public interface FocusItemSelectedListener {
        void onItemSelected(View itemView, int position, boolean hasFocus, View parent);
    }

    private FocusItemSelectedListener mFocusItemSelectedListener = null;

    private View mLastSelectedView = null;

    private int mLastSelectedPosition = INVALID_POSITION;

    public KeyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setNumColumns(3);
    }

    /**
     * Overloads rather than overrides the AdapterView setter; passing a plain
     * OnItemSelectedListener to the inherited method would replace this bridging listener.
     */
    public void setOnItemSelectedListener(FocusItemSelectedListener listener) {
        mFocusItemSelectedListener = listener;
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When the same view is selected again, it is not reported as deselected first, so
                // it gets only one call.
                if (mLastSelectedView != null && mLastSelectedView != view) {
                    notifySelected(mLastSelectedView, mLastSelectedPosition, false);
                }
                mLastSelectedView = view;
                mLastSelectedPosition = position;
                // hasFocus() is the grid's own, so selection moves while focus is elsewhere are
                // reported as not focused.
                notifySelected(view, position, hasFocus());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (mLastSelectedView != null) {
                    notifySelected(mLastSelectedView, mLastSelectedPosition, false);
                    mLastSelectedView = null;
                    mLastSelectedPosition = INVALID_POSITION;
                }
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // With no selected item there is nothing to notify, and the remembered selection is left
        // unchanged.
        View selected = getSelectedView();
        if (selected != null) {
            mLastSelectedView = selected;
            mLastSelectedPosition = getSelectedItemPosition();
            notifySelected(selected, getSelectedItemPosition(), gainFocus);
        }
    }

    private void notifySelected(View itemView, int position, boolean hasFocus) {
        if (mFocusItemSelectedListener != null) {
            mFocusItemSelectedListener.onItemSelected(itemView, position, hasFocus, this);
        }
    }
}
