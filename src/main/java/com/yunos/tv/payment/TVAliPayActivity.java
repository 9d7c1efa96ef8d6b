/*
 * Runs a TV checkout as one full-screen activity: it parses an order string from the launching
 * intent, checks the user's login, then steps through authorization, payment, QR-code fallback,
 * success and parent-control screens. Each asynchronous step is started on an AbsTVPayProcessor
 * and answers through onProcessEnd. Its handlers store reply values in fields, OR a page flag into
 * mCurrentPageType and call designActivity to redraw the single dialog layout. The one positive
 * button, the back key and AlertDialog replies all branch on that same page code. When the
 * activity stops for good, releaseResources broadcasts the final result code and message to
 * permission holders.
 */
package com.yunos.tv.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.IParentControlCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.NetworkMonitor;
import com.yunos.tv.payment.common.PageWrapper;
import com.yunos.tv.payment.common.ParentControlClient;
import com.yunos.tv.payment.common.QRCodeGenerator;
import com.yunos.tv.payment.common.TVPayFactory;
import com.yunos.tv.payment.common.TimeCounter;
import com.yunos.tv.payment.common.UTAnalyticsWrapper;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx.PayStatus;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;
import com.yunos.tv.payment.utils.Utils;
import com.yunos.tv.payment.view.AlertDialog;
import com.yunos.tv.payment.view.PayProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Implements the processor, parent-control, alert-dialog, network and progress-dialog callbacks
 * itself, so every asynchronous reply lands back on this activity. All flow state lives in the
 * fields below; onCreate rebuilds it from the intent and does not read savedInstanceState.
 */
