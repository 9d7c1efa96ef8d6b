/*
 * Shows a dialog after a wrong password that counts down the remaining lock time in its message,
 * with both buttons hidden. A CountDownTimerCustom built in onCreate ticks once per second and
 * rewrites the message from the childlock_pwd_input_lock format string. When time runs out the
 * dialog marks the lock as released and dismisses itself. A back press stops the timer and passes
 * the lock flag and the seconds left to the DialogListener.
 */
package com.yunos.tv.childlock.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.yunos.tv.childlock.Global;
import com.yunos.tv.childlock.R;

public class PasswordErrorDialog extends Dialog{
	
	private static final String TAG = "PasswordErrorDialog";
	private Context mContext;
	/**
	 * Seconds shown in the message; 60 is displayed until the first tick replaces it, even if a
	 * different total was given.
	 */
	private int mCounting = 60;
	private long mTotalCount = 60 * 1000;
	private View mLayout;
	private LayoutInflater mInflater;
	private TextView mCountingTitle;
	private String mTitle;
	private PasswordErrorDialog mDialog;
	private boolean lockChildLock = true;
	
	public DialogListener mListener = null;
	private CountDownTimerCustom mTimer = null;

	public PasswordErrorDialog(Context context, int theme) {
		super(context,theme);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public PasswordErrorDialog(Context context, int theme,long counting) {
		super(context,theme);
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTotalCount = counting;
	}
	
	 public void setDialogListener(DialogListener listener) {
		 mListener = listener;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayout = mInflater.inflate(R.layout.tv_validate_dialog, null);
		addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setCanceledOnTouchOutside(false);
		mDialog = this;
		initViews();
		mTimer = new CountDownTimerCustom(mTotalCount, 1 * 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates: 29,998 ms left shows as 29.
				mCounting = (int) (millisUntilFinished / 1000);
				String finalChildlockInfo = String.format(mTitle,mCounting);
			   	 mCountingTitle.setText(finalChildlockInfo);
			   	 lockChildLock = true;
			   	 
			}

			@Override
			public void onFinish() {
				 // The listener is not called from here; only a back press reports to it.
				 mCounting = 60;
				 lockChildLock = false;
				 mDialog.setCanceledOnTouchOutside(true);
				 Global.Logger.debug(TAG, "the timer is onFinish, lockChildLock = " + lockChildLock);
				 dismiss();
			}
			
			@Override
			public void onPause() {
				Global.Logger.debug(TAG, "the timer is onPause");
			}
			
		};
		mTimer.start();
	}
	
	@Override
	public void onBackPressed() {
		// The timer is stopped before the listener runs, so mCounting and lockChildLock no longer
		// change while they are reported.
		mTimer.cancel();
		if (mListener != null) {
			mListener.onDialogReturn(lockChildLock, mCounting);
		}
		super.onBackPressed();
	}
	
	
	private void initViews() {
		mCountingTitle = (TextView) findViewById(R.id.message);
		mTitle = mContext.getResources().getString(R.string.childlock_pwd_input_lock);
		mCountingTitle.setText(String.format(mTitle,mCounting));
		final Button positiveButton = (Button) findViewById(R.id.positiveButton);
		// Hidden rather than removed, so they keep their space in the layout.
		positiveButton.setVisibility(View.INVISIBLE);
		final Button negativeButton = (Button) findViewById(R.id.negativeButton);
		negativeButton.setVisibility(View.INVISIBLE);
	}
}
