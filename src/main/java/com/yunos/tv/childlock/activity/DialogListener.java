package com.yunos.tv.childlock.activity;

/**
 * Notified by PasswordErrorDialog only when the dialog is closed with the back key.
 */
public interface DialogListener {
	
	
	/**
	 * Return callback from Error Dialog
	 * 
	 * @param lockChildlock The boolean of whether if need to return the
	 *                      Activity before the Dialog was show. False 
	 *                      means the ChildlockLock will be unlocked.
	 *                      
	 * @param countDownTime the time(in second) remains to lock the ChildLock
	 */
	public void onDialogReturn(boolean lockChildlock, int countDownTime);

}
