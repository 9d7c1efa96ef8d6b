/*
 * Runs a TV numeric-keypad screen where the user enters a four-digit child-lock password, which is
 * either checked against the stored one or saved as a new one, depending on the "type" extra.
 * onCreate reads the account and mode, and for type 0 a background query of the stored password
 * picks between validating and setting. Each digit key appends to passwdET, and at four characters
 * validateLock confirms the account, then validates or writes through SqlChildLockDao. Types 1 and
 * 3 report the outcome through a broadcast, type 0 opens MainActivity, and other types just
 * finish. After repeated wrong entries a dialog offers a re-login, and LoginReceiver then shows
 * the stored password if the same account logs in again.
 */
package com.yunos.tv.childlock.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.base.dmode.WorkAsyncTask;
import com.yunos.tv.childlock.ChildlockApplication;
import com.yunos.tv.childlock.Global;
import com.yunos.tv.childlock.R;
import com.yunos.tv.childlock.UserTrackManager;
import com.yunos.tv.childlock.entity.LockItem;
import com.yunos.tv.childlock.observer.ScreenObserver;
import com.yunos.tv.childlock.sql.SqlChildLockDao;
import com.yunos.tv.childlock.utils.LoginManager;
import com.yunos.tv.childlock.utils.StringUtil;
import com.yunos.tv.childlock.view.KeyGridView;
import com.yunos.tv.childlock.view.PasswdEditText;
import com.yunos.tv.childlock.view.TvValidateDialog;
import com.yunos.tv.dmode.app.widget.Dialog.TvAlertDialog;
import com.yunos.tv.payment.common.IParentControlCallback;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Implements Handler.Callback so that mHandler, built in onCreate with this as its callback,
 * delivers its messages to handleMessage.
 */
public class ValidateLockActivity extends BaseActivity implements Handler.Callback {
    private static final String PAGE_NAME = "password";

    private static final String TAG = "ValidateLockActivity";

    /**
     * Count of wrong validations, reset to zero on a match. Trace: the first miss goes 0 to 1, the
     * second 1 to 2, and the third finds errorTime >= 2 and shows the retrieve dialog. Later
     * misses also show it, because the count stays at 2.
     */
    private int errorTime = 0;

    private boolean lockPassword = false;

    private TextView mTitleTV;

    private PasswdEditText passwdET;

    private WorkAsyncTask mLoginTask = null;

    /**
     * True while the getAccountLock query runs, and cleared in either onPost or onCancel so that a
     * later call can start a new query.
     */
    private boolean mIsLoading = false;

    /**
     * Zero-length array used only as the monitor guarding mIsLoading, so the check-and-set in
     * getAccountLock and the resets in the task callbacks do not interleave.
     */
    private byte[] mLock = new byte[0];

    /**
     * Mode from the "type" extra, defaulting to 0. Type 0 decides by the stored password and leads
     * to MainActivity, 1 validates and broadcasts, 2 changes and finishes, 3 sets and broadcasts,
     * and 4 sets and finishes.
     */
    private int actionType;

    /**
     * True when the entered digits are compared with the stored password, and false when they are
     * saved as the new one. It is set in onCreate, or for type 0 in the getAccountLock callback.
     */
    private boolean isValidate;

    private KeyGridView mGridView;

    private ValidateGridAdapter mAdapter;

    /**
     * User name from LoginManager. If it is null or empty, onCreate calls notLogin, and
     * validateLock reads it again if it is still null.
     */
    private String mAccount;

    private ScreenObserver mScreenObserver;

    private Handler mHandler = null;

