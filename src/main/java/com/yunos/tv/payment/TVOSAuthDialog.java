/*
 * Shows a single frosted-glass dialog whose content switches between several authorisation and
 * unauthorisation layouts, chosen by a type constant from PageWrapper. The constructor only stores
 * the callback and the starting type. onCreate binds the views, wires both buttons and then calls
 * updateDialog, and every later type change goes through updateDialog as well. updateDialog always
 * starts from initViews, which hides every optional section and stops any running button counter,
 * and then reveals only the parts the chosen type needs. Button clicks, the back key and the
 * guide-image task all read the current mAuthType, so they follow the latest updateDialog call
 * rather than the constructor's type.
 */
package com.yunos.tv.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yunos.tv.payment.common.APPConfiguration;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.PageWrapper;
import com.yunos.tv.payment.common.TimeCounter;
import com.yunos.tv.payment.common.UTAnalyticsWrapper;
import com.yunos.tv.payment.frostedclass.view.FrostedGlassDialog;
import com.yunos.tv.payment.utils.Utils;
import com.yunos.tv.payment.view.DialogReturnInterface;

public class TVOSAuthDialog extends FrostedGlassDialog {

    private final static String TAG = "AuthDialog";
    private DialogReturnInterface mDialogReturn = null;

    /**
     * Taken from the shared PageWrapper instance when the dialog is constructed; used only to turn
     * a type into the page name reported on each updateDialog call.
     */
    private PageWrapper mPageWrapper = PageWrapper.getInstance();

    private int pageIndex = -1;

    private Button mAuthPositiveButton;
    private Button mAuthNegativeButton;

    private LinearLayout mAuthWholeDialogView;
    private LinearLayout mAuthDialogButtonView;

    private LinearLayout mAuthWholeTitleView;
    private LinearLayout mAuthWalletView;
    private TextView mAuthWalletTitleView;
    private TextView mAuthWalletDescriptView;
    private ImageView mAuthWalletGuideImageView;

    private TextView mAuthInfoTitle;
    private TextView mAuthInfoDescript;
    private TextView mAuthInfoDescript1;

    private String mAuthAccount;
    private String mAuthPhoneNumber;

    private String mAuthDescript;
    private String mAuthGuideUrl;

    /**
     * Current layout type: set by the constructor, overwritten by every updateDialog call, and
     * read at click time by both buttons, by onBackPressed and by the guide-image task.
     */
    private int mAuthType;

    /**
     * The one counter this dialog tracks for the disabled positive button; null when none is
     * running, and initViews cancels, finishes and clears it before any new layout is built.
     */
    private TimeCounter mButtonTimeCounter;

    /**
     * Only stores its arguments; the views exist only after onCreate, so updateDialog must not be
     * called before the dialog has been created.
     */
    public TVOSAuthDialog(Context context, DialogReturnInterface callback, int type) {
        super(context);
        mDialogReturn = callback;
        mAuthType = type;
    }

    /**
     * Read by updateDialog when it builds the SMS and wallet text, so set it before the dialog is
     * created or before the updateDialog call that should show it; later changes appear only on
     * the next updateDialog.
     */
    public void setLogInfo(String account, String phone) {
        mAuthAccount = account;
        mAuthPhoneNumber = phone;
    }

