// Stand-in for the TV focus UI widget library (outside library): a TV alert dialog built in code,
// showing a title and one positive button; the button calls its listener with
// (dialog, BUTTON_POSITIVE) and leaves dismissing to the listener.
package com.yunos.tv.dmode.app.widget.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TvAlertDialog extends Dialog {
    private Button mPositiveButton;

    public TvAlertDialog(Context context) {
        super(context);
    }

    /** The positive button (BUTTON_POSITIVE), or null; for tests, as AlertDialog.getButton. */
    public Button getButton(int which) {
        return which == DialogInterface.BUTTON_POSITIVE ? mPositiveButton : null;
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public TvAlertDialog create() {
            final TvAlertDialog dialog = new TvAlertDialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int padding = (int) (24 * mContext.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(padding, padding, padding, padding);

            TextView title = new TextView(mContext);
            title.setText(mTitle);
            title.setGravity(Gravity.CENTER);
            root.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if (mPositiveText != null) {
                Button button = new Button(mContext);
                button.setText(mPositiveText);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPositiveListener != null) {
                            mPositiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = padding;
                root.addView(button, lp);
                dialog.mPositiveButton = button;
                button.requestFocus();
            }

            dialog.setContentView(root);
            return dialog;
        }
    }
}
