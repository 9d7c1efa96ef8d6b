/*
 * Shows a frosted-glass alert whose title, message and button texts all come from the Bundle given
 * at construction, and reports how it closed through IAlertDialogReturn. Each text that is present
 * and non-empty reveals its view. A button click writes the button's text into that same Bundle
 * under "buttonName", reports true for positive or false for negative, and dismisses the dialog.
 * If the dialog stops without a button click, onStop reports false instead, and isCancel keeps a
 * click from being reported twice. After release, nothing is reported.
 */
package com.yunos.tv.payment.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yunos.tv.payment.R;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.frostedclass.view.FrostedGlassDialog;

public class AlertDialog extends FrostedGlassDialog {
    public static final int ALERT_WARNING = 1;
    public static final int ALERT_ERROR = 2;
    public static final int ALERT_RESULT_OK = 1;
    public static final int ALERT_RESULT_CANCEL = 2;
    public static final String ALERT_TITLE_KEY = "alertTitle";
    public static final String ALERT_MESSAGE_KEY = "alertMessage";
    public static final String ALERT_POSITIVE_BUTTON_KEY = "alertPositiveButton";
    public static final String ALERT_NEGATIVE_BUTTON_KEY = "alertNegativeButton";
    public static final String ALERT_TYPE_KEY = "alertType";
    private Bundle mBundle;
    private IAlertDialogReturn mCallback;
    private static final String TAG = "AlertDialog";
    /**
     * Set on either button click, positive included, before dismiss, so the onStop that follows
     * does not report a second result.
     */
    private boolean isCancel = false;
    /**
     * setOwnerActivity ties the dialog to the activity passed in; the bundle and callback are only
     * read later, in onCreate and in the click handlers.
     */
    public AlertDialog(Activity owner, Bundle bundle, IAlertDialogReturn callback) {
        super(owner);

        setOwnerActivity(owner);

        mBundle = bundle;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        APPLog.d(TAG, "AlertDialog onCreate, mBundle=" + mBundle);

        setContentView(R.layout.alert_dialog_pay);

        // With no bundle, the views keep their layout defaults and dismiss is requested.
        if (mBundle == null) {
            dismiss();
        } else {
            String alertTitle = mBundle.getString(ALERT_TITLE_KEY);
            if (alertTitle != null && alertTitle.length() > 0) {
                TextView titleView = (TextView)findViewById(R.id.alert_title);
                titleView.setText(alertTitle);
                titleView.setVisibility(View.VISIBLE);
            }

            String alertMessage = mBundle.getString(ALERT_MESSAGE_KEY);
            if (alertMessage != null && alertMessage.length() > 0) {
                TextView descriptView = (TextView)findViewById(R.id.alert_descript);
                descriptView.setText(alertMessage);
                descriptView.setVisibility(View.VISIBLE);
            } else {
                // Without a message, the info area's padding is made equal on all four sides, each
                // side set to the current top padding.
                LinearLayout wholeInfoLayout = (LinearLayout)findViewById(R.id.alert_whole_info);
                wholeInfoLayout.setPadding(wholeInfoLayout.getPaddingTop(), wholeInfoLayout.getPaddingTop(), wholeInfoLayout.getPaddingTop(), wholeInfoLayout.getPaddingTop());
            }

            String positiveButton = mBundle.getString(ALERT_POSITIVE_BUTTON_KEY);
            if (positiveButton != null && positiveButton.length() > 0) {
                LinearLayout layout = (LinearLayout)findViewById(R.id.alert_dialog_bottom_view);
                layout.setVisibility(View.VISIBLE);

                Button positiveButtonView = (Button)findViewById(R.id.alert_positive_button);
                positiveButtonView.setText(positiveButton);
                positiveButtonView.setVisibility(View.VISIBLE);

                // Focus goes to the positive button here, but the negative block below also
                // requests focus, so when both buttons show, the negative one ends up focused.
                positiveButtonView.requestFocus();
                positiveButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancel = true;
                        if (mCallback != null) {
                            // This writes into the caller's own Bundle, so the receiver can tell
                            // which label was clicked.
                            mBundle.putString("buttonName", ((Button)v).getText().toString());
                            mCallback.onAlertDialogReturn(true, mBundle);
                        }

                        dismiss();
                    }
                });
            }

            String negativeButton = mBundle.getString(ALERT_NEGATIVE_BUTTON_KEY);
            if (negativeButton != null && negativeButton.length() > 0) {
                LinearLayout layout = (LinearLayout)findViewById(R.id.alert_dialog_bottom_view);
                layout.setVisibility(View.VISIBLE);

                Button negativeButtonView = (Button)findViewById(R.id.alert_negative_button);
                negativeButtonView.setText(negativeButton);
                negativeButtonView.setVisibility(View.VISIBLE);

                negativeButtonView.requestFocus();
                negativeButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isCancel = true;
                        if (mCallback != null) {
                            mBundle.putString("buttonName", ((Button)v).getText().toString());
                            mCallback.onAlertDialogReturn(false, mBundle);
                        }

                        dismiss();
                    }
                });
            }
            
            // The stock background is applied only when at least one button is shown; a dialog
            // with neither button keeps the layout's own background.
            if (TextUtils.isEmpty(positiveButton) && TextUtils.isEmpty(negativeButton)) {
            } else {
                LinearLayout alertDialog = (LinearLayout)findViewById(R.id.alert_dialog);
                if (alertDialog != null) {
                    alertDialog.setBackgroundResource(R.drawable.lock_bg_stock);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Covers closing by the back key or any dismiss not caused by a button: the callback gets
        // false and the bundle.
        if (!isCancel && mCallback != null) {
            mCallback.onAlertDialogReturn(false, mBundle);
        }
        super.onStop();
    }

    /**
     * After this, neither clicks nor onStop report anything, although clicks still dismiss the
     * dialog.
     */
    public void release() {
        mCallback = null;
    }

    private View.OnHoverListener mHoverListener = new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            v.requestFocus();
            return true;
        }
    };

    /**
     * Receives true for the positive button, or false for the negative button or any other close,
     * together with the dialog's bundle.
     */
    public interface IAlertDialogReturn {
        public void onAlertDialogReturn(boolean postiveResult, Bundle bundle);
    }
}