    /**
     * A non-empty description replaces the default wallet heading text, and a non-empty guide URL
     * makes the wallet layout wait for a downloaded image; both are read only inside updateDialog.
     */
    public void setAuthInfo(String descript, String guideUrl) {
        mAuthDescript = descript;
        mAuthGuideUrl = guideUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the attributes
        this.setContentView(R.layout.auth_dialog);

        mAuthWholeDialogView = (LinearLayout) findViewById(R.id.whole_dialog_view);

        mAuthWholeTitleView = (LinearLayout) findViewById(R.id.auth_whole_title_view);
        mAuthWalletView = (LinearLayout) findViewById(R.id.auth_wallet_view);
        mAuthWalletTitleView = (TextView) findViewById(R.id.auth_wallet_title_view);
        mAuthWalletDescriptView = (TextView) findViewById(R.id.auth_wallet_descript_view);
        mAuthWalletGuideImageView = (ImageView) findViewById(R.id.auth_wallet_auth_guide);

        mAuthInfoTitle = (TextView) findViewById(R.id.auth_info_title);
        mAuthInfoDescript = (TextView) findViewById(R.id.auth_info_descript);
        mAuthInfoDescript1 = (TextView) findViewById(R.id.auth_info_descript1);

        mAuthDialogButtonView = (LinearLayout) findViewById(R.id.auth_dialog_button_view);
        mAuthPositiveButton = (Button) findViewById(R.id.auth_positive_button);
        // Each click handler dismisses where it does, then sends the button's visible text both as
        // "buttonName" in the bundle and to analytics, so changing a button string changes what
        // the callback and the analytics receive.
        mAuthPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // parental control dialogs stay open after the positive button
                if ((mAuthType != PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL) &&
                        (mAuthType != PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL) &&
                        (mAuthType != PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL)
                        ) {
                    dismiss();
                }

                if (mDialogReturn != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("buttonName", ((Button) v)
                            .getText().toString());
                    UTAnalyticsWrapper.buttonClicked(((Button) v).getText()
                            .toString()
                            );

                    // mAuthType is read at click time, so after an updateDialog switch the
                    // callback gets the new type; for the parental-control types the dialog is
                    // still showing when this runs.
                    mDialogReturn.onPositive(mAuthType, bundle);
                }
            }
        });

        mAuthNegativeButton = (Button) findViewById(R.id.auth_negative_button);
        mAuthNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button closes the dialog for every type, the parental-control ones
                // included.
                dismiss();

                if (mDialogReturn != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("buttonName", ((Button) v)
                            .getText().toString());
                    UTAnalyticsWrapper.buttonClicked(((Button) v).getText()
                            .toString()
                            );

                    mDialogReturn.onNegative(mAuthType, bundle);
                }
            }
        });

        // mHoverListener is a field initializer, so it is already set when onCreate runs; with a
        // mouse, hovering a button moves the focus onto it.
        if (APPConfiguration.isMouseEnable()) {
            mAuthPositiveButton.setOnHoverListener(mHoverListener);
            mAuthNegativeButton.setOnHoverListener(mHoverListener);
        }

        // Builds the first layout from the constructor's type; because result is empty here, a
        // MANAGER_UNAUTH_FAILED dialog created this way has an empty description until
        // updateDialog is called again with a message.
        updateDialog(mAuthType, "");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        APPLog.d(TAG, "onBackPressed mDialogReturn:" + mDialogReturn);
        // The callback gets the back key first: if it returns true the dialog stays open; with no
        // callback, or a false return, the default back handling runs.
        if (mDialogReturn == null || !mDialogReturn.onBackPressed(mAuthType))
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every optional section and resets the background, so switching types leaves nothing
     * from the previous one. A running button count is stopped and gives the button back; the
     * button row's visibility is left as it was.
     */
    private void initViews() {
        if (mButtonTimeCounter != null) {
            mButtonTimeCounter.cancel();
            mButtonTimeCounter.onFinish();
            mButtonTimeCounter = null;
        }
        mAuthWholeTitleView.setVisibility(View.GONE);
        mAuthWalletView.setVisibility(View.GONE);
        mAuthWholeDialogView.setBackgroundResource(R.drawable.alitvpay_lock_bg);

        mAuthInfoTitle.setVisibility(View.GONE);
        mAuthInfoDescript.setVisibility(View.GONE);
        mAuthInfoDescript1.setVisibility(View.GONE);

        mAuthPositiveButton.setVisibility(View.GONE);
        mAuthNegativeButton.setVisibility(View.GONE);
    }

    /**
     * Switches the dialog to the given type; only MANAGER_UNAUTH_FAILED uses result, as its
     * description. It touches the views directly, so it must run on the UI thread and after
     * onCreate.
     */
    public void updateDialog(int type, String result) {
        // Set before anything else so the button handlers, getAuthType and the guide-image task's
        // type check all see the new type, even when the switch falls to the default branch.
        mAuthType = type;

        initViews();
        this.mAuthWholeDialogView.setVisibility(View.VISIBLE);
        this.mAuthWholeTitleView.setVisibility(View.VISIBLE);
        // One page-enter event is sent per call, even when the type is unchanged or unknown.
        UTAnalyticsWrapper.enterPage(mPageWrapper.getManagerPageName(type));

        switch (type) {
            // Confirmation layout: both buttons are shown and focus goes to the negative one, so
            // it is the button selected first.
            case PageWrapper.MANAGER_UNAUTH_CONFIRM: {
                mAuthInfoTitle.setVisibility(View.VISIBLE);
                mAuthInfoTitle.setText(R.string.dialog_auth_unauth_title);
                mAuthInfoDescript.setVisibility(View.VISIBLE);
                mAuthInfoDescript.setText(R.string.dialog_auth_unauth_descript);
                mAuthInfoDescript.setGravity(Gravity.CENTER_HORIZONTAL);

                // initViews leaves the button row's visibility as it was, so each branch that
                // shows buttons makes the row visible itself.
                mAuthDialogButtonView.setVisibility(View.VISIBLE);
                mAuthPositiveButton.setText(this.getContext().getString(
                        R.string.dialog_unauth_button_positive_text));
                mAuthPositiveButton.setVisibility(View.VISIBLE);
                mAuthNegativeButton.setText(this.getContext().getString(
                        R.string.dialog_unauth_button_negative_text));
                mAuthNegativeButton.setVisibility(View.VISIBLE);
                mAuthNegativeButton.requestFocus();
                mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            }
            break;
            case PageWrapper.MANAGER_UNAUTH_FAILED: {
                mAuthInfoTitle.setVisibility(View.VISIBLE);
                mAuthInfoTitle.setText(R.string.dialog_auth_unauth_failed_title);
                mAuthInfoDescript.setVisibility(View.VISIBLE);
                // The only branch that shows the caller's text; an empty string leaves only the
                // title with no description.
                mAuthInfoDescript.setText(result);
                mAuthInfoDescript.setGravity(Gravity.CENTER_HORIZONTAL);

                mAuthDialogButtonView.setVisibility(View.VISIBLE);
                mAuthPositiveButton.setText(this.getContext().getString(
                        R.string.dialog_pay_succeed_positive));
                mAuthPositiveButton.setVisibility(View.VISIBLE);
                mAuthPositiveButton.requestFocus();
                mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            }
            break;
            case PageWrapper.MANAGER_AUTH_SMS: {
                mAuthInfoTitle.setVisibility(View.VISIBLE);
                mAuthInfoTitle.setText(R.string.dialog_auth_sms_title);
                mAuthInfoDescript.setVisibility(View.VISIBLE);
                mAuthInfoDescript.setGravity(Gravity.CENTER_HORIZONTAL);
                String smsMessage = this.getContext().getString(R.string.dialog_auth_sms_descript);
                // The resource is a format string that takes the phone number, and a null number
                // is written as the text "null"; the result is parsed as HTML, so the resource may
                // carry markup.
                smsMessage = String.format(smsMessage, mAuthPhoneNumber);
                mAuthInfoDescript.setText(Html.fromHtml(smsMessage));

                mAuthDialogButtonView.setVisibility(View.VISIBLE);
                mAuthPositiveButton.setText(this.getContext().getString(
                        R.string.dialog_sms_qrcode_count_message));
                mAuthPositiveButton.setVisibility(View.VISIBLE);
                // The positive button stays disabled while the counter runs; the counter is given
                // this button and the end text to put on it.
                mAuthPositiveButton.setEnabled(false);
                mButtonTimeCounter = new TimeCounter(6000L, 1000L, this.getContext(),
                        mAuthPositiveButton, this.getContext().getResources()
                        .getString(R.string.dialog_auth_qrcode_count_end_message));
                mButtonTimeCounter.start();

                mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            }
            break;
            case PageWrapper.MANAGER_AUTH_WALLET: {
                // With a guide URL, no part of the wallet layout appears until the download
                // finishes; in the meantime only the title area shows, and both buttons stay
                // hidden by initViews.
                if (!TextUtils.isEmpty(mAuthGuideUrl)) {
                    // load the guide image first, then show the wallet view
                    new AsyncTask<String, Object, Bitmap>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected Bitmap doInBackground(String... params) {
                            // Runs off the UI thread; when this returns null, the check in
                            // onPostExecute skips setting the image.
                            return Utils.getBitmapFromUrl(mAuthGuideUrl);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // Runs on the UI thread. This block repeats the else branch below, so
                            // any change must be made in both. A dialog switched to another type
                            // meanwhile is left as it is.
                            if (mAuthType != PageWrapper.MANAGER_AUTH_WALLET)
                                return;
                            mAuthWholeTitleView.setVisibility(View.GONE);
                            mAuthWalletView.setVisibility(View.VISIBLE);
                            mAuthWalletTitleView.setText(R.string.dialog_auth_push_title);
                            String alipayMessage = TVOSAuthDialog.this.getContext().getString(R.string.dialog_auth_push_descript);
                            alipayMessage = String.format(alipayMessage, TextUtils.isEmpty(mAuthDescript) ?
                                            TVOSAuthDialog.this.getContext().getString(R.string.dialog_auth_push_descript_head) : mAuthDescript,
                                            mAuthAccount
                            );
                            mAuthWalletDescriptView.setText(Html.fromHtml(alipayMessage));

                            mAuthDialogButtonView.setVisibility(View.VISIBLE);
                            mAuthPositiveButton.setText(TVOSAuthDialog.this.getContext().getString(
                                    R.string.dialog_wallet_qrcode_count_message));
                            mAuthPositiveButton.setVisibility(View.VISIBLE);
                            mAuthPositiveButton.setEnabled(false);
                            mButtonTimeCounter = new TimeCounter(6000L, 1000L, getContext(),
                                    mAuthPositiveButton, TVOSAuthDialog.this.getContext()
                                    .getResources()
                                    .getString(R.string.dialog_auth_qrcode_count_end_message));
                            mButtonTimeCounter.start();

                            mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);

                            // A null bitmap still shows the wallet text and the counting button;
                            // the guide image view then keeps whatever image it already had.
                            if (result != null) {
                                APPLog.d(TAG,
                                        "Set authWalletView, W002:" + mAuthDescript + ", P001:"
                                                + mAuthGuideUrl
                                );
                                mAuthWalletGuideImageView.setImageBitmap(result);
                            }
                        }
                    }.execute();
                } else {
                    // Builds the same layout as onPostExecute above, at once, because there is no
                    // guide image to wait for.
                    mAuthWholeTitleView.setVisibility(View.GONE);
                    mAuthWalletView.setVisibility(View.VISIBLE);
                    mAuthWalletTitleView.setText(R.string.dialog_auth_push_title);
                    String alipayMessage = this.getContext().getString(
                            R.string.dialog_auth_push_descript);
                    // The first format argument is mAuthDescript, or the default heading text when
                    // that is null or empty; the second is the account set through setLogInfo.
                    alipayMessage = String.format(alipayMessage, TextUtils.isEmpty(mAuthDescript) ?
                                    this.getContext().getString(R.string.dialog_auth_push_descript_head) : mAuthDescript,
                                    mAuthAccount
                    );
                    mAuthWalletDescriptView.setText(Html.fromHtml(alipayMessage));

                    mAuthDialogButtonView.setVisibility(View.VISIBLE);
                    mAuthPositiveButton.setText(this.getContext().getString(
                            R.string.dialog_wallet_qrcode_count_message));
                    mAuthPositiveButton.setVisibility(View.VISIBLE);
                    mAuthPositiveButton.setEnabled(false);
                    mButtonTimeCounter = new TimeCounter(6000L, 1000L, this.getContext(),
                            mAuthPositiveButton, this.getContext().getResources()
                            .getString(R.string.dialog_auth_qrcode_count_end_message));
                    mButtonTimeCounter.start();

                    mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
                }
            }
            break;
            // The three parental-control types share this layout with only the positive button;
            // because that button does not dismiss these types, the dialog stays open after it is
            // pressed.
            case PageWrapper.MANAGER_AUTH_SMS_PARENTCONTROL:
            case PageWrapper.MANAGER_AUTH_WALLET_PARENTCONTROL:
            case PageWrapper.MANAGER_AUTH_QRCODE_PARENTCONTROL: {
                mAuthInfoTitle.setVisibility(View.VISIBLE);
                mAuthInfoTitle.setText(R.string.dialog_parent_unsetting_info);
                mAuthInfoDescript.setVisibility(View.VISIBLE);
                mAuthInfoDescript.setText(Html
                        .fromHtml(this.getContext().getString(
                                R.string.dialog_parent_control_mention_text_1)));
                mAuthInfoDescript.setGravity(Gravity.CENTER_HORIZONTAL);

                mAuthDialogButtonView.setVisibility(View.VISIBLE);
                mAuthPositiveButton.setText(this.getContext().getString(
                        R.string.dialog_button_parent_control_positive_text));
                mAuthPositiveButton.setVisibility(View.VISIBLE);
                mAuthPositiveButton.requestFocus();
                mAuthWholeDialogView.setBackgroundResource(R.drawable.lock_bg_stock);
            }
            break;
            default:
                // An unknown type leaves every section hidden except the title area, and leaves
                // the button row as the previous layout set it.
                APPLog.e(TAG, "Cannot show activity in type:" + mAuthType);
                break;
        }
    }

    /**
     * Returns the type from the latest updateDialog call, or the constructor's type if no call has
     * changed it.
     */
    public int getAuthType() {
        return mAuthType;
    }

    /**
     * Hovering a button gives it focus, and returning true consumes the hover event.
     */
    private View.OnHoverListener mHoverListener = new View.OnHoverListener() {

        @Override
        public boolean onHover(View v, MotionEvent event) {
            v.requestFocus();
            return true;
        }
    };
}
