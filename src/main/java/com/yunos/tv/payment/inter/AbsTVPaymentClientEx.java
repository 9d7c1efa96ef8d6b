/*
 * Defines the contract for a TV payment client: authorization, payment, QR-code and order-closing
 * calls, each returning a Map<String, String>. The constants name the keys of that map and the
 * code, status and mode strings found in it. Several constants share a value across groups, such
 * as "INIT", "WAIT_USER_CONFIRM", "PAYMENT_SUCCESS", "SMS" and "WALLET". So the key, or the call a
 * value came from, decides its meaning, not the string alone.
 */
package com.yunos.tv.payment.inter;

import android.os.Bundle;

import com.yunos.tv.payment.common.UserProperties;

import java.util.Map;

public abstract class AbsTVPaymentClientEx{
	public static enum PayStatus{PAY_STATUS_NULL, PAY_UNLOGGED, 
		PAY_UNAUTH, PAY_AUTH, PAY_AUTH_PUSH, PAY_AUTH_SMS, 
		PAY_TAO_LOGGED, PAY_TAO_UNAUTH_PUSH, PAY_TAO_UNAUTH_SMS,  PAY_TAO_UNAUTH_QRCODE, 
		PAY_OUT_LOGGED, PAY_OUT_UNAUTH_PUSH, PAY_OUT_UNAUTH_SMS,  PAY_OUT_UNAUTH_QRCODE, 
		PAY_SUCCESS, PAY_SUCCESS_UNAUTH, 
		PAY_QRCODE_FAIL, PAY_FAIL}
	
	//分量用于返回到client端
	public static final String RESULT_AUTHMODE_KEY = "authMode";
	public static final String RESULT_TOKEN_KEY = "token";
	public static final String RESULT_KP_KEY = "kp";
	public static final String RESULT_LIMITED_AMOUNT_KEY = "limitAmount";
	public static final String RESULT_LOGINID_KEY = "loginid";
	public static final String RESULT_QRCODE_KEY = "qrCode";
	public static final String RESULT_PAYCODE_KEY = "payCode";
	public static final String RESULT_PAYMODE_KEY = "payMode";
	public static final String RESULT_ORDERNO_KEY = "orderNo";
	public static final String RESULT_USE_PROPERTIES_KEY = "userproperties";
	/**
	 * The value under RESULT_CODE_KEY is compared with RESULT_SUCCESS or RESULT_FAILED.
	 */
	public static final String RESULT_CODE_KEY = "code";
	public static final String RESULT_SUCCESS = "SUCCESS";
	public static final String RESULT_FAILED = "FAILED";
	public static final String RESULT_MESSAGE_KEY = "message";
	public static final String RESULT_PAYTYPE_KEY = "PayType";
	public static final String RESULT_ALIPAYACCOUNT_KEY = "alipayAccount";
	public static final String RESULT_ALIPAYACCOUNT_PHONE_KEY = "mobile";
	public static final String RESULT_QRCODEURL_KEY = "qrCodeUrl";
	/**
	 * RESULT_MODE_SMS and RESULT_MODE_WALLET equal PAY_MODE_PAY_SMS and PAY_MODE_PAY_WALLET, so a
	 * mode read from a result compares equal to the matching pay-mode constant.
	 */
	public static final String RESULT_MODE_SMS = "SMS";
	public static final String RESULT_MODE_WALLET = "WALLET";
	public static final String RESULT_STATUS_KEY = "status";
	public static final String RESULT_QRCODE_GUIDE_KEY = "qrCodeGuide";
	public static final String QUERYPAY_FUND_MONEY_KEY = "fundMoney";
	
	//错误码
	public static final String RESULT_ALIPAY_API_TIMEOUT = "ALIPAY_API_TIMEOUT";
	public static final String RESULT_ILLEGAL_ARGUMENT = "ILLEGAL_ARGUMENT";

