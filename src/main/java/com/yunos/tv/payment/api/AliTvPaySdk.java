/*
 * Entry point for payment setup and teardown, kept in static state. init records whether the
 * device supports authorization and logs the result. With an app key it starts the core SDK and
 * the user module; without one it only sets up client info. isSupportAuthorize reads the flag
 * stored by init, and destroy hands teardown to the core SDK.
 */
package com.yunos.tv.payment.api;

import android.content.Context;

import com.de.aligame.core.api.StringUtils;
import com.de.aligame.core.mc.McCoreSDKBase;
import com.de.aligame.core.mc.user.McUserBase;
import com.de.aligame.core.mc.utils.McUtil;
import com.de.aligame.core.tv.utils.ClientInfo;
import com.yunos.tv.payment.common.APPLog;
import com.yunos.tv.payment.utils.Utils;

/**
 * 支付宝SDK API, 目前需应用方调用2个接口,其他接口内部无需对客户开放
 * @see #init(android.content.Context, String, String)
 * @see #destroy()
 *
 */
public class AliTvPaySdk {
    private final static String TAG = AliTvPaySdk.class.getSimpleName();
    /**
     * Set only by init, so it stays false until init has run.
     */
    private static boolean isDeviceSupportAuth = false;

    /**
     * 初始化函数,需要应用方在application中onCreate时初始化，必须调用
     * @param context
     * @param appKey
     * @param appSecret
     */
    public static void init(final Context context,final String appKey,final String appSecret) {
        //初始化是否有认证等级
        isDeviceSupportAuth = McUtil.isSupportAuthorize(context);
        APPLog.d(TAG, "AliTvSdk->init appKey:"+appKey);
        // A non-empty key takes the full core and user initialization. An empty or null key skips
        // both and goes to the else branch.
        if(!StringUtils.isEmpty(appKey)){
            McCoreSDKBase.getInstance().init(context,appKey, appSecret, null, null, true);
            McUserBase.getInstance().init(context,null);
        }else{
            //如果没有传appKey不走安全鉴权初始化
            ClientInfo.init(context,appKey, appSecret, Utils.getAppVersionName(context),true);
        }
        APPLog.d(TAG,"init isDeviceSupportAuth："+isDeviceSupportAuth);
    }

    /**
     * 是否支持OAUTHV2接口授权
     * SDK内部用
     * @param context
     * @return
     */
    public static boolean isSupportAuthorize(final Context context){
        // The context argument is ignored; the answer is whatever init cached.
        return isDeviceSupportAuth;
    }

    /**
     * 销毁
     */
    public static void destroy() {
        McCoreSDKBase.destroy();
    }


}
