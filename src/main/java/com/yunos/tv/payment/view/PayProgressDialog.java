/*
 * Shows a progress layout in a dialog tagged with one of the six progress type constants, so a
 * listener can tell which operation a back press would cancel. onBackPressed hands the current
 * type to ProgressDialogInterface. A true answer consumes the press and keeps the dialog up, while
 * false or no listener lets Dialog's default back handling run. setProgressType and
 * updateProgressType both only store a new type.
 */
package com.yunos.tv.payment.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.yunos.tv.payment.R;

public class PayProgressDialog extends Dialog {

    public static final int LOADING_PROGRESS        = 1;
    public static final int AUTH_QUERY_PROGRESS     = 2;
    public static final int AUTH_APPLY_PROGRESS     = 3;
    public static final int PAY_PROGRESS            = 4;
    public static final int QRCODE_REQUEST_PROGRESS = 5;
    public static final int UNAUTH_PROGRESS         = 6;
    public interface ProgressDialogInterface {
        public boolean onProgressDialogCancel(int progressType);
    }

    private static final String TAG = "ProgressDialog";

    private ProgressBar mProgressBar;
    private ProgressDialogInterface mProgressDialogInterface;
    private int mProgressType;

    public PayProgressDialog(Context context, int progressType, ProgressDialogInterface progressDialogInterface) {
        // Uses the ProgressDialog style as the theme.
        this(context, progressType, R.style.ProgressDialog, progressDialogInterface);
    }

    public PayProgressDialog(Context context, int progressType, int theme, ProgressDialogInterface progressDialogInterface) {
        super(context, theme);

        mProgressType = progressType;
        mProgressDialogInterface = progressDialogInterface;
    }

    public void setProgressType(int progressType) {
        mProgressType = progressType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // Reapplies the type given at construction, which only stores the value again.
        updateProgressType(mProgressType);
    }

    @Override
    public void onBackPressed() {
        if (mProgressDialogInterface == null) {
            super.onBackPressed();
            return;
        }

        if (!mProgressDialogInterface.onProgressDialogCancel(mProgressType)) {
            super.onBackPressed();
        }
    }

    public void updateProgressType(int progressType) {
        mProgressType = progressType;
    }

}