	public static final String PAY_CODE_PAY_WAIT_USER_MO = "WAIT_USER_MO";				//等待用户动态面吗
	public static final String PAY_CODE_PAY_APPLIED = "PAYMENT_APPLIED";					//已经下单
	public static final String PAY_CODE_PAY_WAIT_USER_CONFIRM = "WAIT_USER_CONFIRM";	//等待用户确认
	public static final String PAY_CODE_PAY_SUCCESS = "PAYMENT_SUCCESS";	
	public static final String QRCODE_NOT_SUPPORTED = "QRCODE_NOT_SUPPORTED";  //不支持二维码错误
	

	
	//免密支付状态
	public static final String QUERYAUTH_STATUS_INIT_AUTH = "INIT";							//初始状态
	public static final String QUERYAUTH_STATUS_NOT_AUTHED = "NOT_AUTHED";					//未开通或已解约
	/**
	 * Same string as PAY_CODE_PAY_WAIT_USER_CONFIRM, so a plain equals check cannot tell an
	 * auth-query status from a pay code.
	 */
	public static final String QUERYAUTH_STATUS_WAIT_USER_CONFIRM = "WAIT_USER_CONFIRM";	//等待用户确认
	public static final String QUERYAUTH_STATUS_TRADE_STATUS_CLOSE_ERROR = "TRADE_STATUS_CLOSE";			//授权ID不可用
	public static final String QUERYAUTH_STATUS_ACCOUNT_INVALID_ERROR = "ACCOUNT_INVALID_ERROR";			//账户无效or链接超时
	public static final String QUERYAUTH_STATUS_COMPLATE_AUTH = "COMPLATE_AUTH";			//已开通

	//支付用户状态
	public static final String QUERYPAY_STATUS_INIT = "INIT";				//未下单
	public static final String QUERYPAY_STATUS_WAIT_BUYER_PAY = "WAIT_BUYER_PAY";	//等待用户动态面吗支付
	public static final String QUERYPAY_STATUS_PAYMENT_SUCCESS = "PAYMENT_SUCCESS";		//支付成功
	public static final String QUERYPAY_STATUS_BIZ_CLOSED = "BIZ_CLOSED";			//交易关闭
	public static final String QUERYPAY_STATUS_PAYMENT_FAIL = "PAYMENT_FAIL";			//支付失败
	public static final String QUERYPAY_STATUS_PAYMENT_PAY_ILLEGAL= "PAY_ILLEGAL";			//支付违法
	public static final String QUERYPAY_STATUS_PARTNER_ORDER_CREATE_FAIL = "PARTNER_ORDER_CREATE_FAIL";			//三方下单失败

	public static final String PAY_MODE_PAY_NOPWD = "NOPWD";
	public static final String PAY_MODE_PAY_WALLET = "WALLET";
	public static final String PAY_MODE_PAY_SMS = "SMS";
	public static final long QUERY_WAITING_TIME = 1000;
    
    /**
     * 申请授权
     */
    abstract public Map<String, String> applyAuth(UserProperties useProperties, String bizScene, String operateType, String outApproveId,
            String itemName, String totalFee);

    /**
     * Two overloads. This one takes the order fields from a Bundle, the next from explicit isTaobaoPay,
     * orderNo, taobaoOrderNo and outOrderNo.
     */
    abstract public Map<String, String> queryAuth(Bundle orderInfo, UserProperties userProperties,  boolean isCheck, String outOrderNo);
    
    /**
     * isTaobaoPay is a String here, in the "true"/"false" form that PayParams.getOrderInfo stores
     * under "isTaobaoPay".
     */
    abstract public Map<String, String> queryAuth(String isTaobaoPay, String orderNo, String taobaoOrderNo, UserProperties userProperties,  boolean isCheck, String outOrderNo);
    
    @Deprecated
    abstract public Map<String, String> oauth();
    
    abstract public Map<String, String> unAuth(UserProperties userProperties);

    @Deprecated
    abstract public Map<String, String> queryOauth();
    
    /**
     * PayTask.payQuery fills sIsTaoPay with String.valueOf of PayParams.mIsTaobaoPay and
     * sHioOrderNo with PayParams.mOutOrderNo.
     */
    abstract public Map<String, String> queryPayResult(UserProperties userProperties, String sOrderNo, String orderType,
            String sTaoOrderNo, String sIsTaoPay, String sHioOrderNo);

    abstract public Map<String, String> getWithholdingQRCode(UserProperties useProperties, String order, String sign);

    abstract public Map<String, String> getGenerateqrcode(UserProperties userProperties, String orderNo);

    abstract public Map<String, String> preCreateQRCode(UserProperties useProperties, String order, String sign);
    
    /**
     * PayTask.payRequest uses this for orders whose string contains "orderNo=", passing the parsed
     * order number and order type.
     */
    abstract public Map<String, String> pay(UserProperties useProperties, String packageName, String orderNo, String orderType, String payType);

    /**
     * PayTask.payRequest uses this for all other orders, passing the raw order string and its sign
     * unchanged as partnerOrder and strPartnerSign.
     */
    abstract public Map<String, String> partnerPay(UserProperties useProperties, String packageName, String payType,
            String partnerOrder, String strPartnerSign);

    abstract public Map<String, String> closeOrder(UserProperties useProperties, String orderNo);
    
}