    /**
     * Set by showLoginDialogforRetrieve. LoginReceiver ignores login broadcasts until this is
     * true.
     */
    private boolean mWaitingLogin = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validatelock);
        ChildlockApplication.getInstance().addActivity(this);
        // Handler on this activity's looper with this as its callback, so its messages reach
        // handleMessage.
        mHandler = new Handler(this);

        mTitleTV = (TextView) findViewById(R.id.title_tv);
        passwdET = (PasswdEditText) findViewById(R.id.et_key);

        mGridView = (KeyGridView) findViewById(R.id.ime_grid);
        mAdapter = new ValidateGridAdapter(this);
        mGridView.setAdapter(mAdapter);

        initKeyGrids();
        mGridView.setOnItemSelectedListener(mOnItemSelectedListener);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        // Put the initial selection on the first key, "1", so remote-control focus starts on a
        // digit.
        mGridView.setSelection(0);

        // actionType is read before the account check so that notLogin already knows which failure
        // broadcast to send.
        actionType = getIntent().getIntExtra("type", 0);
        mAccount = LoginManager.instance().getUserName(this);

        // A missing or empty account cannot own a password, so notLogin reports failure and
        // finishes. finish does not return from onCreate, so the setup below still runs.
        if (mAccount != null && mAccount.length() != 0) {
            Global.currentUserName = mAccount;
        } else {
            notLogin();
        }

        Intent intent = getIntent();
        if (intent != null) {
            actionType = intent.getIntExtra("type", 0);
            Log.d(TAG, "intent actionType =" + actionType);

            // Type 0 leaves the title and cipher mode unset until the database answer arrives.
            // Type 1 masks the input with setCipher(true), and types 2, 3 and 4 call
            // setCipher(false) because a new password is being typed. Unknown types set nothing.
            switch (actionType) {
            case 0:
                // decide between validating and setting once the stored password is known
                getAccountLock();
                break;

            case 1:
                mTitleTV.setText(getString(R.string.validate_title));
                passwdET.setCipher(true);
                isValidate = true;
                break;

            case 2:
                mTitleTV.setText(getString(R.string.change_passwd_title));
                passwdET.setCipher(false);
                isValidate = false;
                break;

            case 3:
            case 4:
                mTitleTV.setText(getString(R.string.set_lock_title));
                passwdET.setCipher(false);
                isValidate = false;
                break;

            default:
                break;
            }
        }

        // The "from" and "page" extras go into the shared Global fields, which are reset to empty
        // when an extra is absent so a value from an earlier launch does not remain.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("from"))) {
            Global.fromApk = getIntent().getStringExtra("from");
            Global.Logger.debug(TAG, "get extra string from intent: " + getIntent().getStringExtra("from"));
        } else {
            Global.fromApk = "";

        }
        if (!TextUtils.isEmpty(getIntent().getStringExtra("page"))) {
            Global.fromPage = getIntent().getStringExtra("page");
            Global.Logger.debug(TAG, "get extra string from intent: " + getIntent().getStringExtra("page"));
        } else {
            Global.fromPage = "";

        }
        // Start with the error frame off. Wrong entries switch it on in validateLock.
        setErrorFrame(false);

        // The screen observer ends the activity on screen-off. The login receiver registered here
        // is unregistered in onDestroy.
        initScreenObserver();
        registerLogin();
    }

    /**
     * Builds twelve keys in the order 1 to 9, clear, 0, delete. The click handler tells clear and
     * delete apart by their label text, so those labels must differ from every digit string.
     */
    private void initKeyGrids() {
        ArrayList<GridItem> keys = new ArrayList<GridItem>(12);

        keys.add(new GridItem("1"));
        keys.add(new GridItem("2"));
        keys.add(new GridItem("3"));
        keys.add(new GridItem("4"));
        keys.add(new GridItem("5"));
        keys.add(new GridItem("6"));

        keys.add(new GridItem("7"));
        keys.add(new GridItem("8"));
        keys.add(new GridItem("9"));

        keys.add(new GridItem(getResources().getString(R.string.clear), R.drawable.keyboard_clear));
        keys.add(new GridItem("0"));
        keys.add(new GridItem(getResources().getString(R.string.delete), R.drawable.keyboard_delete));

        // The item list is swapped in whole and the adapter notified, so the grid redraws with
        // these keys.
        mAdapter.items = keys;
        mAdapter.notifyDataSetChanged();
    }

    private void initScreenObserver() {
        mScreenObserver = new ScreenObserver(this);
        mScreenObserver.observerScreenStateUpdate(new ScreenObserver.ScreenStateUpdateListener() {
            @Override
            public void onScreenOn() {
                whenScreenOn();
            }

            @Override
            public void onScreenOff() {
                whenScreenOff();
            }
        });
    }

    private void whenScreenOn() {
    }

    /**
     * Screen-off closes the activity with finish alone.
     */
    private void whenScreenOff() {
        finish();
    }

    /**
     * Shows a toast, sends the failure broadcast for types 1 and 3 (which finishes by itself),
     * then calls finish. Other types only finish.
     */
    private void notLogin() {
        showTvToast(getString(R.string.you_are_not_login));
        switch (actionType) {
        case 1:
            validateBroadCast(IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL);
            break;

        case 3:
            setBroadCast(IParentControlCallback.PARENT_CONTROL_SET_FAIL);
            break;
        }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Give focus back to the grid and reselect the current key so the highlight reappears
        // after resuming.
        mGridView.requestFocus();
        mGridView.setSelection(mGridView.getSelectedItemPosition());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * One keypad cell: center is the shown label and the value compared on click, and iconId is a
     * drawable resource, left at 0 for plain digits.
     */
    public class GridItem {
        public String center = null;

        public int iconId;

        public GridItem() {
        }

        public GridItem(String label) {
            center = label;
        }

        public GridItem(String label, int id) {
            center = label;
            iconId = id;
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Delete and clear are matched by label. Any other non-empty label is a digit,
            // appended only while fewer than four characters are present, so input stops at four.
            // Example: with "123" entered, pressing "4" makes onIMEClicked start validation.
            Object clickedItem = parent.getItemAtPosition(position);
            if (clickedItem != null) {
                mGridView.requestFocus();
                GridItem item = (GridItem) clickedItem;
                if (item.center.equals(getString(R.string.delete))) {
                    onIMEDelete();
                } else if (item.center.equals(getString(R.string.clear))) {
                    onIMEClear();
                } else if (item.center.length() > 0) {
                    String passswd = passwdET.getContentChars();
                    if (passswd == null || passswd.length() < 4)
                        onIMEClicked(item.center);
                }
            }
        }
    };

    /**
     * Marks the focused key view as selected so it draws highlighted. A null view or an empty grid
     * is ignored.
     */
    private KeyGridView.FocusItemSelectedListener mOnItemSelectedListener = new KeyGridView.FocusItemSelectedListener() {
        @Override
        public void onItemSelected(View itemView, int position, boolean hasFocus, View parent) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            if (itemView == null) {
                return;
            }

            if (adapterView.getChildCount() == 0) {
                return;
            }
            itemView.setSelected(hasFocus);
        }
    };

    /**
     * Check-and-set under mLock so that a second call made while a query runs returns at once
     * instead of starting another task.
     */
    public void getAccountLock() {
        synchronized (mLock) {
            if (mIsLoading) {
                Log.w(TAG, "getAccountLock task is running ");
                return;
            }
            mIsLoading = true;
        }
        // The task reads the stored password for mAccount only in type 0, and returns null for
        // other types.
        mLoginTask = new WorkAsyncTask<String>(this, false) {

            @Override
            public String doProgress() throws Exception {
                String passwd = null;
                if (actionType == 0) {
                    passwd = SqlChildLockDao.getChildlockPasswd(mAccount);
                }
                return passwd;
            }

            @Override
            public void onPost(boolean success, String data) throws Exception {
                // A non-empty stored password switches to validate mode, and null or empty
                // switches to set mode. When success is false, the title and isValidate keep their
                // current values.
                if (success) {
                    if (data != null && data.length() > 0) {
                        mTitleTV.setText(getString(R.string.validate_title));
                        passwdET.setCipher(true);
                        isValidate = true;
                    } else {
                        mTitleTV.setText(getString(R.string.set_lock_title));
                        passwdET.setCipher(false);
                        isValidate = false;
                    }
                }

                // The flag is cleared on both the normal and the cancel path, so the guard never
                // stays stuck after a task ends.
                synchronized (mLock) {
                    mIsLoading = false;
                }
            }

            @Override
            public void onCancel(boolean cancel) {
                super.onCancel(cancel);
                synchronized (mLock) {
                    mIsLoading = false;
                }
            }
        };

        runTask(mLoginTask);
    }

    public void onIMEDelete() {
        passwdET.onDelete();
    }

    /**
     * Appends the digit, then calls validateLock once isPasswdComplete reports four or more
     * characters.
     */
    public void onIMEClicked(String word) {
        passwdET.onClick(word);
        if (isPasswdComplete()) {
            Properties mProperties = new Properties();
            mProperties.setProperty("isValidate", "" + isValidate);
            if (isValidate) {

            }
            validateLock();
        }
    }

    public void onIMEClear() {
        // Passing null empties the password field.
        passwdET.setContentChars(null);
    }

    /**
     * Enables the given view once four characters are present. It never disables it.
     */
    public void onIMEActivateConfirm(View view) {
        String pswd = passwdET.getContentChars();
        if (pswd != null && pswd.length() >= 4) {
            if (!view.isEnabled()) {
                view.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports failure for types 1 and 3. Those broadcast helpers already call finish, and
        // super.onBackPressed still runs afterwards.
        switch (actionType) {
        case 1:
            validateBroadCast(IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL);
            break;

        case 3:
            setBroadCast(IParentControlCallback.PARENT_CONTROL_SET_FAIL);
            break;
        }
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen reports failure and finishes, except once after the retrieve login
        // dialog was opened. That one skip consumes the flag, so the next leave finishes as usual.
        if (isGotoRetrieve) {
            isGotoRetrieve = false;
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // Same switch as onBackPressed and notLogin: a failure code for types 1 and 3, and none
        // for the others.
        switch (actionType) {
        case 1:
            validateBroadCast(IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL);
            break;

        case 3:
            setBroadCast(IParentControlCallback.PARENT_CONTROL_SET_FAIL);
            break;
        }

        finish();
    }

    public boolean isPasswdComplete() {
        String pswd = passwdET.getContentChars();
        // Complete means four or more characters, and null counts as incomplete.
        if (pswd != null && pswd.length() >= 4) {
            return true;
        }

        return false;
    }

    /**
     * Sends the result code under the "resultType" key with the child-lock action, then finishes.
     * setBroadCast below builds the same intent, and listeners tell the outcome apart only by the
     * code.
     */
    private void validateBroadCast(int resultType) {
        Intent intent = new Intent();
        // Add the values you need send to the subscriber.
        Bundle bundle = new Bundle();
        bundle.putInt("resultType", resultType);
        intent.putExtras(bundle);
        intent.setAction("com.yunos.tv.childlock.broadcast.CHILDLOCK_ACTION");
        sendBroadcast(intent);

        finish();
    }

    private void setBroadCast(int resultType) {
        Intent intent = new Intent();
        // Add the values you need send to the subscriber.
        Bundle bundle = new Bundle();
        bundle.putInt("resultType", resultType);
        intent.putExtras(bundle);
        intent.setAction("com.yunos.tv.childlock.broadcast.CHILDLOCK_ACTION");
        sendBroadcast(intent);

        finish();
    }

    public void validateLock() {
        // The background step fetches the account only when input is complete and mAccount is
        // still null. onPost then either validates or writes the password.
        runTask(new WorkAsyncTask<String>(ValidateLockActivity.this, false) {

            @Override
            public String doProgress() throws Exception {
                String result = null;
                String pswd = passwdET.getContentChars();
                if (pswd != null && pswd.length() >= 4 && mAccount == null) {
                    mAccount = LoginManager.instance().getUserName(ValidateLockActivity.this);
                    result = mAccount;
                }
                return result;
            }

            @Override
            public void onPost(boolean success, String data) throws Exception {

                // No account even after the retry means notLogin, which reports failure and
                // finishes.
                if (mAccount == null) {
                    notLogin();
                } else {
                    if (isValidate) {
                        boolean validate = SqlChildLockDao.validateUserLock(mAccount,
                                passwdET.getContentChars());
                        // A match resets the error count. Type 0 clears the error frame and opens
                        // MainActivity, and any other validating type broadcasts success and
                        // finishes.
                        if (validate) {
                            errorTime = 0;
                            if (actionType == 0) {
                                setErrorFrame(false);
                                Intent setIntent = new Intent(ValidateLockActivity.this,
                                        MainActivity.class);
                                startActivity(setIntent);
                            } else {
                                validateBroadCast(IParentControlCallback.PARENT_CONTROL_VERIFY_SUCCESS);
                            }
                            UserTrackManager.validateCustomEvent(PAGE_NAME, "验证");
                        } else {
                            // A mismatch empties the field, marks the error and shows the red
                            // frame, so the user types four new digits.
                            passwdET.setContentChars(null);
                            passwdET.setError();
                            if (errorTime >= 2) {
                                showDModeTvValidateDialog();
                            } else {
                                errorTime++;
                            }
                            setErrorFrame(true);
                        }

                    } else {
                        // The record saved for the account is locked, has empty appname and name,
                        // and holds the entered digits as the password.
                        LockItem item = new LockItem();
                        item.account = mAccount;
                        item.islock = true;
                        item.appname = "";
                        item.name = "";
                        item.pawd = passwdET.getContentChars();

                        String oldPaswdString = SqlChildLockDao.getChildlockPasswd(mAccount);
                        // Refuses a new password equal to the stored one. Example: stored "1234"
                        // and entered "1234" give a toast, a cleared field and the error frame,
                        // with nothing written. A null or empty stored value never matches.
                        if (oldPaswdString != null && oldPaswdString.length() > 0 && oldPaswdString.equals(item.pawd)) {
                            showTvToast(getString(R.string.reuse_same_passwd_fail));
                            onIMEClear();
                            setErrorFrame(true);

                        } else {
                            boolean result = SqlChildLockDao.updateLock(item);
                            if (result) {
                                // Type 1 never reaches here, because onCreate always sets validate
                                // mode for it. Type 0 opens MainActivity, 2 toasts and finishes, 3
                                // broadcasts success, and 4 only finishes.
                                switch (actionType) {

                                case 0:
                                    showTvToast(getString(R.string.set_passwd_success));
                                    Intent setIntent = new Intent(ValidateLockActivity.this,
                                            MainActivity.class);
                                    startActivity(setIntent);
                                    UserTrackManager.validateCustomEvent(PAGE_NAME, "设置");

                                    break;

                                case 2:
                                    showTvToast(getString(R.string.change_passwd_success));
                                    finish();
                                    UserTrackManager.validateCustomEvent(PAGE_NAME, "更改");
                                    break;
                                case 3:
                                    setBroadCast(IParentControlCallback.PARENT_CONTROL_SET_SUCCESS);
                                    break;

                                case 4:
                                    finish();
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                // A failed write shows a toast and clears the field so the user
                                // can enter the digits again.
                                showTvToast(getString(R.string.set_passwd_fail));
                                passwdET.setContentChars(null);
                            }
                        }
                    }
                }
            }
        });
    }

    private void setErrorFrame(boolean needDraw) {
        passwdET.setErrorFrame(needDraw);
    }

    @Override
    protected void onDestroy() {
        // Undo what onCreate set up: the application's activity list, the screen observer, open
        // dialogs, and the login receiver registered in registerLogin.
        ChildlockApplication.getInstance().removeActivity(this);
        if (mScreenObserver != null) {
            mScreenObserver.stopScreenStateUpdate();
            mScreenObserver = null;
        }

        releaseDialog();
        unregisterLogin();

        super.onDestroy();
    }

    public void showCountingValidateDialog(long time) {
        // Any existing error dialog is dismissed first, so only one is ever shown.
        if (mPasswordErrorDialog != null) {
            mPasswordErrorDialog.dismiss();
            mPasswordErrorDialog = null;
        }

        // A positive time (handleMessage passes milliseconds) uses the counting constructor, and
        // anything else uses the plain one.
        if (time > 0) {
            mPasswordErrorDialog = new PasswordErrorDialog(this, R.style.ValidateErrorDialog, time);
        } else {
            mPasswordErrorDialog = new PasswordErrorDialog(this, R.style.ValidateErrorDialog);
        }

        if (mPasswordErrorDialog != null) {
            mPasswordErrorDialog.setDialogListener(listener);
            mPasswordErrorDialog.show();
        }
    }

    /**
     * When the error dialog reports finish, the remaining count is saved and the activity closes,
     * so a later launch can resume the lockout.
     */
    DialogListener listener = new DialogListener() {
        @Override
        public void onDialogReturn(boolean finish, int counting) {
            if (finish) {
                Global.Logger.debug(TAG, "onDialogReturn, the childlock is been locked.");
                saveTimeInSharedPreference(counting);
                finish();
            }
        }
    };

    private void saveTimeInSharedPreference(int counting) {
        // elapsedRealtime counts milliseconds since boot, deep sleep included, which is the clock
        // that getRemainingLockSeconds compares against.
        long currentTime = SystemClock.elapsedRealtime();
        Global.Logger.debug(TAG, "currentTime = " + currentTime + "current counting = " + counting);
        SharedPreferences sharedPreferences = this.getSharedPreferences("child_lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("current_time", currentTime);
        editor.putInt("last_counting", counting);
        // commit writes synchronously, so the values are on disk before finish runs.
        editor.commit();
    }

    // remaining lock seconds: the saved countdown minus the seconds elapsed since it was saved
    private int getRemainingLockSeconds() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("child_lock", Context.MODE_PRIVATE);
        // The defaults of 1000 ms and count 0 make the result zero or negative when nothing was
        // saved. Example: count 45 saved at 100000 ms, read at 130000 ms, gives an interval of 30
        // and 15 seconds left.
        long lastTime = sharedPreferences.getLong("current_time", 1000);
        int lastCount = sharedPreferences.getInt("last_counting", 0);
        long currentTime = SystemClock.elapsedRealtime();
        int internal = (int) ((currentTime - lastTime) / 1000);
        Global.Logger.debug(TAG, "internal = " + internal + "s lastCount = " + lastCount);
        return lastCount - internal;
    }

    /**
     * Dialog that shows the retrieved password. releaseDialog dismisses it.
     */
    TvAlertDialog mPasswdDialog = null;

    public void showTvPasswdDialog(final String passswd) {
        // Earlier dialogs are dismissed first. The title joins the label and the password, and the
        // button only dismisses.
        releaseDialog();
        mPasswdDialog = new TvAlertDialog.Builder(this)
                .setTitle(getString(R.string.childlock_pswd) + passswd)
                .setPositiveButton(getString(R.string.i_knew), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        mPasswdDialog.show();
    }

    /*
     * <!Define:add loginlistener to get callbacks from aliyun account
     */
    LoginReceiver mLoginReceiver = new LoginReceiver();

    /**
     * Listens for the account login broadcast. The matching unregisterLogin runs in onDestroy.
     */
    private void registerLogin() {
        IntentFilter intentFilter = new IntentFilter(
                "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST");
        registerReceiver(mLoginReceiver, intentFilter);
    }

    private void unregisterLogin() {
        unregisterReceiver(mLoginReceiver);
    }

    /**
     * Static, so it is shared by every instance of this activity. It is set when the retrieve
     * login opens and consumed by the next onUserLeaveHint.
     */
    private static boolean isGotoRetrieve = false;

    private void showLoginDialogforRetrieve(final boolean needFinish) {
        // Arm both flags before opening the login, so the receiver accepts the coming broadcast
        // and the leave hint it triggers is skipped.
        isGotoRetrieve = true;
        mWaitingLogin = true;
        LoginManager.instance().showLoginDialogforRetrieve(this, mAccount,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling closes with a failure result only when needFinish is true,
                        // which is the case for a retry after a different account logged in.
                        if (needFinish) {
                            finishWithResult();
                        }
                    }
                });
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Global.Logger.debug(TAG, "login broadcast received");
            Global.Logger.debug(TAG, "bundle=" + intent.getExtras());
            // Acts only while waiting for a login, on the matching action, and with a success key
            // that is true. Any other broadcast is ignored.
            if (mWaitingLogin && "com.aliyun.xiaoyunmi.action.AYUN_LOGIN_BROADCAST".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle == null || !bundle.containsKey("aliyun_account_login_success")) {
                    return;
                } else {
                    boolean loginSuccess = bundle.getBoolean("aliyun_account_login_success", false);
                    if (loginSuccess) {
                        intent.getStringExtra("from");
                        intent.getStringExtra("fromPage");
                        String newAccount = LoginManager.instance().getUserName(ValidateLockActivity.this);
                        Global.Logger.debug(TAG, "newAccount:" + newAccount);
                        // With the same account, the stored password is shown, or a toast says
                        // none is set when it is null. With a different account, the login opens
                        // again and this time cancelling finishes the activity.
                        if (StringUtil.isEqual(newAccount, mAccount)) {
                            Global.Logger.debug(TAG,
                                    "=========TYIDConstants.EYUNOS_SUCCESS==========");
                            String passwd = SqlChildLockDao.getChildlockPasswd(mAccount);
                            if (passwd != null) {
                                showTvPasswdDialog(passwd);
                            } else {
                                showToast(getString(R.string.childlock_hasnot_set));
                            }
                        } else {
                            showLoginDialogforRetrieve(true);
                        }
                    }
                }
            }

        }
    }

    private TvValidateDialog mLoginAlert = null;

    public void showDModeTvValidateDialog() {
        releaseDialog();
        // The positive button opens the login for retrieval and keeps the activity open if that
        // login is cancelled. The negative button clears the input for another try.
        mLoginAlert = new TvValidateDialog.Builder(this)
                .setMessage(getString(R.string.childlock_paswd_input_three_time))
                .setPositiveButton(getString(R.string.childlock_paswd_retrieve_back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showLoginDialogforRetrieve(false);
                                mLoginAlert.dismiss();

                            }
                        })
                .setNegativeButton(getString(R.string.childlock_paswd_try_agin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwdET.setContentChars(null);
                        mLoginAlert.dismiss();

                    }
                }).create();

        mLoginAlert.show();

    }

    public void releaseDialog() {
        // Dismisses and drops the login alert and the password dialog. mPasswordErrorDialog is
        // replaced separately in showCountingValidateDialog.
        if (mLoginAlert != null) {
            mLoginAlert.dismiss();
            mLoginAlert = null;
        }

        if (mPasswdDialog != null) {
            mPasswdDialog.dismiss();
            mPasswdDialog = null;
        }
    }

    public void showTvToast(final String toastText) {
        // Short toast on the application context.
        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // For message 10001, the countdown dialog appears only when 1 to 60 seconds of lockout
        // remain, and seconds become milliseconds. Example: 15 seconds passes 15000. Returning
        // false leaves the message to the Handler's own handling.
        if (msg.what == 10001) {
            int time = getRemainingLockSeconds();
            if (time <= 60 && time > 0) {
                Global.Logger.debug(TAG, "the childlock is still been locked");
                showCountingValidateDialog(time * 1000);
            }
        }
        return false;
    }

    private PasswordErrorDialog mPasswordErrorDialog = null;

    @Override
    protected String getPageTag() {
        // The page tag reported to BaseActivity is the same "password" name used for the tracking
        // events.
        return PAGE_NAME;
    }

}
