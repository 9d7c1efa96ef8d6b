/*
 * Fragment for a paged payment screen that labels its neighbouring pages. initArrowView shows the
 * previous and next page names with their arrows and hides either side whose name is null.
 * updatePageInfo replaces both names and reapplies them to the current view, which does nothing
 * before the fragment has a view.
 */
package com.yunos.tv.payment.view;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yunos.tv.payment.R;

/**
 * The lint check for a default constructor is silenced because the page names come in through this
 * two-argument constructor.
 */
@SuppressLint("ValidFragment")
public class PayPageFragment extends Fragment {
    /**
     * Returned by getPageName; nothing in this class assigns it.
     */
    protected String mPageName;
    private String mPrevPageName;
    private String mNextPageName;

    public PayPageFragment(String prevPageName, String nextPageName) {
        mPrevPageName = prevPageName;
        mNextPageName = nextPageName;
    }

    /**
     * Only the outer page views are null-checked; the title and arrow views inside a shown side
     * are looked up and used directly, so they must exist in the same layout.
     */
    protected void initArrowView(View view) {
        if (view != null) {
            LinearLayout pageUpView = (LinearLayout)view.findViewById(R.id.pageUpView);
            if (pageUpView != null) {
                if (mPrevPageName != null) {
                    pageUpView.setVisibility(View.VISIBLE);
                    TextView textView = (TextView)view.findViewById(R.id.pageUpTitle);
                    textView.setText(mPrevPageName);
                    view.findViewById(R.id.pageUpArrow).setVisibility(View.VISIBLE);
                } else {
                    pageUpView.setVisibility(View.GONE);
                }
            }

            LinearLayout pageDownView = (LinearLayout)view.findViewById(R.id.pageDownView);
            if (pageDownView != null) {
                if (mNextPageName != null) {
                    pageDownView.setVisibility(View.VISIBLE);
                    TextView textView = (TextView)view.findViewById(R.id.pageDownTitle);
                    textView.setText(mNextPageName);
                    view.findViewById(R.id.pageDownArrow).setVisibility(View.VISIBLE);
                } else {
                    pageDownView.setVisibility(View.GONE);
                }
            }
        }
    }

    public String getPageName() {
        return mPageName;
    }

    public void updatePageInfo(String prevPageName, String nextPageName) {
        mPrevPageName = prevPageName;
        mNextPageName = nextPageName;
        initArrowView(getView());
    }
}
