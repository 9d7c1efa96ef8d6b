/*
 * Runs a TV screen that shows whether the logged-in account has payment authorization, and lets
 * the user apply for it or cancel it. onCreate checks the network and builds the views. If the
 * user is logged in, it starts a login-status query. Each network step runs through
 * TVPayProcessorHttps and comes back in onProcessEnd, which sends it to a matching on...End
 * handler: log query, then auth query, then apply, QR code, confirmation or unauth. One progress
 * dialog and one alert dialog are shared and reused across all steps. The isKeepActivity flag
 * tells onStop whether leaving the screen for another activity should keep this one alive or
 * release resources and finish it.
 */
package com.yunos.tv.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.IParentControlCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.PageWrapper;
import com.yunos.tv.payment.common.ParentControlClient;
import com.yunos.tv.payment.common.UTAnalyticsWrapper;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.http.service.TVPayProcessorHttps;
import com.yunos.tv.payment.utils.Utils;
import com.yunos.tv.payment.view.AlertDialog;
import com.yunos.tv.payment.view.DialogReturnInterface;
import com.yunos.tv.payment.view.PayProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback target for the processor, the parent-control client, the auth dialogs, the
 * alert dialogs and the progress dialog, so every asynchronous result ends up in one of these
 * methods.
 */
