// Stand-in for the TV focus UI widget library (outside library): a one-line TextView whose text
// scrolls (TextView's own marquee) between startMarquee() and stopMarquee(), and is cut with an
// ellipsis otherwise.
package com.yunos.tv.dmode.app.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setMarqueeRepeatLimit(-1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    // TextView has protected startMarquee()/stopMarquee() of its own, which these override; it
    // calls them on every new layout and selection change to run or halt the scrolling. Calls
    // from TextView itself keep that meaning; only the app's calls switch the marquee on or off.

    @Override
    public void startMarquee() {
        if (!isCalledByTextView()) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // TextView runs its marquee while the view is selected.
            setSelected(true);
        }
        super.startMarquee();
    }

    @Override
    public void stopMarquee() {
        if (!isCalledByTextView()) {
            setSelected(false);
            setEllipsize(TextUtils.TruncateAt.END);
        }
        super.stopMarquee();
    }

    private static boolean isCalledByTextView() {
        // [0] this method, [1] startMarquee/stopMarquee, [2] their caller
        StackTraceElement[] trace = new Throwable().getStackTrace();
        return trace.length > 2 && TextView.class.getName().equals(trace[2].getClassName());
    }
}
