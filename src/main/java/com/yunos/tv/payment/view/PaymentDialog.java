/*
 * Shows a themed payment dialog and reports its outcome to a DialogReturnInterface, together with
 * the dialog type given in setDialogReturnCallBack. That setter has to be called before the dialog
 * is first shown, because onCreate reads the message then. A button click clears mCancle,
 * dismisses the dialog and reports the matching callback; any other stop, such as the back key,
 * reports onNegative from onStop. Every callback passes a null Bundle.
 */
package com.yunos.tv.payment.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.yunos.tv.payment.R;
import com.yunos.tv.payment.common.APPLog;

/**
 * @des 普通的dialog <br>
 *      1.可以设置detailmssage
 * 
 */
public class PaymentDialog extends Dialog {

    private static final String TAG = "PaymentDialog";

    private DialogReturnInterface dialogReturn = null;
    private int dialogType;

    private Button positiveButton;
    private Button negativeButton;

    /* the main message to display besides the icon or button */
    private String detailMessage;

    // A cancle flag to record the default return canceled;
    private boolean mCancle = true;

    public PaymentDialog(Context context) {
        super(context, R.style.myDialogTheme);
    }

    /* set callback that can handle events from callback function */
    public void setDialogReturnCallBack(DialogReturnInterface dr, int type, String message) {
        dialogReturn = dr;
        dialogType = type;

        detailMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvpay_dialog);
        positiveButton = (Button) findViewById(R.id.bottom_panel_button);
        // If resources are unavailable, no click listeners are set and the button does nothing.
        if (!designDialog()) {
            return;
        }
        registerListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after the framework's stop handling, so the negative report arrives once the dialog
        // is already stopped.
        if (mCancle && dialogReturn != null) {
            dialogReturn.onNegative(dialogType, null);
        }
    }

    /**
     * @des 设置图标
     * @param resid
     */
    private void setAlertIcon(int resid) {
    }

    /**
     * @des 设置标题
     * @param title
     */
    private void setAlertTitle(String title) {
    }

    /**
     * @des 设置描述信息
     * @param message
     */
    private void setDetailMessage(String message) {

    }

    /**
     * @des 设置确定按钮文字
     * @param message
     */
    private void setPositiveButtonText(String message) {
    }

    private boolean designDialog() {
        Resources resources = getContext().getResources();
        if (resources == null) {
            APPLog.e(TAG, "Cannot get resource in designDialog");
            return false;
        }
        if (detailMessage != null) {
            setDetailMessage(detailMessage);
        }
        return true;
    }

    private void registerListeners() {
        if (positiveButton != null && (positiveButton.getVisibility() & View.VISIBLE) == 0) {
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cleared before dismiss so that the stop caused by dismiss does not report
                    // onNegative on top of onPositive.
                    mCancle = false;
                    PaymentDialog.this.dismiss();
                    if (dialogReturn != null) {
                        dialogReturn.onPositive(dialogType, null);
                    }
                }
            });
        }

        if (negativeButton != null && (negativeButton.getVisibility() & View.VISIBLE) == 0) {
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the same order as the positive click, so the negative result is
                    // reported once, from here and not again from onStop.
                    mCancle = false;
                    PaymentDialog.this.dismiss();
                    if (dialogReturn != null) {
                        dialogReturn.onNegative(dialogType, null);
                    }
                }
            });
        }
    }

}