public class TVAliPayActivity extends Activity implements ITVPayProcessCallback,
        IParentControlCallback, AlertDialog.IAlertDialogReturn, NetworkMonitor.INetworkCtrListener,
        PayProgressDialog.ProgressDialogInterface {
    static private final String TAG = "TVAliPayActivity";

    /**
     * Action and permission used by notifyActivityResult; only receivers that hold this permission
     * get the result broadcast.
     */
    private static final String PAY_ACTION_PAY_RESULT = "com.yunos.tv.payment.action.payresult";
    private static final String PAY_PERMISSION_PAY_RESULT = "com.yunos.tv.payment.permission.PAY_RESULT";
    /**
     * Intent extra keys read in onCreate; the task id is read as a long and narrowed to int.
     */
    private static final String ALIPAY_PARAM_ORDER_KEY = "order";
    private static final String ALIPAY_PARAM_SIGN_KEY = "sign";
    private static final String ALIPAY_PARAM_BUNDLE_KEY = "bundle";
    private static final String ALIPAY_PARAM_PACKAGE_NAME_KEY = "package";
    private static final String ALIPAY_PARAM_TASKID_KEY = "taskid";

    /**
     * Values put into the result extra of the broadcast; mPayResult always holds one of these
     * three.
     */
    private static final int PAY_SUCCESSED = 1001;
    private static final int PAY_FAILED = 999;
    private static final int PAY_CANCLED = 1000;

    /**
     * Milliseconds a success page stays up before its countdown timer closes the activity.
     */
    private static final int PAY_SUCCESS_DIALOG_WAITING_TIME = 5000;


    /**
     * Keys searched for in each order parameter to build mPayUniqueString for partner orders;
     * partner=2088&partner_order_no=A1 gives 2088-A1. Matching uses indexOf, so a key found
     * anywhere inside a parameter counts, not only at its start.
     */
    private static ArrayList<String> unique_string_key = new ArrayList<String>(
            Arrays.asList("partner=", "partner_order_no="));
    /**
     * Used instead of unique_string_key when the order contains orderNo=, so a Taobao order's
     * unique string is its Alipay order number.
     */
    private static ArrayList<String> taobao_string_key = new ArrayList<String>(
            Arrays.asList("orderNo="));

    /**
     * Starts as the cancelled code so that any exit before a step records success or failure
     * reports a cancel.
     */
    private int mPayResult = PAY_CANCLED;
    private String mPayFeedback = "取消";

    // Status flag
    private boolean mActivityClosing = false;
    /**
     * Set once the activity is finishing or fully stopped; onKeyDown ignores the back key while it
     * is true.
     */
    private boolean mActivityStopped = false;
    /**
     * True while another activity, such as login or parent-control verification, covers this one;
     * onStop then skips teardown so the flow can resume. Cleared by onResume, onLogEnd and
     * onParentControlProcessEnd.
     */
    private boolean mStopActivityOnly = false;
    /**
     * Set when the processor reports a logout; onResume closes the activity if this and isLogining
     * are both true.
     */
    private boolean isLogouting;
    /**
     * True from the start of a login until onLogEnd or onResume clears it; onPayQueryEnd leaves
     * drawing the success page to onResume while it is set.
     */
    private boolean isLogining;

    private PageWrapper mPageWrapper = PageWrapper.getInstance();
    /**
     * OR-combined page flags; flags from earlier steps stay set as new ones are added, and the
     * back key clears a flag to return to the page beneath it.
     */
    private int mCurrentPageType;
    /**
     * Created only when onCreate finds the network up; released and nulled in releaseResources.
     */
    private ParentControlClient mParentControlClient;

    // Alipay params
    private String mParamOrder;
    private String mParamSign;
    private String mParamPackage;
    private Bundle mParamBundle;

    /**
     * Task id from the intent; echoed in the result broadcast and used to look up the app key and
     * secret through TaskManager.
     */
    private int mPayTaskId;
    /**
     * Both come from the task's parameter bundle and are handed to TVPayFactory; they stay null
     * when the task or its bundle is missing.
     */
    private String mAppkey;
    private String mAppsecret;

    /**
     * True on the authorize-and-pay path; it switches the mode string given to pay and to every
     * polling call from pay to auth_and_pay, and enables the parent-control offer after payment.
     */
    private boolean mIsAuthPay;
    /**
     * Set when the order string contains orderNo=; it selects the Taobao parsing rules, the login
     * requirement in onLogQueryEnd and the order type stored in UserProperties.
     */
    private boolean mIsTaobaoPay;
    /**
     * Defaults to trade; a Taobao order's orderType= parameter overrides it.
     */
    private String mOrderType;
    private String mAliPayAccount; // 支付宝账号
    private String mLimitedMoney; // 支付宝设置的小额免密支付限额
    private String mAliPayAccountPhone; // 手机认证使用，返回支付宝账号绑定的手机号
    private String mPayMoney; // 支付金额
    /**
     * Built in onCreate from the order parameters; sent with applyAuth and compared with
     * mAliPayOrderNo before closing an order on exit.
     */
    private String mPayUniqueString; // 订单唯一标识符，用来标识淘宝或者支付宝下单的订单
    private String mAliPayOrderNo; // 支付宝订单号
    private String mTaobaoOrderNo; // 淘宝订单号
    private String mQRCodeString; // 支付宝二维码String
    private String mSubjectName;
    /**
     * Wallet name and guide image URL from the login check reply (keys W001 and P001), used only
     * by the wallet authorization page.
     */
    private String walletName;
    private String guideImageUrl;
    private String mErrorMessage;
    /**
     * Taken from the fundMoney value of a success reply and shown under the success title when
     * non-empty.
     */
    private String mPaySuccessMessage;
    /**
     * Order number returned with a pre-created QR code; passed to every pay and auth polling call.
     */
    private String mOutOrderNo;
    /**
     * Outcome tracked across steps: PAY_QRCODE_FAIL after a failed QR request, PAY_FAIL after a
     * failed pay or pay query, PAY_SUCCESS once payment is confirmed by polling; null before any
     * of these.
     */
    private AbsTVPaymentClientEx.PayStatus mPayStatus;
    private UserProperties mUserProperties;

    private AbsTVPayProcessor payProcessor;
    private AlertDialog mCommonAlertDialog;
    private AlertDialog mNetWorkAlertDialog;
    /**
     * Kept so releaseResources can cancel a running auto-close countdown.
     */
    private CountDownTimer mPaySuccessCountDownTimer;
    /**
     * Counter attached to the disabled button on the wallet and SMS pages; cancelled on every
     * redraw and when auth confirmation ends.
     */
    private TimeCounter mButtonTimeCounter;
    /**
     * One progress dialog is reused; each step only changes its progress type.
     */
    private PayProgressDialog progressDialog = null;
    /**
     * Set by the back key before redrawing a page beneath, so designActivity shows that page's
     * button enabled without restarting timers or polling; the branch that reads it clears it.
     */
    private boolean mFormBackClick;
    /**
     * Last step that failed with NETWORK_ERROR; setNetworkConnectedStatus retries it when
     * connectivity returns. PROCESS_TYPE_NULL means nothing is pending.
     */
    private ITVPayProcessCallback.PayProcessCode mLastProcessCode;
    /**
     * Connectivity receiver registered only when an order was passed, so it stays null on the
     * missing-order path.
     */
    private NetworkMonitor mNetworkMonitor;

    private LinearLayout wholeDialogView;
    private LinearLayout authWalletView;
    private LinearLayout dialogContentView;
    private LinearLayout topPanelView;
    private TextView topPanelTitle;
    private TextView topPanelDescript;
    private TextView topPanelDescript1;
    private TextView topPanelMention;
    private LinearLayout bottomPanelView;
    private ImageView bottomPanelDevideImage;
    private TextView bottomPanelTitle;
    private TextView bottomPanelDescript;
    private TextView bottomPanelDescript1;
    private ImageView bottomPanelQRCodeImage;
    private Button bottomPanelButton;
    private TextView authWalletTitleView;
    private TextView authWalletDescriptView;
    private ImageView authWalletGuideImageView;

    public static enum AccountType {
        ALIPAY,
        TAOBAO
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APPLog.d(TAG, "onCreate enter");

        setContentView(R.layout.tvpay_dialog);

        // Stretches the dialog-styled window to the full screen.
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        wholeDialogView = (LinearLayout) this.findViewById(R.id.whole_dialog_view);
        dialogContentView = (LinearLayout) this.findViewById(R.id.dialog_content_view);
        authWalletView = (LinearLayout) this.findViewById(R.id.auth_wallet_view);
        authWalletTitleView = (TextView) this.findViewById(R.id.auth_wallet_title_view);
        authWalletDescriptView = (TextView) this.findViewById(R.id.auth_wallet_descript_view);
        authWalletGuideImageView = (ImageView) this.findViewById(R.id.auth_wallet_auth_guide);
        topPanelView = (LinearLayout) this.findViewById(R.id.top_panel_view);
        topPanelTitle = (TextView) this.findViewById(R.id.top_panel_title);
        topPanelDescript = (TextView) this.findViewById(R.id.top_panel_descript);
        topPanelDescript1 = (TextView) this.findViewById(R.id.top_panel_descript1);
        topPanelMention = (TextView) this.findViewById(R.id.top_panel_mention);
        bottomPanelView = (LinearLayout) this.findViewById(R.id.bottom_panel_view);
        bottomPanelDevideImage = (ImageView) this.findViewById(R.id.bottom_panel_devide_image);
        bottomPanelTitle = (TextView) this.findViewById(R.id.bottom_panel_title);
        bottomPanelDescript = (TextView) this.findViewById(R.id.bottom_panel_descript);
        bottomPanelDescript1 = (TextView) this.findViewById(R.id.bottom_panel_descript1);
        bottomPanelQRCodeImage = (ImageView) this.findViewById(R.id.bottom_panel_qrcode_image);
        bottomPanelButton = (Button) this.findViewById(R.id.bottom_panel_button);

        // The only button of the layout; what it does depends on the page shown, see
        // onClickPositive.
        bottomPanelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPositive(v);
            }

        });

        // Stays hidden until designActivity draws the first page; onProcessEnd uses this
        // visibility to decide whether a network error dialog should close the activity.
        wholeDialogView.setVisibility(View.GONE);

        APPLog.d(TAG, "onCreate payProcessor start");

        mActivityStopped = false;

        // parsing parament
        Intent intent = getIntent();
        // The caller's bundle is sent back unchanged in the result broadcast.
        mParamBundle = intent.getBundleExtra(ALIPAY_PARAM_BUNDLE_KEY);
        mParamOrder = intent.getStringExtra(ALIPAY_PARAM_ORDER_KEY);
        mParamSign = intent.getStringExtra(ALIPAY_PARAM_SIGN_KEY);
        mParamPackage = intent.getStringExtra(ALIPAY_PARAM_PACKAGE_NAME_KEY);
        // A missing extra gives task id 0.
        mPayTaskId = (int) intent.getLongExtra(ALIPAY_PARAM_TASKID_KEY, 0);

        // Without an order nothing else is set up: no processor, no network receiver and no
        // parent-control client, and the failure page's button only closes the activity.
        if(TextUtils.isEmpty(mParamOrder)) {
            mCurrentPageType = PageWrapper.PAYFAIL_CLIENT_ERROR;
            mErrorMessage = this.getResources().getString(R.string.pay_result_error_no_order);
            designActivity();
        } else {
            mOrderType = "trade";
            mPayUniqueString = "";
            // Case-sensitive, so a taobaoOrderNo= parameter alone does not make the order a Taobao
            // one.
            mIsTaobaoPay = mParamOrder.contains("orderNo=");

            // Walks the &-separated parameters once. Partner order
            // partner=2088&partner_order_no=A1&price=1999&subject=Film gives unique string
            // 2088-A1, money 19.99 and subject Film. Taobao order
            // orderNo=123&taobaoOrderNo=456&price=500 gives unique string and Alipay order number
            // 123, Taobao order number 456 and money 5.00.
            String[] orderParams = mParamOrder.split("&");
            for(String param : orderParams) {
                for(String key : mIsTaobaoPay ? taobao_string_key : unique_string_key) {
                    int index = param.indexOf(key);
                    if(index >= 0) {
                        // Several matched values are joined with a hyphen.
                        if (mPayUniqueString.length() > 0)
                            mPayUniqueString += "-";
                        mPayUniqueString += param
                                .substring(index + key.length());
                    }
                }

                if(param.startsWith("price=")) {
                    mPayMoney = param.substring("price=".length());

                    if(!TextUtils.isEmpty(mPayMoney)) {
                        try {
                            // The price arrives in cents and is shown with two decimals, 1999
                            // becoming 19.99; a non-numeric price stays as the raw text.
                            // String.format uses the default locale, so the decimal separator
                            // follows it.
                            float f = Float.parseFloat(mPayMoney);
                            mPayMoney = String.format("%.2f", f / 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(param.startsWith("subject=")) {
                    mSubjectName = param.substring("subject=".length());
                }

                // Only Taobao orders get their Alipay and Taobao order numbers here; a partner
                // order gets its Alipay order number later from the pay reply.
                if(mIsTaobaoPay) {
                    if(param.startsWith("orderNo=")) {
                        mAliPayOrderNo = param.substring("orderNo=".length());
                    } else if (param.startsWith("taobaoOrderNo=")) {
                        mTaobaoOrderNo = param.substring("taobaoOrderNo=".length());
                    } else if (param.startsWith("orderType=")) {
                        // Replaces the trade default for Taobao orders; the value is passed to pay
                        // and to every polling call.
                        mOrderType = param.substring("orderType=".length());
                    }
                }
            }

            // Unregistered in releaseResources, the only place that clears it.
            mNetworkMonitor = new NetworkMonitor(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(mNetworkMonitor, filter);

            // No step is pending a retry at start.
            mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
            APPLog.d(TAG, "onCreate isNetworkAvailable start");
            // With no network a dialog that closes the activity on confirm is shown and the
            // cancelled result is broadcast at once; no processor or parent-control client is
            // created.
            if(!Utils.isNetworkAvailable(this)) {
                showNetworkErrorDialog(true);
                notifyActivityResult(mPayResult, mPayFeedback);
            } else {

                mParentControlClient = new ParentControlClient(this, this);

                APPLog.d(TAG, "onCreate checkLogStatus start, mIsTaobaoPay:"
                        + mIsTaobaoPay);
                // App key and secret come from the task's parameter bundle when TaskManager knows
                // the task; otherwise both stay null for the factory.
                PayTask actionTask = TaskManager.getInstance().getTask(
                        mPayTaskId);
                if (null != actionTask) {
                    Bundle bundle = actionTask.getParamBundle();
                    if (null != bundle) {
                        mAppkey = bundle.getString("appkey");
                        mAppsecret = bundle.getString("appsecret");
                    }
                }
                payProcessor = TVPayFactory.createTVPayProcessor(this, this,
                        mAppkey, mAppsecret);
                // Starts the chain; the login check reply arrives as PROCESS_TYPE_LOG_QUERY and is
                // handled by onLogQueryEnd.
                checkLogStatus();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running task before release; releaseResources may already have done this and
        // nulled the processor.
        mActivityStopped = true;
        if(payProcessor != null) {
            payProcessor.stopTask();
            payProcessor.release();
            payProcessor = null;
        }
        super.onDestroy();
        APPLog.d(TAG, "onDestroy TVPayMainActivity");
    }

    @Override
    protected void onResume() {
        APPLog.d(TAG, "onResume isLogining:" + isLogining + ", isLogouting:" + isLogouting);
        // Coming back to the foreground always restores full teardown on the next stop.
        mStopActivityOnly = false;
        // Payment was confirmed while the login screen was up (onPayQueryEnd skips drawing then),
        // so the success page is drawn now.
        if(isLogining && mPayStatus == PayStatus.PAY_SUCCESS) {
            isLogining = false;
            mCurrentPageType |= PageWrapper.PAYSUCCESS;
            designActivity();
        } else if(isLogining && isLogouting) {
            onCloseActivity();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        APPLog.d(TAG, "notifyServiceResult: onStop, mActivityClosing:" + mActivityClosing
                + ", mStopActivityOnly:" + mStopActivityOnly);
        // A covering login or parent-control activity only pauses the flow.
        if(mStopActivityOnly) {
            super.onStop();
        } else {
            // A real stop ends the flow: dialogs and timers go, the result is broadcast, and the
            // activity finishes unless onCloseActivity already started that.
            UTAnalyticsWrapper.leavePage();
            releaseResources();
            super.onStop();

            if(!mActivityClosing)
                onCloseActivity();
            // Reset so a later stop goes through the same check.
            mActivityClosing = false;
        }
    }

    /**
     * Tears down everything the flow holds and broadcasts the current result; onStop calls it on
     * every stop that is not a login or parent-control detour.
     */
    private void releaseResources() {
        mActivityStopped = true;
        if(mCommonAlertDialog != null) {
            mCommonAlertDialog.dismiss();
            mCommonAlertDialog.release();
            mCommonAlertDialog = null;
        }
        if(mNetWorkAlertDialog != null) {
            mNetWorkAlertDialog.dismiss();
            mNetWorkAlertDialog.release();
            mNetWorkAlertDialog = null;
        }
        // Stops the running task first; the processor itself is released only after the broadcast.
        if(payProcessor != null) {
            payProcessor.stopTask();
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(mPaySuccessCountDownTimer != null) {
            mPaySuccessCountDownTimer.cancel();
            mPaySuccessCountDownTimer = null;
        }
        if(mParentControlClient != null) {
            mParentControlClient.release();
            mParentControlClient = null;
        }

        APPLog.d(TAG, "notifyActivityResult: " + mPayResult + ", " + mPayFeedback);
        // Sends whatever mPayResult and mPayFeedback hold at this moment, so the last handler to
        // set them decides the reported outcome.
        notifyActivityResult(mPayResult, mPayFeedback);
        if(payProcessor != null) {
            payProcessor.release();
            payProcessor = null;
        }
        if(mParentControlClient != null) {
            mParentControlClient.release();
            mParentControlClient = null;
        }
        // Null on the missing-order path, so unregisterReceiver is only called for a receiver that
        // was registered.
        if(mNetworkMonitor != null) {
            this.unregisterReceiver(mNetworkMonitor);
            mNetworkMonitor = null;
        }
    }

    /**
     * Broadcasts the result code, message, task id and the caller's original bundle; sendBroadcast
     * with a permission reaches only receivers that hold it.
     */
    private void notifyActivityResult(int payResult, String payFeedback) {
        APPLog.d(TAG, "notifyActivityResult payResult:" + payResult
                + ", payFeedback:" + payFeedback);
        Intent intent = new Intent(PAY_ACTION_PAY_RESULT);
        intent.putExtra("result", payResult);
        intent.putExtra("message", payFeedback);
        intent.putExtra("taskid", mPayTaskId);
        intent.putExtra("param", mParamBundle);
        sendBroadcast(intent, PAY_PERMISSION_PAY_RESULT);
    }

    /**
     * Only logs its arguments; the context is not used.
     */
    public static void sendSessionInfo(Context context, String type, final String keyword) {
        APPLog.d(TAG, "sendSessionInfo, type:" + type + ", keyword:" + keyword);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles back only while the flow is live; once closing or stopped the key goes to the
        // default handling.
        if(!mActivityStopped && keyCode == KeyEvent.KEYCODE_BACK) {
            // On the auth confirmation pages, back clears both auth flags so designActivity
            // redraws the page under them. After a failed QR request (PAY_QRCODE_FAIL) the exit
            // dialog is offered instead.
            if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYSMS, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYWALLET, false)) {
                if(mPayStatus != PayStatus.PAY_QRCODE_FAIL) {
                    mFormBackClick = true;
                    mCurrentPageType = mCurrentPageType & ~PageWrapper.AUTHPAYSMS;
                    mCurrentPageType = mCurrentPageType & ~PageWrapper.AUTHPAYWALLET;
                    designActivity();
                    return true;
                } else {
                    showExitDialog();
                    return true;
                }
            } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.OTHERQRCODE, false)) {
                mFormBackClick = true;
                mCurrentPageType = mCurrentPageType & ~PageWrapper.OTHERQRCODE;
                designActivity();
                return true;
            } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS_PARENTCONTROL, false)) {
                // Confirm skipping the parent control setup
                if(mCommonAlertDialog != null) {
                    mCommonAlertDialog.dismiss();
                    mCommonAlertDialog.release();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("alertType", 1);
                bundle.putString("alertTitle", getString(R.string.dialog_parent_skip_title));
                bundle.putString("alertMessage", getString(R.string.dialog_parent_skip_mention_text));
                bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_failed_client_error_botton_text));
                bundle.putString("type", "parentcontrol_skip");
                // The analytics page name is the current page's name with a suffix telling which
                // dialog opened over it.
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_PARENTCONTROLQUIT");
                mCommonAlertDialog = new AlertDialog(this, bundle, this);
                mCommonAlertDialog.show();
                return true;
            } else if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYFAILRANGE, true)
                    || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYSUCCESSRANGE, true)) {
            } else {
                showExitDialog();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a two-button confirm tagged exitconfirm; onAlertDialogReturn closes the order or the
     * activity on a positive reply. Any open common dialog is dismissed and released first so only
     * one is tracked.
     */
    private void showExitDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", 1);
        bundle.putString("alertTitle", getString(R.string.dialog_pay_exit_title));
        bundle.putString("alertMessage", getString(R.string.dialog_pay_exit_descript));
        bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_exit_button_positive_text));
        bundle.putString("alertNegativeButton", getString(R.string.dialog_pay_exit_button_negative_text));
        bundle.putString("type", "exitconfirm");
        UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_PAYQUIT");

        if(mCommonAlertDialog != null) {
            mCommonAlertDialog.dismiss();
            mCommonAlertDialog.release();
        }
        mCommonAlertDialog = new AlertDialog(this, bundle, this);
        mCommonAlertDialog.show();
    }

    /**
     * The closeActivity choice travels as the string true or false and is read back in
     * onAlertDialogReturn's default branch.
     */
    private void showNetworkErrorDialog(boolean closeActivity) {
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", 1);
        bundle.putString("alertTitle", getString(R.string.dialog_network_disable_title));
        bundle.putString("alertMessage", getString(R.string.dialog_network_disable_message));
        bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_failed_client_error_botton_text));
        bundle.putString("closeActivity", closeActivity ? "true" : "false");
        UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_NETWORKERROR");

        // Replaces a network dialog that is still showing rather than stacking a second.
        if(mNetWorkAlertDialog != null && mNetWorkAlertDialog.isShowing()) {
            mNetWorkAlertDialog.dismiss();
            mNetWorkAlertDialog.release();
        }
        mNetWorkAlertDialog = new AlertDialog(this, bundle, this);
        mNetWorkAlertDialog.show();
    }

    private void onClickPositive(View v) {
        // Records the button text as the clicked-button analytics event before acting.
        UTAnalyticsWrapper.buttonClicked(((Button) v).getText().toString());
        // Runs the action of the page's single button; the first matching branch wins because
        // flags accumulate.
        if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGIN, false)) {
            // Login opens another activity, so onStop must not tear down the flow; onLogEnd and
            // onResume pick it up again.
            mStopActivityOnly = true;
            isLogining = true;
            payProcessor.login();
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false)) {
            // A QR page without a token sends the user to log in; with a token the button starts
            // authorize-and-pay.
            if(mUserProperties == null || TextUtils.isEmpty(mUserProperties.mUserToken)) {
                mStopActivityOnly = true;
                isLogining = true;
                payProcessor.login();
            } else {
                applyAuth();
            }
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSMS, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYWALLET, false)) {
            // The wallet or SMS page's button offers a QR code instead; its reply adds
            // OTHERQRCODE.
            getPayQRCode();
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.ORDERCHECK, false)) {
            pay();
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL, true)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL_CLIENT_ERROR, true)) {
            onCloseActivity();
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS_PARENTCONTROL, false)) {
            // Launches parent-control setup; ActivityNotFoundException means no activity handled
            // the request, so the toast is shown and the activity closes.
            try {
                mParentControlClient.setParentControl();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "安全锁版本较低，请更新后重试", Toast.LENGTH_SHORT).show();
                onCloseActivity();
            }
        } else {
            APPLog.e(TAG, "There is no button in page:" + mPageWrapper.getPageName(mCurrentPageType));
        }
    }

    private void onCloseActivity() {
        // Flags are set before finish so onStop skips a second onCloseActivity and onKeyDown
        // ignores back while finishing.
        mActivityClosing = true;
        mActivityStopped = true;
        finish();
    }

    /**
     * Shows the loading progress, reusing the existing dialog with a new type, then asks the
     * processor for the login state; the reply goes to onLogQueryEnd.
     */
    private void checkLogStatus() {
        if(payProcessor != null) {
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.LOADING_PROGRESS, R.style.ProgressDialogNoDim, this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.LOADING_PROGRESS);
            }
            progressDialog.show();
            payProcessor.checkLogStatus(500);
        }
    }

    /**
     * Asks whether the user has completed authorization; the reply goes to onAuthQueryEnd. It
     * needs mUserProperties, which onLogQueryEnd creates.
     */
    private void queryAuth() {
        if(payProcessor != null) {
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.AUTH_QUERY_PROGRESS, R.style.ProgressDialogNoDim, this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
            }
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
            payProcessor.queryAuth(mUserProperties);
        }
    }

    /**
     * Stops any auth polling before applying so only one poll follows the new request; the reply
     * goes to onApplyAuthEnd. Sends this order's unique string, subject and money.
     */
    private void applyAuth() {
        if(payProcessor != null) {
            payProcessor.stopWaitingForAuthStatus();
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.AUTH_APPLY_PROGRESS, R.style.ProgressDialogNoDim, this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_APPLY_PROGRESS);
            }
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
            payProcessor.applyAuth(mUserProperties, "auth_and_pay", "", mPayUniqueString, mSubjectName, mPayMoney);
        }
    }

    /**
     * Starts payment with the Alipay order number, raw order and signature; mIsAuthPay selects
     * auth_and_pay. The reply goes to onPayEnd.
     */
    private void pay() {
        if(payProcessor != null) {
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.PAY_PROGRESS, R.style.ProgressDialogNoDim, this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.PAY_PROGRESS);
            }
            progressDialog.show();
            payProcessor.pay(mAliPayOrderNo, mParamOrder, mParamSign, mIsAuthPay ? "auth_and_pay" :
                "pay", mOrderType, mParamPackage, mUserProperties);
        }
    }

    /**
     * Without an Alipay order number a QR code is pre-created from the raw order and signature,
     * answered in onPreCreateQRCodeReveived with an outOrderNo; with one, the order's own QR code
     * is requested and answered in onOrderQRCodeReveived.
     */
    private void getPayQRCode() {
        if(payProcessor != null) {
            if(TextUtils.isEmpty(mAliPayOrderNo)) {
                payProcessor.requestPreCreateQRCode(mUserProperties, mParamOrder, mParamSign);
            } else {
                payProcessor.requestAliPayOrderQRCode(mUserProperties, mAliPayOrderNo);
            }
        }
    }

    /**
     * Requests an authorization-only QR code; the reply goes to onAuthQrcodeReceived.
     */
    private void getAuthQrcode() {
        if(payProcessor != null) {
            payProcessor.requestAuthQRCode(mUserProperties, "auth", "", "", "");
        }
    }

    /**
     * Hides every panel and cancels the button counter so each page starts from a blank layout and
     * turns on only what it needs.
     */
    private void cleanWholeView() {
        if(mButtonTimeCounter != null) {
            mButtonTimeCounter.cancel();
        }
        wholeDialogView.setVisibility(View.GONE);
        wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
        dialogContentView.setVisibility(View.GONE);
        authWalletView.setVisibility(View.GONE);
        topPanelView.setVisibility(View.GONE);
        topPanelTitle.setVisibility(View.GONE);
        topPanelDescript.setVisibility(View.GONE);
        topPanelDescript1.setVisibility(View.GONE);
        topPanelMention.setVisibility(View.GONE);
        bottomPanelView.setVisibility(View.GONE);
        bottomPanelDevideImage.setVisibility(View.GONE);
        bottomPanelTitle.setVisibility(View.GONE);
        bottomPanelDescript.setVisibility(View.GONE);
        bottomPanelDescript1.setVisibility(View.GONE);
        bottomPanelQRCodeImage.setVisibility(View.GONE);
        bottomPanelButton.setVisibility(View.GONE);
    }

    // Page codes are bit flags; PageWrapper decides which page the current code matches.
    private boolean designActivity() {
        // Redraws the whole dialog for mCurrentPageType: clears the layout, dismisses progress and
        // common dialogs, then fills in the first matching branch. Several branches also start
        // polling or an auto-close timer, so calling it again repeats those side effects. It
        // returns true on every path.
        APPLog.d(TAG, "designActivity pageCode:"
                + Integer.toHexString(mCurrentPageType) + ", page:"
                + mPageWrapper.getPageName(mCurrentPageType));
        cleanWholeView();

        // A pending progress or confirm dialog belongs to the previous page.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(mCommonAlertDialog != null && mCommonAlertDialog.isShowing()) {
            mCommonAlertDialog.dismiss();
        }

        wholeDialogView.setVisibility(View.VISIBLE);
        dialogContentView.setVisibility(View.VISIBLE);

        if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.LOGIN, false)) {
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_login_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            topPanelDescript
                    .setText(R.string.dialog_login_descript_text);
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(getResources().getString(
                    R.string.dialog_button_login_positive_text), true);
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false)) {
            // Pay-by-QR page, reached with or without login. The code is rendered at the dimen
            // size with the Alipay icon in it; a WriterException leaves the image hidden.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_qrcode_pay_title_text);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
            if(!TextUtils.isEmpty(mQRCodeString)) {
                try {
                    bottomPanelQRCodeImage.setImageBitmap(QRCodeGenerator
                            .create2DCode(
                                    mQRCodeString,
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_width),
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_height),
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon_alipay)));
                    bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            // On first display the page polls for pay status so a phone scan finishes the flow
            // through onPayQueryEnd; auth polling is stopped first so only the pay poll runs. A
            // redraw after back does not restart polling.
            if(!mFormBackClick) {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_qrcode_pay_button_text), true);
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus(String.valueOf(mIsTaobaoPay), mAliPayOrderNo, mTaobaoOrderNo,
                        mUserProperties, mOrderType, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
            } else {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_qrcode_pay_button_text), true);
                mFormBackClick = false;
            }
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.OTHERQRCODE, false)) {
            // QR code opened from the wallet or SMS page; it restarts pay polling each time it is
            // drawn.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_qrcode_pay_title_text);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
            if(!TextUtils.isEmpty(mQRCodeString)) {
                try {
                    bottomPanelQRCodeImage.setImageBitmap(QRCodeGenerator
                            .create2DCode(
                                    mQRCodeString,
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_width),
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_height),
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon_alipay)));
                    bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForPayStatus(String.valueOf(mIsTaobaoPay), mAliPayOrderNo, mTaobaoOrderNo,
                    mUserProperties, mOrderType, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYSUCCESS, false)
                || mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYFAILQRCODE_PAYSUCCESS, false)) {
            // Plain success page: title with the amount, optional fund message, then an auto-close
            // countdown.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            String paySuccessMsg = this.getResources().getString(
                    R.string.dialog_pay_success_text);
            paySuccessMsg = String.format(paySuccessMsg, mPayMoney);
            topPanelTitle.setText(Html.fromHtml(paySuccessMsg));
            if (mPaySuccessMessage != null && mPaySuccessMessage.length() > 0) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mPaySuccessMessage);
            }

            // Ticks every second for 5000 ms; the number shown is whole seconds left, so 3999 ms
            // shows 3. onFinish closes the activity, which runs the full stop and broadcasts the
            // result.
            mPaySuccessCountDownTimer = new CountDownTimer(PAY_SUCCESS_DIALOG_WAITING_TIME, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String autoHideMessage = getString(R.string.dialog_pay_success_auto_hide);
                    autoHideMessage = String.format(autoHideMessage, (millisUntilFinished/1000) + "");
                    topPanelMention.setText(autoHideMessage);
                    topPanelMention.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    onCloseActivity();
                }

            };
            mPaySuccessCountDownTimer.start();
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYSUCCESS_QRCODEAUTH, false)) {
            // Success page that also shows an authorization QR code; it has no button and no
            // timer, so it stays until auth polling or the back key moves on.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            String paySuccessMsg = this.getResources().getString(
                    R.string.dialog_pay_success_text);
            paySuccessMsg = String.format(paySuccessMsg, mPayMoney);
            topPanelTitle.setText(Html.fromHtml(paySuccessMsg));
            if (mPaySuccessMessage != null && mPaySuccessMessage.length() > 0) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mPaySuccessMessage);
            }
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDevideImage.setVisibility(View.VISIBLE);
            bottomPanelTitle.setVisibility(View.VISIBLE);
            bottomPanelTitle.setText(R.string.dialog_qrcode_auth_title_text);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            String authDescriptMsg = this.getResources().getString(R.string.dialog_qrcode_auth_descript_text);
            bottomPanelDescript.setText(Html.fromHtml(authDescriptMsg));
            if(!TextUtils.isEmpty(mQRCodeString)) {
                try {
                    bottomPanelQRCodeImage.setImageBitmap(QRCodeGenerator
                            .create2DCode(
                                    mQRCodeString,
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_width),
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_height),
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon_alipay)));
                    bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)) {
            // Success page that offers parent-control setup; the limit text comes from
            // getLimitedMoneyString and the button launches setup.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            String paySuccessMsg = this.getResources().getString(
                    R.string.dialog_pay_success_text);
            paySuccessMsg = String.format(paySuccessMsg, mPayMoney);
            topPanelTitle.setText(Html.fromHtml(paySuccessMsg));
            if (mPaySuccessMessage != null && mPaySuccessMessage.length() > 0) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mPaySuccessMessage);
            }

            topPanelMention.setVisibility(View.VISIBLE);
            String limitedMoneyMsg = this.getResources().getString(R.string.dialog_auth_success_metion_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg, getLimitedMoneyString());
            topPanelMention.setText(limitedMoneyMsg);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDevideImage.setVisibility(View.VISIBLE);
            bottomPanelTitle.setVisibility(View.VISIBLE);
            bottomPanelTitle.setText(R.string.dialog_parent_control_title_text);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_parent_control_descript_text);
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(getResources().getString(R.string.dialog_parent_control_button_text), true);
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.AUTHSUCCESS, false)) {

            // Authorization success with the free-payment limit, closed by the same countdown as
            // the plain success page.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_auth_success_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String limitedMoneyMsg = this.getResources().getString(R.string.dialog_auth_success_descript_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg, getLimitedMoneyString());
            topPanelDescript.setText(limitedMoneyMsg);

            mPaySuccessCountDownTimer = new CountDownTimer(PAY_SUCCESS_DIALOG_WAITING_TIME, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String autoHideMessage = getString(R.string.dialog_pay_success_auto_hide);
                    autoHideMessage = String.format(autoHideMessage, (millisUntilFinished/1000) + "");
                    topPanelMention.setText(autoHideMessage);
                    topPanelMention.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    onCloseActivity();
                }

            };
            mPaySuccessCountDownTimer.start();
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.AUTHSUCCESS_PARENTCONTROL, false)) {

            // Authorization success that offers parent-control setup instead of a countdown.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_auth_success_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String limitedMoneyMsg = this.getResources().getString(
                    R.string.dialog_auth_success_descript_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg,
                    getLimitedMoneyString());
            topPanelDescript.setText(limitedMoneyMsg);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDevideImage.setVisibility(View.VISIBLE);
            bottomPanelTitle.setVisibility(View.VISIBLE);
            bottomPanelTitle.setText(R.string.dialog_parent_control_title_text);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_parent_control_descript_text);
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(getResources().getString(
                    R.string.dialog_parent_control_button_text), true);
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.AUTHPAYSMS, false)) {

            // SMS confirmation of authorize-and-pay: shows the bound phone and the amount with no
            // button; the auth polling started in onApplyAuthEnd moves the flow on.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_authpay_sms_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String phoneMessage = this.getResources().getString(
                    R.string.dialog_authpay_sms_descript_text);
            phoneMessage = String.format(phoneMessage, mAliPayAccountPhone, mPayMoney);
            topPanelDescript.setText(Html.fromHtml(phoneMessage));
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.AUTHPAYWALLET, false)) {

            // Wallet confirmation replaces the normal content view with the auth wallet view.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));

            // Hid dialog content view, show auth_wallet view
            dialogContentView.setVisibility(View.GONE);

            // With a guide image URL the bitmap is fetched off the main thread and the view
            // appears only in onPostExecute, so nothing shows until the download ends; a null
            // bitmap still shows the texts. Without a URL the view is filled at once.
            if(!TextUtils.isEmpty(guideImageUrl)) {
                new AsyncTask<String, Object, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                    }

                    @Override
                    protected Bitmap doInBackground(String... params) {
                        Bitmap galleryImage = Utils
                                .getBitmapFromUrl(guideImageUrl);
                        return galleryImage;
                    }

                    @Override
                    protected void onPostExecute(Bitmap galleryImage) {
                        // Show dialog when bitmap fetched from network.
                        authWalletView.setVisibility(View.VISIBLE);
                        authWalletTitleView.setText(R.string.dialog_authpay_push_title_text);
                        String alipayMessage = getResources().getString(
                                R.string.dialog_authpay_push_descript_text);
                        // Format arguments are wallet name, or the default text when empty, then
                        // account and amount.
                        alipayMessage = String.format(alipayMessage, TextUtils
                                .isEmpty(walletName) ? getResources().getString(
                                R.string.dialog_authpay_push_descript_text_default)
                                : walletName, mAliPayAccount,
                                mPayMoney);
                        authWalletDescriptView.setText(Html
                                .fromHtml(alipayMessage));
                        if (galleryImage != null) {
                            APPLog.d(TAG,
                                    "Set authWalletView, W001:"
                                            + walletName + ", P001:"
                                            + guideImageUrl);
                            authWalletGuideImageView.setImageBitmap(galleryImage);
                        }
                    }

                }.execute();
            } else {
                authWalletView.setVisibility(View.VISIBLE);
                authWalletTitleView.setText(R.string.dialog_authpay_push_title_text);
                String alipayMessage = this.getResources().getString(
                        R.string.dialog_authpay_push_descript_text);
                alipayMessage = String.format(alipayMessage, TextUtils
                        .isEmpty(walletName) ? getResources().getString(
                        R.string.dialog_authpay_push_descript_text_default)
                        : walletName, mAliPayAccount,
                        mPayMoney);
                authWalletDescriptView.setText(Html.fromHtml(alipayMessage));
            }
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.ORDERCHECK, false)) {
            // Order check before paying: amount, account and free-payment limit; the button calls
            // pay.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            String orderMsg = this.getResources().getString(R.string.dialog_order_check_title_text);
            orderMsg = String.format(orderMsg, mPayMoney);
            topPanelTitle.setText(Html.fromHtml(orderMsg));
            topPanelDescript.setVisibility(View.VISIBLE);
            String alipayInfo = this.getResources().getString(R.string.dialog_order_check_descript_text);
            alipayInfo = String.format(alipayInfo, mAliPayAccount);
            topPanelDescript.setText(Html.fromHtml(alipayInfo));
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(this.getResources().getString(R.string.dialog_order_check_button_text), true);
            String limitedMoneyMsg = this.getResources().getString(R.string.dialog_order_check_descript1_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg, getLimitedMoneyString());
            bottomPanelDescript1.setText(limitedMoneyMsg);
            bottomPanelDescript1.setVisibility(View.VISIBLE);
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYWALLET, false)) {
            // Wallet push page for a payment that must be confirmed on the phone.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_push_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String alipayInfo = this.getResources().getString(R.string.dialog_pay_push_descript_text);
            alipayInfo = String.format(alipayInfo, mAliPayAccount);
            topPanelDescript.setText(Html.fromHtml(alipayInfo));
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            // First display starts with a disabled button handed to a TimeCounter running 6000 ms
            // in 1000 ms steps; after back the button is enabled at once.
            if(!mFormBackClick) {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_pay_push_button_text), false);
                mButtonTimeCounter = new TimeCounter(6000, 1000, this.getBaseContext(), bottomPanelButton,
                        getResources().getString(R.string.dialog_pay_push_button_text));
                mButtonTimeCounter.start();
            } else {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_pay_push_button_text), true);
                mFormBackClick = false;
            }
        } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSMS, false)) {
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_sms_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String phoneInfo = this.getResources().getString(R.string.dialog_pay_sms_descript_text);
            phoneInfo = String.format(phoneInfo, mAliPayAccountPhone);
            topPanelDescript.setText(Html.fromHtml(phoneInfo));
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            // Same button handling as the wallet page: a disabled button with a 6000 ms counter
            // first, enabled at once after back.
            if(!mFormBackClick) {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_pay_sms_button_text), false);
                mButtonTimeCounter = new TimeCounter(6000, 1000, this.getBaseContext(), bottomPanelButton,
                        getResources().getString(R.string.dialog_pay_sms_button_text));
                mButtonTimeCounter.start();
            } else {
                setPositiveButtonText(this.getResources().getString(R.string.dialog_pay_sms_button_text), true);
                mFormBackClick = false;
            }
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYFAIL, false)) {
            // General failure; the description line appears only when an error message is present.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_failed_title_text);
            if(!TextUtils.isEmpty(mErrorMessage)) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mErrorMessage);
            }
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(this.getResources().getString(
                    R.string.dialog_pay_failed_client_error_botton_text), true);
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYFAILQRCODE, false)) {
            // Failure with a fallback QR code and no button; if pay polling reports success,
            // onPayQueryEnd swaps this page for PAYFAILQRCODE_PAYSUCCESS.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_failed_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            topPanelDescript.setText(R.string.dialog_pay_failed_descript_text);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
            if(!TextUtils.isEmpty(mQRCodeString)) {
                try {
                    bottomPanelQRCodeImage.setImageBitmap(QRCodeGenerator
                            .create2DCode(
                                    mQRCodeString,
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_width),
                                    getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.dialog_bottom_panel_qrcode_image_bg_height),
                                    BitmapFactory.decodeResource(
                                            getResources(),
                                            R.drawable.icon_alipay)));
                    bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        } else if (mPageWrapper.isInPage(mCurrentPageType,
                PageWrapper.PAYFAIL_CLIENT_ERROR, false)) {
            // Shown when the intent carried no order; the message is set even if empty.
            UTAnalyticsWrapper.enterPage(mPageWrapper
                    .getPageName(mCurrentPageType));
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_failed_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            topPanelDescript.setText(mErrorMessage);
            wholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            setPositiveButtonText(this.getResources().getString(
                    R.string.dialog_pay_failed_client_error_botton_text), true);
        } else {
            // No branch matched; the layout stays blank apart from the background and content
            // view.
            APPLog.e(
                    TAG,
                    "Cannot show activity in page:"
                            + mPageWrapper.getPageName(mCurrentPageType));
        }
        return true;
    }

    public void setPositiveButtonText(String text, boolean isEnable) {
        // Shows the button with the text; an enabled button also takes focus, a disabled one does
        // not.
        if (bottomPanelButton != null) {
            bottomPanelButton.setText(text);
            bottomPanelButton.setVisibility(View.VISIBLE);
            if(isEnable) {
                bottomPanelButton.setEnabled(true);
                bottomPanelButton.requestFocus();
            } else {
                bottomPanelButton.setEnabled(false);
            }
        }
    }

    /**
     * Turns mLimitedMoney into display text. Empty, negative or non-integer values give the
     * no-limit string: 200 gives the limit text with 200, while -1 and 12.5 both give the no-limit
     * string.
     */
    private String getLimitedMoneyString() {
        String limitedMoneyString = "";
        if (TextUtils.isEmpty(mLimitedMoney)) {
            limitedMoneyString = this.getResources().getString(
                    R.string.dialog_no_limited_money_text);
        } else {
            try {
                int money = Integer
                        .parseInt(mLimitedMoney);
                if (money >= 0) {
                    limitedMoneyString = this
                            .getResources()
                            .getString(
                                    R.string.dialog_limited_money_text);
                    limitedMoneyString = String.format(
                            limitedMoneyString,
                            mLimitedMoney);
                } else {
                    limitedMoneyString = this
                            .getResources()
                            .getString(
                                    R.string.dialog_no_limited_money_text);
                }
            } catch (NumberFormatException e) {
                limitedMoneyString = this.getResources()
                        .getString(R.string.dialog_no_limited_money_text);
            }
        }
        return limitedMoneyString;
    }

    @Override
    public void onProcessEnd(ITVPayProcessCallback.PayProcessCode processType, Map<String, String>  processResult) {
        APPLog.d(TAG, "onProcessEnd: processType:" + processType + ", resultCode:" + processResult.get("code"));
        APPLog.d(TAG, "onProcessEnd: mCurrentPageType:" + mCurrentPageType + ", pageName:" + mPageWrapper.getPageName(mCurrentPageType));
        // Single entry for processor replies. A NETWORK_ERROR on a QR request, auth apply, pay, or
        // an auth query after payment is held for retry; every other reply goes to its handler by
        // type.
        String code = processResult.get("code");
        // Operator precedence ties the auth-query case to PAY_SUCCESS only; a NETWORK_ERROR auth
        // query before payment goes to onAuthQueryEnd and ends on the failure page.
        if("NETWORK_ERROR".equalsIgnoreCase(code) && (processType == PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED
                || processType == PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED || processType == PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED
                || ((mPayStatus == PayStatus.PAY_SUCCESS && processType == PayProcessCode.PROCESS_TYPE_AUTH_QUERY)
                        || processType == PayProcessCode.PROCESS_TYPE_AUTH
                        || processType == PayProcessCode.PROCESS_TYPE_PAY))) {
            if(progressDialog != null)
                progressDialog.dismiss();
            mLastProcessCode = processType;
            // If no page has been drawn yet, confirming the network dialog closes the activity;
            // otherwise it only dismisses and the retry waits for connectivity.
            showNetworkErrorDialog(!(wholeDialogView.getVisibility() == View.VISIBLE));
        } else {
            switch(processType) {
            case PROCESS_TYPE_LOG_QUERY:
                onLogQueryEnd(processResult);
                break;
            case PROCESS_TYPE_LOG:
                onLogEnd(processResult);
                break;
            case PROCESS_TYPE_LOGOUT:
                onLogOutEnd();
                break;
            case PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED:
                onOrderQRCodeReveived(processResult);
                break;
            case PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED:
                onPreCreateQRCodeReveived(processResult);
                break;
            case PROCESS_TYPE_AUTH_QRCODE_RECEIVED:
                onAuthQrcodeReceived(processResult);
                break;
            case PROCESS_TYPE_AUTH_QUERY:
                onAuthQueryEnd(processResult);
                break;
            case PROCESS_TYPE_AUTH:
                onApplyAuthEnd(processResult);
                break;
            case PROCESS_TYPE_AUTH_CONFIRM:
                onAuthConfirmEnd(processResult);
                break;
            case PROCESS_TYPE_PAY:
                onPayEnd(processResult);
                break;
            case PROCESS_TYPE_PAY_QUERY:
                onPayQueryEnd(processResult);
                break;
            case PROCESS_TYPE_CLOSE_ORDER:
                onCloseOrderEnd(processResult);
                break;
            // Other types, including PROCESS_TYPE_NULL, are ignored.
            default:
                break;
            }
        }
    }

    private void onLogQueryEnd(Map<String, String> queryResult) {
        // Handles the first login check. It keeps the wallet name and guide URL, marks the flow
        // Taobao or third-party, and prepares mUserProperties, which later steps read without a
        // null check.
        walletName = queryResult.get("W001");
        guideImageUrl = queryResult.get("P001");
        if(mIsTaobaoPay) {
            mCurrentPageType = mCurrentPageType | PageWrapper.TAOBAO;
        } else {
            mCurrentPageType = mCurrentPageType | PageWrapper.THIRDPART;
        }

        if(mUserProperties == null) {
            // Token, login id and kp start empty and are filled only after a successful login
            // check or login.
            mUserProperties = new UserProperties("", "", "", "", mParamPackage, mIsTaobaoPay ? "taobao" : "partner", mTaobaoOrderNo, mParamOrder, mAliPayOrderNo);
        } else {
            mUserProperties.mPackageName = mParamPackage;
            mUserProperties.mOrderType = mIsTaobaoPay ? "taobao" : "partner";
            mUserProperties.mTaobaoOrderId = mTaobaoOrderNo;
            mUserProperties.mPartnerOrderId = mParamOrder;
            mUserProperties.mAliPayOrderId = mAliPayOrderNo;
        }
        APPLog.d(TAG, "onLogQueryEnd: mIsTaobaoPay=" + mIsTaobaoPay);
        String queryCode = queryResult.get("code");
        APPLog.d(TAG, "onLogQueryEnd: queryCode=" + queryCode);
        // Logged in: the credentials go into the properties and the auth query follows.
        if("SUCCESS".equalsIgnoreCase(queryCode)) {
            mUserProperties.mUserToken = queryResult.get("token");
            mUserProperties.mUserLoginID = queryResult.get("loginid");
            mUserProperties.mUserKp = queryResult.get("kp");
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);
            queryAuth();
        } else {
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);
            // Not logged in: Taobao orders need a login first, while partner orders go straight to
            // a QR code that can be paid without login.
            if(mIsTaobaoPay) {
                mStopActivityOnly = true;
                isLogining = true;
                if(progressDialog != null)
                    progressDialog.dismiss();
                payProcessor.login();
            } else {
                getPayQRCode();
            }
        }
    }

    private void onLogEnd(Map<String, String> logResult) {
        // Handles the login activity's reply. The login flags are cleared first so onResume does
        // not act again; on success the credentials are stored and auth is queried, else the
        // failure page shows.
        String queryCode = logResult.get("code");
        APPLog.d(TAG, "onLogEnd: queryCode=" + queryCode);
        mStopActivityOnly = false;
        isLogining = false;
        if(mPayStatus == PayStatus.PAY_SUCCESS) {
        }
        if("SUCCESS".equalsIgnoreCase(queryCode)) {
            // Relies on onLogQueryEnd having created mUserProperties before any login started.
            mUserProperties.mUserToken = logResult.get("token");
            mUserProperties.mUserLoginID = logResult.get("loginid");
            mUserProperties.mUserKp = logResult.get("kp");
            APPLog.d(TAG, "onLogEnd: hasUserToken=" + !TextUtils.isEmpty(mUserProperties.mUserToken));
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(this, PayProgressDialog.AUTH_QUERY_PROGRESS, R.style.ProgressDialogNoDim, this);
            } else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
            }
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
            queryAuth();
        } else {
            onProcessError(logResult);
        }
    }

    private void onLogOutEnd() {
        // Only records the logout; onResume acts on it.
        isLogouting = true;
    }

    private void onOrderQRCodeReveived(Map<String, String> processResult) {
        // Places the order's QR code on the right page: over a wallet or SMS confirmation
        // (PAYRANGE) it becomes OTHERQRCODE, during the initial order step LOGINQRCODE, and in any
        // other state it is the failure fallback.
        String code = processResult.get("code");
        APPLog.d(TAG, "onOrderQRCodeReveived: queryCode=" + code);
        if("SUCCESS".equalsIgnoreCase(code)) {
            mQRCodeString = processResult.get("qrCode");
            if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) {
                mCurrentPageType =
                        mCurrentPageType | PageWrapper.OTHERQRCODE;
            } else if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                mCurrentPageType =
                        mCurrentPageType | PageWrapper.LOGINQRCODE;
            } else {
                mCurrentPageType =
                        mCurrentPageType | PageWrapper.PAYFAILQRCODE;
                // The fallback page has no polling of its own in designActivity, so pay polling
                // starts here.
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus(String.valueOf(mIsTaobaoPay), mAliPayOrderNo, mTaobaoOrderNo,
                        mUserProperties, mOrderType, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
            }
            designActivity();
        } else {
            // A failed QR request for a logged-in user whose payment has not failed falls back to
            // authorization; PAY_QRCODE_FAIL makes onAuthQueryEnd apply auth directly and makes
            // back offer exit. Otherwise the flow fails.
            if(mPayStatus != PayStatus.PAY_FAIL && mUserProperties != null && !TextUtils.isEmpty(mUserProperties.mUserToken)) {
                mPayStatus = PayStatus.PAY_QRCODE_FAIL;
                queryAuth();
            } else {
                mPayStatus = PayStatus.PAY_QRCODE_FAIL;
                onProcessError(processResult);
            }
        }
    }

    private void onPreCreateQRCodeReveived(Map<String, String> processResult) {
        // Stores the pre-created QR string and its outOrderNo, which all later polling needs.
        // During the order step the page reflects the login state; elsewhere the code is shown as
        // the failure fallback.
        String code = processResult.get("code");
        APPLog.d(TAG, "onPreCreateQRCodeReveived: queryCode=" + code);
        if("SUCCESS".equalsIgnoreCase(code)) {
            mQRCodeString = processResult.get("qrCode");
            mOutOrderNo = processResult.get("outOrderNo");
            APPLog.d(TAG, "onPreCreateQRCodeReveived mQRCodeString:" + mQRCodeString + ", mOutOrderNo:" + mOutOrderNo);
            if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                if(isLogin()) {
                    mCurrentPageType =
                            mCurrentPageType | PageWrapper.LOGINQRCODE;
                } else {
                    mCurrentPageType =
                            mCurrentPageType | PageWrapper.UNLOGINQRCODE;
                }
            } else {
                mCurrentPageType =
                        mCurrentPageType | PageWrapper.PAYFAILQRCODE;
            }
            designActivity();
        } else {
            // A failed pre-create after a payment failure ends on the failure page; otherwise it
            // falls back to auth for a logged-in user or to login.
            if(mPayStatus == PayStatus.PAY_FAIL) {
                onProcessError(processResult);
            } else {
                if(mUserProperties != null && !TextUtils.isEmpty(mUserProperties.mUserToken)) {
                    mPayStatus = PayStatus.PAY_QRCODE_FAIL;
                    queryAuth();
                } else {
                    mPayStatus = PayStatus.PAY_QRCODE_FAIL;
                    mStopActivityOnly = true;
                    isLogining = true;
                    payProcessor.login();
                }
            }
        }
    }

    /**
     * Logs the page code in hex with its page name, after an optional prefix.
     */
    private void printPageInfo(String head) {
        APPLog.d(TAG, (TextUtils.isEmpty(head) ? "" : head) + ", mCurrentPageType:" + Integer.toHexString(mCurrentPageType)
                + ", pageName:" + mPageWrapper.getPageName(mCurrentPageType));
    }

    private void onAuthQueryEnd(Map<String, String> queryResult) {
        // Picks the main path from the auth status. Account and limit are stored even when the
        // query fails, so later pages can show them.
        String code = queryResult.get("code");
        APPLog.d(TAG, "onAuthQueryEnd: queryCode=" + code);
        printPageInfo("onAuthQueryEnd");
        mAliPayAccount = queryResult.get("alipayAccount");
        mLimitedMoney = queryResult.get("limitAmount");

        if("SUCCESS".equalsIgnoreCase(code)) {
            String authStatus = queryResult.get("status");

            // Not yet authorized: the parent_control_notify preference is reset to true so a later
            // success offers parent-control setup again.
            if(!"COMPLATE_AUTH".equalsIgnoreCase(authStatus)) {
                SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
                userInfo.edit().putBoolean("parent_control_notify", true).commit();

                // Before payment on a QR or login page, authorize-and-pay starts; during the order
                // step, auth is applied directly after a failed QR request, else a QR code is
                // fetched in auth-and-pay mode. Anywhere else an auth QR code is requested.
                if(mPayStatus != PayStatus.PAY_SUCCESS
                        && (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.QRCODERANGE, false)
                            || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.LOGINRANGE, false))) {
                    mIsAuthPay = true;
                    applyAuth();
                } else if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                    if(mPayStatus == PayStatus.PAY_QRCODE_FAIL) {
                        mIsAuthPay = true;
                        applyAuth();
                    } else {
                        mIsAuthPay = true;
                        getPayQRCode();
                    }
                } else {
                    getAuthQrcode();
                }
            } else {
                // Already authorized and neither paid nor failed: if parent control is set it must
                // be verified before the order check, otherwise the order check shows at once.
                if(mPayStatus != PayStatus.PAY_SUCCESS && mPayStatus != PayStatus.PAY_FAIL
                        && (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)
                            || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.QRCODERANGE, false)
                            || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.LOGINRANGE, false))) {
                    if(mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_SET) {
                        APPLog.d(TAG, "onAuthQueryEnd checked parent control");
                        // Ask for the parent control code after a short delay
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    if(mParentControlClient != null) {
                                        mStopActivityOnly = true;
                                        APPLog.d(TAG, "onAuthQueryEnd show parent control");
                                        mParentControlClient.verifyParentControl();
                                    }
                                } catch (ActivityNotFoundException e) {
                                    mCurrentPageType =
                                            mCurrentPageType | PageWrapper.ORDERCHECK;
                                    designActivity();
                                }

                            }

                        }, 500);
                    } else {
                        mCurrentPageType = mCurrentPageType | PageWrapper.ORDERCHECK;
                        designActivity();
                    }
                } else {
                    // Already authorized after payment or failure: offer parent-control setup when
                    // the preference allows it and none is set, else plain success.
                    boolean showNotifyDlg = true;
                    SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
                    if(userInfo != null) {
                        showNotifyDlg = userInfo.getBoolean("parent_control_notify", true);
                    }
                    if(showNotifyDlg && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                        mCurrentPageType = mCurrentPageType | PageWrapper.PAYSUCCESS_PARENTCONTROL;
                    } else {
                        mCurrentPageType = mCurrentPageType | PageWrapper.PAYSUCCESS;
                    }
                    designActivity();
                }
            }
        } else {
            APPLog.e(TAG, "Error: queryAuth " + queryResult.toString());
            // A failed query after payment still ends on the success page.
            if(mPayStatus == PayStatus.PAY_SUCCESS) {
                mCurrentPageType = mCurrentPageType | PageWrapper.PAYSUCCESS;
                designActivity();
            } else {
                onProcessError(queryResult);
            }
        }
    }

    private void onApplyAuthEnd(Map<String, String> applyResult) {
        // After an auth application, shows the SMS or wallet confirmation page and polls auth
        // status; the outcome arrives as PROCESS_TYPE_AUTH_CONFIRM. An unknown mode is logged and
        // the page stays as it was, yet polling still starts.
        String code = applyResult.get("code");
        if("SUCCESS".equalsIgnoreCase(code)) {
            String authMode = applyResult.get("authMode");
            mAliPayAccountPhone = applyResult.get("mobile");
            if("SMS".equalsIgnoreCase(authMode)) {
                mCurrentPageType = mCurrentPageType | PageWrapper.AUTHPAYSMS;
                designActivity();
            } else if ("WALLET".equalsIgnoreCase(authMode)) {
                mCurrentPageType = mCurrentPageType | PageWrapper.AUTHPAYWALLET;
                designActivity();
            } else {
                APPLog.e(TAG, "Error: applyAuth authMode is incorrect:" + authMode);
            }
            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForAuthStatus(String.valueOf(mIsTaobaoPay), mAliPayOrderNo, mTaobaoOrderNo,
                    mUserProperties, mOrderType, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
        } else {
            APPLog.e(TAG, "Error: applyAuth " + applyResult.toString());
            onProcessError(applyResult);
        }
    }

    private void onAuthConfirmEnd(Map<String, String> confirmResult) {
        // Handles auth polling results. COMPLATE_AUTH after payment shows an auth success page;
        // before payment it cancels the counter and pays. PAYMENT_SUCCESS records success and asks
        // for an auth QR code, which ends on a success page either way. ACCOUNT_INVALID_ERROR and
        // TRADE_STATUS_CLOSE fail; other codes, or success with another status, change nothing.
        String resultCode = confirmResult.get("code");
        if("SUCCESS".equalsIgnoreCase(resultCode)) {
            String status = confirmResult.get("status");
            if("COMPLATE_AUTH".equalsIgnoreCase(status)) {
                if(mPayStatus == PayStatus.PAY_SUCCESS) {
                    boolean showNotifyDlg = true;
                    SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
                    if(userInfo != null) {
                        showNotifyDlg = userInfo.getBoolean("parent_control_notify", true);
                    }
                    APPLog.d(TAG, "onAuthConfirmEnd showNotifyDlg:" + showNotifyDlg);
                    if(showNotifyDlg && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                        mCurrentPageType =
                                mCurrentPageType | PageWrapper.AUTHSUCCESS_PARENTCONTROL;
                        designActivity();
                    } else {
                        mCurrentPageType =
                                mCurrentPageType | PageWrapper.AUTHSUCCESS;
                        designActivity();
                    }
                } else {
                    mAliPayAccountPhone = confirmResult.get("mobile");
                    if(mButtonTimeCounter != null) {
                        mButtonTimeCounter.cancel();
                    }
                    pay();
                }
            } else if ("PAYMENT_SUCCESS".equalsIgnoreCase(status)) {
                if(mButtonTimeCounter != null) {
                    mButtonTimeCounter.cancel();
                }
                mPayResult = PAY_SUCCESSED;
                mPayStatus = PayStatus.PAY_SUCCESS;
                mPayFeedback = confirmResult.get("message");
                // The fundMoney value becomes the line shown under the success title.
                mPaySuccessMessage = confirmResult.get("fundMoney");
                getAuthQrcode();
            }
        } else if("ACCOUNT_INVALID_ERROR".equalsIgnoreCase(resultCode)) {
            if(mButtonTimeCounter != null) {
                mButtonTimeCounter.cancel();
            }
            onProcessError(confirmResult);
        } else if("TRADE_STATUS_CLOSE".equalsIgnoreCase(resultCode)) {
            if(mButtonTimeCounter != null) {
                mButtonTimeCounter.cancel();
            }
            onProcessError(confirmResult);
        }
    }

    private void onProcessError(Map<String, String> result) {
        // Common failure exit: sets the failed code, uses the reply's message as both broadcast
        // feedback and page text, and adds PAYFAIL. A null message leaves the description line
        // hidden.
        mPayResult = PAY_FAILED;
        mPayFeedback = result.get("message");
        mCurrentPageType = mCurrentPageType | PageWrapper.PAYFAIL;
        mErrorMessage = result.get("message");
        designActivity();
    }

    private void onAuthQrcodeReceived(Map<String, String> qrcodeResult) {
        // mQRCodeString is overwritten even when the request failed. With a code, success plus
        // auth QR is shown and auth status is polled with empty order fields; otherwise plain
        // success.
        String code = qrcodeResult.get("code");
        mQRCodeString = qrcodeResult.get("qrCode");
        if("SUCCESS".equalsIgnoreCase(code) && !TextUtils.isEmpty(mQRCodeString)) {
            APPLog.d(TAG, "mQRCodeString: " + mQRCodeString);
            mCurrentPageType = mCurrentPageType | PageWrapper.PAYSUCCESS_QRCODEAUTH;
            designActivity();
            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForAuthStatus("", "", "", mUserProperties, "", "", "");
        } else {
            mCurrentPageType = mCurrentPageType | PageWrapper.PAYSUCCESS;
            designActivity();
        }
    }

    public void onPayEnd(Map<String, String> payResult) {
        // Handles the pay reply. On success the Alipay order number is saved into the properties,
        // which must already exist. PAYMENT_SUCCESS ends on a success page, with a parent-control
        // offer only on the auth-and-pay path.
        String resultCode = payResult.get("code");
        if("SUCCESS".equalsIgnoreCase(resultCode)) {
            //Pay result is ok
            String payCode = payResult.get("payCode");
            String payMode = payResult.get("payMode");
            mAliPayOrderNo = payResult.get("orderNo");
            mUserProperties.mOrderNo = mAliPayOrderNo;
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);
            if("PAYMENT_SUCCESS".equalsIgnoreCase(payCode)) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                mPayResult = PAY_SUCCESSED;
                mPayFeedback = payResult.get("message");
                mPaySuccessMessage = payResult.get("fundMoney");
                if(!mIsAuthPay) {
                    //Pay success
                    mCurrentPageType =
                            mCurrentPageType | PageWrapper.PAYSUCCESS;
                    designActivity();
                } else {
                    boolean showNotifyDlg = true;
                    SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
                    if(userInfo != null) {
                        showNotifyDlg = userInfo.getBoolean("parent_control_notify", true);
                    }
                    if(showNotifyDlg && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                        mCurrentPageType =
                                mCurrentPageType | PageWrapper.PAYSUCCESS_PARENTCONTROL;
                    } else {
                        mCurrentPageType =
                                mCurrentPageType | PageWrapper.PAYSUCCESS;
                    }
                    designActivity();
                }
            } else {
                // Any other pay code means the user must confirm: pay polling starts and the
                // WALLET or SMS page is drawn; other modes leave the progress dialog showing while
                // polling runs.
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus(String.valueOf(mIsTaobaoPay), mAliPayOrderNo, mTaobaoOrderNo,
                        mUserProperties, mOrderType, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
                if("WALLET".equalsIgnoreCase(payMode)) {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    mCurrentPageType = mCurrentPageType | PageWrapper.PAYWALLET;
                    designActivity();
                } else if("SMS".equalsIgnoreCase(payMode)) {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    mAliPayAccountPhone = payResult.get("mobile");
                    mCurrentPageType = mCurrentPageType | PageWrapper.PAYSMS;
                    designActivity();
                }
            }
        } else {
            // A failed pay during auth-pay or pay confirmation falls back to the order's QR code
            // when an order number is known, preferring one from the reply; without one, or in
            // other states, the flow fails.
            mPayStatus = PayStatus.PAY_FAIL;
            APPLog.e(TAG, "Error: processPayResult failed: " + payResult.toString()
                    + ", mOrderNo:" + mAliPayOrderNo);
            if(mPageWrapper.isInRange(mCurrentPageType, PageWrapper.AUTHPAYRANGE, false)
                    || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) {
                APPLog.e(TAG, "Error: processPayResult RESULT_ORDERNO_KEY:" + payResult.get("orderNo"));
                if(!TextUtils.isEmpty(payResult.get("orderNo"))) {
                    mAliPayOrderNo = payResult.get("orderNo");
                }
                APPLog.e(TAG, "Error: processPayResult mOrderNo:" + mAliPayOrderNo);
                if(!TextUtils.isEmpty(mAliPayOrderNo)) {
                    getPayQRCode();
                } else {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    onProcessError(payResult);
                }
            } else {
                if(progressDialog != null)
                    progressDialog.dismiss();
                onProcessError(payResult);
            }
        }
    }

    public void onPayQueryEnd(Map<String, String> payQueryResult) {
        // Handles pay polling results; a confirmed payment records success and picks the next page
        // from the login state.
        String resultCode = payQueryResult.get("code");
        if ("SUCCESS".equalsIgnoreCase(resultCode)) {
            String payStatus = payQueryResult.get("status");
            if ("PAYMENT_SUCCESS".equalsIgnoreCase(payStatus)) {
                mPayResult = PAY_SUCCESSED;
                mPayStatus = PayStatus.PAY_SUCCESS;
                mPayFeedback = payQueryResult
                        .get("message");
                mPaySuccessMessage = payQueryResult
                        .get("fundMoney");
                // Logged in: on the fallback QR failure page the fail flags are swapped for
                // PAYFAILQRCODE_PAYSUCCESS, elsewhere queryAuth decides the next page. Not logged
                // in: success is drawn at once, unless a login is under way, when onResume draws
                // it.
                if(isLogin()) {
                    if(mPageWrapper.isInPage(mCurrentPageType,
                            PageWrapper.PAYFAILQRCODE, false)) {
                        mCurrentPageType = (mCurrentPageType & ~PageWrapper.PAYFAILRANGE)
                                | PageWrapper.PAYFAILQRCODE_PAYSUCCESS;
                        designActivity();
                    } else {
                        queryAuth();
                    }
                } else if(!isLogining){
                    mCurrentPageType =
                            mCurrentPageType | PageWrapper.PAYSUCCESS;
                    designActivity();
                }
            } else {
                onProcessError(payQueryResult);
            }
        } else {
            APPLog.e(TAG, "Error: payQuery " + payQueryResult.toString());
            // A failed query falls back to the QR code in the confirmation states when an order
            // number is known, keeps the fallback QR page as it is, and otherwise fails.
            mPayStatus = PayStatus.PAY_FAIL;
            if (mPageWrapper.isInRange(mCurrentPageType,
                    PageWrapper.AUTHPAYRANGE, false)
                    || mPageWrapper.isInRange(mCurrentPageType,
                        PageWrapper.PAYRANGE, false)) {
                if(!TextUtils.isEmpty(mAliPayOrderNo)) {
                    getPayQRCode();
                    return;
                }
            } else if(mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAILQRCODE, false)) {
                return;
            }
            if(progressDialog != null)
                progressDialog.dismiss();
            onProcessError(payQueryResult);
        }
    }

    public void onCloseOrderEnd(Map<String, String> closeOrderResult) {
        // Closes whatever the close-order outcome; the reported result stays as it was.
        APPLog.d(TAG, "closeOrder result:" + closeOrderResult.toString());
        onCloseActivity();
    }

    private boolean isLogin() {
        // Logged in means mUserProperties exists with a non-empty token.
        return !(mUserProperties == null || TextUtils.isEmpty(mUserProperties.mUserToken));
    }

    @Override
    public void onParentControlProcessEnd(int resultType) {
        // Handles parent-control activity results; clearing mStopActivityOnly first restores full
        // teardown on the next stop. Passed verification goes to the order check, failed
        // verification reports failure and closes, successful setup stops future offers and
        // closes, failed setup leaves the page.
        mStopActivityOnly = false;
        switch(resultType) {
        case IParentControlCallback.PARENT_CONTROL_VERIFY_SUCCESS:
            mCurrentPageType =
                mCurrentPageType | PageWrapper.ORDERCHECK;
            designActivity();
            break;
        case IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL:
            mPayResult = PAY_FAILED;
            mPayFeedback = getString(R.string.dialog_parent_control_verify_fail);
            onCloseActivity();
            break;
        case IParentControlCallback.PARENT_CONTROL_SET_SUCCESS: {
            SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
            userInfo.edit().putBoolean("parent_control_notify", false).commit();
            onCloseActivity();
            break;
        }
        case IParentControlCallback.PARENT_CONTROL_SET_FAIL:
            break;
        default:
            APPLog.d(TAG, "Get error result type:" + resultType);
            break;
        }
    }

    @Override
    public void onAlertDialogReturn(boolean isPositiveButton, Bundle dialogParamsBundle) {
        // Routes a dialog reply by its type tag; a null bundle is ignored, as is a negative reply
        // to either confirm.
        if(dialogParamsBundle != null) {
            if(isPositiveButton) {
                UTAnalyticsWrapper.buttonClicked(dialogParamsBundle.getString("buttonName"));
            }

            String type = dialogParamsBundle.getString("type", "");
            if (type.equalsIgnoreCase("exitconfirm")) {
                if(isPositiveButton) {
                    // close the Alipay order before exiting
                    if (!TextUtils.isEmpty(mAliPayOrderNo) && !mAliPayOrderNo.equalsIgnoreCase(mPayUniqueString)) {
                        payProcessor.closeOrder(mUserProperties, mAliPayOrderNo);
                    } else {
                        onCloseActivity();
                    }
                }
            } else if (type.equalsIgnoreCase("parentcontrol_skip")) {
                if(isPositiveButton) {
                    SharedPreferences userInfo = getSharedPreferences("user_preference", MODE_PRIVATE);
                    // Stops future parent-control offers before closing.
                    userInfo.edit().putBoolean("parent_control_notify", false).commit();
                    onCloseActivity();
                }
            } else {
                // Only the network dialog puts closeActivity in its bundle.
                String closeActivity = dialogParamsBundle.getString("closeActivity");
                if(closeActivity != null && closeActivity.equalsIgnoreCase("true")) {
                    onCloseActivity();
                }
            }
        }
    }

    @Override
    public void setNetworkConnectedStatus(boolean connected) {
        // Retries the step that failed with NETWORK_ERROR once connectivity returns. The code is
        // cleared before the retry, so another connect event does not repeat it; a new network
        // error sets it again.
        if(connected && mLastProcessCode != PayProcessCode.PROCESS_TYPE_NULL) {
            if(mNetWorkAlertDialog != null) {
                // Dismissed without release; the instance stays until replaced or released in
                // releaseResources.
                mNetWorkAlertDialog.dismiss();
            }
            switch (mLastProcessCode) {
            case PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                getPayQRCode();
                break;
            case PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                getPayQRCode();
                break;
            case PROCESS_TYPE_AUTH_QRCODE_RECEIVED:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                getAuthQrcode();
                break;
            case PROCESS_TYPE_AUTH_QUERY:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                queryAuth();
                break;
            case PROCESS_TYPE_AUTH:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                applyAuth();
                break;
            case PROCESS_TYPE_PAY:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                pay();
                break;
            default:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                break;
            }
        }

    }

    @Override
    public boolean onProgressDialogCancel(int progressType) {
        // Cancelling a progress dialog opens the exit confirm; the method always returns true.
        showExitDialog();
        return true;
    }


}
