package com.yunos.tv.payment.view;

import android.os.Bundle;

/**
 * Callback interface for the results of payment dialogs
 */
public interface DialogReturnInterface {


    /* default return on positive & negative button */
    public void onPositive(int dialogType, Bundle b);

    /* default return on positive & negative button */
    public void onNegative(int dialogType, Bundle b);

    /* return when back key is pressed */
    public boolean onBackPressed(int dialogType);
}
