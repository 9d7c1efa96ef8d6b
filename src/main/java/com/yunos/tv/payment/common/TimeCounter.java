/*
 * Drives a countdown on a button. Each tick disables the button and shows its original text
 * followed by the remaining whole seconds. onFinish restores either endString or the original
 * text, then re-enables and focuses the button.
 */
package com.yunos.tv.payment.common;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;

public class TimeCounter extends CountDownTimer {

	private Button mCountButton = null;
	private Context mContext = null;
	private String mButtonText = null;
	private String mEndString = "";
	private int mCountButtonWidth = 0;
	
	public TimeCounter(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
    /**
     * Reads the button's text only once, here, so each tick overwrites any text set after
     * construction. With the two-argument constructor the button stays null and both callbacks do
     * nothing.
     */
    public TimeCounter(long millisInFuture, long countDownInterval, Context context, Button button, String endString) {
    	this(millisInFuture, countDownInterval);
    	mCountButton = button;
    	mButtonText = mCountButton.getText() + "";
    	mContext = context;
    	mEndString = endString;
    }
    
    @Override  
    public void onFinish() {  
        if (mCountButton != null) {
        	if (!TextUtils.isEmpty(mEndString)) {
        		mCountButton.setText(mEndString);
        	} else {
        		mCountButton.setText(mButtonText);
        	}
        	mCountButton.setFocusable(true);
	       	mCountButton.setEnabled(true);
        	mCountButton.setClickable(true);
	       	mCountButton.requestFocus();
        }
    }
  
    @Override  
    public void onTick(long millisUntilFinished) {
    	if (mCountButton != null) {
    		mCountButton.setClickable(false);
    		mCountButton.setEnabled(false);
    		// Integer division truncates, so 59400 ms remaining shows as (59s).
    		mCountButton.setText(mButtonText + "(" + millisUntilFinished/1000 + "s)");
    	}
    }
}
