/*
 * Turns a vertical LinearLayout into a pager that shows one page at a time. onMeasure gives every
 * non-GONE child the layout's full height and records that height in mPageHeight. onLayout stacks
 * the children one mPageHeight apart, and both page-change paths scroll by multiples of
 * mPageHeight, so a measure pass must run before page offsets mean anything. scrollToPage hands an
 * animation to the Scroller, and computeScroll advances it frame by frame. onLayout snaps to the
 * current page only when no animation is running.
 */
package com.yunos.tv.payment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A vertical pager: every child that is not GONE is one page as tall as this layout (the
 * screen), stacked top to bottom; page 0 is the top one. The layout shows one page at a time.
 */
public class VerticalLinearLayout extends LinearLayout {

    /**
     * The animation length in milliseconds, passed to Scroller.startScroll.
     */
    private static final int SCROLL_DURATION = 300;

    private Scroller mScroller;
    private int mCurrentPage = 0;
    private int mPageHeight = 0;

    public VerticalLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED height carries no usable size, so the display height stands in as the
        // page height.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().heightPixels
                : MeasureSpec.getSize(heightMeasureSpec);
        mPageHeight = height;

        // Each child gets exactly the page height less the vertical padding, clamped at 0; for
        // example, a height of 1080 with 20 px padding above and below gives 1040.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            child.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            // The next child starts one page height lower, not one child height lower, so page i
            // sits at paddingTop + i * mPageHeight and matches scroll offset i * mPageHeight (page
            // 2 at 2160 when the height is 1080).
            top += mPageHeight;
        }

        // If children were removed or set to GONE, the current page is pulled back to the last
        // page that remains; with no pages it becomes 0.
        if (mCurrentPage >= getPageCount()) {
            mCurrentPage = Math.max(0, getPageCount() - 1);
        }
        // A running animation is left alone; when idle, the scroll is re-snapped so that a changed
        // page height keeps the current page aligned.
        if (mScroller.isFinished()) {
            scrollTo(0, mCurrentPage * mPageHeight);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs, and postInvalidate asks for
        // another frame, which calls computeScroll again until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Counts only non-GONE children, the same ones onLayout positions as pages.
     */
    private int getPageCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    private void scrollToPage(int page) {
        mCurrentPage = page;
        // dy is measured from the present scroll position, so a page change made mid-animation
        // continues from where the view is; for example, scrollY 500 toward page 1 at height 1080
        // gives dy 580.
        int dy = page * mPageHeight - getScrollY();
        // Stops any earlier animation so its remaining frames do not fight the new one.
        mScroller.forceFinished(true);
        mScroller.startScroll(0, getScrollY(), 0, dy, SCROLL_DURATION);
        invalidate();
    }

    /**
     * Scrolls down one page; false when this is the last page.
     */
    public boolean scrollToNextPage() {
        if (mCurrentPage + 1 >= getPageCount()) {
            return false;
        }
        scrollToPage(mCurrentPage + 1);
        return true;
    }

    /**
     * Scrolls up one page; false when this is the first page.
     */
    public boolean scrollToPrePage() {
        if (mCurrentPage <= 0) {
            return false;
        }
        scrollToPage(mCurrentPage - 1);
        return true;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Shows the page at once, without scrolling.
     */
    public void setPage(int page) {
        // Only the lower bound is clamped here; a page past the end is pulled back to the last
        // page when onLayout runs for the requested layout, and because the Scroller is finished
        // it snaps there.
        mCurrentPage = Math.max(0, page);
        mScroller.forceFinished(true);
        scrollTo(0, mCurrentPage * mPageHeight);
        requestLayout();
    }
}
