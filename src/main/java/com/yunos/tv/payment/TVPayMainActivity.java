/*
 * Runs one payment task on a TV screen and draws its pages in a single layout. onCreate registers
 * the task from the launch intent, builds the pay processor and calls checkLogStatus, which starts
 * a chain of asynchronous requests. Every answer to those requests returns through onProcessEnd.
 * Each handler ORs a page bit into mCurrentPageType and calls designActivity, which hides all
 * views in cleanWholeView and then shows the views of the first page test that matches. The
 * message handler runs retries and the auth-code poll, NetworkMonitor replays a request that
 * failed offline, and the parent-control, MBPayClient and dialog callbacks change the same page
 * bits. tearDown stops the processor, releases the clients and reports mPayResult and mPayFeedback
 * through Utils.notifyServiceResult.
 */
package com.yunos.tv.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.aliyun.ams.tyid.TYIDManagerCallback;
import com.aliyun.ams.tyid.TYIDManagerFuture;
import com.aliyun.pay.backgoundservice.IYunPay;
import com.de.aligame.core.api.Listeners;
import com.de.aligame.core.api.StringUtils;
import com.de.aligame.core.mc.GlobalAuthListener;
import com.de.aligame.core.mc.user.AuthManagerBase;
import com.de.aligame.core.mc.user.McUserBase;
import com.de.aligame.core.mc.utils.McUtil;
import com.de.aligame.core.tv.top.TopEvnService;
import com.de.aligame.core.tv.utils.ClientInfo;
import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.taobao.api.internal.util.LogUtils;
import com.yunos.tv.payment.api.AliTvPaySdk;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.IParentControlCallback;
import com.yunos.tv.payment.common.ITVPayProcessCallback;
import com.yunos.tv.payment.common.MBPayClient;
import com.yunos.tv.payment.common.NetworkMonitor;
import com.yunos.tv.payment.common.PageWrapper;
import com.yunos.tv.payment.common.ParentControlClient;
import com.yunos.tv.payment.common.QRCodeGenerator;
import com.yunos.tv.payment.common.TVPayFactory;
import com.yunos.tv.payment.common.UTAnalyticsWrapper;
import com.yunos.tv.payment.common.UserProperties;
import com.yunos.tv.payment.contentprovider.PayTypeItem;
import com.yunos.tv.payment.contentprovider.PayTypeSqlDao;
import com.yunos.tv.payment.exception.TvPayException;
import com.yunos.tv.payment.exception.TvPayExceptionEnum;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;
import com.yunos.tv.payment.paytask.PayParams;
import com.yunos.tv.payment.paytask.PayTask;
import com.yunos.tv.payment.paytask.TaskManager;
import com.yunos.tv.payment.utils.Config;
import com.yunos.tv.payment.utils.Utils;
import com.yunos.tv.payment.view.AlertDialog;
import com.yunos.tv.payment.view.PayProgressDialog;
import com.yunos.tv.payment.view.VerticalLinearLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the callback target for the pay processor, the parent-control client,
 * MBPayClient, the alert dialogs, the network monitor and the progress dialog. So every outside
 * answer lands in the methods below, and all of them read and change the same fields and page
 * bits.
 */
