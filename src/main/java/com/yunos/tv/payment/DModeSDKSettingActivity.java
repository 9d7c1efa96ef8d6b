/*
 * Shows a settings screen with four focusable rows, for account, payment, child lock and sign-up,
 * and each row opens an activity in this package when clicked. On each resume it re-reads the
 * login state through TYIDManager, first as a direct login and otherwise from a JSON token reply,
 * and stores the result in mIsLogin and mLoginType. Those two fields drive the child-lock status,
 * which queries a content provider only when logged in, and the avatar, which is fetched on a
 * background task and drawn into a rounded mask. Account refresh must run before child-lock
 * refresh because the latter reads the login flag that the former sets.
 */
package com.yunos.tv.payment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.ams.tyid.TYIDException;
import com.aliyun.ams.tyid.TYIDManager;
import com.yunos.account.utils.AccountUtils;
import com.yunos.tv.dmode.app.widget.MarqueeTextView;
import com.yunos.tv.dmode.app.widget.focus.FocusPositionManager;
import com.yunos.tv.dmode.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.common.ParentControlClient;
import com.yunos.tv.payment.utils.Utils;
import com.yunos.tv.payment.view.SettingFocusLinearLayout;
import com.yunos.tv.payment.view.SettingFocusRelativeLayout;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DModeSDKSettingActivity extends Activity {

    private static final String TAG = "DModeSDKSettingActivity";
    private static Context mContext;

    /**
     * Base address for type 0 avatars; the GBK-encoded login id is appended to it.
     */
    private static final String URINICK = "http://wwc.taobaocdn.com/wangwang/headshow.htm?longId=";

    private SettingFocusRelativeLayout mSettingAccountLayout;
    private SettingFocusLinearLayout mSettingPayLayout;
    private SettingFocusRelativeLayout mSettingChildLockLayout;
    private SettingFocusLinearLayout mSettingAccountSignLayout;
    private MarqueeTextView mSettingAccountIdView;
    private TextView mSettingChildLockStatus;
    private ImageView mSettingAccountIcon;
    /**
     * Set by refreshAccountIcon each time a fetch starts, and cancelled in onDestroy.
     */
    private AsyncTask<String, Object, Bitmap> mAccountIconTask;

    /**
     * 0 after a TYID login, 1 after a login found through getYoukuLoginInfo, -1 when getLoginInfo
     * finds neither logged in without an exception.
     */
    private int mLoginType = -1;
    private boolean mIsLogin = false;
    /**
     * Null until the first refresh, so the first comparison in refreshAccountStatus always updates
     * the view.
     */
    private String mUserName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmodesdk_setting);
        initView();
    }

    @Override
    protected void onDestroy() {
        if(mAccountIconTask != null){
            mAccountIconTask.cancel(true);
            mAccountIconTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so changes made on the account or child-lock screens show when
        // returning; account goes first because the child-lock check reads the mIsLogin value that
        // getLoginInfo sets.
        refreshAccountStatus();
        refreshChildlockStatus();
    }

    /**
     * Gives each row a click handler that opens its page and a focus handler that switches the
     * background between the selected color and transparent, then fills in the status text.
     */
    private void initView() {
        FocusPositionManager fpm = (FocusPositionManager) findViewById(R.id.dmodesdk_setting_root);
        fpm.setSelector(new StaticFocusDrawable(getResources().getDrawable(R.drawable.focus)));

        mSettingAccountLayout = (SettingFocusRelativeLayout) findViewById(R.id.dmodesdk_setting_account_layout);
        mSettingPayLayout = (SettingFocusLinearLayout) findViewById(R.id.dmodesdk_setting_pay_layout);
        mSettingChildLockLayout = (SettingFocusRelativeLayout) findViewById(R.id.dmodesdk_setting_childlock_layout);
        mSettingAccountSignLayout = (SettingFocusLinearLayout) findViewById(R.id.dmodesdk_setting_accountsign_layout);
        mSettingAccountLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                startAccountPage();
            }
        });
        mSettingAccountLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSettingAccountLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.dmodesdk_setting_selected_bg));
                    // Only the account row scrolls its id text, and only while it has focus.
                    mSettingAccountIdView.startMarquee();

                } else {
                    mSettingAccountLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.transparent));
                    mSettingAccountIdView.stopMarquee();
                }
            }});

        mSettingPayLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                startPayPage();
            }
        });
        mSettingPayLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSettingPayLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.dmodesdk_setting_selected_bg));
                } else {
                    mSettingPayLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.transparent));
                }
            }});

        mSettingChildLockLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                startChildLockPage();
            }
        });

        mSettingChildLockLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSettingChildLockLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.dmodesdk_setting_selected_bg));
                } else {
                    mSettingChildLockLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.transparent));
                }
            }});

        mSettingAccountSignLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                startSignUpPage();
            }
        });

        mSettingAccountSignLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSettingAccountSignLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.dmodesdk_setting_selected_bg));
                } else {
                    mSettingAccountSignLayout
                            .setBackgroundColor(getResources()
                                    .getColor(
                                            R.color.transparent));
                }
            }});

        // Found after the listeners are attached but before refreshAccountStatus and the focus
        // request, the first points that use these views.
        mSettingAccountIdView = (MarqueeTextView) findViewById(R.id.dmodesdk_setting_account_id);
        mSettingAccountIcon = (ImageView) findViewById(R.id.dmodesdk_setting_account_icon);
        mSettingChildLockStatus = (TextView) findViewById(R.id.dmodesdk_setting_childlock_status);

        refreshAccountStatus();
        refreshChildlockStatus();

        fpm.requestFocus();
    }

    private void refreshAccountStatus(){
        // Taken before getLoginInfo overwrites mLoginType, so a type change with the same name
        // still triggers a refresh; for example, a name reported first as type 0 and then as type
        // 1 gives loginType 0 != mLoginType 1.
        int loginType = mLoginType;
        String userName = getLoginInfo();
        if(mUserName == null || !mUserName.equals(userName) || loginType != mLoginType){
            mUserName = userName;
            mSettingAccountIdView.setText(mUserName);
            refreshAccountIcon();
        }
    }

    /**
     * Shows closed without querying the provider when nobody is logged in; otherwise shows open
     * only for PARENT_CONTROL_SET, so a missing provider and an unlocked state both read as
     * closed.
     */
    private void refreshChildlockStatus(){
        if(!mIsLogin){
            mSettingChildLockStatus.setText(getText(R.string.dmodesdk_setting_childlock_close));
        }else{
            if (checkParentControlState() == ParentControlClient.PARENT_CONTROL_SET) {
                mSettingChildLockStatus.setText(getText(R.string.dmodesdk_setting_childlock_open));
            } else {
                mSettingChildLockStatus.setText(getText(R.string.dmodesdk_setting_childlock_close));
            }
        }
    }

    // 1: provider unavailable, 2: not locked, 3: locked
    public int checkParentControlState() {
        // The authority is built from this app's own package name.
        final String AUTHORITY = getPackageName() + ".childlock.ChildlockProvider";
        final Uri PARENT_CONTROL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/applock");
        // Kept when the provider answers but has no rows, no parsable islock value, or a value
        // other than 1.
        int status = ParentControlClient.PARENT_CONTROL_NOT_SET;
        ContentResolver resolver = getContentResolver();
        Uri newUri = Uri.withAppendedPath(PARENT_CONTROL_CONTENT_URI, "item");
        Cursor cursor = resolver.query(newUri, null, null, null, null);
        APPLog.d(TAG, "checkParentControlState: cursor=" + cursor);
        if (cursor != null) {
            int count = cursor.getCount();
            APPLog.d(TAG, "checkParentControlState: cursor count=" + count);
            // Only the first row is read; a missing or non-integer islock value throws, is logged,
            // and leaves the result as not set.
            if (count > 0) {
                try {
                    cursor.moveToFirst();
                    int index = cursor.getColumnIndex("islock");
                    String isLock = cursor.getString(cursor.getColumnIndex("islock"));
                    APPLog.d(TAG, "checkParentControlState: cursor index=" + index + ", isLock=" + isLock);
                    int islock = Integer.parseInt(isLock);
                    if (islock == 1) {
                        // Closed before the early return, because that return skips the close
                        // after the try block.
                        cursor.close();
                        return ParentControlClient.PARENT_CONTROL_SET;
                    }
                } catch (Exception e) {
                    APPLog.d(TAG, "checkParentControlState: error=" + e.getMessage());
                }
            }
            cursor.close();
        } else {
            // A null cursor from the query is reported as no support.
            status = ParentControlClient.PARENT_CONTROL_NO_SUPPORT;
        }
        return status;
    }

    private void refreshAccountIcon() {
        // An empty name skips the network and shows the default icon at once.
        if (TextUtils.isEmpty(mUserName)) {
            Bitmap avatar = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.dmode_setting_account_icon_default);
            mSettingAccountIcon.setImageBitmap(avatar);
        } else {
            mAccountIconTask = new AsyncTask<String, Object, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                protected Bitmap doInBackground(String... params) {
                    String uriNick = null;
                    // mIsLogin and mLoginType are read on the background thread when the task
                    // runs. Type 0 builds an address from the GBK-encoded login id, type 1 asks
                    // AccountUtils for an avatar address, and any other state leaves uriNick null.
                    if (mIsLogin) {
                        switch (mLoginType) {
                        case 0:
                            // taobao user
                            try {
                                // An encoding failure is logged and leaves uriNick null, which
                                // leads to the default icon.
                                String encoded = URLEncoder.encode(mUserName,
                                        "GBK");
                                uriNick = URINICK + encoded;
                            } catch (Throwable e) {
                                Log.w(TAG, "error encoding user name", e);
                            }
                            break;
                        case 1:
                            // OTT user
                            uriNick = AccountUtils.getYoukuAvatar();
                            break;
                        }
                    }
                    // A null result, from either no address or a null returned by
                    // getBitmapFromUrl, makes onPostExecute fall back to the default icon.
                    return TextUtils.isEmpty(uriNick) ? null
                            : Utils.getBitmapFromUrl(uriNick);
                }

                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        // The icon size dimension is passed in as the corner radius.
                        Bitmap avatar = getRoundedCornerBitmap(bitmap, getResources().getDimension(R.dimen.dmodesdk_setting_account_icon_size));
                        mSettingAccountIcon.setImageBitmap(avatar);
                    } else {
                        Bitmap avatar = BitmapFactory.decodeResource(getResources(), R.drawable.dmode_setting_account_icon_default);
                        mSettingAccountIcon.setImageBitmap(avatar);
                    }
                }
            }.execute();
        }
    }

    private void setDefaultAvatar(Bitmap avatar){
        Bitmap avatarBg = BitmapFactory.decodeResource(getResources(), R.drawable.dmode_setting_account_icon_bg);
        Bitmap avatarFg = BitmapFactory.decodeResource(getResources(), R.drawable.dmode_setting_account_icon_bg);
        avatar = com.yunos.account.utils.Utils.maskCircleBitmap(avatar, avatarBg, avatarFg);
        mSettingAccountIcon.setImageBitmap(avatar);
    }

    /**
     * Each launcher targets a named activity in this package and adds extras that mark the
     * settings page as the caller; any failure to start is logged and swallowed, so the screen
     * stays open.
     */
    private void startAccountPage(){
        try {
            Intent it = new Intent();
            it.setAction("com.yunos.account.instant.login");
            it.setClassName(getPackageName(), "com.yunos.account.AccountLoginIndex");
            it.putExtra("from", "com.android.settings");
            it.putExtra("from_page", "setting");
            it.putExtra("loginType", 2);
            startActivity(it);
        } catch (Throwable e) {
            Log.e(TAG,"Error login", e);
        }
    }

    private void startPayPage(){
        try {
            // Same target as startAccountPage, but with a toapk extra and without loginType.
            Intent it = new Intent("com.yunos.account.instant.login");
            it.setClassName(getPackageName(), "com.yunos.account.AccountLoginIndex");
            it.putExtra("toapk","payment");
            it.putExtra("from", "com.android.settings");
            it.putExtra("from_page", "setting");
            startActivity(it);
        } catch (Throwable e) {
            Log.e(TAG,"Error payment", e);
        }
    }

    private void startChildLockPage(){
        try {
            Intent it = new Intent("com.yunos.account.instant.login");
            it.setClassName(getPackageName(), "com.yunos.account.AccountLoginIndex");
            it.putExtra("toapk","childlock");
            it.putExtra("from_page", "setting");
            it.putExtra("from", "com.android.settings");
            startActivity(it);
        } catch (Throwable e) {
            Log.e(TAG,"Error payment", e);
        }
    }

    private void startSignUpPage() {
        try {
            Intent it = new Intent();
            it.setClassName(getPackageName(), "com.yunos.account.AccountSignup");
            it.putExtra("from_page", "setting");
            it.putExtra("from", "com.android.settings");
            startActivity(it);
        } catch (Throwable e) {
            Log.e(TAG, "Error signup", e);
        }
    }

    /**
     * Tries the TYID login first, treating state 200 as logged in with type 0, and only then the
     * token reply's code 200 as type 1. When logged out it returns the localized no-account string
     * rather than an empty name, and the account row shows that string.
     */
    private String getLoginInfo(){
        Log.d(TAG,"getLoginAccount ==");
        String userName ="";
        Bundle info=null;
        try {
            TYIDManager mTYIDManager = TYIDManager.get(getApplication());
            int keycode = mTYIDManager.yunosGetLoginState();
            // Fetched before the branch, so its token request is made on every call, even when the
            // TYID login succeeds.
            info = getYoukuLoginInfo();
            if (keycode == 200) {
                userName = mTYIDManager.yunosGetLoginId();
                mIsLogin = true;
                mLoginType = 0;
            } else if (info != null) {
                keycode = info.getInt("code");
                if (keycode == 200) {
                    userName = info.getString("username");
                    mIsLogin = true;
                    mLoginType = 1;
                }else{
                    mIsLogin = false;
                    mLoginType = -1;
                }
            }else{
                mIsLogin = false;
                mLoginType = -1;
            }
        } catch (Throwable e) {
            mIsLogin = false;
            Log.d(TAG, "Error getLoginAccount", e);
        }
        if (!mIsLogin){
            Log.d(TAG, "isLogin " + mIsLogin);
            userName= getString(R.string.no_account);
        }
        return userName;
    }

    /**
     * Sends peekToken a one-key JSON request and copies five fields of the JSON reply into a
     * Bundle. optInt and optString give 0 or an empty string for absent keys, so a reply without
     * code yields code 0, which getLoginInfo treats as logged out. Returns null for an empty
     * reply, unparsable JSON or a TYIDException.
     */
    public Bundle getYoukuLoginInfo() {
        Bundle bundle = null;
        try {
            TYIDManager tyidManager = TYIDManager.get(getApplication());
            if (tyidManager != null) {
                HashMap<String, String> apiParams = new HashMap<String, String>();
                apiParams.put("api", "yunosGetYouKuLoginInfo");
                String result = tyidManager.peekToken(getMethodString(apiParams));

                if (!TextUtils.isEmpty(result)){
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        if (null == jsonObject) return bundle;
                        bundle = new Bundle();
                        bundle.putInt("code", jsonObject.optInt("code"));
                        bundle.putString("username", jsonObject.optString("username"));
                        bundle.putString("avatarUrl", jsonObject.optString("avatarUrl"));
                        bundle.putString("yktk", jsonObject.optString("yktk"));
                        bundle.putString("ykid", jsonObject.optString("ykid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (TYIDException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    // return sub json string
    public static String getMethodString(HashMap<String, String> apiParams) {
        // Copies each entry whose key and value are both non-empty and drops the rest; for
        // example, {api=yunosGetYouKuLoginInfo} becomes {"api":"yunosGetYouKuLoginInfo"}.
        JSONObject obj = new JSONObject();
        Set<Map.Entry<String, String>> entries = apiParams.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                try {
                    obj.put(name, value);
                } catch (JSONException e) {
                    // 不会出现
                }
            }
        }
        return obj.toString();
    }

    /**
     * Scales the source into the mask image's size less a padding on each side and centers it on a
     * transparent canvas of the mask's size. It then clips the source to a rounded rectangle and
     * screens the mask image over it.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        Bitmap maskBg = BitmapFactory.decodeResource(getResources(), R.drawable.dmode_setting_account_icon_bg);
        Point pt=new Point();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(pt);
        // Padding scales with screen width from 29 px at 1920 wide; on a 1280-wide screen it is
        // 1280*29/1920 = 19 after integer division.
        final int padding = pt.x * 29 / 1920;
        final int maskW = maskBg.getWidth();
        final int maskH = maskBg.getHeight();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Separate x and y factors stretch the source to exactly the inner box, so its aspect
        // ratio is not kept; for example, a 100x100 mask with padding 19 and a 200x100 source give
        // sx = 62/200 = 0.31 and sy = 62/100 = 0.62.
        float sx = (maskW - padding * 2) * 1.0f / w;
        float sy = (maskH - padding * 2) * 1.0f / h;
        Matrix m = new Matrix();
        m.postScale(sx, sy);   //长和宽放大缩小的比例
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);

        // Re-read because createBitmap rounds the scaled size, and the centering below must use
        // the real dimensions.
        w = bitmap.getWidth();
        h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(maskW, maskH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        int left = (maskW - w) / 2;
        int top = (maskH - h) / 2;
        final Rect rect = new Rect(left, top, left + w, top + h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to transparent makes the rounded rectangle the only opaque area.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the avatar only where the rectangle was drawn, so the gray never shows and
        // the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        // SCREEN blends the mask image over the result and can only lighten it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        canvas.drawBitmap(maskBg, null, new Rect(1,1,maskW,maskH), paint);

        return output;
    }

}
