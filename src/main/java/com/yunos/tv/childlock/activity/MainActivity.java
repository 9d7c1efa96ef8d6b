/*
 * Lets a logged-in user either turn off the child lock or go on to change it. Clicking the
 * shutdown entry opens a confirmation dialog, and confirming it writes an unlocked record for the
 * current account and closes the screen. Clicking the set entry opens ValidateLockActivity with
 * type 2. The static isGoto flag tells onUserLeaveHint whether leaving the screen was caused by
 * that navigation; if it was not, the activity finishes itself.
 */
package com.yunos.tv.childlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.yunos.tv.childlock.ChildlockApplication;
import com.yunos.tv.childlock.R;
import com.yunos.tv.childlock.UserTrackManager;
import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.childlock.utils.LoginManager;
import com.yunos.tv.dmode.app.widget.Dialog.TvAlertDialog;
import com.yunos.tv.dmode.app.widget.focus.FocusPositionManager;
import com.yunos.tv.dmode.app.widget.focus.FocusTextView;
import com.yunos.tv.dmode.app.widget.focus.StaticFocusDrawable;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    private FocusTextView mSetText, mShutDown;

    private TvAlertDialog mLoginAlert;
    private String accountname;
    private FocusPositionManager m_root_lay;
    /**
     * Static, so the value is shared by every instance; it is set just before ValidateLockActivity
     * is started and cleared the next time a leave hint arrives.
     */
    private static boolean isGoto = false;

    private static final String PAGE_NAME = "lock_manage";
    private final String MAIN_PAGENAME = "Tvchildlock_main";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_childlock);
        ChildlockApplication.getInstance().addActivity(this);
        m_root_lay = (FocusPositionManager) findViewById(R.id.main);
        m_root_lay.setSelector(new StaticFocusDrawable(getResources().getDrawable(R.drawable.m3_focus_selector)));
        mShutDown = (FocusTextView) findViewById(R.id.shutdown_text);
        mSetText = (FocusTextView) findViewById(R.id.set_text);
        mShutDown.setFocusBackground(true);
        mSetText.setFocusBackground(true);
        mShutDown.setOnClickListener(this);
        mSetText.setOnClickListener(this);
        accountname = LoginManager.instance().getUserName(this);
        // A null or empty name only triggers a toast here; the screen still opens and the clicks
        // stay enabled.
        if(accountname == null || accountname.length() <= 0){
            showTvToast( getString(R.string.please_login_first));
        }
        m_root_lay.requestFocus();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	Log.d(TAG,"current focus="+getCurrentFocus());
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shutdown_text){
            showTvDialog();
            UserTrackManager.manageCustomEvent("Click_lock_manage", "关闭安全锁", PAGE_NAME);
        }
        else if (v.getId() == R.id.set_text){
            // Must be set before startActivity, because starting another activity triggers
            // onUserLeaveHint, and without the flag this screen would finish itself.
            isGoto = true;
            Intent intent = new Intent(MainActivity.this, ValidateLockActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);
            UserTrackManager.manageCustomEvent("Click_lock_manage", "更改安全锁", PAGE_NAME);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

	@Override
	protected void onUserLeaveHint() {
		Log.d(TAG, "==onUserLeaveHint()===isGoto="+isGoto);
		// The flag excuses a single leave hint only; a later Home press finishes the activity as
		// usual.
		if(isGoto){
			isGoto = false;
		}else{
		    super.onUserLeaveHint();
		    finish();
		}
	}

	
    private void closeChildlock() {
        boolean closelock = false;
        accountname = LoginManager.instance().getUserName(this);
        Log.d(TAG, "==closeChildlock() accountname="+accountname);
        // Only null counts as logged out here; an empty name goes on to the database lookup.
        if(accountname == null){
            showTvToast(getString(R.string.please_login_first));
        }else{
            boolean hasLock = SqlChildLockDao.isLock(accountname);
            Log.d(TAG, "==hasLock===="+hasLock);
            if (hasLock) {
                // An unlocked record with empty app name, name and password replaces the stored
                // lock for this account.
                LockItem item = new LockItem();
                item.account = accountname;
                item.islock = false;
                item.appname = "";
                item.name = "";
                item.pawd = "";
                closelock = SqlChildLockDao.updateLock(item);
            } else {
                showTvToast(getString(R.string.childlock_hasnot_set));
            }
            // closelock stays false when no lock exists or the update fails, so the success toast
            // shows only after a real update.
            if(closelock){
            	showTvToast( getString(R.string.childlock_toast_close));
            }
           
        }
      
    }
    
    @Override
    protected void onDestroy() {
    	ChildlockApplication.getInstance().removeActivity(this);
    	// Dismissing here keeps a still-open confirmation dialog from outliving the activity
    	// window.
    	releaseDialog();
        super.onDestroy();
    }
    
    public void showTvToast(String toastText) {
        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
    }

   public void showTvDialog() {
        // Any earlier dialog is dismissed first, so at most one confirmation is open at a time.
        releaseDialog();
        mLoginAlert = new TvAlertDialog.Builder(this)
                .setTitle(getString(R.string.you_sure_shutdown_lock))
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
							public void onClick(DialogInterface dialog, int which) {
                                closeChildlock();
                                // Only a positive button is set; leaving without confirming is
                                // done with the dialog's own cancel path.
                                mLoginAlert.dismiss();
                                finish();
                            }
                        }).create();
        mLoginAlert.show();
    }
    
   public void releaseDialog() {
	   if (mLoginAlert != null) {
		   mLoginAlert.dismiss();
		   mLoginAlert = null;
	   }
   }


	@Override
	protected String getPageTag() {
		return PAGE_NAME;
	}
}