public class TVPayManager extends Activity implements IParentControlCallback, DialogReturnInterface,
        ITVPayProcessCallback, AlertDialog.IAlertDialogReturn, PayProgressDialog.ProgressDialogInterface {
    private static final String TAG = "TVPayManager";
    /**
     * Created in onCreate only when the network is up. onStop releases it and sets it to null when
     * the activity is not being kept.
     */
    private TVPayProcessorHttps payProcessor;
    /**
     * Built only from a successful log query, then passed to every auth, unauth, query and QR-code
     * request.
     */
    private UserProperties mUserProperties;
    private LinearLayout mPaymanagerLayout;
    private LinearLayout mAuthInfoWholeView;
    private RelativeLayout mAuthInfoView;
    private RelativeLayout mMBInfoView;
    private TextView mAuthInfoTitle;
    private TextView mAuthInfoTitleAccount;
    private TextView mAuthStateText;
    private TextView mAuthMentionText;
    private TVOSAuthDialog mAuthDialog;
    /**
     * A single progress dialog shared by every step. Each step creates it on first use, or else
     * switches its type, then shows it only if it is not already showing.
     */
    private PayProgressDialog progressDialog;
    private AlertDialog mAlertdialog;
    private AlertDialog mNetWorkAlertDialog;
    private String mAliPayAccount;
    private String mAliPayAccountPhone;
    private String mLimitedMoney;
    /**
     * The value "COMPLATE_AUTH" (compared ignoring case) means authorized, and any other value is
     * treated as not authorized. It stays null until the first successful auth query.
     */
    private String mAuthStatus;
    /**
     * Records which auth path was started (wallet, SMS or QR code). Confirmation and failure
     * handling use it to pick page names and the parent-control dialog type.
     */
    private int mAuthType;
    private String mQrCodeString;
    /**
     * Non-empty when the launching intent carried a "from" extra. In that mode the main layout
     * stays hidden, the "command" extra may run on its own, and the activity closes after a
     * finished step while the layout is still hidden.
     */
    private String mFromApk;
    /**
     * Set after the MB manager is launched, so that the next onResume queries the auth status
     * again.
     */
    private boolean isMBActivityBack;
    /**
     * When true, the next onStop only clears the flag. When false, onStop releases the processor
     * and dialogs and finishes the activity.
     */
    private boolean isKeepActivity;
    /**
     * Compared ignoring case against "auth" and "unAuth" once the auth status is known.
     */
    private String mCommand;
    /**
     * onActivityResult uses this code to tell the QR-code activity's result apart from any other
     * result.
     */
    private static final int QRCODE_ACTIVITY_REQUEST_CODE = 2001;
    /**
     * Filled from the log query result; passed to the auth dialog together with P001.
     */
    private String W002;
    // W003 is the close introduction
    private String W003;
    private String P001;
    private String P002;
    /**
     * Launched with ACTION_VIEW. mbManagerEnable checks that some activity resolves it before the
     * entry is shown.
     */
    private static final String MB_MANAGER = "alitvcharge://main";
    private static final String MB_MANAGER_PACKAGENAME = "com.tv.sdk.core";
    /**
     * Filled from the log query. A value that parses to 0 hides the MB manager entry.
     */
    private String C001;
    private PageWrapper mPageWrapper = PageWrapper.getInstance();
    private ParentControlClient mParentControlClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a network the content view is never set. The dialog is created with
        // closeActivity true, so dismissing it finishes the activity.
        if (!Utils.isNetworkAvailable(this)) {
            showNetworkErrorDialog(true);
        } else {
            setContentView(R.layout.pay_manager_view);
            mFromApk = getIntent().getStringExtra("from");
            mCommand = getIntent().getStringExtra("command");

            APPLog.d(TAG, "onCreate TVPayManager, mFromApk:" + mFromApk + ", mCommand:" + mCommand);

            mPaymanagerLayout = (LinearLayout) findViewById(R.id.paymanager_information_layout);
            // When launched by another app, the main layout stays hidden until onAuthQueryEnd
            // decides whether to show it or to run the command directly.
            if (!TextUtils.isEmpty(mFromApk)) {
                mPaymanagerLayout.setVisibility(View.GONE);
            }
            mAuthInfoWholeView = (LinearLayout) findViewById(R.id.paymanager_auth_info_whole_view);
            mMBInfoView = (RelativeLayout) findViewById(R.id.paymanager_mb_info_view);
            mAuthInfoView = (RelativeLayout) findViewById(R.id.paymanager_auth_info_view);
            mAuthInfoTitle = (TextView) findViewById(R.id.paymanager_auth_info_title);
            mAuthInfoTitleAccount = (TextView) findViewById(R.id.paymanager_auth_info_title_account);
            mAuthStateText = (TextView) findViewById(R.id.paymanager_auth_state_text);
            mAuthMentionText = (TextView) findViewById(R.id.paymanager_auth_mention_text);
            // Kept hidden until onUpdateAuthStatus has a status to display.
            mAuthInfoWholeView.setVisibility(View.GONE);
            // The mention text is shown only while the auth row has focus.
            mAuthInfoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mAuthMentionText.setVisibility(View.VISIBLE);
                    } else {
                        mAuthMentionText.setVisibility(View.GONE);
                    }
                }
            });
            mAuthInfoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UTAnalyticsWrapper.buttonClicked(mAuthStateText.getText().toString());
                    // Click Auth View
                    // If it is authed, show unauth dialog
                    // If it is not authed, apply for auth

                    if (mAuthStatus.equalsIgnoreCase("COMPLATE_AUTH")) {
                        // 2: unauth dialog
                        mAuthDialog = new TVOSAuthDialog(TVPayManager.this, TVPayManager.this, PageWrapper.MANAGER_UNAUTH_CONFIRM);
                        mAuthDialog.show();
                    } else {
                        authApply();
                    }
                }
            });
            mMBInfoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UTAnalyticsWrapper.buttonClicked(getString(R.string.paymanager_mb_title_text));

                    try {
                        APPLog.d(TAG, "openURI MBManager: " + MB_MANAGER);
                        // Set before startActivity, so the onStop caused by leaving for the MB
                        // manager does not finish this activity.
                        isKeepActivity = true;
                        Uri uri = Uri.parse(MB_MANAGER);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Set only after startActivity returns. If the launch throws, onResume
                        // will not re-query and the keep flag is cleared again.
                        isMBActivityBack = true;
                    } catch (Exception e) {
                        isKeepActivity = false;
                        APPLog.d(TAG, "openURI MBManager error: " + e.getMessage());
                    }
                }
            });
            mParentControlClient = new ParentControlClient(this, this);
            APPLog.d(TAG, "onCreate enterPage PAY_MANAGER");
            payProcessor = new TVPayProcessorHttps(this, this);
            // A user who is not logged in gets an error dialog that closes the activity. The map
            // is empty, so the dialog's message is null.
            if (payProcessor.isLogin()) {
                checkLogStatus();
            } else {
                onProcessError(PageWrapper.MANAGER_UNLOG_USER, new HashMap<String, String>());
            }
        }
    }

    /**
     * Builds the text for the spending limit. For example, "500" parses to 500, which is at least
     * 0, so the limit template is formatted with the original string "500". Null, empty, negative
     * values such as "-1" and non-numeric values such as "abc" all give the no-limit text.
     */
    private String getLimitedMoneyString() {
        String limitedMoneyMsg = "";
        if (TextUtils.isEmpty(mLimitedMoney)) {
            limitedMoneyMsg = getResources().getString(R.string.dialog_no_limited_money_text);
        } else {
            try {
                int limitedMoney = Integer.parseInt(mLimitedMoney);
                if (limitedMoney >= 0) {
                    limitedMoneyMsg = getResources().getString(R.string.dialog_limited_money_text);
                    // Formats with the raw string rather than the parsed number, so "0500" is
                    // displayed as "0500".
                    limitedMoneyMsg = String.format(limitedMoneyMsg, mLimitedMoney);
                } else {
                    limitedMoneyMsg = getResources().getString(
                            R.string.dialog_no_limited_money_text);
                }
            } catch (NumberFormatException e) {
                limitedMoneyMsg = getResources().getString(R.string.dialog_no_limited_money_text);
            }
        }
        return limitedMoneyMsg;
    }

    @Override
    protected void onResume() {

        // Only runs on the first resume after returning from the MB manager. The flag is cleared
        // first so later resumes do not query again.
        if (isMBActivityBack) {
            isMBActivityBack = false;
            if (progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.AUTH_QUERY_PROGRESS,
                        this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            queryAuth();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        APPLog.d(TAG, "onStop isKeepActivity=" + isKeepActivity);
        super.onStop();
        // For example, launching the QR-code screen sets the flag, so the onStop caused by that
        // launch only consumes the flag. Pressing Home with the flag unset releases everything and
        // finishes.
        if (isKeepActivity) {
            isKeepActivity = false;
        } else {
            if (payProcessor != null) {
                payProcessor.release();
                payProcessor = null;
            }
            if (mParentControlClient != null) {
                mParentControlClient.release();
                mParentControlClient = null;
            }
            if (mNetWorkAlertDialog != null) {
                mNetWorkAlertDialog.release();
                mNetWorkAlertDialog = null;
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases anything still held here. After the onStop release path these fields are
        // already null, so this only matters when onDestroy arrives without that path.
        if (payProcessor != null) {
            payProcessor.release();
        }
        if (mParentControlClient != null) {
            mParentControlClient.release();
        }

        super.onDestroy();
    }

    private void showNetworkErrorDialog(boolean closeActivity) {
        APPLog.d(TAG, "showNetworkErrorDialog, closeActivity:" + closeActivity);
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", AlertDialog.ALERT_WARNING);
        bundle.putString("alertTitle",
                getString(R.string.dialog_network_disable_title));
        bundle.putString("alertMessage",
                getString(R.string.dialog_network_disable_message));
        bundle.putString("alertPositiveButton",
                getString(R.string.dialog_pay_failed_client_error_botton_text));
        // Stored as the string "true" or "false", because onAlertDialogReturn reads it back as a
        // string to decide whether to finish.
        bundle.putString("closeActivity", (closeActivity ? "true"
                : "false"));

        UTAnalyticsWrapper.enterPage(mPageWrapper
                .getManagerPageName(PageWrapper.MANAGER_NETWORK_ERROR));

        // A network dialog that is still showing is dismissed and released before it is replaced,
        // so only one is kept in the field.
        if (mNetWorkAlertDialog != null && mNetWorkAlertDialog.isShowing()) {
            mNetWorkAlertDialog.dismiss();
            mNetWorkAlertDialog.release();
        }
        mNetWorkAlertDialog = new AlertDialog(this, bundle, this);

        mNetWorkAlertDialog.show();
    }

    private void onCloseActivity() {
        finish();
    }

    private void checkLogStatus() {
        if (progressDialog == null) {
            progressDialog = new PayProgressDialog(this, PayProgressDialog.LOADING_PROGRESS, this);
        } else {
            progressDialog.updateProgressType(PayProgressDialog.LOADING_PROGRESS);
        }
        // The result arrives in onProcessEnd as PROCESS_TYPE_LOG_QUERY. That type skips the
        // dismiss, so this dialog stays up through the auth query that follows.
        progressDialog.show();
        payProcessor.checkLogStatus(0L);
    }

    private void authApply() {

        if (progressDialog == null) {
            progressDialog = new PayProgressDialog(this,
                    PayProgressDialog.AUTH_APPLY_PROGRESS, this);
        } else {
            progressDialog.updateProgressType(PayProgressDialog.AUTH_APPLY_PROGRESS);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // The result comes back through onProcessEnd to onApplyAuthEnd.
        payProcessor.applyAuth(mUserProperties);
    }

    /**
     * Called after the user confirms in the unauth dialog, or directly when the launching app
     * asked for "unAuth" on an authorized account.
     */
    public void unAuth() {
        if (progressDialog == null) {
            progressDialog = new PayProgressDialog(this,
                    PayProgressDialog.UNAUTH_PROGRESS,
                    this);
        } else {
            progressDialog.updateProgressType(PayProgressDialog.UNAUTH_PROGRESS);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        payProcessor.unAuth(mUserProperties);
    }

    /**
     * The result comes back through onProcessEnd to onAuthQueryEnd.
     */
    private void queryAuth() {
        if (progressDialog == null) {
            progressDialog = new PayProgressDialog(this,
                    PayProgressDialog.AUTH_QUERY_PROGRESS, this);
        } else {
            progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        payProcessor.queryAuth(mUserProperties);
    }

    private void openQRCodePage() {
        if (progressDialog == null) {
            progressDialog = new PayProgressDialog(this,
                    PayProgressDialog.QRCODE_REQUEST_PROGRESS, this);
        } else {
            progressDialog.updateProgressType(PayProgressDialog.QRCODE_REQUEST_PROGRESS);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Requests a QR code of type "auth" with three empty values. The result comes back in
        // onAuthQrcodeReceived.
        payProcessor.requestAuthQRCode(mUserProperties, "auth", "", "", "");
    }

    private void onUpdateAuthStatus() {
        // With no known status, only an error is logged and the auth views keep their previous
        // state.
        if (mAuthStatus == null) {
            APPLog.e(TAG, "Error: cannot get status of auth");
        } else {

            mAuthInfoWholeView.setVisibility(View.VISIBLE);
            String alipayInfo = getString(R.string.dialog_pay_push_alipay_message);
            // Fills the account into the message template. A null account is formatted as the text
            // "null".
            alipayInfo = String.format(alipayInfo, mAliPayAccount);
            mAuthInfoTitleAccount.setText(alipayInfo);
            mAuthInfoTitleAccount.setVisibility(View.VISIBLE);
            if (mAuthStatus.equalsIgnoreCase("COMPLATE_AUTH")) {
                mAuthInfoTitle.setText(R.string.paymanager_unauth_action_text);
                mAuthStateText.setText(R.string.paymanager_authed_status_text);
            } else {
                // Save the flag to show the parent control notice again
                if (TVOSPayApplication.PARENT_CONTROL_SKIP_TYPE == 2) {
                    // This flag is read in onAuthConfirmEnd after the next successful auth. It is
                    // set back to false when parent control is set or skipped.
                    SharedPreferences userInfo = getSharedPreferences(
                            "user_preference",
                            Context.MODE_PRIVATE);
                    userInfo.edit().putBoolean("parent_control_notify",
                            true).commit();
                }
                mAuthInfoTitle.setText(R.string.paymanager_auth_action_text);
                mAuthStateText.setText(R.string.paymanager_unauthed_status_text);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        APPLog.d(TAG, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Returning from the QR-code screen ends the keep period, so the next onStop finishes the
        // activity again.
        if (requestCode == QRCODE_ACTIVITY_REQUEST_CODE) {
            isKeepActivity = false;
            APPLog.d(TAG, "onActivityResult enterPage PAY_MANAGER");
            if (data != null) {
                Bundle payMetaInfoBundle = data.getBundleExtra("auth_result");
                // Copies every key of the "auth_result" bundle as a string into a map and treats
                // it as a confirmation result.
                if (payMetaInfoBundle != null) {
                    Map<String, String> resultMap = new HashMap<String, String>();
                    Set<String> keys = payMetaInfoBundle.keySet();
                    for (String key : keys) {
                        resultMap.put(key, payMetaInfoBundle.getString(key));
                    }
                    onAuthConfirmEnd(resultMap);
                    return;
                }
            }
            // Without a result bundle, the processor is asked to wait for the auth status again.
            payProcessor.waitingForAuthStatus("", mUserProperties, null, "");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPositive(int dialogType, Bundle bundle) {
        // 110/120: apply auth dialogs, 2: unauth dialog,
        // 112/122/132: parent control dialogs
        if (dialogType == PageWrapper.MANAGER_AUTH_WALLET
                || dialogType == PageWrapper.MANAGER_AUTH_SMS) {
            // Confirming either apply dialog moves on to requesting an auth QR code.
            openQRCodePage();
        } else if (dialogType == PageWrapper.MANAGER_UNAUTH_CONFIRM) {
            unAuth();
        } else if (dialogType == PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL
                || dialogType == PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL
                || dialogType == PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL) {
            // Setting parent control opens another activity, so the keep flag stops onStop from
            // finishing this one. It is cleared again if no activity is found, and a short toast
            // is shown instead.
            try {
                isKeepActivity = true;
                mParentControlClient.setParentControl();
            } catch (ActivityNotFoundException e) {
                isKeepActivity = false;
                Toast.makeText(getApplicationContext(), "安全锁版本较低，请更新后重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other dialog type only shows the auth-success toast.
            String toastTitle = getString(R.string.dialog_auth_success_title);
            Toast.makeText(this, toastTitle, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onNegative(int dialogType, Bundle bundle) {

    }

    @Override
    public void onProcessEnd(PayProcessCode processType, Map<String, String> processResult) {
        String code = processResult.get("code");
        APPLog.d(TAG, "onProcessEnd: processType:" + processType + ", code:"
                + code);
        // Network errors are handled here only for these four process types: the progress dialog
        // is dismissed and the network dialog is shown. Other types, such as confirmation, fall
        // through to their own handler, which reports a failure.
        if ("NETWORK_ERROR".equalsIgnoreCase(code)
                && (processType == PayProcessCode.PROCESS_TYPE_AUTH_QUERY
                        || processType == PayProcessCode.PROCESS_TYPE_AUTH
                        || processType == PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED
                        || processType == PayProcessCode.PROCESS_TYPE_UNAUTH)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The activity closes only if the auth info area is not yet visible. For example, a
            // failure during the first auth query closes it, while a failed unauth on an already
            // displayed page keeps it open.
            showNetworkErrorDialog(mAuthInfoWholeView.getVisibility() != View.VISIBLE);
        } else {
            // The log query keeps its progress dialog because a successful result goes straight on
            // to queryAuth. onLogQueryEnd dismisses it itself on failure.
            if (processType != PayProcessCode.PROCESS_TYPE_LOG_QUERY) {
                progressDialog.dismiss();
            }
            // Any process type not listed below is ignored.
            switch (processType) {
                case PROCESS_TYPE_LOG_QUERY:
                    onLogQueryEnd(processResult);
                    break;
                case PROCESS_TYPE_AUTH_QUERY:
                    onAuthQueryEnd(processResult);
                    break;
                case PROCESS_TYPE_AUTH:
                    onApplyAuthEnd(processResult);
                    break;
                case PROCESS_TYPE_AUTH_QRCODE_RECEIVED:
                    onAuthQrcodeReceived(processResult);
                    break;
                case PROCESS_TYPE_AUTH_CONFIRM:
                    onAuthConfirmEnd(processResult);
                    break;
                case PROCESS_TYPE_UNAUTH:
                    onUnAuthEnd(processResult);
                    break;
            }
        }
    }

    private boolean mbManagerEnable() {

        // A C001 that parses to 0 disables the entry. A value that does not parse is only logged,
        // and the package checks still decide.
        if (!TextUtils.isEmpty(C001)) {
            try {
                int c001 = Integer.parseInt(C001);
                APPLog.d(TAG, "Parse C001 is: " + c001);
                if (c001 == 0) {
                    return false;
                }
            } catch (Exception e) {
                APPLog.e(TAG, "Cannot parse C001 to int");
            }
        }

        PackageManager packageManager = TVPayManager.this.getPackageManager();

        try {
            // The package must be known to the package manager. The flag also matches packages
            // that are uninstalled but still have data kept. A lookup exception counts as not
            // available.
            PackageInfo packageInfo = packageManager.getPackageInfo(MB_MANAGER_PACKAGENAME,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            APPLog.d(TAG, "Get package: " + MB_MANAGER_PACKAGENAME + ", packageInfo:"
                    + ((null == packageInfo) ? "null" : packageInfo));

            if (packageInfo == null) {
                return false;
            }
        } catch (Exception e) {
            APPLog.e(TAG, "Cannot get package:" + MB_MANAGER_PACKAGENAME + ", error:"
                    + e.getMessage());
            return false;
        }
        Uri uri = Uri.parse(MB_MANAGER);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // True only if at least one activity resolves the MB manager URI. For example, with C001
        // "1", the package present and one matching activity, the entry is shown.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);
        APPLog.d(TAG,
                "Get queryIntentActivities: " + resolveInfoList.size());
        return resolveInfoList.size() > 0;
    }

    private void onLogQueryEnd(Map<String, String> queryResult) {
        // These values are stored before the result code is checked, so they are kept even when
        // the query failed.
        W002 = queryResult.get("W002");
        W003 = queryResult.get("W003");
        P001 = queryResult.get("P001");
        P002 = queryResult.get("P002");
        C001 = queryResult.get("C001");
        // Focus moves to the MB entry when it is shown, otherwise to the auth row. The mention
        // text is set to match, since it normally follows focus.
        if (mbManagerEnable()) {
            mMBInfoView.setVisibility(View.VISIBLE);
            mMBInfoView.requestFocus();
            mAuthMentionText.setVisibility(View.GONE);
        } else {
            mMBInfoView.setVisibility(View.GONE);
            mAuthInfoView.requestFocus();
            mAuthMentionText.setVisibility(View.VISIBLE);
        }

        String queryCode = queryResult.get("code");
        APPLog.d(TAG, "onLogQueryEnd: queryCode=" + queryCode);
        if ("SUCCESS".equalsIgnoreCase(queryCode)) {

            // Only the token, login id and kp come from the result; the remaining six values are
            // empty strings.
            mUserProperties = new UserProperties(queryResult.get("token"),
                    queryResult.get("loginid"), queryResult.get("kp"), "",
                    "", "", "", "", "");
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);
            queryAuth();
        } else {
            // onProcessEnd skipped the dismiss for this type, so it must be done here before the
            // error dialog, which closes the activity.
            progressDialog.dismiss();
            onProcessError(PageWrapper.MANAGER_LOG_QUERY_FAILED, queryResult);
        }
    }

    private void onAuthQueryEnd(Map<String, String> queryResult) {
        String code = queryResult.get("code");
        APPLog.d(TAG, "onAuthQueryEnd: queryCode=" + code);
        // The account and limit are stored even when the query failed. They are used later in
        // dialogs and in the QR-code extras.
        mAliPayAccount = queryResult.get("alipayAccount");
        mLimitedMoney = queryResult.get("limitAmount");

        String limitedMoneyMsg;
        // The template depends on whether parent control is supported on this device.
        if (mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NO_SUPPORT) {
            // parent control is not supported
            limitedMoneyMsg = getString(R.string.auth_remind_noparentcontrol_text);
        } else {
            // client has support
            limitedMoneyMsg = getString(R.string.auth_remind_text);
        }

        // The template gets two values: the limit text, and W003 or a default closing text when
        // W003 is empty. Html.fromHtml then renders any markup in the result.
        limitedMoneyMsg = String.format(
                limitedMoneyMsg,
                getLimitedMoneyString(),
                TextUtils.isEmpty(W003) ? getString(R.string.auth_remind_close_text) : W003);

        mAuthMentionText.setText(Html.fromHtml(limitedMoneyMsg));
        if ("SUCCESS".equalsIgnoreCase(code)) {
            mAuthStatus = queryResult.get("status");
            if (mAuthStatus.equalsIgnoreCase("COMPLATE_AUTH")) {
                UTAnalyticsWrapper.enterPage(mPageWrapper
                        .getManagerPageName(PageWrapper.MANAGER_AUTHED));
            } else {
                UTAnalyticsWrapper.enterPage(mPageWrapper
                        .getManagerPageName(PageWrapper.MANAGER_UNAUTHED));
            }

            // When launched by another app, a matching command runs at once without showing the
            // layout. An authorized account with "unAuth" is unauthorized, and an account without
            // auth given "auth" starts an apply. Any other pairing, such as "auth" on an
            // authorized account, falls through and shows the page.
            if (!TextUtils.isEmpty(mFromApk)) {
                if (mAuthStatus.equalsIgnoreCase("COMPLATE_AUTH")
                        && "unAuth"
                                .equalsIgnoreCase(mCommand)) {
                    unAuth();
                    return;
                } else if (!mAuthStatus.equalsIgnoreCase("COMPLATE_AUTH")
                        && "auth"
                                .equalsIgnoreCase(mCommand)) {
                    authApply();
                    return;
                }
            }
            mPaymanagerLayout.setVisibility(View.VISIBLE);
            onUpdateAuthStatus();

        } else {
            onProcessError(PageWrapper.MANAGER_AUTH_QUERY_FAILED, queryResult);
        }
    }

    private void onApplyAuthEnd(Map<String, String> applyResult) {
        String code = applyResult.get("code");
        if ("SUCCESS".equalsIgnoreCase(code)) {
            String authMode = applyResult.get("authMode");
            mAliPayAccountPhone = applyResult.get("mobile");
            // An authMode of "WALLET" (ignoring case) selects the wallet dialog. Any other value,
            // including null, selects the SMS dialog.
            if ("WALLET".equalsIgnoreCase(authMode)) {
                mAuthType = PageWrapper.MANAGER_AUTH_WALLET;
                mAuthDialog = new TVOSAuthDialog(this, this, mAuthType);
            } else {
                mAuthType = PageWrapper.MANAGER_AUTH_SMS;
                mAuthDialog = new TVOSAuthDialog(this, this, mAuthType);
            }
            mAuthDialog.setLogInfo(mAliPayAccount, mAliPayAccountPhone);
            mAuthDialog.setAuthInfo(W002, P001);
            mAuthDialog.show();

            // Any earlier wait is stopped before a new wait for the auth status is started.
            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForAuthStatus("", mUserProperties, null, "");
        } else {
            onProcessError(PageWrapper.MANAGER_AUTH_FAILED, applyResult);
        }
    }

    private void onAuthQrcodeReceived(Map<String, String> qrcodeResult) {
        String code = qrcodeResult.get("code");

        mQrCodeString = qrcodeResult.get("qrCode");
        // Both a success code and a non-empty QR string are required. Otherwise nothing further
        // happens, since onProcessEnd has already dismissed the progress dialog.
        if ("SUCCESS".equalsIgnoreCase(code)
                && ((null != mQrCodeString) && (mQrCodeString.length() > 0))) {
            // Start new Activity of QRCode
            UTAnalyticsWrapper
                    .enterPage(mPageWrapper
                            .getManagerPageName(PageWrapper.MANAGER_AUTH_QRCODE));
            payProcessor.stopWaitingForAuthStatus();

            mAuthType = PageWrapper.MANAGER_AUTH_QRCODE;

            APPLog.d(TAG, "mQrCodeString: " + mQrCodeString);
            // Keeps this activity alive through the onStop caused by opening the QR-code screen.
            // onActivityResult clears the flag.
            isKeepActivity = true;
            Intent intent = new Intent();
            intent.setClass(this, TVOSPayQRCodeActivity.class);
            intent.putExtra("qrCode", mQrCodeString);
            intent.putExtra("userproperties", mUserProperties);
            intent.putExtra("PayType", "auth");
            // A null P002 is sent as an empty string.
            intent.putExtra("qrCodeGuide", (null == P002 ? "" : P002));
            intent.putExtra("limited_money", getLimitedMoneyString());
            startActivityForResult(intent, QRCODE_ACTIVITY_REQUEST_CODE);
        }
    }

    private void onAuthConfirmEnd(Map<String, String> confirmResult) {
        String resultCode = confirmResult.get("code");
        if ("SUCCESS".equalsIgnoreCase(resultCode)) {
            String authStatus = confirmResult.get("status");
            // Acts only when the new status differs from the current one, ignoring case. For
            // example, a second confirmation that again reports "COMPLATE_AUTH" after the first
            // one changes nothing.
            if (authStatus != null && !authStatus.equalsIgnoreCase(mAuthStatus)) {
                mAuthStatus = authStatus;
                onUpdateAuthStatus();

                APPLog.d(TAG, "onAuthConfirmEnd mAuthType:" + mAuthType + ", mAuthStatus:"
                        + mAuthStatus);
                // update auth information
                if ("COMPLATE_AUTH"
                        .equalsIgnoreCase(mAuthStatus)) {
                    // Defaults to false, so the parent-control prompt can appear only when the
                    // skip type is 2 and the stored flag (default true) has not been cleared.
                    boolean showNotifyDlg = false;
                    if (TVOSPayApplication.PARENT_CONTROL_SKIP_TYPE == 2) {
                        SharedPreferences userInfo = getSharedPreferences(
                                "user_preference",
                                Context.MODE_PRIVATE);
                        if (null != userInfo) {
                            showNotifyDlg = userInfo.getBoolean(
                                    "parent_control_notify", true);
                        }
                    }

                    if (showNotifyDlg
                            && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                        APPLog.d(TAG,
                                "onAuthConfirmEnd enterPage PAY_MANAGER_PARENT_CONTROL");
                        int parentcontroldialogtype;
                        // SMS and wallet map to their own parent-control dialog types. Any other
                        // auth type, in practice QR code, maps to the QR-code one.
                        if (mAuthType == PageWrapper.MANAGER_AUTH_SMS) {
                            parentcontroldialogtype = PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL;
                        } else if (mAuthType == PageWrapper.MANAGER_AUTH_WALLET) {
                            parentcontroldialogtype = PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL;
                        } else {
                            parentcontroldialogtype = PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL;
                        }
                        // The existing auth dialog is reused by changing its type, so the
                        // parent-control prompt replaces the auth dialog in place.
                        if (mAuthDialog == null) {
                            mAuthDialog = new TVOSAuthDialog(this, this, parentcontroldialogtype);
                        } else {
                            mAuthDialog.updateDialog(parentcontroldialogtype, "");
                        }

                        mAuthDialog.show();
                    } else {
                        mAuthDialog.dismiss();
                        String toastTitle = getString(R.string.dialog_auth_success_title);
                        Toast.makeText(this, toastTitle, Toast.LENGTH_LONG).show();
                        int nstate;
                        if (mAuthType == PageWrapper.MANAGER_AUTH_SMS) {
                            nstate = PageWrapper.MANAGER_AUTH_SMS_SUCCESS;
                        } else if (mAuthType == PageWrapper.MANAGER_AUTH_WALLET) {
                            nstate = PageWrapper.MANAGER_AUTH_WALLET_SUCCESS;
                        } else {
                            nstate = PageWrapper.MANAGER_AUTH_QRCODE_SUCCESS;
                        }
                        UTAnalyticsWrapper.enterPage(mPageWrapper.getManagerPageName(nstate));

                        // When launched by another app with the page still hidden, the finished
                        // auth closes the activity.
                        if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                                && !TextUtils.isEmpty(mFromApk)) {
                            onCloseActivity();
                        }
                    }
                } else {
                    // A status change to something other than authorized is only recorded as a
                    // failed-auth page. No dialog is shown.
                    int nstate;
                    if (mAuthType == PageWrapper.MANAGER_AUTH_SMS) {
                        nstate = PageWrapper.MANAGER_AUTH_SMS_FAILED;
                    } else if (mAuthType == PageWrapper.MANAGER_AUTH_WALLET) {
                        nstate = PageWrapper.MANAGER_AUTH_WALLET_FAILED;
                    } else {
                        nstate = PageWrapper.MANAGER_AUTH_QRCODE_FAILED;
                    }
                    UTAnalyticsWrapper.enterPage(mPageWrapper.getManagerPageName(nstate));
                }
            }
        } else if ("ACCOUNT_INVALID_ERROR"
                .equalsIgnoreCase(resultCode)) {

            int nstate;
            if (mAuthType == PageWrapper.MANAGER_AUTH_SMS) {
                nstate = PageWrapper.MANAGER_AUTH_SMS_FAILED;
            } else if (mAuthType == PageWrapper.MANAGER_AUTH_WALLET) {
                nstate = PageWrapper.MANAGER_AUTH_WALLET_FAILED;
            } else {
                nstate = PageWrapper.MANAGER_AUTH_QRCODE_FAILED;
            }
            onProcessError(nstate, confirmResult);
        } else {
            int nstate;
            if (mAuthType == PageWrapper.MANAGER_AUTH_SMS) {
                nstate = PageWrapper.MANAGER_AUTH_SMS_FAILED;
            } else if (mAuthType == PageWrapper.MANAGER_AUTH_WALLET) {
                nstate = PageWrapper.MANAGER_AUTH_WALLET_FAILED;
            } else {
                nstate = PageWrapper.MANAGER_AUTH_QRCODE_FAILED;
            }
            onProcessError(nstate, confirmResult);
        }
    }

    private void onUnAuthEnd(Map<String, String> unAuthResult) {
        String code = unAuthResult.get("code");
        if ("SUCCESS".equalsIgnoreCase(code)) {
            // Show Unauth Successful;
            UTAnalyticsWrapper
                    .enterPage(mPageWrapper
                            .getManagerPageName(PageWrapper.MANAGER_UNAUTH_SUCCESS));
            // The status is set locally rather than queried again, so the page switches to the
            // not-authorized view at once.
            mAuthStatus = "NOT_AUTHED";
            onUpdateAuthStatus();
            String toastTitle = getString(R.string.dialog_unauth_success_title);
            Toast.makeText(this, toastTitle, Toast.LENGTH_LONG).show();
            APPLog.d(TAG, "onUnAuthEnd enterPage PAY_MANAGER");
            // An unauth that ran directly from the launching app's command closes the activity
            // once it succeeds.
            if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                    && !TextUtils.isEmpty(mFromApk)) {
                onCloseActivity();
            }
        } else {
            APPLog.d(TAG, "Error: unAuthResult=" + unAuthResult.toString());
            onProcessError(PageWrapper.MANAGER_UNAUTH_FAILED, unAuthResult);
        }
    }

    /**
     * Maps the error type to a title. Only not logged in, log-query failure and auth-query failure
     * close the activity when dismissed. Any other type gets an empty title and keeps the activity
     * open.
     */
    private void onProcessError(int type, Map<String, String> errorMessage) {
        UTAnalyticsWrapper.enterPage(mPageWrapper.getManagerPageName(type));
        String title = "";
        boolean closeActivity = false;
        switch (type) {
            case PageWrapper.MANAGER_UNLOG_USER:
                title = getString(R.string.dialog_unlog_failed_title);
                closeActivity = true;
                break;
            case PageWrapper.MANAGER_LOG_QUERY_FAILED:
                title = getString(R.string.dialog_auth_log_failed_title);
                closeActivity = true;
                break;
            case PageWrapper.MANAGER_AUTH_QUERY_FAILED:
                title = getString(R.string.dialog_auth_query_failed_title);
                closeActivity = true;
                break;
            case PageWrapper.MANAGER_AUTH_SMS_FAILED:
            case PageWrapper.MANAGER_AUTH_WALLET_FAILED:
            case PageWrapper.MANAGER_AUTH_QRCODE_FAILED:
                title = getString(R.string.dialog_auth_apply_failed_title);
                break;
            case PageWrapper.MANAGER_UNAUTH_FAILED:
                title = getString(R.string.dialog_auth_unauth_failed_title);
                break;
        }

        // A dialog that is still showing is dismissed before the field is replaced, so only one
        // error alert is visible.
        if (mAlertdialog != null && mAlertdialog.isShowing()) {
            mAlertdialog.dismiss();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", AlertDialog.ALERT_ERROR);
        bundle.putString("alertTitle", title);
        // The message comes from the "message" entry of the result and may be null, for example
        // for the empty map used when the user is not logged in.
        bundle.putString("alertMessage",
                errorMessage.get("message"));
        bundle.putString("alertPositiveButton",
                getString(R.string.dialog_pay_failed_client_error_botton_text));
        bundle.putString("closeActivity", (closeActivity ? "true"
                : "false"));

        mAlertdialog = new AlertDialog(this, bundle, this);
        mAlertdialog.show();
    }

    @Override
    public void onAlertDialogReturn(boolean positive, Bundle bundle) {

        if (bundle != null) {
            if (positive) {
                UTAnalyticsWrapper.buttonClicked(bundle
                        .getString("buttonName"));
            }
            // Only the alert built in onBackPressed carries this type. A negative answer to it
            // does nothing, and the parent-control prompt stays open.
            if (bundle.getString("type", "").equalsIgnoreCase("parentcontrol_skip")) {
                if (positive) {
                    if (mAlertdialog != null && mAlertdialog.isShowing()) {
                        mAlertdialog.dismiss();
                    }

                    if (mAuthDialog != null && mAuthDialog.isShowing()) {
                        mAuthDialog.dismiss();
                    }
                    SharedPreferences userInfo = getSharedPreferences(
                            "user_preference",
                            Context.MODE_PRIVATE);
                    // Clears the notify flag so the parent-control prompt is not offered again
                    // until onUpdateAuthStatus sets the flag back to true.
                    userInfo.edit()
                            .putBoolean("parent_control_notify", false)
                            .commit();

                    if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                            && !TextUtils.isEmpty(mFromApk)) {
                        onCloseActivity();
                    }
                }
            } else {
                // For every other alert, a "closeActivity" value of "true" finishes the activity
                // whichever button was pressed. Otherwise it closes only in the hidden-layout
                // launch mode.
                String closeActivity = bundle
                        .getString("closeActivity");
                if (null != closeActivity && closeActivity.equalsIgnoreCase("true")) {
                    onCloseActivity();
                } else {
                    if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                            && !TextUtils.isEmpty(mFromApk)) {
                        onCloseActivity();
                    }
                }
            }
        }
    }

    @Override
    public void onParentControlProcessEnd(int resultType) {
        // Control has come back from the parent-control screen, so the next onStop should finish
        // the activity again.
        isKeepActivity = false;
        switch (resultType) {
            case IParentControlCallback.PARENT_CONTROL_VERIFY_SUCCESS:
            case IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL:
                break;
            case IParentControlCallback.PARENT_CONTROL_SET_SUCCESS:
                if (mAlertdialog != null && mAlertdialog.isShowing()) {
                    mAlertdialog.dismiss();
                }
                // The dialog's current parent-control type picks the success page. Any type other
                // than SMS or wallet maps to the QR-code success page.
                int parentcontrolnState = mAuthDialog.getAuthType();
                if (parentcontrolnState == PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL) {
                    parentcontrolnState = PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL_SUCCESS;
                } else if (parentcontrolnState == PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL) {
                    parentcontrolnState = PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL_SUCCESS;
                } else {
                    parentcontrolnState = PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL_SUCCESS;
                }

                if (mAuthDialog != null && mAuthDialog.isShowing()) {
                    mAuthDialog.dismiss();
                }
                UTAnalyticsWrapper.enterPage(mPageWrapper.getManagerPageName(parentcontrolnState));
                String toastTitle = getString(R.string.dialog_auth_success_title);
                Toast.makeText(this, toastTitle, Toast.LENGTH_LONG).show();

                SharedPreferences userInfo = getSharedPreferences(
                        "user_preference",
                        Context.MODE_PRIVATE);
                // Parent control is now set, so the notify flag is cleared just as for a skip.
                userInfo.edit()
                        .putBoolean("parent_control_notify", false)
                        .commit();
                if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                        && !TextUtils.isEmpty(mFromApk)) {
                    onCloseActivity();
                }
                break;
            case IParentControlCallback.PARENT_CONTROL_SET_FAIL:
                if (mPaymanagerLayout.getVisibility() != View.VISIBLE
                        && !TextUtils.isEmpty(mFromApk)) {
                    onCloseActivity();
                }
                break;
            default:
                APPLog.d(TAG, "Get error result type:" + resultType);
                break;
        }

    }

    @Override
    public boolean onProgressDialogCancel(int progressType) {
        return false;
    }

    @Override
    public boolean onBackPressed(int dialogType) {
        APPLog.d(TAG, "onBackPressed dialogType:" + dialogType);
        // Only the three parent-control dialogs handle back. They replace any current alert with a
        // skip warning tagged "parentcontrol_skip", which onAlertDialogReturn recognizes. These
        // types return true; every other type returns false.
        if (dialogType == PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL
                || dialogType == PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL
                || dialogType == PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL) {
            if (mAlertdialog != null && mAlertdialog.isShowing()) {
                mAlertdialog.dismiss();
            }
            Bundle bundle = new Bundle();
            bundle.putInt("alertType",
                    AlertDialog.ALERT_WARNING);
            bundle.putString("alertTitle",
                    getString(R.string.dialog_parent_skip_title));
            bundle.putString("alertMessage",
                    getString(R.string.dialog_parent_skip_mention_text));
            bundle.putString("alertPositiveButton",
                    getString(R.string.dialog_pay_failed_client_error_botton_text));
            bundle.putString("type", "parentcontrol_skip");
            // The page name is the manager page for mAuthType with "_PARENTCONTROLQUIT" appended.
            UTAnalyticsWrapper.enterPage(PageWrapper.getInstance().getManagerPageName(mAuthType)
                    + "_PARENTCONTROLQUIT");
            mAlertdialog = new AlertDialog(this, bundle, this);
            mAlertdialog.show();
            return true;
        }
        return false;
    }
}