public class TVPayMainActivity extends Activity implements ITVPayProcessCallback
        , IParentControlCallback, MBPayClient.IMBPayCallback, AlertDialog.IAlertDialogReturn
        , NetworkMonitor.INetworkCtrListener, PayProgressDialog.ProgressDialogInterface
{
    private final static String TAG = "TVPayMainActivity";

    public static final String TVOSPAY_PARAM_ORDERINFO_KEY = "OrderInfo";
    public static final String TVOSPAY_PARAM_LIMITED_MONEY_KEY = "limited_money";
    public static final int alipay_nopwd = 1;
    public static final int baodian_pay = 2;
    public static final int default_alipay = 0;

    /**
     * Static, so the TYIDManager that onAutoLogin fetches is shared by every instance of this
     * activity and outlives the instance that fetched it.
     */
    protected static TYIDManager mTYIDManager = null;

    /**
     * Holds "fail" until the flow reaches a payment success: onPayEnd, onPayQueryEnd,
     * onAuthConfirmEnd and onMBPayProcessEnd write "true" there. onProcessError and a failed
     * parent-control check write "fail" again. The pair is sent to Utils.notifyServiceResult.
     */
    private String mPayResult = "fail";
    private String mPayFeedback = "取消";
    /**
     * The current page is a bit set, not a single value. Steps of the flow OR bits in, and only
     * the back key clears any. The bits and ranges are the PageWrapper constants.
     */
    private int mCurrentPageType;
    /**
     * Payload of the plain pay QR code. It is filled by onGenerateqrcodeReveived,
     * onPreCreateQRCodeReveived or onAuthQrcodeReceived. designActivity draws it, and selectPage
     * and onCheckTVHelperPayEnd also send it to payInTVHelper.
     */
    private String mQRCodeString;
    /**
     * Payload of the authorize-and-pay QR code from onApplyAuthQrcodeReceived. designActivity and
     * the toggle in onClickPositive choose between this code and mQRCodeString by isAgreeAutoPay.
     * freshDialog waits for both codes while isDoubleQrCode is set.
     */
    private String mQRCodeString_applyAuth;
    /**
     * Phone number taken from the applyAuth, auth-confirm or pay answers. It is formatted into the
     * SMS confirmation texts of designActivity.
     */
    private String mAliPayAccountPhone;
    /**
     * The no-password limit from the auth query's "limitAmount"; null means no limit.
     * designActivity and onAuthQueryEnd compare it with the price as a double, but
     * getLimitedMoneyString parses it as an int.
     */
    private String mLimitedMoney;
    private String mAliPayAccount;
    /**
     * Compared with mOrderNo before the order is closed on exit. An order number equal to this
     * value is not sent to closeOrder.
     */
    private String mPayUniqueString;
    private String mErrorMessage;
    /**
     * Set by onCloseActivity. onStop, which runs after finish, then does not call onCloseActivity
     * a second time. onStop resets it at its end.
     */
    private boolean mActivityClosing = false;
    /**
     * Set when selectPage comes back to page 0 and sends payInTVHelper again. The next
     * PROCESS_TYPE_TVHELPER_PAY answer is then dropped once instead of redrawing the page.
     */
    private boolean mIsPageChange;
    /**
     * Selects the mode string "auth_and_pay" instead of "pay" in pay() and in most
     * waitingForPayStatus calls. It sends successful payments toward the parent-control page. It
     * also lets designActivity draw the QR page when the price exceeds mLimitedMoney.
     */
    private boolean mIsAuthPay;
    /**
     * Set by tearDown and onCloseActivity. Afterwards, keys go to the platform, and the auth-code
     * poll keeps running only while this is true.
     */
    private boolean mActivityStopped = false;
    /**
     * True while a screen of another app is in front: login, MBPayClient or parent-control
     * verification. onStop then only calls super, so the processor, the clients and the unreported
     * result are kept until the user comes back. onResume clears the flag unless MBPayClient is
     * still pending.
     */
    private boolean mStopActivityOnly = false;
    /**
     * Read from the order bundle's "isTaobaoPay" key. It picks the order-type bit and which order
     * number identifies the promotion. When no order number exists, it also decides between a
     * precreate request and the bundle's "orderNo".
     */
    private boolean mIsTaobaoPay;
    /**
     * True between a successful launchMBPay and onMBPayProcessEnd. onMBPayProcessEnd ignores any
     * call while it is false, and onResume keeps mStopActivityOnly while it is true.
     */
    private boolean mMBPayLaunched;
    private boolean mFormBackClick; // 是否从后面页面跳回支付二维码页面

    /**
     * Analytics and login state for this payment, created in checkOrderInfo. Most flow methods use
     * it without a null check, so checkOrderInfo must have succeeded before they run.
     */
    private UserProperties mUserProperties;

    /**
     * Network-error dialog. A second error dismisses and releases the showing one before a new one
     * is made.
     */
    private AlertDialog mNetWorkAlertDialog;
    /**
     * Shared by the exit and parent-control-skip dialogs. Each new dialog dismisses and releases
     * the previous instance first.
     */
    private AlertDialog mCommonAlertDialog;
    /**
     * Registered for connectivity changes in onCreate, then unregistered and nulled in tearDown.
     * The null keeps the second tearDown, from onDestroy, from unregistering twice.
     */
    private NetworkMonitor mNetworkMonitor;
    private ParentControlClient mParentControlClient;
    private MBPayClient mMBPayClient;
    /**
     * Order bundle fetched by checkOrderInfo. The keys read here are "partnerOrder",
     * "partnerSign", "orderNo", "isTaobaoPay", "orderPayType" and "taobaoOrderNo". "partnerOrder"
     * is a query string that strToMap splits into pairs.
     */
    private Bundle mOrderInfo;
    /**
     * Order number used to generate the pay QR code, to poll the pay status and to close the order
     * on exit. onPayEnd replaces it with the server's "orderNo" on a successful answer.
     */
    private String mOrderNo;
    /**
     * The "outOrderNo" returned with a precreated QR code. It picks the page in
     * onCheckTVHelperPayEnd, and it identifies partner orders in the promotion-result and
     * access-data requests.
     */
    private String mOutOrderNo;
    /**
     * Read from the order bundle's "orderPayType". Value 2 launches MBPayClient in checkOrderInfo.
     * Value 1 leads to the withholding QR code or a forced login, and designActivity hides
     * bottom_view for it when mIsTaobaoPay is false. getWithholdingQrcode and the
     * QRCODE_NOT_SUPPORTED answer also set it to 1.
     */
    private int mOrderPayType;
    /**
     * Type of the request whose answer was a network error. setNetworkConnectedStatus replays that
     * request when the connection returns, then resets this field to PROCESS_TYPE_NULL.
     */
    private PayProcessCode mLastProcessCode;

    /**
     * Null until the flow sets PAY_SUCCESS, PAY_FAIL or PAY_QRCODE_FAIL. The back key, the
     * auth-query branches, onResume and the precreate answer read it to tell the time before
     * payment from the time after.
     */
    private AbsTVPaymentClientEx.PayStatus mPayStatus;
    /**
     * Static reference to the current activity, set in onCreate. It is used for the SDK, bitmaps,
     * animations and service binding.
     */
    static Context mContext;

    private VerticalLinearLayout mVerticalLayout;
    private LinearLayout dialogContentView;

    private LinearLayout slideTvHelperView;
    private LinearLayout pageUpView;

    private LinearLayout authWalletView;
    private TextView authWalletTitleView;
    private TextView authWalletDescriptView;
    private ImageView authWalletGuideImageView;

    private LinearLayout topPanelView;
    private TextView topPanelTitle;
    private TextView topPanelDescript;
    private TextView topPanelDescript1;
    private TextView topPanelMention;

    private LinearLayout bottomPanelView;
    private ImageView bottomPanelDevideImage;
    private TextView bottomPanelTitle;
    private TextView bottomPanelDescript;
    private TextView help_phone_notify;
    private ImageView bottomPanelQRCodeImage;
    private Button bottomPanelButton;
    private FrameLayout bottom_view;

    private TextView v2TopPanelTitle;
    private TextView v2TopPenelDescript;
    private RelativeLayout v2BottomPanelQrcodeLayout;
    private TextView v2BoottomPenelJiliText;
    private RelativeLayout v2BottomPanelButtonLayout;
    private TextView v2BottomPanelButtonJiliText;
    private LinearLayout mV2BottomPanelLayout;
    private ImageView v2_bottom_panel_image;
    private LinearLayout v2_middle_panel;
    private LinearLayout v2_middle_panel_title;
    private TextView v2_middle_panel_title_first;
    private TextView v2_middle_panel_title_second;
    private LinearLayout v2_middle_panel_seting_button;
    private Button v2_middle_panel_seting_button_first;
    private Button v2_middle_panel_seting_button_second;
    private LinearLayout v2_middle_panel_ok_button;
    private Button v2_promotion_panel_agree_button;
    private LinearLayout v2_promotion_panel;
    private TextView v2_promotion_panel_title_first;
    private TextView v2_promotion_panel_title_second;
    private LinearLayout v2_promotion_panel_result_user_address_layout;
    private TextView v2_promotion_panel_result_user_address_text_name;
    private TextView v2_promotion_panel_result_user_address_text_detail;
    private TextView v2_promotion_panel_result_user_address_text_city;
    private ImageView v2_promotion_panel_result_user_address_blur;
    private ImageView v2_promotion_panel_result_user_address_switch;
    private LinearLayout v3_middle_panel_menu_button;
    private String mPromotionStatus;
    private String mPromotionType;
    private String mPromotionName;
    private String mPromotionfullDesc;
    private String mPromotionSerialNumber;
    private String mHas_promotion_event;
    /**
     * Index of the delivery address on screen. Address keys are "addressinfo" plus this index,
     * counting from 0.
     */
    private int mPromotionAddrIndex;
    private String mHint;
    /**
     * Delivery-address map from onPromotionAddrGetEnd, kept as returned. Entries under
     * "addressinfo0", "addressinfo1" and so on each hold the name, detail, city and sign, joined
     * by "=_+".
     */
    private Map<String, String> promotionAddrs;

    /**
     * Singleton that tells whether a bit set is on a page or inside a range, and gives the page's
     * analytics name.
     */
    private PageWrapper mPageWrapper = PageWrapper.getInstance();

    private String mPaySuccessMessage;

    /**
     * Set just before payProcessor.login() opens the login screen. onResume acts on it when the
     * user returns and then clears it; onLogEnd clears it too.
     */
    private boolean isLogining;
    /**
     * Set by onLogOutEnd. If isLogining is also set and MBPayClient is not pending, onResume
     * closes the activity.
     */
    private boolean isLogouting;

    private String mAppkey;
    private String mAppsecret;
    private String mAuthCode;
    /**
     * -1 means the user never chose, 0 means the plain code is chosen, and 1 means the
     * authorize-and-pay code is chosen. It is stored under "user_agree_auto_pay" and reset to -1
     * when a different account logs in.
     */
    private int isAgreeAutoPay = -1;
    /**
     * From the app-info "showAuthCodeByDefault" flag. designActivity uses it in place of an
     * isAgreeAutoPay of -1.
     */
    private boolean showAuthCodeByDefault = true;

    /**
     * Partner id from the app info. It is joined with the partner order number to form the
     * promotion-result key.
     */
    private String mPartnerId = "";
    private String W001; //授权引导描述文字
    private String P001; //授权引导图片url
    private boolean mAskBeforeAutoLogin = false; //是否要提醒自动登录

    /**
     * JSON access data from onAutoLoginAccessDataGetEnd. It is parsed into AccessTokenInfo and
     * passed to onAutoLogin.
     */
    private String mAccessToken = "";
    /**
     * Set when the access-data answer says the account has login info and the device supports auto
     * login. The not-logged-in branch of the success page reads it.
     */
    private boolean mIsGetAccessToken = false;

    /**
     * One progress dialog reused for loading, auth query, auth apply and pay. Each caller changes
     * its progress type instead of making a new one, and designActivity dismisses it on every
     * redraw.
     */
    private PayProgressDialog progressDialog = null;

    /**
     * Bitmaps of the two QR codes, rendered ahead of time. When one is present it is shown instead
     * of encoding the payload again.
     */
    Bitmap mQRCodeString_applyAuth_img = null;
    Bitmap mQRCodeString_img = null;

    private String mTaobaoAccount = "";

    /**
     * Set when the TV helper slide is shown. cleanWholeView then keeps the slide for one redraw
     * and clears the flag, and designActivity skips page-enter analytics while the flag is set.
     */
    private boolean mSlideShown;

    /**
     * Set when the price of an authorized account exceeds mLimitedMoney. designActivity then skips
     * the bottom QR panel, and the precreate and TV-helper answers add the PAYWALLET bit.
     */
    private boolean isExcessMoney = false;
    /**
     * Set when both QR codes are requested together, so that freshDialog waits for both before
     * drawing. A failed answer to either QR request clears it.
     */
    private boolean isDoubleQrCode = false;

    /**
     * True only until the first checkLogStatus. onGetAppInfoResult starts checkLogStatus itself
     * only while this is still true.
     */
    boolean is_init = true;
    /**
     * Cleared as soon as any QR code is drawn. The 3-second fallbacks in designActivity draw the
     * failure image only while it stays true.
     */
    boolean showNoCodeImage = true;

    /**
     * True only when bindService reported success, so onDestroy unbinds only a connection that was
     * bound, and only once.
     */
    boolean isServiceBinded = false;

    /**
     * The "user_preference" store. It holds the last login id, the auto-pay choice, the
     * menu-dialog flag, the first-auth flag and the login button that last had focus.
     */
    SharedPreferences userInfo;

    private AbsTVPayProcessor payProcessor;

    private int pageIndex = -1;

    /**
     * Count of repeated promotion-result requests after an undecided status.
     * onPromotionResultGetEnd caps it at 3 and resets it on a final status "2".
     */
    private int retryIndex = 0;

    /**
     * Passes the pay service's IYunPay binder to the task stored under Utils.mTaskId and clears it
     * on disconnect. bindService runs before TaskManager.addTask in onCreate, but the connection
     * callback comes through the main thread's queue after onCreate returns, so the task exists by
     * then.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final IYunPay payRuntimeService = IYunPay.Stub
                    .asInterface(service);
            TaskManager.getInstance().getTask(Utils.mTaskId).setServiceCallback(payRuntimeService);
        }

        public void onServiceDisconnected(ComponentName className) {
            TaskManager.getInstance().getTask(Utils.mTaskId).setServiceCallback(null);
        }
    };

    /**
     * Runs the flow's follow-up steps on the thread that created the activity. Message 2 is
     * freshDialog's retry, messages 4 and 5 form the auth-code poll, message 3 follows an auth
     * cancel, and an auth error arrives with its error code as the message code.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // onAuthError stores the error text under the decimal string of its code. So only
                // code -2205 reaches this case and can read its text back under "-2205"; any other
                // error code falls into default.
                case -2205: {
                    String message = msg.getData().getString("-2205");
                    onProcessError(message);
                    break;
                }
                // Reloads the order bundle and requests the app info again.
                case 0:
                    checkOrderInfo();
                    getAppInfo();
                    break;
                case 1:
                    checkLogStatus();
                    break;
                case 2:
                    freshDialog();
                    break;
                case 3:
                    // After an auth cancel the fail page appears only when an app key is set, a
                    // user token exists, and the login-bound auth check with 200 still fails.
                    // Otherwise the cancel is ignored.
                    if (!StringUtils.isEmpty(mAppkey) && isLogin()
                            && !McUserBase.getInstance().checkAuthWithLogin(200)) {
                        onProcessError(new TvPayException(TvPayExceptionEnum.LOGIN_NOT_AUTH.getErrCode(),
                                TvPayExceptionEnum.LOGIN_NOT_AUTH.getErrMsg()));
                    }
                    break;
                case 4:
                    // After an auth success, this polls every 200 ms until TopEvnService reports a
                    // valid auth code, then sends message 5 to run queryAuth. The loop only
                    // continues while the activity is not stopped; otherwise the message ends with
                    // no follow-up.
                    if (!mActivityStopped) {
                        TopEvnService topService = TopEvnService.getInstance();
                        if (topService.isAuthCodeValid()) {
                            handler.sendEmptyMessage(5);
                            break;
                        }
                        handler.sendEmptyMessageDelayed(4, 200L);
                    }
                    break;
                case 5:
                    // Runs queryAuth after the auth code is confirmed, continuing the path that
                    // checkAuth stopped.
                    queryAuth();
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APPLog.d( TAG, "onCreate enter");

        // Each new instance starts with is_init true. The direct checkLogStatus call at the end of
        // onCreate clears it.
        is_init = true;

        setContentView(R.layout.activity_pay_screen_slide_v3);
        mContext = TVPayMainActivity.this;

        // The window background becomes a fixed drawable before any page is drawn.
        setBlurBackground();

        // userInfo must be set before any processor answer, because onCheckLogStatus and
        // onAuthQueryEnd read and write it.
        userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);

        mVerticalLayout = (VerticalLinearLayout)findViewById(R.id.pay_pages);

        slideTvHelperView = (LinearLayout)findViewById(R.id.slide_tvhelp);
        pageUpView = (LinearLayout)findViewById(R.id.pageUpView);

        dialogContentView = (LinearLayout)findViewById(R.id.dialog_content_view);

        authWalletView = (LinearLayout)findViewById(R.id.auth_wallet_view);
        authWalletTitleView = (TextView)findViewById(R.id.auth_wallet_title_view);
        authWalletDescriptView = (TextView)findViewById(R.id.auth_wallet_descript_view);
        authWalletGuideImageView = (ImageView)findViewById(R.id.auth_wallet_auth_guide);

        topPanelView = (LinearLayout)findViewById(R.id.top_panel_view);
        topPanelTitle = (TextView)findViewById(R.id.top_panel_title);
        topPanelDescript = (TextView)findViewById(R.id.top_panel_descript);
        topPanelDescript1 = (TextView)findViewById(R.id.top_panel_descript1);
        topPanelMention = (TextView)findViewById(R.id.top_panel_mention);

        bottomPanelView = (LinearLayout)findViewById(R.id.bottom_panel_view);
        bottomPanelDevideImage = (ImageView)findViewById(R.id.bottom_panel_devide_image);
        bottomPanelTitle = (TextView)findViewById(R.id.bottom_panel_title);
        bottomPanelDescript = (TextView)findViewById(R.id.bottom_panel_descript);
        help_phone_notify = (TextView)findViewById(R.id.help_phone_notify);
        bottomPanelQRCodeImage = (ImageView)findViewById(R.id.bottom_panel_qrcode_image);
        bottomPanelButton = (Button)findViewById(R.id.bottom_panel_button);
        // The bottom button, the auth toggle and the first middle button all send their clicks to
        // onClickPositive. That method decides the action from mCurrentPageType, not from the
        // view.
        bottomPanelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPositive(v);
            }
        });

        bottom_view = (FrameLayout)findViewById(R.id.bottom_view);

        v2TopPanelTitle = (TextView)findViewById(R.id.v2_top_panel_title);
        v2TopPenelDescript = (TextView)findViewById(R.id.v2_top_panel_descript);
        v2BottomPanelQrcodeLayout = (RelativeLayout)findViewById(R.id.v2_bottom_panel_qrcode_layout);
        v2BoottomPenelJiliText = (TextView)findViewById(R.id.v2_bottom_panel_jili_text);
        v2BottomPanelButtonLayout = (RelativeLayout)findViewById(R.id.v2_bottom_panel_button_layout);
        v2BottomPanelButtonJiliText = (TextView) findViewById(R.id.v2_bottom_panel_button_jili_text);

        v2_bottom_panel_image = (ImageView)findViewById(R.id.v2_bottom_panel_image);
        mV2BottomPanelLayout = (LinearLayout)findViewById(R.id.v2_bottom_panel_layout);
        // The toggle is a LinearLayout, so onClickPositive takes its second branch and swaps the
        // QR code on screen.
        mV2BottomPanelLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickPositive(v);
                    }
                }
        );

        v2_middle_panel = (LinearLayout)findViewById(R.id.v2_middle_panel);
        v2_middle_panel_title = (LinearLayout)findViewById(R.id.v2_middle_panel_title);
        v2_middle_panel_title_first = (TextView) findViewById(R.id.v2_middle_panel_title_first);
        v2_middle_panel_title_first.setCompoundDrawables(null, null, null, null);
        v2_middle_panel_title_second = (TextView)findViewById(R.id.v2_middle_panel_title_second);
        v2_middle_panel_seting_button = (LinearLayout)findViewById(R.id.v2_middle_panel_seting_button);
        v2_middle_panel_seting_button_first = (Button)findViewById(R.id.v2_middle_panel_seting_button_first);
        // After the shared page handling, the button's current text shows which page drew it. The
        // login-prompt text records choice 1 in "login_button_checked", and the parent-control
        // text marks the first auth as done.
        v2_middle_panel_seting_button_first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPositive(v);
                if (v2_middle_panel_seting_button_first.getText().toString().equals(getResources().getString(R.string.access_token_p))) {
                    mUserProperties.is_login_end = "1";
                    SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                    userInfo.edit().putInt("login_button_checked", 1).commit();
                } else if (v2_middle_panel_seting_button_first.getText().toString().equals(getResources().getString(R.string.parentcontrol_p))) { //去开启安全锁
                    userInfo.edit().putString("first_auth_flag", "not_first_auth").commit();
                }
            }
        });
        v2_middle_panel_seting_button_second = (Button)findViewById(R.id.v2_middle_panel_seting_button_second);
        v2_middle_panel_ok_button = (LinearLayout)findViewById(R.id.v2_middle_panel_ok_button);
        v3_middle_panel_menu_button = (LinearLayout) findViewById(R.id.v3_middle_panel_menu_button);

        v2_promotion_panel = (LinearLayout)findViewById(R.id.v2_promotion_panel);
        v2_promotion_panel_title_first = (TextView)findViewById(R.id.v2_promotion_panel_title_first);
        v2_promotion_panel_title_second = (TextView)findViewById(R.id.v2_promotion_panel_title_second);
        v2_promotion_panel_result_user_address_layout = (LinearLayout) findViewById(R.id.v2_promotion_panel_result_user_address_layout);
        v2_promotion_panel_result_user_address_text_name = (TextView) findViewById(R.id.v2_promotion_panel_result_user_address_text_name);
        v2_promotion_panel_result_user_address_text_detail = (TextView) findViewById(R.id.v2_promotion_panel_result_user_address_text_detail);
        v2_promotion_panel_result_user_address_text_city = (TextView) findViewById(R.id.v2_promotion_panel_result_user_address_text_city);
        v2_promotion_panel_result_user_address_blur = (ImageView) findViewById(R.id.v2_promotion_panel_result_user_address_blur);
        v2_promotion_panel_result_user_address_switch = (ImageView) findViewById(R.id.v2_promotion_panel_result_user_address_switch);
        v2_promotion_panel_agree_button = (Button)findViewById(R.id.v2_promotion_panel_agree_button);

        // Everything starts hidden; nothing is visible until designActivity calls showDialog.
        mVerticalLayout.setVisibility(View.GONE);
        slideTvHelperView.setVisibility(View.GONE);
        pageUpView.setVisibility(View.GONE);

        // Bound before the task is registered; mConnection explains why that order holds.
        bindService();

        mActivityStopped = false;
        Intent intent = getIntent();
        // The launcher must pass TaskID as a decimal string, because Integer.parseInt throws on a
        // null or non-numeric extra. Utils.mTaskId is the static key under which every later
        // method finds this task.
        Utils.mTaskId = Integer.parseInt(intent.getStringExtra("TaskID"));
        String order = intent.getStringExtra("order");
        String sign = intent.getStringExtra("sign");
        String packageName = intent.getStringExtra("package_name");
        Bundle paramsBundle = intent.getBundleExtra("params_bundle");
        // The task is built from the signed order, the caller's package name and the extra bundle.
        // It is registered before anything reads it through TaskManager.
        PayTask payTask = new PayTask().createTask(mContext, order, sign, packageName, paramsBundle);

        TaskManager.getInstance().addTask(Utils.mTaskId, payTask);
        String errorCode = intent.getStringExtra("errorcode");

        // An error code from the launcher skips the whole payment flow. It opens the client-error
        // page (0x300) with a matching message; an unknown code leaves the message null.
        if (errorCode != null && errorCode.length() > 0)
        {
            mCurrentPageType = PageWrapper.PAYFAIL_CLIENT_ERROR;
            if (errorCode.equalsIgnoreCase("pay_result_error_security_fail"))
                mErrorMessage = getResources().getString(R.string.pay_result_error_security_fail);
            else if (errorCode.equalsIgnoreCase("pay_result_error_not_callback"))
                mErrorMessage = getResources().getString(R.string.pay_result_error_not_callback);
            else if (errorCode.equalsIgnoreCase("pay_result_error_no_packagename"))
                mErrorMessage = getResources().getString(R.string.pay_result_error_no_packagename);
            else if (errorCode.equalsIgnoreCase("pay_result_error_no_task"))
                mErrorMessage = getResources().getString(R.string.pay_result_error_no_task);
            else if (errorCode.equalsIgnoreCase("pay_result_error_no_ordertype"))
                mErrorMessage = getResources().getString(R.string.pay_result_error_no_ordertype);

            // In this branch mAppkey and mAppsecret are still null, because they are read only on
            // the normal path. The processor still has to exist, since the client-error page in
            // designActivity rebuilds the order data through checkOrderInfo.
            payProcessor = TVPayFactory.createTVPayProcessor(TVPayMainActivity.this, TVPayMainActivity.this, mAppkey, mAppsecret);
            designActivity();
        }
        else
        {
            // The monitor reports connectivity changes to setNetworkConnectedStatus until tearDown
            // unregisters it.
            mNetworkMonitor = new NetworkMonitor(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mNetworkMonitor, filter);

            // PROCESS_TYPE_NULL means no request is waiting for the network, so a reconnect alone
            // replays nothing.
            mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;

            APPLog.d( TAG, "onCreate isNetworkAvailable start");

            if (!Utils.isNetworkAvailable(TVPayMainActivity.this))
            {
                // With no network at launch, the dialog is told to close the activity on confirm.
                // The default "fail" result is reported right away instead of waiting for
                // tearDown.
                showNetworkErrorDialog(true);
                Utils.notifyServiceResult(mPayResult, mPayFeedback);
            }
            else
            {
                // Registers the built-in pay type before the payment flow starts.
                initPayType();

                mParentControlClient = new ParentControlClient(TVPayMainActivity.this, TVPayMainActivity.this);
                mMBPayClient = new MBPayClient(TVPayMainActivity.this, TVPayMainActivity.this);
                // The network is checked again here; if it fails, checkNetwork has already shown
                // the fail page and nothing else starts.
                if (checkNetwork()) {

                    try {
                        // The app key, the secret and an optional auth code come from the task's
                        // parameter bundle. A missing task or bundle leaves them null, which the
                        // later StringUtils.isEmpty checks treat as having no app key.
                        PayTask actionTask = TaskManager.getInstance().getTask(Utils.mTaskId);

                        if (actionTask != null) {
                            Bundle parambundle = actionTask.getParamBundle();
                            if (parambundle != null) {
                                mAppkey = parambundle.getString("appkey");
                                mAppsecret = parambundle.getString("appsecret");
                                mAuthCode = parambundle.getString("authCode");
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AliTvPaySdk.init(mContext, mAppkey, mAppsecret);

                    // With an app key, the device must support authorized login. Otherwise the
                    // flow ends on the fail page before any processor exists.
                    if (!StringUtils.isEmpty(mAppkey) && !McUtil.isSupportAuthorize(mContext)) { //小于此版本，不支持授权登录
                        onProcessError(new TvPayException("设备不支持登录授权", "设备不支持登录授权"));
                        return;
                    }

                    // The processor is created only now that the app key and secret are known.
                    payProcessor = TVPayFactory.createTVPayProcessor(TVPayMainActivity.this, TVPayMainActivity.this, mAppkey, mAppsecret);

                    // A caller-supplied auth code is installed first, so
                    // TopEvnService.isAuthCodeValid can succeed in checkAuth and isLogin.
                    if (!TextUtils.isEmpty(mAuthCode)) {
                        TopEvnService.getInstance().setAuthCode(mAuthCode);
                    }

                    APPLog.d( TAG, "onCreate checkLogStatus start, mIsTaobaoPay:" + mIsTaobaoPay);
                    // Starts the chain: order check, app info, then the login-status query.
                    checkLogStatus();
                }
            }
        }
    }

    /**
     * Binds by explicit component inside this package with BIND_AUTO_CREATE. The return value is
     * kept so onDestroy unbinds only a binding that was made. An exception is only printed and
     * leaves isServiceBinded false.
     */
    public void bindService()
    {
        try {
            Intent payIntent = new Intent();
            ComponentName cn = new ComponentName(mContext, "com.yunos.tv.payment.TVPayService");
            payIntent.setComponent(cn);
            isServiceBinded = mContext.bindService(payIntent, mConnection, Context.BIND_AUTO_CREATE);
            Log.d("AliTVPayClient", "bindservice end");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When no connection is available, this shows the fail page with the network error text and
     * returns false, so callers only need to stop.
     */
    private boolean checkNetwork()
    {
        boolean result = true;
        /******网络连接错误*****/
        if (!Utils.isNetworkAvailable(TVPayMainActivity.this))
        {
            onProcessError(new TvPayException(TvPayExceptionEnum.NETWORK_NOT_AVAILABLE.getErrCode(),
                    TvPayExceptionEnum.NETWORK_NOT_AVAILABLE.getErrMsg()));
            result = false;
        }
        return result;
    }

    /**
     * Calls tearDown again after onStop's call. Each step in tearDown nulls what it released, so
     * the second call finds nothing to release. The processor block below then also finds
     * payProcessor already null.
     */
    @Override
    public void onDestroy() {
        //退出支付时更新统一pages结构的用户属性
        UTAnalyticsWrapper.updateUserProperty(mUserProperties);

        UTAnalyticsWrapper.buttonClicked(this, "Pay_end");

        tearDown();

        // Unbinding only after a successful bind avoids the IllegalArgumentException that
        // unbindService throws for an unknown connection.
        if (isServiceBinded)
        {
            mContext.unbindService(mConnection);
            isServiceBinded = false;
        }

        if (payProcessor != null)
        {
            payProcessor.stopTask();
            payProcessor.release();
            payProcessor = null;
        }

        System.gc();

        super.onDestroy();
        APPLog.d( TAG, "onDestroy TVPayMainActivity");
    }

    /**
     * Runs when the user returns from the login screen, the MBPayClient app or parent control.
     * From isLogining, isLogouting, mPayStatus and mOrderPayType it decides to show success, to
     * close, or to do nothing.
     */
    @Override
    protected void onResume() {
        APPLog.d( TAG, "onResume isLogining:"+ isLogining + ", isLogouting:" + isLogouting + ", mMBPayLaunched:" + mMBPayLaunched);
        APPLog.d( TAG, "onResume isLogining:" + isLogining +", mCurrentPageType:" + mCurrentPageType + ", ret:" + mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false));

        // Reset on every return to the foreground, but kept while MB pay is pending (until
        // onMBPayProcessEnd); the next launch of another app sets it again.
        if (!mMBPayLaunched)
            mStopActivityOnly = false;

        // Login ended after the payment had already succeeded, so the success page is drawn
        // directly.
        if(isLogining && mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS)
        {
            isLogining = false;
            mCurrentPageType |= PageWrapper.PAYSUCCESS;
            designActivity();
        }
        else if (isLogining && isLogouting && !mMBPayLaunched)
        {
            onCloseActivity();
        }
        else if (isLogining && mOrderPayType == 1)
        {
            onCloseActivity();
        }

        // Cleared on every resume, so only the first resume after a login trip acts on it.
        isLogining = false;

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When mStopActivityOnly is set, another screen of the flow is in front and the activity must
     * keep its state, so only super runs.
     */
    @Override
    public void onStop() {
        APPLog.d( TAG, "notifyServiceResult: onStop, mActivityClosing:" + mActivityClosing + ", mStopActivityOnly:" + mStopActivityOnly);

        if (mStopActivityOnly)
        {
            super.onStop();
        }
        else
        {
            // Any other stop ends the flow: it leaves the analytics page, releases resources and
            // reports the result.
            UTAnalyticsWrapper.leavePage(mContext);
            tearDown();

            super.onStop();
            // A stop from outside, such as the home key, also finishes the activity. When
            // onCloseActivity has already finished it, mActivityClosing prevents a second call.
            if(!mActivityClosing)
            {
                onCloseActivity();
            }

            mActivityClosing = false;
        }
    }

    /**
     * Releases everything the flow holds and reports the result. Each resource is nulled after it
     * is released, so the repeated calls from onStop and onDestroy do nothing the second time.
     */
    private void tearDown()
    {
        // Set first, so onKeyDown hands keys to the platform and the handler's auth-code poll
        // stops while teardown runs.
        mActivityStopped = true;

        // 释放IYunSdk对象
        AliTvPaySdk.destroy();

        // The dialogs are dismissed and released before the window goes away.
        if (mCommonAlertDialog != null)
        {
            mCommonAlertDialog.dismiss();
            mCommonAlertDialog.release();
            mCommonAlertDialog = null;
        }
        if (mNetWorkAlertDialog != null)
        {
            mNetWorkAlertDialog.dismiss();
            mNetWorkAlertDialog.release();
            mNetWorkAlertDialog = null;
        }

        // Stops the running request. The later processor block also stops auth polling and
        // releases the processor.
        if (payProcessor != null)
            payProcessor.stopTask();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (mParentControlClient != null)
        {
            mParentControlClient.release();
            mParentControlClient = null;
        }

        if (mMBPayClient != null)
        {
            mMBPayClient.release();
            mMBPayClient = null;
        }

        // tearDown reports the result to the service at most once, because mPayResult is nulled
        // afterwards. Until a flow sets it, the field holds the default "fail" with the cancel
        // feedback.
        if (mPayResult != null)
        {
            APPLog.d( TAG, "notifyServiceResult: " + mPayResult + ", " + mPayFeedback);
            Utils.notifyServiceResult(mPayResult, mPayFeedback);
            mPayResult = null;
        }

        // Auth polling stops before release. payProcessor is null afterwards, so any later method
        // that checks it does nothing.
        if (payProcessor != null)
        {
            payProcessor.stopWaitingForAuthStatus();
            payProcessor.release();
            payProcessor = null;
        }

        if (mParentControlClient != null)
        {
            mParentControlClient.release();
            mParentControlClient = null;
        }

        if (mMBPayClient != null)
        {
            mMBPayClient.release();
            mMBPayClient = null;
        }

        // Nulling the monitor keeps the second tearDown from calling unregisterReceiver again,
        // which would throw IllegalArgumentException for a receiver that is no longer registered.
        if (mNetworkMonitor != null)
        {
            unregisterReceiver(mNetworkMonitor);
            mNetworkMonitor = null;
        }
    }

    /**
     * Returns true for keys handled here, so the platform does not act on them; every other key
     * goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // After tearDown or onCloseActivity the processor and clients may be null, so keys are no
        // longer handled here.
        if (mActivityStopped) {
            return super.onKeyDown(keyCode, event);
        }

        boolean isHandled = false;
        APPLog.d( TAG, "onKeyDown keyDown: " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            APPLog.d(TAG, "onKeyDown back, mCurrentPageType:" + mPageWrapper.getPageName(mCurrentPageType)
                            + ", inpage:" + mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, true)
            );

            // On an authorization confirmation page, back returns to the QR page by clearing both
            // confirmation bits. If the QR code could not be fetched (PAY_QRCODE_FAIL), the exit
            // dialog is shown instead.
            if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYSMS, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYWALLET, false))
            {
                if (mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_QRCODE_FAIL)
                {
                    showExitDialog();
                    isHandled = true;
                }
                else
                {
                    // Tells the QR branch of designActivity that this redraw follows a back step,
                    // so it shows the bottom description again and then clears the flag.
                    mFormBackClick = true;
                    mCurrentPageType &= ~PageWrapper.AUTHPAYSMS;
                    mCurrentPageType &= ~PageWrapper.AUTHPAYWALLET;
                    designActivity();
                    isHandled = true;
                }
            }
            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.OTHERQRCODE, false)) {
                mFormBackClick = true;
                mCurrentPageType &= ~PageWrapper.OTHERQRCODE;
                designActivity();
                isHandled = true;
            }
            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS_PARENTCONTROL, false))
            {
                // Back on a parent-control prompt asks whether to skip it. The
                // "parentcontrol_skip" type sends the answer through onAlertDialogReturn.
                if (mCommonAlertDialog != null)
                {
                    mCommonAlertDialog.dismiss();
                    mCommonAlertDialog.release();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("alertType", AlertDialog.ALERT_WARNING);
                bundle.putString("alertTitle", getString(R.string.dialog_parent_skip_title));
                bundle.putString("alertMessage", getString(R.string.dialog_parent_skip_mention_text));
                bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_failed_client_error_botton_text));
                bundle.putString("type", "parentcontrol_skip");

                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_PARENTCONTROLQUIT");
                if (mUserProperties != null)
                    mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_PARENTCONTROLQUIT";
                mCommonAlertDialog = new AlertDialog(TVPayMainActivity.this, bundle, this);
                mCommonAlertDialog.show();

                isHandled = true;
            }
            else if (!mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYFAILRANGE, true)
                    && !mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYSUCCESSRANGE, true))
            {
                showExitDialog();
                isHandled = true;
            }
            else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYSUCCESSRANGE, true)
                    && !TextUtils.isEmpty(mHas_promotion_event)
                    && "true".equalsIgnoreCase(mHas_promotion_event)
                    && !TextUtils.isEmpty(mPromotionType)
                    && "2".equalsIgnoreCase(mPromotionType))
            {
                if  (!TextUtils.isEmpty(mPromotionType)
                        && "2".equalsIgnoreCase(mPromotionType)
                        && v2_promotion_panel_result_user_address_text_detail.isShown()) //确认领奖
                {
                    onAgreeButtonClick();
                }
            }
            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false))
            {
                showExitDialog();
                isHandled = true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            // Up and down scroll the page layout. The key counts as handled only when the layout
            // actually moved.
            if (selectPage(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? true : false))
                isHandled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {//切换收货地址
            // Left and right step through the addresses stored as "addressinfo0", "addressinfo1"
            // and so on. The index is bounded at 0 and at the last address.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {//向后
                if (mPromotionAddrIndex > 0) {
                    mPromotionAddrIndex--;
                    setAddress(promotionAddrs.get("addressinfo" + mPromotionAddrIndex));
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {//向前
                // The right step moves only when the next key exists, so the index never passes
                // the last address.
                if (promotionAddrs != null && promotionAddrs.containsKey("addressinfo" + (mPromotionAddrIndex + 1))) {
                    mPromotionAddrIndex++;
                    setAddress(promotionAddrs.get("addressinfo" + mPromotionAddrIndex));
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu on a success page opens the parent-control setup when no lock is set yet. If
            // the lock app has no setup screen, ActivityNotFoundException shows a toast and closes
            // the activity.
            if ((mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAILQRCODE_PAYSUCCESS, false))
                    && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                try {
                    mParentControlClient.setParentControl();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "安全锁版本较低，请更新后重试", Toast.LENGTH_SHORT).show();
                    onCloseActivity();
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            APPLog.d(TAG, "onKeyDown enter, mCurrentPageType:" + mPageWrapper.getPageName(mCurrentPageType)
                + ", isInPage:" + mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS, false));
            // Enter or center on a success page closes the flow.
            if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAILQRCODE_PAYSUCCESS, false)) {
                onCloseActivity();
            }
        }

        if(!isHandled)
            return super.onKeyDown(keyCode, event);
        else
            return true;
    }

    /**
     * Registers pay type "0", handled by TVAliPayActivity in this package, through
     * PayTypeSqlDao.updateLock. The result is only logged.
     */
    private void initPayType()
    {
        PayTypeItem item;
        item = new PayTypeItem();
        item.typeid = "0";
        item.name = getString(R.string.paytype_alipay_text);
        item.packagename = getPackageName();
        item.classname = TVAliPayActivity.class.getName();

        boolean updatepayresult = PayTypeSqlDao.updateLock(item);
        APPLog.d( TAG, "initPayType updateLock return: " + updatepayresult);
    }

    /**
     * Scrolls the page layout one page down or up and returns whether it moved. Page 0 is the TV
     * helper slide. Reaching it sends the QR code to the helper again and sets mIsPageChange, so
     * that answer does not redraw. Each move records the page for analytics, with "_TVHELP" added
     * on page 0.
     */
    private boolean selectPage(boolean nextPage)
    {
        boolean result;
        if (nextPage)
            result = mVerticalLayout.scrollToNextPage();
        else
            result = mVerticalLayout.scrollToPrePage();

        if (result && payProcessor != null)
        {
            if (mVerticalLayout.getCurrentPage() == 0)
            {
                mIsPageChange = true;
                payProcessor.payInTVHelper(mQRCodeString);
            }
        }
        if (result)
        {
            UTAnalyticsWrapper.buttonClicked(this, nextPage ? "NEXT" : "PREV");
            if (mVerticalLayout.getCurrentPage() == 0)
            {
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP");
                if (mUserProperties != null)
                    mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP";
            }
            else
            {
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                if (mUserProperties != null)
                    mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            }
        }
        return result;
    }

    /**
     * Shows the exit confirmation in place of any dialog held in mCommonAlertDialog.
     * onAlertDialogReturn handles its "exitconfirm" type. mUserProperties must already exist,
     * since it is written without a null check.
     */
    private void showExitDialog()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", AlertDialog.ALERT_WARNING);
        bundle.putString("alertTitle", getString(R.string.dialog_pay_exit_title));
        bundle.putString("alertMessage", getString(R.string.dialog_pay_exit_descript));
        bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_exit_button_positive_text));
        bundle.putString("alertNegativeButton", getString(R.string.dialog_pay_exit_button_negative_text));
        bundle.putString("type", "exitconfirm");

        UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_PAYQUIT");
        mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_PAYQUIT";
        if (mCommonAlertDialog != null) {
            mCommonAlertDialog.dismiss();
            mCommonAlertDialog.release();
        }
        APPLog.d(TAG, "showExitDialog, new AlertDialog");
        mCommonAlertDialog = new AlertDialog(TVPayMainActivity.this, bundle, this);
        APPLog.d(TAG, "showExitDialog, AlertDialog show");
        mCommonAlertDialog.show();
    }

    /**
     * The closeActivity flag goes into the bundle as "true" or "false" and comes back in
     * onAlertDialogReturn, where "true" finishes the activity.
     */
    private void showNetworkErrorDialog(boolean closeActivity)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("alertType", AlertDialog.ALERT_WARNING);
        bundle.putString("alertTitle", getString(R.string.dialog_network_disable_title));
        bundle.putString("alertMessage", getString(R.string.dialog_network_disable_message));
        bundle.putString("alertPositiveButton", getString(R.string.dialog_pay_failed_client_error_botton_text));
        bundle.putString("closeActivity", closeActivity ? "true" : "false");

        UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_NETWORKERROR");
        if (mUserProperties != null)
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_NETWORKERROR";

        if (mNetWorkAlertDialog != null && mNetWorkAlertDialog.isShowing())
        {
            mNetWorkAlertDialog.dismiss();
            mNetWorkAlertDialog.release();
        }
        mNetWorkAlertDialog = new AlertDialog(TVPayMainActivity.this, bundle, this);
        mNetWorkAlertDialog.show();
    }

    /**
     * Acts on the positive button or on the auth toggle according to the current page. For
     * buttons, the page tests below run in order and the first match wins.
     */
    private void onClickPositive(View v)
    {
        if (v instanceof Button)
        {
            UTAnalyticsWrapper.buttonClicked(this, ((Button)v).getText().toString());

            // Login leaves this app: mStopActivityOnly keeps onStop from tearing down, and
            // isLogining lets onResume act on the return.
            if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGIN, false))
            {
                mStopActivityOnly = true;
                isLogining = true;
                payProcessor.login();
            }

            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false))
            {
                // With a user token the user is logged in, so the button applies for
                // authorization; without one it starts login.
                if (mUserProperties != null && !TextUtils.isEmpty(mUserProperties.mUserToken))
                {
                    applyAuth();
                }
                else
                {
                    mStopActivityOnly = true;
                    isLogining = true;
                    payProcessor.login();
                }
            }

            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSMS, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYWALLET, false))
            {
                getGenerateqrcode();
            }

            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.ORDERCHECK, false)) {
                // ORDERCHECK (0x300000) is the order-confirm page; its button starts pay().
                pay();
            }

            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL, true)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL_CLIENT_ERROR, true)) {
                // Both fail pages only offer closing.
                onCloseActivity();
            }
            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)
                    || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS_PARENTCONTROL, false))
            {

                // Counts the click and then opens the lock setup. Its result comes back in
                // onParentControlProcessEnd.
                mUserProperties.click_safelock = Utils.add(mUserProperties.click_safelock);
                try {
                    mParentControlClient.setParentControl();
                } catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getApplicationContext(), "安全锁版本较低，请更新后重试", Toast.LENGTH_SHORT).show();
                    onCloseActivity();
                }
            }
            else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS, false))
            {
                // On the plain success page the button logs in with the stored access data and
                // closes without waiting for that login. Nothing happens while a login is running
                // or when no access data arrived.
                mUserProperties.click_login = "1";
                if (!isLogining && !TextUtils.isEmpty(mAccessToken))
                {
                    onAutoLogin(mAccessToken);
                    onCloseActivity();
                }
            }
            else {
                APPLog.e(TAG, "There is no button in page:" + mPageWrapper.getPageName(mCurrentPageType));
            }
        }

        else if (v instanceof LinearLayout && (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false) || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false))) //自动授权选项卡
        {
            // The toggle flips the choice: 1 becomes 0 and shows the plain code, while 0 or -1
            // becomes 1 and shows the authorize-and-pay code. mIsAuthPay and the stored
            // "user_agree_auto_pay" follow the choice. A cached bitmap is used before encoding the
            // payload again.
            if (isAgreeAutoPay == 1) //不同意授权
            {
                UTAnalyticsWrapper.enterPage("LOGINQRCODE_AUTH");
                mUserProperties.end_page = "LOGINQRCODE_AUTH";

                v2_bottom_panel_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon_unchecked));
                isAgreeAutoPay = 0;
                mIsAuthPay = false;
                SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                userInfo.edit().putInt("user_agree_auto_pay", isAgreeAutoPay).commit();
                if (mQRCodeString_img != null)
                {
                    setViewImage(mQRCodeString_img);
                }
                else
                    setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);

                mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                mUserProperties.click_not_wallet = Utils.add(mUserProperties.click_not_wallet);
            } else { //同意授权
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);

                v2_bottom_panel_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon_checked));
                isAgreeAutoPay = 1;
                mIsAuthPay = true;
                SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                userInfo.edit().putInt("user_agree_auto_pay", isAgreeAutoPay).commit();
                if (mQRCodeString_applyAuth_img != null)
                {
                    setViewImage(mQRCodeString_applyAuth_img);
                }
                else
                    setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString_applyAuth, R.dimen.dialog_bottom_panel_qrcode_image_bg_height);

                mUserProperties.click_wallet = Utils.add(mUserProperties.click_wallet);
                mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
            }
        }
    }

    /**
     * Shows a QR bitmap rendered earlier and makes its container visible.
     */
    private void setViewImage(Bitmap bitmap)
    {
        bottomPanelQRCodeImage.setImageBitmap(bitmap);
        bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
        v2BottomPanelQrcodeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both flags are set before finish, so onStop does not close again, and onKeyDown and the
     * auth-code poll stop at once.
     */
    private void onCloseActivity()
    {
        mActivityClosing = true;
        mActivityStopped = true;
        finish();
    }

    // 登录状态检查
    private void checkLogStatus()
    {
        // Needs the processor and the order bundle. It then requests the app info and sends the
        // login-status query with 500L; onProcessEnd routes PROCESS_TYPE_LOG_QUERY answers to
        // onCheckLogStatus. Clearing is_init first keeps onGetAppInfoResult from starting a second
        // check.
        APPLog.d(TAG, "checkLogStatus");

        is_init = false;
        // checkOrderInfo returns false after showing the fail page or after handing the order to
        // MBPayClient; in both cases nothing more is requested.
        if (!checkOrderInfo())
            return;

        getAppInfo();
        if (payProcessor != null)
        {
            // The progress dialog is created once and afterwards only changes type, so one
            // instance serves the whole flow.
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(TVPayMainActivity.this, PayProgressDialog.LOADING_PROGRESS, R.style.ProgressDialogNoDim, this);
            }
            else {
                progressDialog.updateProgressType(PayProgressDialog.LOADING_PROGRESS);
            }
            progressDialog.show();

            payProcessor.checkLogStatus(500L);
        }
    }

    // 查询支付宝授权状态
    private void queryAuth()
    {
        // Shows the auth-query progress without showing the dialog twice, then asks whether the
        // account has authorized no-password pay. onAuthQueryEnd handles the answer.
        if (payProcessor != null)
        {
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(TVPayMainActivity.this, PayProgressDialog.AUTH_QUERY_PROGRESS, R.style.ProgressDialogNoDim, this);
            }
            else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
            }
            if(progressDialog.isShowing() == false)
                progressDialog.show();

            payProcessor.queryAuth(mUserProperties);
        }
    }

    // 申请支付宝授权
    private void applyAuth()
    {
        // Earlier auth polling ends first, so only the polling that onApplyAuthEnd restarts
        // remains. The task's subject id, name and price go with the "auth_and_pay" application,
        // and onApplyAuthEnd handles the answer.
        if (payProcessor != null)
        {
            /* 停止轮询授权获取*/
            payProcessor.stopWaitingForAuthStatus();
            if(progressDialog == null)
                progressDialog = new PayProgressDialog(TVPayMainActivity.this, PayProgressDialog.AUTH_APPLY_PROGRESS, R.style.ProgressDialogNoDim, this);
            else
                progressDialog.updateProgressType(PayProgressDialog.AUTH_APPLY_PROGRESS);

            if(progressDialog.isShowing() == false)
                progressDialog.show();

            PayParams payParams = TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams();
            payProcessor.applyAuth(mUserProperties, "auth_and_pay", "", payParams.mSubjectUniqueString, payParams.mSubjectName, payParams.mSubjectPrice);
        }
    }

    // 发起支付
    private void pay()
    {
        // Needs a connection; without one, checkNetwork has already shown the fail page. The task
        // id is sent as text with the mode chosen by mIsAuthPay, and onPayEnd handles the answer.
        APPLog.d(TAG, "pay TaskId:" + Utils.mTaskId);
        if (checkNetwork()) {
            if (payProcessor != null)
            {
                if(progressDialog == null) {
                    progressDialog = new PayProgressDialog(TVPayMainActivity.this, PayProgressDialog.PAY_PROGRESS, R.style.ProgressDialogNoDim, this);
                }
                else {
                    progressDialog.updateProgressType(PayProgressDialog.PAY_PROGRESS);
                }
                progressDialog.show();

                payProcessor.pay("" + Utils.mTaskId, mUserProperties, mIsAuthPay ? "auth_and_pay" : "pay");
            }
        }
    }

    /**
     * Marks the order as withholding (type 1) even when the request cannot be sent, so later page
     * choices treat it that way. The signed partner order goes to requestWithholdingQRCode.
     */
    private void getWithholdingQrcode()
    {
        APPLog.d(TAG, "getWithholdingQrcode");

        mOrderPayType = 1;
        if (payProcessor != null && mOrderInfo != null)
        {
            String partnerOrder = mOrderInfo.getString("partnerOrder");
            String partnerSign = mOrderInfo.getString("partnerSign");
            payProcessor.requestWithholdingQRCode(mUserProperties, partnerOrder, partnerSign);
        }
    }

    /**
     * Gets the pay QR code. Without an order number, orders with mIsTaobaoPay false ask to
     * precreate a code from the signed partner order and return; onPreCreateQRCodeReveived handles
     * that answer. Orders with mIsTaobaoPay true take "orderNo" from the bundle. With an order
     * number, getGenerateqrcode runs and onGenerateqrcodeReveived handles the answer.
     */
    private void getGenerateqrcode()
    {
        APPLog.d(TAG, "getGenerateqrcode");

        if (payProcessor != null)
        {
            if (TextUtils.isEmpty(mOrderNo) && mOrderInfo != null)
            {
                if (mIsTaobaoPay == false)
                {
                    String partnerOrder = mOrderInfo.getString("partnerOrder");
                    String partnerSign = mOrderInfo.getString("partnerSign");
                    payProcessor.requestPreCreateQRCode(mUserProperties, partnerOrder, partnerSign);
                    return;
                }
                else
                {
                    mOrderNo = mOrderInfo.getString("orderNo");
                }
            }
            payProcessor.getGenerateqrcode(mUserProperties, mOrderNo);
        }
    }

    // 查询授权二维码
    private void getAuthQrcode()
    {
        // Requests a plain "auth" code with empty subject fields. Here it is called only when
        // setNetworkConnectedStatus replays an AUTH_QRCODE_RECEIVED request.
        if (payProcessor != null)
        {
            payProcessor.requestAuthQRCode(mUserProperties, "auth", "","","");
        }
    }

    /**
     * Requests the authorize-and-pay code with empty subject fields; onApplyAuthQrcodeReceived
     * handles the answer.
     */
    private void getApplyAuthQrcode()
    {
        if (payProcessor != null)
        {
            payProcessor.requestApplyAuthQRCode(mUserProperties, "auth", "","","");
        }
    }

    // 查询基础信息
    private void getAppInfo()
    {
        // The partner id is the "partner" pair of the order's "partnerOrder" query string.
        // onGetAppInfoResult handles the answer.
        APPLog.d(TAG, "getAppInfo");

        if (payProcessor != null && mOrderInfo != null)
        {
            Map<String,String> map = new HashMap<String, String>();
            String partnerOrder = mOrderInfo.getString("partnerOrder");
            map = strToMap(partnerOrder);
            String partner_id = map.get("partner");
            payProcessor.getAppInfo(partner_id, mUserProperties);
        }
    }

    private void getPayOrderPromotionInfo()
    {
        // Asks for the order's promotion only when the user is logged in. Orders with mIsTaobaoPay
        // true send "orderNo" and "subject" from the partner order; others send "subject_id" with
        // "partner" as the trade number. Nothing is sent when a required value is empty.
        // mOrderInfo must already be set, since "partnerOrder" is read from it directly.
        if (payProcessor != null && isLogin())
        {
            String tradeNo =null;
            String alipayTradeNo =null;
            String subject = null ;
            String subject_id = null;
            Map<String,String> map = new HashMap<String, String>();
            String partnerOrder = mOrderInfo.getString("partnerOrder");
            map = strToMap(partnerOrder);
            if (mOrderInfo != null)
            {
                if (mIsTaobaoPay)
                {
                    alipayTradeNo = map.get("orderNo");
                    subject = map.get("subject");
                    if (!TextUtils.isEmpty(alipayTradeNo) && !TextUtils.isEmpty(subject)) {
                        payProcessor.promotionInfoGet(mUserProperties, null ,mIsTaobaoPay, alipayTradeNo, subject, null);
                    }
                }
                else
                {
                    subject_id = map.get("subject_id");
                    tradeNo = map.get("partner");
                    if (!TextUtils.isEmpty(subject_id)) {
                        payProcessor.promotionInfoGet(mUserProperties, subject_id ,mIsTaobaoPay, null, null, tradeNo);
                    }
                }
            }
        }
    }

    private void getPayOrderPromotionResult()
    {
        // Asks for the promotion outcome of a paid order, only when the order has a promotion
        // event and the user is logged in. The order key is "orderNo" for mIsTaobaoPay orders,
        // mOutOrderNo for precreated orders, and otherwise mPartnerId joined by a dash to
        // "partner_order_no": "P1" and "42" give "P1-42". onPromotionResultGetEnd handles the
        // answer.
        if ("true".equalsIgnoreCase(mHas_promotion_event) && isLogin() && payProcessor != null && mOrderInfo != null)
        {
            String alipayTradeNo =null;
            Map<String,String> map = new HashMap<String, String>();
            if (mIsTaobaoPay)
            {
                String partnerOrder = mOrderInfo.getString("partnerOrder");
                map = strToMap(partnerOrder);
                alipayTradeNo = map.get("orderNo");
                if (!TextUtils.isEmpty(alipayTradeNo)) {
                    payProcessor.promtionResultGet(mUserProperties, alipayTradeNo, mIsTaobaoPay, null);
                }
            }
            else
            {
                if (!TextUtils.isEmpty(mOutOrderNo)) {
                    String partnerOrder = mOrderInfo.getString("partnerOrder");
                    map = strToMap(partnerOrder);
                    String partner_id = map.get("partner");
                    payProcessor.promtionResultGet(mUserProperties, mOutOrderNo, mIsTaobaoPay, partner_id);
                }
                else
                {
                    String partnerOrder = mOrderInfo.getString("partnerOrder");
                    map = strToMap(partnerOrder);
                    String partner_order_no = map.get("partner_order_no");
                    String extOrderId = mPartnerId + "-" + partner_order_no;
                    if (!TextUtils.isEmpty(extOrderId)) {
                        payProcessor.promtionResultGet(mUserProperties, extOrderId, mIsTaobaoPay, mPartnerId);
                    }
                }
            }
        }
    }

    private void getPayOrderPromotionAddrs()
    {
        // Asks for the user's delivery addresses; onPromotionAddrGetEnd stores them and redraws.
        if (payProcessor != null)
        {
            payProcessor.promtionDeliveryAddGet(mUserProperties);
        }
    }

    private void getConfirmDeliverAddress(String serialNumber, String addressSign)
    {
        // Confirms the chosen address for the prize, with the prize serial number and the address
        // sign.
        if (payProcessor != null)
        {
            payProcessor.confirmDeliverAddress(mUserProperties, serialNumber, addressSign);
        }
    }

    private void getLoginAccessToken()
    {
        // Asks for auto-login access data for the paid partner order; onAutoLoginAccessDataGetEnd
        // handles the answer. mOrderInfo must be set, since it is read without a check.
        if (payProcessor != null) {
            Map<String, String> map = new HashMap<String, String>();
            String partnerOrder = mOrderInfo.getString("partnerOrder");
            map = strToMap(partnerOrder);
            String partner_id = map.get("partner");
            payProcessor.accessDataGet(partner_id, mOutOrderNo, mUserProperties);
        }
    }
    /*
        将字符串转换成map存入
     */
    private Map<String, String> strToMap(String queryString) {
        // Splits a query string into pairs: "partner=7&subject=tv" gives partner 7 and subject tv.
        // Pieces without exactly one "=", such as "flag", "a=" or "a=b=c", are skipped. Values are
        // not URL-decoded, a later duplicate key overwrites an earlier one, and a null input
        // throws.
        String detailStr[];
        Map<String, String> map = new HashMap<String, String>();
        String splitStr[] = queryString.split("&");
        if (splitStr.length > 0) {
            for (int i = 0; i < splitStr.length; i++) {
                detailStr = splitStr[i].split("=");
                if (detailStr.length == 2)
                    map.put(detailStr[0], detailStr[1]);
            }
        }
        return map;
    }

    /**
     * Hides every panel, text and button that any page may show, so designActivity draws each page
     * from a blank state. A view added to a page must also be hidden here, or it stays visible on
     * other pages.
     */
    private void cleanWholeView()
    {
        mVerticalLayout.setVisibility(View.GONE);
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
        help_phone_notify.setVisibility(View.GONE);
        bottomPanelQRCodeImage.setVisibility(View.GONE);
        bottomPanelButton.setVisibility(View.GONE);
        bottom_view.setVisibility(View.GONE);

        //隐藏掉刚才已经显示过的结构使用指南
        if (!mSlideShown){
            // The helper slide survives one redraw after onPayInTVHelperEnd shows it. On the next
            // redraw it is hidden and the layout goes back to page 0.
            if (slideTvHelperView.getVisibility() == View.VISIBLE) {
                slideTvHelperView.setVisibility(View.GONE);
                pageUpView.setVisibility(View.GONE);
                mVerticalLayout.setPage(0);
            }
        } else {
            mSlideShown = false;
        }

        v2TopPanelTitle.setVisibility(View.GONE);
        v2TopPenelDescript.setVisibility(View.GONE);
        v2BottomPanelQrcodeLayout.setVisibility(View.GONE);
        v2BoottomPenelJiliText.setVisibility(View.GONE);
        v2BottomPanelButtonLayout.setVisibility(View.GONE);
        v2BottomPanelButtonJiliText.setVisibility(View.GONE);
        mV2BottomPanelLayout.setVisibility(View.GONE);
        v2_middle_panel.setVisibility(View.GONE);
        v2_middle_panel_title.setVisibility(View.GONE);
        v2_middle_panel_title_first.setVisibility(View.GONE);
        v2_middle_panel_title_second.setVisibility(View.GONE);
        v2_middle_panel_seting_button.setVisibility(View.GONE);
        v2_middle_panel_seting_button_first.setVisibility(View.GONE);
        v2_middle_panel_seting_button_second.setVisibility(View.GONE);
        v2_promotion_panel.setVisibility(View.GONE);
        v2_promotion_panel_title_first.setVisibility(View.GONE);
        v2_promotion_panel_title_second.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_layout.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_text_name.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_text_detail.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_text_city.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_blur.setVisibility(View.GONE);
        v2_promotion_panel_result_user_address_switch.setVisibility(View.GONE);
        v2_promotion_panel_agree_button.setVisibility(View.GONE);
        v2_middle_panel_ok_button.setVisibility(View.GONE);
        v3_middle_panel_menu_button.setVisibility(View.GONE);

    }

    /**
     * 根据当前的页码进行重新绘制
     * @return
     */
    private boolean designActivity()
    {
        // Draws the page for mCurrentPageType and always returns true. Page bits are only added,
        // except by the back key, so several may be set at once. The branches are tested in the
        // order below and the first match wins, so that order decides which page shows. Most
        // branches use mUserProperties without a null check.
        APPLog.d(TAG, "designActivity pageCode:" + Integer.toHexString(mCurrentPageType) + ", page:" + mPageWrapper.getPageName(mCurrentPageType));

        // Every redraw ends any progress dialog and any common alert.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        cleanWholeView();
        if (mCommonAlertDialog != null && mCommonAlertDialog.isShowing())
        {
            mCommonAlertDialog.dismiss();
        }

        // Login prompt page, whose button goes through onClickPositive to payProcessor.login().
        if ((mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGIN, false))) { //登录框
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_login_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            topPanelDescript.setText(R.string.dialog_login_descript_text);

            setPositiveButtonText(getResources().getString(R.string.dialog_button_login_positive_text), true);
        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false)) { //订单信息及支付二维码
            // The time taken to draw the QR page is logged at the end of this branch.
            long start = System.currentTimeMillis();

            // Needs the task stored under Utils.mTaskId.
            String subjectPrice = TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice;

            // Example: price "30", limit "20" and mIsAuthPay false return here with the view still
            // blank, because cleanWholeView already hid it. Text that is not a number makes
            // parseDouble throw.
            if (!StringUtils.isEmpty(subjectPrice) && !StringUtils.isEmpty(mLimitedMoney) && !(Double.parseDouble(subjectPrice) <= Double.parseDouble(mLimitedMoney)) && !mIsAuthPay) { //支付额大于免密额度且非授权支付时不显示
                return true;
            }

            // While the helper slide is shown, analytics keep the page name with "_TVHELP".
            if(!mSlideShown) {
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            }

            String tmpString = getResources().getString(R.string.v2_top_panel_title);
            topPanelTitle.setText(Html.fromHtml(String.format(tmpString,subjectPrice)));
            topPanelTitle.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(mAliPayAccount))
            {
                tmpString =  getResources().getString(R.string.v3_aliPay_account);
                v2TopPenelDescript.setText(Html.fromHtml(String.format(tmpString, mAliPayAccount)));
                v2TopPenelDescript.setVisibility(View.VISIBLE);
            } else
            {
                v2TopPenelDescript.setText("");
                v2TopPenelDescript.setVisibility(View.GONE);
            }
            topPanelView.setVisibility(View.VISIBLE);

            // The promotion label shows mHint, or a fixed default text when mHint is empty.
            if (!TextUtils.isEmpty(mHas_promotion_event) && "true".equalsIgnoreCase(mHas_promotion_event)) {
                v2BottomPanelQrcodeLayout.setVisibility(View.VISIBLE);
                v2BoottomPenelJiliText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mHint)) {
                    v2BoottomPenelJiliText.setText(mHint);
                } else {
                    v2BoottomPenelJiliText.setText("支付有奖");
                }

            }

            // Orders over the limit skip the bottom QR panel.
            if (!isExcessMoney) {
                bottomPanelView.setVisibility(View.VISIBLE);
                bottomPanelDescript.setVisibility(View.VISIBLE);
                bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
                SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                if (userInfo != null) {
                    // The stored choice is read again on every redraw, so a choice made with the
                    // toggle holds across pages.
                    isAgreeAutoPay = userInfo.getInt("user_agree_auto_pay", -1);
                }

                if (isAgreeAutoPay == -1) { // 从未选择过支持授权还是不支持授权
                    isAgreeAutoPay = showAuthCodeByDefault ? 1 : 0; // 按默认配置决定是否显示授权二维码
                }

                if (isLogin()) {
                    if (!mFormBackClick) {
                        setPositiveButtonText(getResources().getString(R.string.dialog_qrcode_pay_button_text), true);
                    } else {
                        bottomPanelView.setVisibility(View.VISIBLE);
                        bottomPanelDescript.setVisibility(View.VISIBLE);
                        bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
                        setPositiveButtonText(getResources().getString(R.string.dialog_qrcode_pay_button_text), true);
                        mFormBackClick = false;
                    }
                }
                // For this page the button text is set but the button itself is hidden again,
                // while the views that setPositiveButtonText made visible stay visible.
                bottomPanelButton.setVisibility(View.GONE);
                // The toggle shows only for logged-in users who do not pay through the TV helper
                // ("0" or unset).
                if (isLogin() && (!TextUtils.isEmpty(mUserProperties.is_tvhelper) && mUserProperties.is_tvhelper.equals("0") || TextUtils.isEmpty(mUserProperties.is_tvhelper))) { //显示授权选项卡
                    mV2BottomPanelLayout.setVisibility(View.VISIBLE);
                    mV2BottomPanelLayout.setEnabled(true);
                    mV2BottomPanelLayout.requestFocus();
                    help_phone_notify.setVisibility(View.VISIBLE);
                    // Four cases: the authorize code chosen and present, the plain code present,
                    // only the authorize code present, or neither, which waits for the 3-second
                    // fallback.
                    if (isAgreeAutoPay == 1 && !StringUtils.isEmpty(mQRCodeString_applyAuth)) { //同意授权
                        if (mQRCodeString_applyAuth_img != null)
                        {
                            setViewImage(mQRCodeString_applyAuth_img);
                        }
                        else
                            setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString_applyAuth, R.dimen.dialog_bottom_panel_qrcode_image_bg_height);
                        mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                        mUserProperties.click_wallet = Utils.add(mUserProperties.click_wallet);

                        UTAnalyticsWrapper.enterPage("LOGINQRCODE_AUTH");
                        mUserProperties.end_page = "LOGINQRCODE_AUTH";
                        v2_bottom_panel_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon_checked));
                        if (StringUtils.isEmpty(mQRCodeString)) {
                            // The toggle is clickable only when the other code exists to switch
                            // to.
                            mV2BottomPanelLayout.setClickable(false);
                        } else {
                            mV2BottomPanelLayout.setClickable(true);
                        }
                        showNoCodeImage = false;
                    } else if (!StringUtils.isEmpty(mQRCodeString)) { //不同意授权 并且 mQRCodeString 不为空
                        if (mQRCodeString_img != null)
                        {
                            setViewImage(mQRCodeString_img);
                        }
                        else
                            setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);
                        mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                        v2_bottom_panel_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon_unchecked));
                        if (StringUtils.isEmpty(mQRCodeString_applyAuth)) {
                            mV2BottomPanelLayout.setClickable(false);
                        } else {
                            mV2BottomPanelLayout.setClickable(true);
                        }
                        showNoCodeImage = false;
                    } else if (!StringUtils.isEmpty(mQRCodeString_applyAuth)) { //不同意授权 并且 mQRCodeString 为空 则显示同意选项卡
                        UTAnalyticsWrapper.enterPage("LOGINQRCODE_AUTH");
                        mUserProperties.end_page = "LOGINQRCODE_AUTH";
                        if (mQRCodeString_applyAuth_img != null) {
                            setViewImage(mQRCodeString_applyAuth_img);
                        }
                        else
                            setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString_applyAuth, R.dimen.dialog_bottom_panel_qrcode_image_bg_height);
                        mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                        mUserProperties.click_wallet = Utils.add(mUserProperties.click_wallet);

                        v2_bottom_panel_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.v2_icon_checked));
                        if (StringUtils.isEmpty(mQRCodeString))
                        {
                            mV2BottomPanelLayout.setClickable(false);
                        }
                        else
                        {
                            mV2BottomPanelLayout.setClickable(true);
                        }
                        showNoCodeImage = false;
                    } else { // 两个二维码都找不到
                        mV2BottomPanelLayout.setVisibility(View.GONE);
                        // The runnable checks showNoCodeImage when it runs, 3000 ms later, so a
                        // code drawn in the meantime prevents the failure image. Each redraw
                        // without any code posts another runnable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (showNoCodeImage)
                                {
                                    setNoCodeImage();
                                }
                            }
                        }, 3000L);
                    }
                } else {
                    // Not logged in: only the plain code is shown, and the toggle and bottom_view
                    // stay hidden. Without a code, the 3-second fallback is posted.
                    if (!StringUtils.isEmpty(mQRCodeString)) {
                        if (mQRCodeString_img != null) {
                            setViewImage(mQRCodeString_img);
                        }
                        else
                        setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);
                        showNoCodeImage = false;
                        mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                    } else {
                        // 如果在3秒内没有获取到二维码，就显示二维码生成失败的图片
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (showNoCodeImage)
                                {
                                    setNoCodeImage();
                                }
                            }
                        }, 3000L);
                        mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);
                    }
                    mV2BottomPanelLayout.setVisibility(View.GONE);
                    bottom_view.setVisibility(View.GONE);
                    help_phone_notify.setVisibility(View.VISIBLE);
                }
            }

            // Withholding orders with mIsTaobaoPay false keep bottom_view hidden.
            if (mOrderPayType == 1 && !mIsTaobaoPay)
            {
                bottom_view.setVisibility(View.GONE);
            }

            long end = System.currentTimeMillis();
            APPLog.d( TAG, "open page need : " + (end - start));
            showDialog();
            // Sets the content's top margin to 0.
            setLinearLayoutTop(dialogContentView, 0);

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.OTHERQRCODE, false)) { //支付二维码
            // Each redraw of this page restarts pay-status polling for mOrderNo with the mode
            // chosen by mIsAuthPay. payProcessor must not be null here.
            if (!mSlideShown)
            {
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            }

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_qrcode_pay_title_text);
            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_qrcode_pay_descript_text);
            if (mQRCodeString_img != null)
            {
                setViewImage(mQRCodeString_img);
            }
            else
                setBottonPanelImage(bottomPanelQRCodeImage, mQRCodeString, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);

            mUserProperties.view_qrcode = Utils.add(mUserProperties.view_qrcode);

            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);

            showDialog();
            setLinearLayoutTop(dialogContentView, 0);

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS, false)
                || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAILQRCODE_PAYSUCCESS, false)) { //支付成功
            // Success page; the paid price comes from the task's PayParams.
            mUserProperties.is_success = "1";
            mUserProperties.view_paysucc = Utils.add(mUserProperties.view_paysucc);

            showDialog();

            topPanelView.setVisibility(View.VISIBLE);
            v2TopPanelTitle.setVisibility(View.VISIBLE);

            String paySuccessMsg = getResources().getString(R.string.dialog_pay_success_text);
            paySuccessMsg = String.format(paySuccessMsg, TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
            v2TopPanelTitle.setText(Html.fromHtml(paySuccessMsg));
            if (mPaySuccessMessage != null && mPaySuccessMessage.length() > 0) {
                v2TopPenelDescript.setVisibility(View.VISIBLE);
                v2TopPenelDescript.setText(mPaySuccessMessage);
            }
            if (isLogin())
            {
                mUserProperties.is_login_end = "1";
                // Promotion status "2" draws the prize panel: type "1" shows a named prize with
                // its description and animations, and type "2" shows a delivery-address prize.
                if ("2".equalsIgnoreCase(mPromotionStatus))
                {
                    UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                    mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
                    mUserProperties.is_reward = "1";
                    if ("1".equalsIgnoreCase(mPromotionType))
                    {
                        v2_middle_panel.setVisibility(View.VISIBLE);
                        v2_promotion_panel.setVisibility(View.VISIBLE);
                        v2_promotion_panel_title_first.setText(mPromotionName);
                        v2_promotion_panel_title_first.setVisibility(View.VISIBLE);
                        v2_promotion_panel_title_second.setText(mPromotionfullDesc);
                        v2_promotion_panel_title_second.setVisibility(View.VISIBLE);
                        v2_middle_panel_ok_button.setVisibility(View.VISIBLE);
                        Animation topPanelAnimation =  AnimationUtils.loadAnimation(mContext, R.anim.pay_seccess_top);
                        topPanelView.startAnimation(topPanelAnimation);
                        Animation middlePanelAnimation =  AnimationUtils.loadAnimation(mContext, R.anim.pay_seccess);
                        v2_middle_panel.startAnimation(middlePanelAnimation);
                        Animation fadeAnimation =  AnimationUtils.loadAnimation(mContext, R.anim.alpha);
                        v2_promotion_panel.startAnimation(fadeAnimation);
                        v2_promotion_panel_title_first.startAnimation(fadeAnimation);
                        v2_promotion_panel_title_second.startAnimation(fadeAnimation);
                        v2_middle_panel_ok_button.startAnimation(fadeAnimation);
                    }
                    else if ("2".equalsIgnoreCase(mPromotionType))
                    {
                        v2_promotion_panel.setVisibility(View.VISIBLE);
                        v2_promotion_panel_title_first.setText(mPromotionName);
                        v2_promotion_panel_title_first.setVisibility(View.VISIBLE);
                        // When there is no address at mPromotionAddrIndex, a notice takes the
                        // place of the address panel.
                        if (promotionAddrs == null || promotionAddrs.size() == 0 || StringUtils.isEmpty(promotionAddrs.get("addressinfo" + mPromotionAddrIndex)))
                        {
                            v2_promotion_panel_title_second.setText(Html.fromHtml(getResources().getString(R.string.no_address_notify)));
                            v2_promotion_panel_title_second.setVisibility(View.VISIBLE);
                            v2_middle_panel.setVisibility(View.VISIBLE);
                            v2_middle_panel_ok_button.setVisibility(View.VISIBLE);
                        }
                        else {
                            v2_promotion_panel_result_user_address_layout.setVisibility(View.VISIBLE);
                            // The index goes back to 0 on each redraw of this page.
                            mPromotionAddrIndex = 0;
                            String combineString = promotionAddrs.get("addressinfo" + mPromotionAddrIndex);
                            setAddress(combineString);
                            v2_promotion_panel_result_user_address_blur.setVisibility(View.VISIBLE);
                            v2_promotion_panel_agree_button.setText("同意显示并显示收获地址");
                            v2_promotion_panel_agree_button.setVisibility(View.VISIBLE);
                            v2_promotion_panel_agree_button.setEnabled(true);
                            v2_promotion_panel_agree_button.requestFocus();
                            // Two steps: the first click reveals the blurred address and the
                            // switch icon and relabels the button. Its new listener then submits
                            // the prize through onAgreeButtonClick.
                            v2_promotion_panel_agree_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v2_promotion_panel_result_user_address_blur.setVisibility(View.GONE);
                                    v2_promotion_panel_result_user_address_text_name.setVisibility(View.VISIBLE);
                                    v2_promotion_panel_result_user_address_text_detail.setVisibility(View.VISIBLE);
                                    v2_promotion_panel_result_user_address_text_city.setVisibility(View.VISIBLE);
                                    v2_promotion_panel_result_user_address_switch.setVisibility(View.VISIBLE);
                                    v2_promotion_panel_agree_button.setText("确认领奖");
                                    v2_promotion_panel_agree_button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onAgreeButtonClick();
                                        }
                                    });
                                }
                            });
                        }
                    }

                }
                else
                {
                    mUserProperties.is_reward = "0";
                    // With no prize, the menu hint shows when the menu dialog is not due, the
                    // account is authorized and no lock is set.
                    if (!isShowMenuDialog() && mUserProperties.is_wallet_end.equals("1") && mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET) {
                        v3_middle_panel_menu_button.setVisibility(View.VISIBLE);
                    }
                    if (StringUtils.isEmpty(mPromotionStatus))
                    {
                        v2_middle_panel_ok_button.setVisibility(View.VISIBLE);
                        v2_middle_panel.setVisibility(View.VISIBLE);
                    }
                    v2_middle_panel_ok_button.setVisibility(View.VISIBLE);

                }
                setLinearLayoutTop(dialogContentView, 0);
            }
            else
            {
                // Not logged in: with access data and mAskBeforeAutoLogin the page asks before
                // logging in. With access data and no ask, auto login starts while the page shows.
                // Otherwise only the page name is recorded. Without mIsGetAccessToken only the OK
                // button shows.
                mUserProperties.is_reward = "0";
                if (mIsGetAccessToken)
                {
                    if (mAskBeforeAutoLogin)
                    {
                        UTAnalyticsWrapper.enterPage("UNLOGINQRCODE_PAYSUCCESS_HINTLOGIN");
                        mUserProperties.end_page = "UNLOGINQRCODE_PAYSUCCESS_HINTLOGIN";
                        mUserProperties.view_login = Utils.add(mUserProperties.view_login);
                        v2_middle_panel.setVisibility(View.VISIBLE);
                        v2_middle_panel_title.setVisibility(View.VISIBLE);
                        v2_middle_panel_seting_button.setVisibility(View.VISIBLE);
                        String tmpString = getResources().getString(R.string.access_token_first);
                        tmpString = String.format(tmpString, mTaobaoAccount);
                        v2_middle_panel_title_first.setText(Html.fromHtml(tmpString));
                        v2_middle_panel_title_first.setVisibility(View.VISIBLE);


                        v2_middle_panel_seting_button_first.setText(R.string.access_token_p);
                        v2_middle_panel_seting_button_first.setVisibility(View.VISIBLE);
                        v2_middle_panel_seting_button_first.setFocusable(true);
                        v2_middle_panel_seting_button_second.setText(R.string.access_token_n);
                        v2_middle_panel_seting_button_second.setVisibility(View.VISIBLE);
                        v2_middle_panel_seting_button_second.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mUserProperties.click_login = "0";
                                onCloseActivity();
                                SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                                userInfo.edit().putInt("login_button_checked", 2).commit();
                            }
                        });
                        // Focus goes to the button chosen last time; 1, the default, means the
                        // login button.
                        int login_button_checked = userInfo.getInt("login_button_checked", 1);
                        if (login_button_checked == 1) {
                            v2_middle_panel_seting_button_first.requestFocus();
                        } else {
                            v2_middle_panel_seting_button_second.requestFocus();
                        }
                    }
                    else if (!TextUtils.isEmpty(mAccessToken))
                    {
                        UTAnalyticsWrapper.enterPage("UNLOGINQRCODE_PAYSUCCESS_AUTO_HINTLOGIN");
                        mUserProperties.end_page = "UNLOGINQRCODE_PAYSUCCESS_AUTO_HINTLOGIN";
                        onAutoLogin(mAccessToken);
                        v2_middle_panel.setVisibility(View.VISIBLE);
                        v2_middle_panel_title.setVisibility(View.VISIBLE);
                        String tmpString = getResources().getString(R.string.access_token_first_auto1);
                        tmpString = String.format(tmpString, mTaobaoAccount);
                        v2_middle_panel_title_first.setText(Html.fromHtml(tmpString));
                        v2_middle_panel_title_first.setVisibility(View.VISIBLE);
                        v2_middle_panel_ok_button.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
                        mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
                    }
                }
                else
                {
                    v2_middle_panel_ok_button.setVisibility(View.VISIBLE);
                }


            }

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSUCCESS_PARENTCONTROL, false)) { //支付成功并提示开启安全锁
            // Success page that asks the user to set a parent lock; the first button opens the
            // setup through onClickPositive.
            mUserProperties.is_success = "1";
            mUserProperties.view_paysucc = Utils.add(mUserProperties.view_paysucc);
            mUserProperties.view_safelock = Utils.add(mUserProperties.view_safelock);
            UTAnalyticsWrapper.enterPage("LOGINQRCODE_SAFELOCK");
            mUserProperties.end_page = "LOGINQRCODE_SAFELOCK";

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);

            String paySuccessMsg = getResources().getString(R.string.dialog_pay_success_text);
            paySuccessMsg = String.format(paySuccessMsg, TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
            topPanelTitle.setText(Html.fromHtml(paySuccessMsg));
            if (mPaySuccessMessage != null && mPaySuccessMessage.length() > 0) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mPaySuccessMessage);
            }
            v2_middle_panel.setVisibility(View.VISIBLE);
            v2_middle_panel_title.setVisibility(View.VISIBLE);
            v2_middle_panel_seting_button.setVisibility(View.VISIBLE);
            v2_middle_panel_title_first.setText(R.string.parentcontrol_first);
            v2_middle_panel_title_first.setVisibility(View.VISIBLE);
            v2_middle_panel_title_second.setText(R.string.parentcontrol_tip);
            v2_middle_panel_title_second.setVisibility(View.VISIBLE);
            v2_middle_panel_seting_button_first.setText(R.string.parentcontrol_p);
            v2_middle_panel_seting_button_first.setVisibility(View.VISIBLE);
            v2_middle_panel_seting_button_first.setFocusable(true);
            v2_middle_panel_seting_button_first.requestFocus();
            v2_middle_panel_seting_button_second.setText(R.string.parentcontrol_n);
            v2_middle_panel_seting_button_second.setVisibility(View.VISIBLE);
            // Declining the lock also turns off the menu dialog and marks the first auth as done,
            // then closes.
            v2_middle_panel_seting_button_second.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APPLog.d(TAG, "v2_middle_panel_seting_button_second click");
                    SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                    userInfo.edit().putBoolean("show_menu_dialog", false).commit();//不显示设置菜单的dialog
                    userInfo.edit().putString("first_auth_flag", "not_first_auth").commit();
                    onCloseActivity();
                }
            });

            showDialog();

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS, false)) {
            // Authorization success page with the limit text from getLimitedMoneyString.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_auth_success_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);

            String limitedMoneyMsg = getResources().getString(R.string.dialog_auth_success_descript_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg, getLimitedMoneyString());
            topPanelDescript.setText(limitedMoneyMsg);

            showDialog();

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHSUCCESS_PARENTCONTROL, false)) {
            // Authorization success with a parent-control prompt, whose button onClickPositive
            // serves.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_auth_success_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);

            String limitedMoneyMsg = getResources().getString(R.string.dialog_auth_success_descript_text);
            limitedMoneyMsg = String.format(limitedMoneyMsg, getLimitedMoneyString());
            topPanelDescript.setText(limitedMoneyMsg);

            bottomPanelView.setVisibility(View.VISIBLE);
            bottomPanelDevideImage.setVisibility(View.VISIBLE);
            bottomPanelTitle.setVisibility(View.VISIBLE);
            bottomPanelTitle.setText(R.string.dialog_parent_control_title_text);

            bottomPanelDescript.setVisibility(View.VISIBLE);
            bottomPanelDescript.setText(R.string.dialog_parent_control_descript_text);
            setPositiveButtonText(getResources().getString(R.string.dialog_parent_control_button_text), true);

            showDialog();
            setLinearLayoutTop(dialogContentView, 0);

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYSMS, false)) { //授权短信确认
            // SMS authorization confirmation showing the phone number and the price.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_authpay_sms_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String phoneMessage = getResources().getString(R.string.dialog_authpay_sms_descript_text);
            phoneMessage = String.format(phoneMessage, mAliPayAccountPhone, TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
            topPanelDescript.setText(Html.fromHtml(phoneMessage));
            showDialog();

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.AUTHPAYWALLET, false)) { //钱包授权确认
            // Only authWalletView shows, because the content view is hidden after showDialog. With
            // P001 set, AsyncTask fetches the guide image off the main thread and sets it in
            // onPostExecute; a null bitmap keeps the current image. An empty W001 falls back to
            // the default description.
            showDialog();
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            dialogContentView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(P001)) {
                authWalletView.setVisibility(View.VISIBLE);
                authWalletTitleView.setText(R.string.dialog_authpay_push_title_text);
                String alipayMessage = getResources().getString(R.string.dialog_authpay_push_descript_text);
                alipayMessage = String.format(alipayMessage,
                        TextUtils.isEmpty(W001) ? getResources().getString(R.string.dialog_authpay_push_descript_text_default) : W001,
                        mAliPayAccount,
                        TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
                authWalletDescriptView.setText(Html.fromHtml(alipayMessage));
                // 后台加载引导图片
                new AsyncTask<String, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(String... params) {
                        return Utils.getBitmapFromUrl(P001);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        if (bitmap != null) {
                            APPLog.d(TAG, "Set authWalletView, W001:" + W001 + ", P001:" + P001);
                            authWalletGuideImageView.setImageBitmap(bitmap);
                        }
                    }
                }.execute();
            } else {
                authWalletView.setVisibility(View.VISIBLE);
                authWalletTitleView.setText(R.string.dialog_authpay_push_title_text);
                String alipayMessage = getResources().getString(R.string.dialog_authpay_push_descript_text);
                alipayMessage = String.format(alipayMessage,
                        TextUtils.isEmpty(W001) ? getResources().getString(R.string.dialog_authpay_push_descript_text_default) : W001,
                        mAliPayAccount,
                        TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
                authWalletDescriptView.setText(Html.fromHtml(alipayMessage));
            }

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.ORDERCHECK, false)) { //订单确认
            // Order-confirm page for an authorized account under the limit; its button calls
            // pay().
            mUserProperties.is_wallet = "1";
            mUserProperties.is_wallet_end = "1";
            mUserProperties.view_nowallet = Utils.add(mUserProperties.view_nowallet);
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);

            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);

            String orderMsg = getResources().getString(R.string.dialog_order_check_title_text);
            orderMsg = String.format(orderMsg, TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);

            topPanelTitle.setText(Html.fromHtml(orderMsg));

            topPanelDescript.setVisibility(View.VISIBLE);
            String alipayInfo = getResources().getString(R.string.dialog_order_check_descript_text);
            alipayInfo = String.format(alipayInfo, mAliPayAccount);
            topPanelDescript.setText(Html.fromHtml(alipayInfo));

            setPositiveButtonText(getResources().getString(R.string.dialog_order_check_button_text), true);

            if (!TextUtils.isEmpty(mHas_promotion_event) && "true".equalsIgnoreCase(mHas_promotion_event)){
                v2BottomPanelButtonLayout.setVisibility(View.VISIBLE);
                v2BottomPanelButtonJiliText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mHint)) {
                    v2BottomPanelButtonJiliText.setText(mHint);
                } else {
                    v2BottomPanelButtonJiliText.setText("支付有奖");
                }
            }

            showDialog();

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYWALLET, false)) { //钱包支付确认
            // Wallet pay confirmation with the account and price. Only the wallet view shows,
            // because the content view is hidden after showDialog.
            UTAnalyticsWrapper.enterPage("LOGINQRCODE_QRCODEAUTH_PAYWALLET");
            mUserProperties.end_page = "LOGINQRCODE_QRCODEAUTH_PAYWALLET";
            mUserProperties.view_outwallet = Utils.add(mUserProperties.view_outwallet);
            authWalletView.setVisibility(View.VISIBLE);
            authWalletTitleView.setText(R.string.dialog_pay_push_title);
            String alipayMessage = getResources().getString(R.string.dialog_pay_push_descript);
            alipayMessage = String.format(alipayMessage, mAliPayAccount, TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice);
            authWalletDescriptView.setText(Html.fromHtml(alipayMessage));
            authWalletGuideImageView.setImageResource(R.drawable.iphone_push);
            showDialog();
            dialogContentView.setVisibility(View.GONE);

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYSMS, false)) { //短信支付确认
            // SMS pay confirmation with the phone number.
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_sms_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            String smsInfo = getResources().getString(R.string.dialog_pay_sms_descript_text);
            smsInfo = String.format(smsInfo, mAliPayAccountPhone);
            topPanelDescript.setText(Html.fromHtml(smsInfo));
            showDialog();

        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL, false)) { //支付失败
            // mUserProperties may still be null here, because an error can come before
            // checkOrderInfo has run.
            if (mUserProperties != null) {
                mUserProperties.is_success = "0";
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            }

            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));

            showDialog();
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_failed_title_text);
            if (!TextUtils.isEmpty(mErrorMessage)) {
                topPanelDescript.setVisibility(View.VISIBLE);
                topPanelDescript.setText(mErrorMessage);
            }

            setPositiveButtonText(getResources().getString(R.string.dialog_pay_failed_client_error_botton_text), true);
            // When the content view's top equals the top panel's height, it gets the whole-dialog
            // top margin. Both values come from the previous layout pass.
            int contentTop = dialogContentView.getTop();
            int topPanelHeight = topPanelView.getMeasuredHeight();
            if(topPanelHeight == contentTop) {
                setLinearLayoutTop(dialogContentView, (int) getResources().getDimension(R.dimen.v3_dialog_whole_margin_top));
            }
        } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.PAYFAIL_CLIENT_ERROR, false)) { //客户端错误
            // onCreate can draw this page before any order check, so the order data is loaded
            // first to build mUserProperties.
            if (mUserProperties == null) {
                checkOrderInfo();
            }
            mUserProperties.is_success = "0";
            UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType));
            mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType);
            topPanelView.setVisibility(View.VISIBLE);
            topPanelTitle.setVisibility(View.VISIBLE);
            topPanelTitle.setText(R.string.dialog_pay_failed_title_text);
            topPanelDescript.setVisibility(View.VISIBLE);
            topPanelDescript.setText(mErrorMessage);
            setPositiveButtonText(getResources().getString(R.string.dialog_pay_failed_client_error_botton_text), true);
            showDialog();

        } else {
            // A bit set that matches no page leaves the view blank.
            APPLog.e(TAG, "Cannot show activity in page:" + mPageWrapper.getPageName(mCurrentPageType));
        }

        return true;
    }

    private void setLinearLayoutTop(LinearLayout view, int top)
    {
        // The height wraps the content. The params object is replaced whole, so
        // only the width, height and top margin set here remain.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.v3_dialog_whole_body_width), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is in pixels: callers pass 0 or a dimension already converted by
        // getDimension.
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    /**
     * Makes the page container, the content and the middle panel visible. Branches that need only
     * part of them hide the rest after this call.
     */
    private void showDialog()
    {
        mVerticalLayout.setVisibility(View.VISIBLE);
        dialogContentView.setVisibility(View.VISIBLE);
        v2_middle_panel.setVisibility(View.VISIBLE);
    }

    /**
     * Drawn when no QR code arrived within 3 s: the failure image fills the QR slot, and
     * bottom_view and the promotion label are hidden.
     */
    private void setNoCodeImage() {
        UTAnalyticsWrapper.enterPage("NO_QRCODE");
        bottomPanelQRCodeImage.setImageResource(R.drawable.ali_de_bd_qr_payment_failed);
        v2BottomPanelQrcodeLayout.setVisibility(View.VISIBLE);
        bottomPanelQRCodeImage.setVisibility(View.VISIBLE);
        bottom_view.setVisibility(View.GONE);
        v2BoottomPenelJiliText.setVisibility(View.GONE);
    }

    /**
     * Sends the sign of the address on screen with the prize serial number and closes at once,
     * without waiting for the answer. The button is made unclickable first, so a second press
     * cannot submit again. promotionAddrs must be set.
     */
    private void onAgreeButtonClick()
    {
        //确认领取
        v2_promotion_panel_agree_button.setClickable(false);
        String combineString = promotionAddrs.get("addressinfo" + mPromotionAddrIndex);
        String addressSing = getAddressSign(combineString);
        getConfirmDeliverAddress(mPromotionSerialNumber, addressSing);
        onCloseActivity();
    }
    /**
     * Encodes the payload into a square bitmap, using the dimension resource for both sides and
     * passing the icon_alipay drawable along, then shows it. An empty payload or a WriterException
     * leaves the image as it was.
     */
    private void setBottonPanelImage(ImageView awImageView, String qrCode, int bgHeight)
    {
        if (!TextUtils.isEmpty(qrCode))
        {
            try {
                Resources res = getResources();
                awImageView.setImageBitmap(QRCodeGenerator.create2DCode(qrCode,
                        res.getDimensionPixelSize(bgHeight), res.getDimensionPixelSize(bgHeight),
                        BitmapFactory.decodeResource(res, R.drawable.icon_alipay )));
                v2BottomPanelQrcodeLayout.setVisibility(View.VISIBLE);
                awImageView.setVisibility(View.VISIBLE);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Encodes without touching any view. It returns null for an empty payload or a failure, and
     * callers then encode again when they draw.
     */
    private Bitmap getBottonPanelImage(String qrCode, int bgHeight)
    {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(qrCode))
        {
            try {
                Resources res = getResources();
                bitmap = QRCodeGenerator.create2DCode(qrCode,
                        res.getDimensionPixelSize(bgHeight), res.getDimensionPixelSize(bgHeight),
                        BitmapFactory.decodeResource(res, R.drawable.icon_alipay));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    /**
     * Shows the bottom button with its text. With requestFocus false the button is shown but
     * disabled.
     */
    public void setPositiveButtonText(String text, boolean requestFocus)
    {
        if (bottomPanelButton != null) {
            bottomPanelButton.setText(text);
            v2BottomPanelButtonLayout.setVisibility(View.VISIBLE);
            bottomPanelButton.setVisibility(View.VISIBLE);
            bottom_view.setVisibility(View.VISIBLE);
            if (requestFocus) {
                bottomPanelButton.setEnabled(true);
                bottomPanelButton.requestFocus();
            }
            else
                bottomPanelButton.setEnabled(false);
        }
    }

    /**
     * "200" gives the limit text with "200", "-1" gives the no-limit text, and "12.5" fails
     * parseInt and also gives the no-limit text, as does an empty or null limit.
     */
    private String getLimitedMoneyString()
    {
        String limitedMoneyString;
        if (TextUtils.isEmpty(mLimitedMoney))
        {
            limitedMoneyString = getResources().getString(R.string.dialog_no_limited_money_text);
        }
        else
        {
            try {
                int money = Integer.parseInt(mLimitedMoney);
                if(money >= 0)
                {
                    limitedMoneyString = getResources().getString(R.string.dialog_limited_money_text);
                    limitedMoneyString = String.format(limitedMoneyString, mLimitedMoney);
                }
                else
                    limitedMoneyString = getResources().getString(R.string.dialog_no_limited_money_text);
            } catch (NumberFormatException e) {
                limitedMoneyString = getResources().getString(R.string.dialog_no_limited_money_text);
            }
        }
        return limitedMoneyString;
    }

    /**
     * Hands the order to MBPayClient. On success the activity stops while the other app runs, so
     * mStopActivityOnly keeps onStop from tearing down, and the progress dialog is dismissed. The
     * result comes back in onMBPayProcessEnd.
     */
    private boolean launchMBPay(Bundle paramBundle)
    {
        APPLog.d(TAG, "lanuchMBPay enter param:" + paramBundle);
        mMBPayLaunched = mMBPayClient.launchMBPay(paramBundle);
        if (mMBPayLaunched)
        {
            mStopActivityOnly = true;

            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        return mMBPayLaunched;
    }

    /**
     * 支付流程结束的回调函数
     *
     * @param processType
     *            当前回调的对应的请求处理
     * @param processResult
     *            当前回调返回的请求结果
     */
    @Override
    public void onProcessEnd(PayProcessCode processType,
                Map<String, String> processResult)
    {
        // Single entry point for processor answers. A "NETWORK_ERROR" code on QR fetches, auth
        // application, pay, or an auth query after payment stores the type for replay and shows
        // the network dialog. That dialog closes the activity on confirm when no page is visible
        // yet. Every other answer goes to its handler, and a TvPayException from a handler becomes
        // the fail page.
        APPLog.d( TAG, "onProcessEnd: processType:" + processType + ", processResult:" + processResult);
        APPLog.d(TAG, "onProcessEnd: mCurrentPageType:" + mCurrentPageType + ", pageName:" + mPageWrapper.getPageName(mCurrentPageType));

        if(processResult != null && processResult.isEmpty() == false)
        {
            String code = processResult.get("code");
            if ("NETWORK_ERROR".equalsIgnoreCase(code))
            {
                if ((processType == PayProcessCode.PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED)
                         || (processType == PayProcessCode.PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED)
                          || processType == PayProcessCode.PROCESS_TYPE_AUTH_QRCODE_RECEIVED
                            || (mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS && processType == PayProcessCode.PROCESS_TYPE_AUTH_QUERY)
                             || processType == PayProcessCode.PROCESS_TYPE_AUTH
                              || processType == PayProcessCode.PROCESS_TYPE_PAY)
                {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    mLastProcessCode = processType;
                    showNetworkErrorDialog(mVerticalLayout.getVisibility() != View.VISIBLE);
                    return;
                }
            }
        }

        try
        {
            switch(processType)
            {
            case PROCESS_TYPE_LOG:
                onLogEnd(processResult);
                break;

            case PROCESS_TYPE_LOG_QUERY:
                onCheckLogStatus(processResult);
                break;

            case PROCESS_TYPE_LOGOUT:
                onLogOutEnd();
                break;

            case PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED:
                onGenerateqrcodeReveived(processResult);
                break;

            case PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED:
                onPreCreateQRCodeReveived(processResult);
                break;

            case PROCESS_TYPE_AUTH_QRCODE_RECEIVED:
                onAuthQrcodeReceived(processResult);
                break;

            case PROCESS_TYPE_APPLY_AUTH_QRCODE_RECEIVED:
                onApplyAuthQrcodeReceived(processResult);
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

            case PROCESS_TYPE_TVHELPER_PAYCHECK:
                onCheckTVHelperPayEnd(processResult);
                break;

            case PROCESS_TYPE_TVHELPER_PAY:
                // When selectPage sent the code again, the answer only clears mIsPageChange.
                if (!mIsPageChange){
                    onPayInTVHelperEnd(processResult);
                } else {
                    mIsPageChange = false;
                }
                break;

            case PROCESS_TYPE_OAUTH:
                // An OAUTH answer draws its code directly, without a redraw.
                String qrcode =  processResult.get("qrCode");
                setBottonPanelImage(bottomPanelQRCodeImage,qrcode,
                        R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);
                break;
            case PROCESS_TYPE_PROMOTION_INFO_GET:
                onPromotionInfoGetEnd(processResult);
                break;

            case PROCESS_TYPE_PROMOTION_RESULT_GET:
                onPromotionResultGetEnd(processResult);
                break;
            case PROCESS_TYPE_PROMOTION_DELIVERY_ADDR_GET:
                onPromotionAddrGetEnd(processResult);
                break;
            case PROCESS_TYPE_APP_INFO_GET:
                onGetAppInfoResult(processResult);
                break;
            case PROCESS_TYPE_ACCESS_DATA_GET:
                onAutoLoginAccessDataGetEnd(processResult);
                break;
            default:
                break;
            }
        } catch(TvPayException e)
        {
            onProcessError(e);
        }
    }

    /**
     * Login-status answer. When logged in, the user data is stored and the flow goes on to
     * queryAuth, or to the app auth flow when checkAuth fails. When not logged in, type 1 orders
     * go to the withholding code or to login, and others to QR generation. Last, the stored login
     * id is compared to detect an account change.
     */
    private void onCheckLogStatus(Map<String, String> queryResult)
    {
        if(mOrderInfo == null)
        {
            Map<String, String> errorResult = new HashMap<String, String>();
            errorResult.put("message", getString(R.string.error_task_not_exist));
            onProcessError(errorResult);
        }
        else
        {
            W001 = queryResult.get("W001");
            P001 = queryResult.get("P001");
            APPLog.d(TAG, "onCheckLogStatus: mIsTaobaoPay=" + mIsTaobaoPay);
            String queryCode = queryResult.get("code");
            APPLog.d(TAG, "onCheckLogStatus: queryCode=" + queryCode);
            if ((new String("SUCCESS")).equalsIgnoreCase(queryCode))
            {
                if (mUserProperties != null)
                {
                    mUserProperties.is_login = "1";
                    mUserProperties.is_login_end = mUserProperties.is_login;
                    mUserProperties.is_login_pay = mUserProperties.is_login;
                    mUserProperties.mUserToken = queryResult.get("token");
                    mUserProperties.mUserLoginID = queryResult.get("loginid");
                    mUserProperties.mUserKp = queryResult.get("kp");
                    UTAnalyticsWrapper.updateUserProperty(mUserProperties);
                    UTAnalyticsWrapper.setMotuUserNick(queryResult.get("loginid"));
                }
                // When checkAuth returns false, queryAuth runs later from handler message 5, after
                // authorization succeeds.
                if (checkAuth())
                    queryAuth();

            }
            else
            {
                if (mUserProperties != null)
                {
                    mUserProperties.is_login = "0";
                    mUserProperties.is_login_end = mUserProperties.is_login;
                    mUserProperties.is_login_pay = mUserProperties.is_login;
                    UTAnalyticsWrapper.updateUserProperty(mUserProperties);
                    UTAnalyticsWrapper.setMotuUserNick(null);
                }

                if (mOrderPayType == 1)
                {
                    if (mIsTaobaoPay == false)
                        getWithholdingQrcode();
                    else {
                        // Withholding orders with mIsTaobaoPay true need a login first.
                        mStopActivityOnly = true;
                        isLogining = true;
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        payProcessor.login();
                    }
                }
                else
                    getGenerateqrcode();

            }

            //增加一个loginID标记，用于标记是不是同一个淘宝账户的支付
            String userLoginId = userInfo.getString("user_login_id", "");
            // With no login id, the stored id is cleared and the menu dialog enabled. A different
            // id is stored, the auto-pay choice goes back to -1 and the menu dialog is enabled.
            // The same id changes nothing.
            if (StringUtils.isEmpty(mUserProperties.mUserLoginID)) { //未登录
                userInfo.edit().putString("user_login_id", "").commit();
                userInfo.edit().putBoolean("show_menu_dialog", true).commit();
            } else if (!mUserProperties.mUserLoginID.equals(userLoginId)) { //不是同一个账户
                userInfo.edit().putString("user_login_id", mUserProperties.mUserLoginID).commit();
                userInfo.edit().putInt("user_agree_auto_pay", -1).commit(); //未选
                userInfo.edit().putBoolean("show_menu_dialog", true).commit();
            }
        }
    }

    /**
     * Without an app key no app authorization is needed, and it returns true. Otherwise, if the
     * auth check with 200 fails or the auth code is invalid, it registers authListener and starts
     * loginOrAuthorize(-9996) once per isAuthing, and returns false so the caller stops. The flow
     * resumes through authListener.
     */
    private boolean checkAuth() {
        boolean isAuth = true;
        if (!StringUtils.isEmpty(mAppkey)) {
            isAuth = AuthManagerBase.getInstance().checkAuthWithCallback(200);
            if (!isAuth || !TopEvnService.getInstance().isAuthCodeValid()) {
                if (!isAuthing) {
                    GlobalAuthListener.regAuthListener("prepare_core_pay", authListener, true);
                    isAuthing = true;
                    AuthManagerBase.getInstance().loginOrAuthorize(-9996);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Answer to payProcessor.login(). It clears the login flags. Success stores the user data and
     * goes on to the auth query the same way onCheckLogStatus does; failure shows the fail page
     * with the answer's message.
     */
    private void onLogEnd(Map<String, String> logResult)
    {
        String queryCode = logResult.get("code");
        APPLog.d(TAG, "onLogEnd: queryCode=" + queryCode);
        mStopActivityOnly = false;
        isLogining = false;
        if(mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS)
        {
        }

        if((new String("SUCCESS")).equalsIgnoreCase(queryCode))
        {
            if (mUserProperties != null)
            {
                mUserProperties.mUserToken = logResult.get("token");
                mUserProperties.mUserLoginID = logResult.get("loginid");
                mUserProperties.mUserKp = logResult.get("kp");
                mUserProperties.is_login = "1";
                mUserProperties.is_login_end = mUserProperties.is_login;
                mUserProperties.is_login_pay = mUserProperties.is_login;
                APPLog.d(TAG, "onLogEnd: mUserToken=" + mUserProperties.mUserToken);
                UTAnalyticsWrapper.updateUserProperty(mUserProperties);
                UTAnalyticsWrapper.setMotuUserNick(logResult.get("loginid"));
            }
            if(progressDialog == null) {
                progressDialog = new PayProgressDialog(TVPayMainActivity.this, PayProgressDialog.AUTH_QUERY_PROGRESS, R.style.ProgressDialogNoDim, this);
            }
            else {
                progressDialog.updateProgressType(PayProgressDialog.AUTH_QUERY_PROGRESS);
            }
            if(progressDialog.isShowing() == false)
                progressDialog.show();

            if (checkAuth())
                queryAuth();
        }
        else
        {
            if (mUserProperties != null)
            {
                mUserProperties.is_login = "0";
                mUserProperties.is_login_end = mUserProperties.is_login;
                mUserProperties.is_login_pay = mUserProperties.is_login;
                UTAnalyticsWrapper.setMotuUserNick(null);
            }
            onProcessError(logResult);
        }
    }

    /**
     * Only records the logout; onResume closes the activity when this happened during a login
     * trip.
     */
    private void onLogOutEnd()
    {
        isLogouting = true;
        UTAnalyticsWrapper.setMotuUserNick(null);
    }

    /**
     * Plain QR answer. With TV helper support, the code goes to the helper check first and
     * onCheckTVHelperPayEnd picks the page. Otherwise the page bit is added here and polling
     * starts with mode "pay", whatever mIsAuthPay is.
     */
    private void onGenerateqrcodeReveived(Map<String, String> processResult)
    {
        String code = processResult.get("code");
        APPLog.d(TAG, "onGenerateqrcodeReveived: queryCode=" + code + ", mCurrentPageType:" + mCurrentPageType);
        if ((new String("SUCCESS")).equalsIgnoreCase(code))
        {
            mQRCodeString = processResult.get("qrCode");
            if (payProcessor != null && McUtil.isSupportTVHelper(mContext)) {
                payProcessor.checkTVHelperPayEnable();
            } else {
                // PAYRANGE is 0xC0000, the SMS and wallet pay-confirmation bits; from those pages
                // the plain QR page 0x10000 is used. From an order-type page, the logged-in QR
                // page 0x2000000 is used.
                if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false))
                {
                    mCurrentPageType |= PageWrapper.OTHERQRCODE;
                } else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                    mCurrentPageType |= PageWrapper.LOGINQRCODE;
                }
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, "pay", mOutOrderNo);

                designActivity();
                getPayOrderPromotionInfo();

            }

        }
        else
        {
            // PAY_QRCODE_FAIL makes back on an authorization page ask to exit.
            mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_QRCODE_FAIL;
            onProcessError(processResult);
        }
    }

    /**
     * Precreated QR answer, which also carries mOutOrderNo. The bitmap is rendered now so later
     * redraws reuse it. freshDialog runs at the end of every path, so with isDoubleQrCode set it
     * also waits for the authorize code.
     */
    private void onPreCreateQRCodeReveived(Map<String, String> processResult) {
        String code = processResult.get("code");
        APPLog.d(TAG, "onPreCreateQRCodeReveived: queryCode=" + code);
        if ((new String("SUCCESS")).equalsIgnoreCase(code)) {
            mQRCodeString = processResult.get("qrCode");
            mOutOrderNo = processResult.get("outOrderNo");
            mQRCodeString_img = getBottonPanelImage(mQRCodeString, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);
            APPLog.d(TAG, "onPreCreateQRCodeReveived mQRCodeString:" + mQRCodeString + ", mOutOrderNo:" + mOutOrderNo);
            if (payProcessor != null && McUtil.isSupportTVHelper(mContext)) {
                payProcessor.checkTVHelperPayEnable();
            } else {
                // The page bit depends on login: LOGINQRCODE with a user token, UNLOGINQRCODE
                // without.
                if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false))
                {
                    if (isLogin()) {
                        mCurrentPageType |= PageWrapper.LOGINQRCODE;
                    } else {
                        mCurrentPageType |= PageWrapper.UNLOGINQRCODE;
                    }
                }
                getPayOrderPromotionInfo();

                // Users who are not logged in poll with mode "pay" and the two extra flags. Orders
                // over the limit poll the same way and also get the PAYWALLET bit.
                if (!isExcessMoney) {
                    payProcessor.stopWaitingForAuthStatus();
                    if (isLogin()) {
                        payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
                    } else {
                        payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, "pay", mOutOrderNo, false, true);
                    }
                } else {
                    payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, "pay", mOutOrderNo, false, true);
                    mCurrentPageType |= PageWrapper.PAYWALLET;
                }
                designActivity();
            }

        } else {
            isDoubleQrCode = false;
            // QRCODE_NOT_SUPPORTED switches to withholding (type 1). Logged-out users go to the
            // withholding code or to login; logged-in users get LOGINQRCODE and pay polling.
            if (code.equals("QRCODE_NOT_SUPPORTED")) {
                mOrderPayType = 1;
                if (!isLogin()) {
                    if (!mIsTaobaoPay) {
                        getWithholdingQrcode();
                    } else {
                        mStopActivityOnly = true;
                        isLogining = true;
                        payProcessor.login();
                    }
                } else {
                    mCurrentPageType |= PageWrapper.LOGINQRCODE;
                    getPayOrderPromotionInfo();

                    payProcessor.stopWaitingForAuthStatus();
                    payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
                }
            } else if (mPayStatus != AbsTVPaymentClientEx.PayStatus.PAY_FAIL && !code.equals("PAY_ILLEGAL") && !code.equals("PARTNER_ORDER_CREATE_FAIL")) {
                if (mUserProperties != null) {
                    mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_QRCODE_FAIL;
                    if (isLogin()) {
                        mCurrentPageType |= PageWrapper.LOGINQRCODE;
                    } else {
                        mCurrentPageType |= PageWrapper.UNLOGINQRCODE;
                    }
                    getPayOrderPromotionInfo();

                    payProcessor.stopWaitingForAuthStatus();
                    if (isLogin()) {
                        payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
                    } else {
                        payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, "pay", mOutOrderNo, false, true);
                    }
                } else {
                    mOrderPayType = 1;
                    if (!mIsTaobaoPay) {
                        getWithholdingQrcode();
                    } else {
                        mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_QRCODE_FAIL;
                        mStopActivityOnly = true;
                        isLogining = true;
                        payProcessor.login();
                    }
                }
            } else {
                // PAY_ILLEGAL, PARTNER_ORDER_CREATE_FAIL or an earlier PAY_FAIL lead to the fail
                // page.
                onProcessError(processResult);
            }
        }

        freshDialog();
    }

    /**
     * 刷新二维码页面
     */
    private void freshDialog() {
        // Draws the QR page. While isDoubleQrCode is set it waits for both codes by sending
        // message 2 every 200 ms. Example: the plain code arrives first and the authorize code 500
        // ms later, so two or three retries pass before the draw. A failed answer in
        // onApplyAuthQrcodeReceived or onPreCreateQRCodeReveived clears isDoubleQrCode and ends
        // the wait.
        APPLog.d( TAG, "freshDialog mQRCodeString:"+mQRCodeString + " mQRCodeString_applyAuth：" + mQRCodeString_applyAuth);
        if (isDoubleQrCode) {
            if (!StringUtils.isEmpty(mQRCodeString) && !StringUtils.isEmpty(mQRCodeString_applyAuth)) {
                designActivity();
            } else {
                handler.sendEmptyMessageDelayed(2, 200L);
            }
        } else {
            designActivity();
        }
    }

    private void printPageInfo(String head)
    {
        // Logs the page bits in hex together with the page name.
        APPLog.d(TAG, (TextUtils.isEmpty(head) ? "": head) + ", mCurrentPageType:" + Integer.toHexString(mCurrentPageType) + ", pageName:" + mPageWrapper.getPageName(mCurrentPageType));
    }

    private void onAuthQueryEnd(Map<String, String> queryResult)
    {
        String code = queryResult.get("code");
        APPLog.d(TAG, "onAuthQueryEnd: queryCode=" + code);

        printPageInfo("onAuthQueryEnd");

        // Account and limit are taken before the code is checked, so a failed answer overwrites
        // them with null.
        mAliPayAccount = queryResult.get("alipayAccount");
        mLimitedMoney = queryResult.get("limitAmount");

        if ((new String("SUCCESS")).equalsIgnoreCase(code))
        {
            String authStatus = queryResult.get("status");
            if (!("COMPLATE_AUTH".equalsIgnoreCase(authStatus)))
            {
                // Account not authorized: the first-auth flag and the analytics flags are reset.
                userInfo.edit().putString("first_auth_flag", "no_auth").commit();
                mUserProperties.is_wallet = "0";
                mUserProperties.is_nopassword = mUserProperties.is_wallet;
                mUserProperties.is_wallet_end = "0";
                mUserProperties.is_safelock = "0";

                // Before payment, on the pages QRCODERANGE (0xF000000) or LOGINRANGE (0xC00000),
                // authorization is applied for now.
                if (mPayStatus != AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS && (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.QRCODERANGE, false) || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.LOGINRANGE, false)))
                {
                    mIsAuthPay = true;
                    applyAuth();
                } else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                    if (mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_QRCODE_FAIL || mOrderPayType == 1) {
                        mCurrentPageType |= PageWrapper.LOGINQRCODE;
                        if (mOrderPayType == 1 && !mIsTaobaoPay) {
                            getWithholdingQrcode();
                        }
                        else {
                            mIsAuthPay = true;
                            getApplyAuthQrcode();
                        }
                    } else {
                        mIsAuthPay = true;
                        isDoubleQrCode = true;
                        getApplyAuthQrcode();
                        getGenerateqrcode();
                    }
                }
                else
                {
                    // After payment, an unauthorized account simply sees success.
                    mCurrentPageType |= PageWrapper.PAYSUCCESS;
                    designActivity();
                }
            }
            else
            {
                // Authorized: a stored login id that differs from the current one marks the first
                // auth. mUserLoginID must not be null here.
                String userLoginId = userInfo.getString("user_login_id", "");
                if (!mUserProperties.mUserLoginID.equals(userLoginId)) {
                    userInfo.edit().putString("first_auth_flag", "first_auth_flag").commit();
                }
                mUserProperties.is_wallet = "1";
                mUserProperties.is_nopassword = mUserProperties.is_wallet;
                mUserProperties.is_wallet_end = "1";
                mUserProperties.is_safelock = "0";

                if (mPayStatus != AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS && mPayStatus != AbsTVPaymentClientEx.PayStatus.PAY_FAIL && (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false) || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.QRCODERANGE, false) || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.LOGINRANGE, false)))
                {
                    // Example: a price of "50" against a limit of "20" is over the no-password
                    // limit. The order is flagged as excess money and paid through the normal
                    // pay() request. A missing limitAmount means no limit.
                    if (!StringUtils.isEmpty(mLimitedMoney) && Double.parseDouble(TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mSubjectPrice) > Double.parseDouble(mLimitedMoney)){
                        isExcessMoney = true;
                        mUserProperties.is_bigwallet = "1";
                        mUserProperties.is_nopassword = "0";
                        pay();
                    } else {
                        mUserProperties.is_bigwallet = "0";

                        // A parent lock that is set must be verified first. After 500 ms the
                        // verification screen opens, and its answer goes to
                        // onParentControlProcessEnd. Without that screen, the order-confirm page
                        // shows instead. The return skips the promotion request at the end of this
                        // method.
                        if(mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_SET)
                        {
                            APPLog.d(TAG, "onAuthQueryEnd checked parent control");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    try {
                                        if (mParentControlClient != null) {
                                            mStopActivityOnly = true;
                                            APPLog.d(TAG, "onAuthQueryEnd show parent control");
                                            mParentControlClient.verifyParentControl();
                                        }
                                    } catch (ActivityNotFoundException e) {
                                        mCurrentPageType |= PageWrapper.ORDERCHECK;
                                        designActivity();
                                    }
                                }
                            }, 500L);


                            return;
                        }
                        // Under the limit and no lock: the order-confirm page shows, and the
                        // payment will use "auth_and_pay".
                        mCurrentPageType |= PageWrapper.ORDERCHECK;
                        mIsAuthPay = true;
                        designActivity();

                    }
                }
                else
                {
                    // Already paid or failed: the success page shows, with the parent-control
                    // prompt when isShowMenuDialog allows it.
                    if (isShowMenuDialog())
                        mCurrentPageType |= PageWrapper.PAYSUCCESS_PARENTCONTROL;
                    else
                        mCurrentPageType |= PageWrapper.PAYSUCCESS;

                    designActivity();
                }
            }

            if (isLogin()) {
                getPayOrderPromotionInfo();
            }
        }
        else
        {
            APPLog.e(TAG, "Error: queryAuth " + queryResult.toString());
            // A failed query after payment still shows success.
            if(mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS)
            {
                mCurrentPageType |= PageWrapper.PAYSUCCESS;
                designActivity();
            }
            else
            {
                onProcessError(queryResult);
            }
        }
    }

    private void onApplyAuthEnd(Map<String, String> applyResult)
    {
        // Answer to the authorization application. "SMS" shows the SMS confirmation. "WALLET"
        // shows the wallet confirmation, or for type 1 orders the withholding or authorize code.
        // On any success, including an unknown authMode that is only logged, auth polling restarts
        // with the order bundle and mOutOrderNo.
        String code = applyResult.get("code");
        if ((new String("SUCCESS")).equalsIgnoreCase(code))
        {
            mUserProperties.is_wallet_end = "1";
            String authMode = applyResult.get("authMode");
            mAliPayAccountPhone = applyResult.get("mobile");
            if ("SMS".equalsIgnoreCase(authMode))
            {
                mCurrentPageType |= PageWrapper.AUTHPAYSMS;
                designActivity();
            }
            else if ("WALLET".equalsIgnoreCase(authMode))
            {
                if (mOrderPayType == 1)
                {
                    APPLog.d(TAG, "mOrderPayType:" + mOrderPayType + " mOrderNo:" + mOrderNo + " mIsTaobaoPay:" + mIsTaobaoPay);
                    mCurrentPageType |= PageWrapper.LOGINQRCODE;
                    if (!mIsTaobaoPay) {
                        getWithholdingQrcode();
                    } else {
                        getApplyAuthQrcode();
                    }
                }
                else
                {
                    mCurrentPageType |= PageWrapper.AUTHPAYWALLET;
                    designActivity();
                }
            }
            else
            {
                APPLog.e(TAG, "Error: applyAuth authMode is incorrect:" + authMode);
            }
            payProcessor.stopWaitingForAuthStatus();

            payProcessor.waitingForAuthStatus("" + Utils.mTaskId, mUserProperties, mOrderInfo, mOutOrderNo);
        }
        else
        {
            mUserProperties.is_wallet_end = "0";
            APPLog.e(TAG, "Error: applyAuth " + applyResult.toString());
            onProcessError(applyResult);
        }
    }

    private void onAuthConfirmEnd(Map<String, String> confirmResult)
    {
        // Answer routed as PROCESS_TYPE_AUTH_CONFIRM. COMPLATE_AUTH before payment stops polling
        // and pays; after payment it shows the authorization-success prompt only when
        // isShowMenuDialog allows it. PAYMENT_SUCCESS only records success and does not redraw.
        // ACCOUNT_INVALID_ERROR and TRADE_STATUS_CLOSE show the fail page; other codes are
        // ignored.
        String resultCode = confirmResult.get("code");
        if ((new String("SUCCESS")).equalsIgnoreCase(resultCode))
        {
            String status = confirmResult.get("status");

            if("COMPLATE_AUTH".equalsIgnoreCase(status) )
            {
                mUserProperties.is_wallet_end = "1";
                if(mPayStatus == AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS)
                {
                    if (isShowMenuDialog()) {
                        mCurrentPageType |= PageWrapper.AUTHSUCCESS_PARENTCONTROL;
                        designActivity();
                    }
                }
                else
                {
                    mAliPayAccountPhone = confirmResult.get("mobile");
                    payProcessor.stopWaitingForAuthStatus();

                    pay();
                }
            } else if ("PAYMENT_SUCCESS".equalsIgnoreCase(status)) {
                mUserProperties.is_wallet_end = "0";
                mPayResult = "true";
                mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS;

                mPayFeedback = confirmResult.get("message");
                mPaySuccessMessage = confirmResult.get("fundMoney");
            }
        } else if ("ACCOUNT_INVALID_ERROR".equalsIgnoreCase(resultCode)) {
            onProcessError(confirmResult);
        } else if ("TRADE_STATUS_CLOSE".equalsIgnoreCase(resultCode)) {
            onProcessError(confirmResult);
        }
    }

    private void onProcessError(TvPayException exception)
    {
        // Every error path ends in the String overload.
        onProcessError(exception.getErrMsg());
    }

    private void onProcessError(Map<String, String> result)
    {
        // Uses the "message" entry. A missing entry gives a null description, which the fail page
        // then leaves hidden.
        onProcessError(result.get("message"));
    }

    private void onProcessError(String errorMessage)
    {
        // Marks the result as failed, keeps the message as both feedback and page text, adds the
        // PAYFAIL bit on top of the existing bits and redraws.
        APPLog.e(TAG, errorMessage);
        mPayResult = "fail";
        mPayFeedback = errorMessage;
        mCurrentPageType |= PageWrapper.PAYFAIL;
        mErrorMessage = errorMessage;
        designActivity();
    }

    private void onAuthQrcodeReceived(Map<String, String> qrcodeResult)
    {
        // Answer for the plain auth code. With a code, the QR-auth page shows and auth polling
        // restarts without order data. Without one, the success page shows.
        String code = qrcodeResult.get("code");

        mQRCodeString = qrcodeResult.get("qrCode");
        if ((new String("SUCCESS")).equalsIgnoreCase(code) && !TextUtils.isEmpty(mQRCodeString))
        {
        	APPLog.d(TAG, "mQRCodeString: " + mQRCodeString);
            // PAYSUCCESS_QRCODEAUTH (0x3000) sets both 0x1000 and 0x2000.
            mCurrentPageType |= PageWrapper.PAYSUCCESS_QRCODEAUTH;
            designActivity();

            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForAuthStatus("" + Utils.mTaskId, mUserProperties, null, "");
        }
        else
        {
            mCurrentPageType |= PageWrapper.PAYSUCCESS;
            designActivity();
        }
    }

    private void onApplyAuthQrcodeReceived(Map<String, String> qrcodeResult)
    {
        // Answer for the authorize-and-pay code. On success, auth polling restarts and the bitmap
        // is rendered for later redraws. On failure, isDoubleQrCode is cleared so freshDialog
        // draws with the plain code alone.
        APPLog.d(TAG, "mQRCodeString:" + qrcodeResult.toString());
        String code = qrcodeResult.get("code");
        mQRCodeString_applyAuth = qrcodeResult.get("qrCode");
        if ((new String("SUCCESS")).equalsIgnoreCase(code) && !TextUtils.isEmpty(mQRCodeString_applyAuth))
        {
            APPLog.d( TAG, "mQRCodeString_applyAuth: " + mQRCodeString_applyAuth);

            payProcessor.stopWaitingForAuthStatus();
            payProcessor.waitingForAuthStatus("" + Utils.mTaskId, mUserProperties, mOrderInfo, mOutOrderNo);

            mQRCodeString_applyAuth_img = getBottonPanelImage(mQRCodeString_applyAuth, R.dimen.dialog_bottom_panel_qrcode_image_bg_height1);

        } else
        {
            isDoubleQrCode = false;
        }

        freshDialog();
    }

    /**
     * Keeps the promotion flag and hint even when the answer failed. A "true" flag redraws the QR
     * or order-confirm page so the promotion label appears.
     */
    private void onPromotionInfoGetEnd(Map<String, String> promotionInfo) {
        String code = promotionInfo.get("code");
        mHas_promotion_event = promotionInfo.get("hasPromotionEvent");
        mHint = promotionInfo.get("hint");

        if ((new String("SUCCESS")).equalsIgnoreCase(code) && !TextUtils.isEmpty(mHas_promotion_event)) {
            APPLog.d(TAG, "has_promotion_event: " + mHas_promotion_event);

            if ("true".equalsIgnoreCase(mHas_promotion_event)) {
                if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.UNLOGINQRCODE, false)
                        || mPageWrapper.isInPage(mCurrentPageType, PageWrapper.LOGINQRCODE, false)) {
                    designActivity();
                } else if (mPageWrapper.isInPage(mCurrentPageType, PageWrapper.ORDERCHECK, false)) {
                    designActivity();
                }
            }
        }

    }

    /**
     * Status "2" with type "1" draws success, while type "2" first fetches the addresses. Status
     * "1" or "0" repeats the request: retryIndex 0, 1 and 2 each send one more, and the fourth
     * undecided answer shows plain success. Status "3" shows success, with the parent-control
     * prompt for authorized payments. Other statuses or codes change nothing.
     */
    private void onPromotionResultGetEnd(Map<String, String> promotionResult) {
        String code = promotionResult.get("code");
        mPromotionStatus = promotionResult.get("status");
        mPromotionSerialNumber = promotionResult.get("serialNumber");
        mPromotionName = promotionResult.get("name");
        mPromotionfullDesc = promotionResult.get("fullDesc");
        mPromotionType = promotionResult.get("type");
        if ((new String("SUCCESS")).equalsIgnoreCase(code) && "2".equalsIgnoreCase(mPromotionStatus))
        {
            mCurrentPageType |= PageWrapper.PAYSUCCESS;
            if ("1".equalsIgnoreCase(mPromotionType))
            {
                designActivity();
            }
            else if ("2".equalsIgnoreCase(mPromotionType))
            {
                getPayOrderPromotionAddrs();
            }
            retryIndex = 0;
        }
        else if ((new String("SUCCESS")).equalsIgnoreCase(code) && ("1".equalsIgnoreCase(mPromotionStatus) || "0".equalsIgnoreCase(mPromotionStatus)))
        {
            //如果普通失败或者未获取到结果，就再获取一次，最多重试3次
            if (retryIndex < 3) {
                retryIndex++;
                getPayOrderPromotionResult();
            } else {
                mCurrentPageType |= PageWrapper.PAYSUCCESS;
                designActivity();
            }
        }
        else if ((new String("SUCCESS")).equalsIgnoreCase(code) && "3".equalsIgnoreCase(mPromotionStatus))
        {
            if (!mIsAuthPay) {
                mCurrentPageType |= PageWrapper.PAYSUCCESS;
                designActivity();
            } else {
                if (userInfo != null) {
                    userInfo.getBoolean("show_menu_dialog", true);
                }
                if (isShowMenuDialog()) {
                    mCurrentPageType |= PageWrapper.PAYSUCCESS_PARENTCONTROL;
                } else {
                    mCurrentPageType |= PageWrapper.PAYSUCCESS;
                }

                payProcessor.stopWaitingForAuthStatus();
                designActivity();
            }
        }
    }

    /**
     * Keeps the address map as returned and redraws; the address branch of designActivity reads
     * it.
     */
    private void onPromotionAddrGetEnd(Map<String, String> result) {
        promotionAddrs = result;
        payProcessor.stopWaitingForAuthStatus();
        designActivity();
    }

    /**
     * App-info answer. Each flag is true only for the text "true". The upload-log switch applies
     * only when the value is present. CLIENT_VERSION_ERROR is thrown for onProcessEnd to show as
     * failure; other exceptions are only printed.
     */
    private void onGetAppInfoResult(Map<String, String> codeResult) throws TvPayException {
        APPLog.d(TAG, "onGetAppInfoResult:" + codeResult.toString());
        if (codeResult != null) {
            try {
                String resultCode = codeResult.get("code");
                if ("SUCCESS".equalsIgnoreCase(resultCode) ) {
                    mPartnerId = codeResult.get("partnerId");

                    String isAuthCodeByDefault = codeResult.get("showAuthCodeByDefault");
                    if ("true".equalsIgnoreCase(isAuthCodeByDefault)) {
                        showAuthCodeByDefault = true;
                    } else {
                        showAuthCodeByDefault = false;
                    }

                    String isAskBeforeAutoLogin = codeResult.get("askBeforeAutoLogin");
                    if ("true".equalsIgnoreCase(isAskBeforeAutoLogin)) {
                        mAskBeforeAutoLogin = true;
                    } else {
                        mAskBeforeAutoLogin = false;
                    }
                    //客户端日志控制
                    String enableUploadLog = codeResult.get(Config.ENABLE_UPLOAD_LOG);
                    if (!StringUtils.isEmpty(enableUploadLog)) {
                        APPLog.setEnableUploadLog(Boolean.parseBoolean(enableUploadLog));
                    }

                    //在获取完基础接口的第一次isLogin调用之前调用checkLogStatus
                    if (is_init) {
                        // Posted rather than called, so checkLogStatus runs after this answer has
                        // finished.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                checkLogStatus();
                            }
                        });

                        is_init = false;
                    }
                } else {
                    String code = codeResult.get("code");
                    String message = codeResult.get("message");
                    if (!StringUtils.isEmpty(code)) {
                        if (code.equals("CLIENT_VERSION_ERROR")) {
                            payProcessor.stopWaitingForAuthStatus(); //停止轮询
                            throw new TvPayException(code, message);
                        }
                    }

                }

            } catch (TvPayException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Access-data answer. With login info and auto-login support, Gson parses the JSON into
     * AccessTokenInfo to get the account name, then the page is redrawn. Malformed JSON makes
     * fromJson throw.
     */
    private void onAutoLoginAccessDataGetEnd(Map<String, String> accessDataResult)
    {
        APPLog.d(TAG, "onAutoLoginAccessDataGetEnd:" + accessDataResult.toString());
        String code = accessDataResult.get("code");
        String has_login_info;
        if ("SUCCESS".equalsIgnoreCase(code))
        {
            has_login_info = accessDataResult.get("hasLoginInfo");
            if ("true".equalsIgnoreCase(has_login_info) && McUtil.isSupportAutoLogin(mContext)) { //支持自动登录
                mIsGetAccessToken = true;
                String access_token = accessDataResult.get("accessData");
                if (!TextUtils.isEmpty(access_token))
                {
                    mAccessToken = access_token;
                    Gson gson = new Gson();
                    AccessTokenInfo info = gson.fromJson(mAccessToken, AccessTokenInfo.class);
                    mTaobaoAccount = info.getLoginId();
                    designActivity();
                }
            }
        }
    }

    /**
     * Callbacks of the app auth flow that checkAuth starts. All page work is moved onto handler
     * messages.
     */
    private Listeners.IAuthListener authListener = new Listeners.IAuthListener() {
        @Override
        public void onAuthCancel() {
            LogUtils.d("authListener", "onAuthCancel");
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onAuthError(int errorCode, String errorMsg) {
            LogUtils.d("authListener", "onAuthError :" + errorMsg);
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("" + errorCode, errorMsg);
            msg.what = errorCode;
            msg.setData(data);
            handler.sendMessage(msg);
        }

        @Override
        public void onAuthSucess(int from) {
            LogUtils.d("authListener", "onAuthSucess from:" + from);
            handler.sendEmptyMessage(4);
        }

        @Override
        public void onLogout() {
            LogUtils.d("authListener", "onLogout");
            // A logout lets checkAuth start a new auth flow.
            isAuthing = false;
        }
    };
    /**
     * Set when checkAuth starts loginOrAuthorize and cleared only by onLogout, so repeated checks
     * do not start a second flow.
     */
    boolean isAuthing = false;

    private void onAutoLogin(String data)
    {
        // Calls the TYID common API "yunosLoginByAlipay" with the access data, the caller package
        // and the client version. The callback only sets is_login_end from code 200 and never
        // changes the page.
        if (McUtil.isSupportAutoLogin(mContext)) {
            try {
                mTYIDManager = TYIDManager.get(getApplicationContext());
            } catch (TYIDException e) {
                e.printStackTrace();
            }

            final HashMap<String, String> apiParams = new HashMap<String, String>();
            apiParams.put("api", "yunosLoginByAlipay");
            apiParams.put("data", data);
            apiParams.put("packageName", mUserProperties.mPackageName);
            apiParams.put("AliTvPayVersion", ClientInfo.getApp_version());

            mTYIDManager.yunosCommonApi(new TYIDManagerCallback<Bundle>() {
                @Override
                public void run(TYIDManagerFuture<Bundle> result) {
                    if (result != null) {

                        try {
                            Bundle bundle = result.getResult();

                            if (bundle != null) {
                                int code = bundle.getInt("code");
                                Log.e("TVPayMainActivity", "code is " + code);
                                if (code == 200) {
                                    mUserProperties.is_login_end = "1";
                                } else {
                                    mUserProperties.is_login_end = "0";
                                }
                            }
                        } catch (TYIDException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }
            }, apiParams, "yunosLoginByAlipay", null);
        }
    }

    /**
     * Splits on the literal "=_+", since the regex escapes each symbol. "Ann=_+Road 1=_+Town=_+s1"
     * fills the name, detail and city, and the fourth field is the sign. Any other field count
     * leaves the texts unchanged; this includes a trailing empty field, which split drops.
     */
    private void setAddress(String combineString) {
        if (combineString != null && !StringUtils.isEmpty(combineString)) {
            String[] addressFields;
            addressFields = combineString.split("\\=\\_\\+");
            if (addressFields.length == 4) {
                v2_promotion_panel_result_user_address_text_name.setText(addressFields[0]);
                v2_promotion_panel_result_user_address_text_detail.setText(addressFields[1]);
                v2_promotion_panel_result_user_address_text_city.setText(addressFields[2]);
            }
        }
    }

    /**
     * Returns the fourth field, or "" when the entry is null, empty or not exactly four fields.
     */
    private String getAddressSign(String combineString) {
        String[] addressFields;
        String sign = "";
        if (combineString != null && !StringUtils.isEmpty(combineString)) {
            addressFields = combineString.split("\\=\\_\\+");
            if (addressFields.length == 4) {
                sign = addressFields[3];
            }
        }
        return sign;
    }

    /**
     * Answer to pay(). payCode PAYMENT_SUCCESS and WAIT_USER_CONFIRM are checked before payMode
     * WALLET and SMS. Success goes through the promotion result when the order has a promotion
     * event, otherwise straight to success. WAIT_USER_CONFIRM starts polling and shows the wallet
     * page. A SUCCESS code with none of these values changes nothing. Failure sets PAY_FAIL and
     * shows the fail page.
     */
    public void onPayEnd(Map<String, String> payResult)
    {
        String resultCode = payResult.get("code");
        if((new String("SUCCESS")).equalsIgnoreCase(resultCode))
        {
            String payCode = payResult.get("payCode");
            String payMode = payResult.get("payMode");
            mOrderNo = payResult.get("orderNo");
            mUserProperties.mOrderNo = mOrderNo;
            UTAnalyticsWrapper.updateUserProperty(mUserProperties);

            if("PAYMENT_SUCCESS".equalsIgnoreCase(payCode))
            {
                if(progressDialog != null)
                    progressDialog.dismiss();

                mPayResult = "true";
                mPayFeedback = payResult.get("message");
                mPaySuccessMessage = payResult.get("fundMoney");
                if ("true".equalsIgnoreCase(mHas_promotion_event))
                {
                    getPayOrderPromotionResult();
                }
                else
                {
                    if (!mIsAuthPay)
                    {
                        mCurrentPageType |= PageWrapper.PAYSUCCESS;
                        designActivity();
                    }
                    else
                    {
                        if (isShowMenuDialog()) {
                            mCurrentPageType |= PageWrapper.PAYSUCCESS_PARENTCONTROL;
                        } else {
                            mCurrentPageType |= PageWrapper.PAYSUCCESS;
                        }
                        payProcessor.stopWaitingForAuthStatus();
                        designActivity();
                    }
                }
            }
            else if("WAIT_USER_CONFIRM".equalsIgnoreCase(payCode))
            {
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo, false, true);
                mCurrentPageType |= PageWrapper.PAYWALLET;
                designActivity();
            }
            else if("WALLET".equalsIgnoreCase(payMode))
            {
                payProcessor.stopWaitingForAuthStatus();

                if(progressDialog != null)
                    progressDialog.dismiss();

                mCurrentPageType |= PageWrapper.PAYWALLET;
                designActivity();
            }
            else if("SMS".equalsIgnoreCase(payMode))
            {
                payProcessor.stopWaitingForAuthStatus();

                if (progressDialog != null)
                    progressDialog.dismiss();

                mAliPayAccountPhone = payResult.get("mobile");
                mCurrentPageType |= PageWrapper.PAYSMS;
                designActivity();
            }
        }
        else
        {
            mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_FAIL;
            APPLog.e(TAG, "Error: processPayResult failed: " + payResult.toString() + ", mOrderNo:" + mOrderNo);
            if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.AUTHPAYRANGE, false)
                    || mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) {
                // On confirmation pages, the server's order number replaces mOrderNo when present.
                APPLog.e(TAG, "Error: processPayResult RESULT_ORDERNO_KEY:" + payResult.get("orderNo"));
                if (!TextUtils.isEmpty(payResult.get("orderNo")))
                    mOrderNo = payResult.get("orderNo");
                APPLog.e(TAG, "Error: processPayResult mOrderNo:" + mOrderNo);
                if (progressDialog != null)
                    progressDialog.dismiss();
                onProcessError(payResult);
            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                onProcessError(payResult);
            }
        }
    }

    /**
     * Answer to pay-status polling. PAYMENT_SUCCESS records success, asks for the promotion result
     * when logged in or for access data when not, and draws success at once; later answers may
     * redraw. Any other status shows failure. A failed query on a confirmation page with a known
     * order number goes back to the QR code.
     */
    public void onPayQueryEnd(Map<String, String> payQueryResult)
    {
        String resultCode = payQueryResult.get("code");
        if((new String("SUCCESS")).equalsIgnoreCase(resultCode))
        {
            String payStatus = payQueryResult.get("status");
            if("PAYMENT_SUCCESS".equalsIgnoreCase(payStatus))
            {
                mPayResult = "true";
                mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_SUCCESS;

                mPayFeedback = payQueryResult.get("message");
                mPaySuccessMessage = payQueryResult.get("fundMoney");

                if (isLogin())
                {
                    if ("true".equalsIgnoreCase(mHas_promotion_event))
                    {
                        getPayOrderPromotionResult();
                    }
                } else {
                    getLoginAccessToken();
                }

                if (isShowMenuDialog()) {
                    mCurrentPageType |= PageWrapper.PAYSUCCESS_PARENTCONTROL;
                    designActivity();
                } else {
                    mCurrentPageType |= PageWrapper.PAYSUCCESS;
                    designActivity();
                }
            }
            else
            {
                onProcessError(payQueryResult);
            }
        }
        else
        {
            APPLog.e(TAG, "Error: payQuery " + payQueryResult.toString());
            mPayStatus = AbsTVPaymentClientEx.PayStatus.PAY_FAIL;
            if ((mPageWrapper.isInRange(mCurrentPageType, PageWrapper.AUTHPAYRANGE, false) ||
                    mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) && !TextUtils.isEmpty(mOrderNo))
            {
                getGenerateqrcode();
            }
            else
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
                onProcessError(payQueryResult);
            }
        }
    }

    /**
     * True only when logged in, no parent lock is set, is_wallet is "0", is_wallet_end is "1" and
     * the promotion flag is the text "false". A null flag, as before promotion info arrives, gives
     * false.
     */
    private boolean isShowMenuDialog() {
        if (isLogin() //登录状态
                && (mParentControlClient.checkParentControlState() == ParentControlClient.PARENT_CONTROL_NOT_SET)
                && mUserProperties.is_wallet.equals("0")//不免密
                && mUserProperties.is_wallet_end.equals("1") //开通授权
                && "false".equalsIgnoreCase(mHas_promotion_event)
                ) {
            return true;
        }
        return false;
    }

    /**
     * Closes once the close-order answer arrives, whatever its result.
     */
    public void onCloseOrderEnd(Map<String, String> closeOrderResult)
    {
        APPLog.d(TAG, "closeOrder result:" + closeOrderResult.toString());
        onCloseActivity();
    }

    /*
        检测和使用TVHelper进行支付
     */
    private void onCheckTVHelperPayEnd(Map<String, String> checkResult)
    {
        // TV-helper availability answer. Available: the QR code goes to the helper, and
        // onPayInTVHelperEnd picks the page. Unavailable: the page bit is chosen from mOutOrderNo
        // and the login state, PAYWALLET is added for orders over the limit, and the page is
        // redrawn before polling starts.
        String checkCode = checkResult.get("code");
        APPLog.d(TAG, "onTVHelperPayCheckEnd: checkCode=" + checkCode + ", mCurrentPageType:" + mCurrentPageType);
        if ((new String("SUCCESS")).equalsIgnoreCase(checkCode)) {
            mUserProperties.is_tvhelper = "1";
            mUserProperties.is_tvhelper_end = mUserProperties.is_tvhelper;
            mUserProperties.pay_type = "tvhelper";
            payProcessor.payInTVHelper(mQRCodeString);
        }
        else
        {
            mUserProperties.is_tvhelper = "0";
            mUserProperties.pay_type = "qrcode";
            mUserProperties.is_tvhelper_end = mUserProperties.is_tvhelper;

            if (TextUtils.isEmpty(mOutOrderNo)) {
                if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false))
                {
                    mCurrentPageType |= PageWrapper.OTHERQRCODE;
                } else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                    mCurrentPageType |= PageWrapper.LOGINQRCODE;
                }
            } else {
                if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                    if (isLogin()) {
                        mCurrentPageType |= PageWrapper.LOGINQRCODE;
                    } else {
                        mCurrentPageType |= PageWrapper.UNLOGINQRCODE;
                    }
                }
            }

            if (isExcessMoney){
                mCurrentPageType |= PageWrapper.PAYWALLET;
            }

            designActivity();

            payProcessor.stopWaitingForAuthStatus();
            if(isLogin()) {
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
            } else
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, "pay", mOutOrderNo, false, true);
        }
    }

    /*
        TVHelper进行支付的响应
     */
    private void onPayInTVHelperEnd(Map<String, String> payResult)
    {
        // Helper pay answer. Success shows the slide and starts pay polling. Failure only adds the
        // QR page bit and redraws, and starts no polling here.
        String payCode = payResult.get("code");
        APPLog.d(TAG, "onTVHelperPayEnd: payCode=" + payCode + ", mCurrentPageType:" + mCurrentPageType);
        if ((new String("SUCCESS")).equalsIgnoreCase(payCode))
        {
            if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) {
                mCurrentPageType |= PageWrapper.OTHERQRCODE;
                slideTvHelperView.setVisibility(View.VISIBLE);
                pageUpView.setVisibility(View.VISIBLE);
                mSlideShown = true;
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP");
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP";
                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
            } else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                if (isLogin()) {
                    mCurrentPageType |= PageWrapper.LOGINQRCODE;
                } else {
                    mCurrentPageType |= PageWrapper.UNLOGINQRCODE;
                }
                slideTvHelperView.setVisibility(View.VISIBLE);
                pageUpView.setVisibility(View.VISIBLE);
                mSlideShown = true;
                UTAnalyticsWrapper.enterPage(mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP");
                mUserProperties.end_page = mPageWrapper.getPageName(mCurrentPageType) + "_TVHELP";

                payProcessor.stopWaitingForAuthStatus();
                payProcessor.waitingForPayStatus("" + Utils.mTaskId, mUserProperties, mOrderNo, mIsAuthPay ? "auth_and_pay" : "pay", mOutOrderNo);
            }
            designActivity();
        }
        else
        {
            if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.PAYRANGE, false)) {
                mCurrentPageType |= PageWrapper.OTHERQRCODE;
            } else if (mPageWrapper.isInRange(mCurrentPageType, PageWrapper.ORDERTYPERANGE, false)) {
                mCurrentPageType |= PageWrapper.LOGINQRCODE;
            }
            designActivity();
        }
    }

    /**
     * A non-empty user token counts as logged in. With an app key and an invalid auth code it
     * still returns true, but it also shows the fail page through onProcessError, so any call can
     * redraw.
     */
    private boolean isLogin()
    {
        if (mUserProperties == null || TextUtils.isEmpty(mUserProperties.mUserToken))
        {
            return false;
        }
        else
        {
            TopEvnService topService = TopEvnService.getInstance();
            if(!StringUtils.isEmpty(mAppkey) && !topService.isAuthCodeValid()) {
                try {
                    throw new TvPayException(TvPayExceptionEnum.MISSING_SESSION.getErrCode(), TvPayExceptionEnum.MISSING_SESSION.getErrMsg());
                } catch (TvPayException e) {
                    onProcessError(e);
                }
            }
        }
        return true;
    }
    /**
     *  验证安全锁的回调函数
     *
     *
     *  @param resultType
     *            安全锁返回类型
     */
    @Override
    public void onParentControlProcessEnd(int resultType)
    {
        // The lock screen has returned, so the activity may tear down again. A verify success
        // shows order confirmation and the promotion. A verify failure closes with a failure. A
        // set success turns off the menu dialog and closes. A set failure is only recorded.
        mStopActivityOnly = false;
        switch(resultType)
        {
        case IParentControlCallback.PARENT_CONTROL_VERIFY_SUCCESS:
            mCurrentPageType |= PageWrapper.ORDERCHECK;

            if(mUserProperties != null) {
                mUserProperties.is_safelock = "1";
                mUserProperties.is_safelock_end = "1";
            }
            designActivity();

            if (isLogin())
            {
                getPayOrderPromotionInfo();
            }

            break;

        case IParentControlCallback.PARENT_CONTROL_VERIFY_FAIL:
            if(mUserProperties != null) {
                mUserProperties.is_safelock = "0";
                mUserProperties.is_safelock_end = "0";
            }
            mPayResult = "fail";
            mPayFeedback = getString(R.string.dialog_parent_control_verify_fail);
            onCloseActivity();
            break;

        case IParentControlCallback.PARENT_CONTROL_SET_SUCCESS: {
            if(mUserProperties != null)
                mUserProperties.is_safelock_end = "1";

            SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            userInfo.edit().putBoolean("show_menu_dialog", false).commit();
            onCloseActivity();
            break;
        }

        case IParentControlCallback.PARENT_CONTROL_SET_FAIL:
            if(mUserProperties != null)
                mUserProperties.is_safelock_end = "0";
            break;

        default:
            APPLog.d(TAG, "Get error result type:" + resultType);
            break;
        }
    }

    @Override
    public void onAlertDialogReturn(boolean result, Bundle param) {
        // Handles the dialog answer by type. "exitconfirm" closes, and first closes the order on
        // the server when mOrderNo is known and differs from mPayUniqueString.
        // "parentcontrol_skip" turns off the menu dialog on confirm. Any other type closes when
        // closeActivity is "true". Every answer counts view_quitpay.
        if (param != null)
        {
            if (result)
                UTAnalyticsWrapper.buttonClicked(this, param.getString("buttonName"));

            if(mUserProperties != null)
                mUserProperties.view_quitpay = Utils.add(mUserProperties.view_quitpay);

            String type = param.getString("type", "");
            if (type.equalsIgnoreCase("exitconfirm"))
            {
                if (result)
                {
                    if (mOrderNo != null && mOrderNo.length() > 0 && !mOrderNo.equalsIgnoreCase(mPayUniqueString))
                    {
                        payProcessor.closeOrder(mUserProperties, mOrderNo);

                        onCloseActivity();
                    }
                    else
                    {
                        onCloseActivity();
                    }

                    // finish does not stop anything at once, so polling is stopped here as well;
                    // payProcessor must not be null.
                    payProcessor.stopWaitingForAuthStatus();
                }
            }
            else if (type.equalsIgnoreCase("parentcontrol_skip"))
            {
                if (result)
                {
                    SharedPreferences userInfo = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                    userInfo.edit().putBoolean("show_menu_dialog", false).commit();

                    onCloseActivity();
                }
                if(mUserProperties != null)
                    mUserProperties.click_quitpay = Utils.add(mUserProperties.click_quitpay);
            }
            else
            {
                String closeActivity = param.getString("closeActivity");
                if (closeActivity != null && closeActivity.equalsIgnoreCase("true"))
                {
                    onCloseActivity();
                }
            }
        }
    }

    @Override
    public void setNetworkConnectedStatus(boolean status) {
        // On reconnect, replays the request that failed. The field is reset before each replay so
        // a new failure can be recorded again. Both QR types replay through getGenerateqrcode,
        // which chooses the precreate or the generate path itself.
        if(status && mLastProcessCode != PayProcessCode.PROCESS_TYPE_NULL)
        {
            if (mNetWorkAlertDialog != null)
                mNetWorkAlertDialog.dismiss();

            switch (mLastProcessCode)
            {
            case PROCESS_TYPE_ALIPAYORDER_QRCODE_RECEIVED:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                getGenerateqrcode();
                break;
            case PROCESS_TYPE_PRECREATE_QRCODE_RECEIVED:
                mLastProcessCode = PayProcessCode.PROCESS_TYPE_NULL;
                getGenerateqrcode();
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
        // Cancelling any progress dialog asks whether to exit; returning true tells the dialog the
        // cancel is handled.
        showExitDialog();
        return true;
    }

    @Override
    public void onMBPayProcessEnd(int resultCode, String message,
            Bundle param) {
        // Ignored unless launchMBPay succeeded. resultCode 1 is success and any other value is a
        // failure; both keep the app's message and close.
        if (mMBPayLaunched)
        {
            APPLog.d(TAG, "onMBPayProcessEnd, resultCode:" + resultCode + ", message:" + message);
            mMBPayLaunched = false;
            mStopActivityOnly = false;
            if (resultCode == 1)
            {
                mPayResult = "true";
                mPayFeedback = message;
            }
            else
            {
                mPayResult = "fail";
                mPayFeedback = message;
            }
            onCloseActivity();
        }
    }

    private void setBlurBackground()
    {
        // Always logs, then sets the fixed drawable blur_bg as the window background.
        APPLog.e(TAG, "screen capture blur drawable is null");
        getWindow().setBackgroundDrawableResource(R.drawable.blur_bg);
    }

    /**
     * Loads the order bundle for the task and fills the order-type bit and mUserProperties.
     * Returns false after showing the fail page when the processor or the order is missing, and
     * false when a type 2 order was handed to MBPayClient; otherwise returns true. If the
     * MBPayClient launch fails, the normal flow goes on.
     */
    private boolean checkOrderInfo()
    {
        boolean result = false;
        if (payProcessor == null)
        {
            onProcessError("数据异常，请稍后再试");
        }
        else
        {
            mOrderInfo = payProcessor.getOrderInfo("" + Utils.mTaskId);
            APPLog.d(TAG, "checkOrderInfo:" + mOrderInfo);
            if (mOrderInfo == null)
            {
                onProcessError("数据异常，请稍后再试");
            } else {
                if (mOrderInfo != null)
                {
                    mIsTaobaoPay = "true".equalsIgnoreCase(mOrderInfo.getString("isTaobaoPay"));
                    mOrderNo = mOrderInfo.getString("orderNo");
                    mOrderPayType = mOrderInfo.getInt("orderPayType");
                    if (mOrderPayType == 2)
                    {
                        APPLog.d(TAG, "Start to call MB pay!!!");
                        if (launchMBPay(payProcessor.getParamBundle("" + Utils.mTaskId)))
                        {
                            APPLog.d(TAG, "Start to call MB pay success!!!");
                            return result;
                        }
                    }

                    // These order-type bits are the base that every later page bit is added on top
                    // of. Taobao orders get 0x10000000 and partner orders get 0x20000000. The mask
                    // ORDERTYPERANGE passed to isInRange elsewhere is 0x70000000, which covers both.
                    if (mIsTaobaoPay)
                        mCurrentPageType |= PageWrapper.TAOBAO;
                    else
                        mCurrentPageType |= PageWrapper.THIRDPART;

                    // Created once and updated afterwards, so the counters survive repeated order
                    // checks.
                    if (mUserProperties == null)
                    {
                        mUserProperties = new UserProperties("", "", "", "",
                                TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mPackageName,
                                mIsTaobaoPay ? "taobao" : "partner",
                                mOrderInfo.getString("taobaoOrderNo"),
                                mOrderInfo.getString("partnerOrder"),
                                mOrderInfo.getString("orderNo")
                        );
                    }
                    else
                    {
                        mUserProperties.mPackageName = TaskManager.getInstance().getTask(Utils.mTaskId).getPayParams().mPackageName;
                        mUserProperties.mOrderType = mIsTaobaoPay ? "taobao" : "partner";
                        mUserProperties.mTaobaoOrderId = mOrderInfo.getString("taobaoOrderNo");
                        mUserProperties.mPartnerOrderId = mOrderInfo.getString("partnerOrder");
                        mUserProperties.mAliPayOrderId = mOrderInfo.getString("orderNo");
                    }
                }
                else
                {
                    try {
                        throw new TvPayException(TvPayExceptionEnum.ORDER_INFO_ERROR.getErrCode(), TvPayExceptionEnum.ORDER_INFO_ERROR.getErrMsg());
                    } catch (TvPayException e) {
                        payProcessor.stopWaitingForAuthStatus(); //停止支付轮询
                        onProcessError(e);
                    }
                }

                APPLog.d(TAG, "checkOrderInfo mTaobaoOrderId:" + mUserProperties.mTaobaoOrderId
                    + " mPartnerOrderId:" + mUserProperties.mPartnerOrderId
                    + " mAliPayOrderId:" + mUserProperties.mAliPayOrderId);
                result = true;
            }
        }

        return result;
    }

    /**
     * Gson target for the access data; the field name loginId must match the JSON key.
     */
    class AccessTokenInfo {

        private String loginId;

        public void setLoginId(String loginId) {
            this.loginId = loginId;
        }

        public String getLoginId() {
            return loginId;
        }

    }

    public enum AccountType {
        ALIPAY,
        TAOBAO
    }

}
