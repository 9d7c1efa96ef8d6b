/*
 * Chooses between the HTTPS and TOP service implementations of the pay processor and the payment
 * client, depending on whether credentials were supplied.
 */
package com.yunos.tv.payment.common;

import android.content.Context;

import com.ta.utdid2.android.utils.StringUtils;
import com.yunos.tv.payment.http.service.TVPayProcessorHttps;
import com.yunos.tv.payment.http.service.TVPaymentHttpsClientEx;
import com.yunos.tv.payment.inter.AbsTVPayProcessor;
import com.yunos.tv.payment.inter.AbsTVPaymentClientEx;
import com.yunos.tv.payment.top.service.TVPayProcessorTop;
import com.yunos.tv.payment.top.service.TopServiceAccessor;

public class TVPayFactory {

    /**
     * 根据用户信息创建对应的TVPayProcessor
     * 
     * @param context
     *            上下文Context
     * @param cb
     *            ITVPayProcessCallback 操作执行回调
     * @param appKey
     *            用户Key,TopService的key,为了兼容OpenSDK,用户Key可以为null
     * @param appSecret
     *            用户secret,TopService的Secret,为了兼容OpenSDK,用户secret可以为null
     */
    public static AbsTVPayProcessor createTVPayProcessor(Context context,
            ITVPayProcessCallback cb, String appKey, String appSecret) {
        // If either value is empty, this builds the HTTPS processor; only when both are present is
        // a TOP processor built. Each call creates a new processor.
        if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(appSecret)) {
            return new TVPayProcessorHttps(context, cb);
        } else {
            return new TVPayProcessorTop(context, cb, appKey, appSecret);
        }
    }

    /**
     * 根据appkey,appSecret创建对应的TVPaymentClientEx
     * 
     * @param appKey
     *            用户Key,TopService的key,为了兼容OpenSDK,用户Key可以为null
     * @param appSecret
     *            用户secret,TopService的Secret,为了兼容OpenSDK,用户secret可以为null
     */
    public static AbsTVPaymentClientEx createTVPaymentClentEx(Context context,
            String appKey, String appSecret) {
        // Unlike createTVPayProcessor, this returns the instance from the chosen class's
        // getInstance rather than constructing a new one.
        if (StringUtils.isEmpty(appKey) || StringUtils.isEmpty(appSecret)) {
            return TVPaymentHttpsClientEx.getInstance(context);
        } else {
            return TopServiceAccessor.getInstance(context, appKey, appSecret);
        }
    }
}
