/*
 * Splits an "&"-joined key=value order string into fields. The string is a Taobao order if it
 * contains "orderNo=" anywhere, otherwise a partner order, and each kind reads different keys. For
 * both kinds, values of the identifying keys are joined with '-' into mSubjectUniqueString.
 * getOrderInfo repackages the parsed fields into a Bundle.
 */
package com.yunos.tv.payment.paytask;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses an "a=b&c=d" order string into fields. order must be non-null, or the constructor
 * throws; paybundle may be null.
 */
public class PayParams {
	private final static String TAG = "PayParams";

	/**
	 * Matched with indexOf, so a key counts anywhere inside a pair;
	 * "partner=P1&partner_order_no=42" yields "P1-42".
	 */
	private static ArrayList<String> unique_string_key = new ArrayList<String>(Arrays.asList("partner=", "partner_order_no="));
	private static ArrayList<String> taobao_string_key = new ArrayList<String>(Arrays.asList("orderNo="));

	public String mSubjectUniqueString = "";
	public String mSubjectPrice = "";
	public String mSubjectName = "";

	public String mAppkey = "";
	public String mAppsecret = "";
	public int mOrderPayType;

	public boolean mIsTaobaoPay;			//是否为淘宝订单
	public String mOrderNo;				//订单编号
	public String mTaobaoOrderNo;		//淘宝订单编号
	public String mOrderType;				//订单类型

	public String mOrder;
	public String mSign;
	public String mPackageName;
	public Bundle mBundle;
	public String mOutOrderNo;
	

	public PayParams(String order, String sign, String packagename, Bundle paybundle)
	{
		mOrder = order;
		mSign = sign;
		mPackageName = packagename;
		mBundle = paybundle;
		
		mAppkey = paybundle != null ? paybundle.getString("appkey") : null;
		mAppsecret = paybundle != null ? paybundle.getString("appsecret") : null;
		
		// A plain substring test over the whole string, not a key match.
		mIsTaobaoPay = order.contains("orderNo=") ? true : false;

		// Stays "trade" unless a Taobao order carries an orderType= pair; partner orders always
		// keep it.
		mOrderType = "trade";
		String []pairs = order.split("&");
		for (String pair : pairs) {
			if (mIsTaobaoPay) {
				//淘宝订单
				if (pair.startsWith("orderNo=")){
					mOrderNo =  pair.substring("orderNo=".length());
				}else if (pair.startsWith("orderType=")){
					mOrderType =  pair.substring("orderType=".length());
				}else if (pair.startsWith("taobaoOrderNo=")){
					mTaobaoOrderNo =  pair.substring("taobaoOrderNo=".length());
				}
				for (String it_key : taobao_string_key)
				{
					int index_unique = pair.indexOf(it_key);
					if (index_unique >= 0) {
						if (mSubjectUniqueString.length() > 0)
							mSubjectUniqueString += '-';
						mSubjectUniqueString += pair.substring(index_unique + it_key.length());
					}
				}
			}
			else {
				if (pair.startsWith("pay_type=")){
					String payType = pair.substring("pay_type=".length());
					if (!TextUtils.isEmpty(payType)) {
						try {
							// A non-numeric pay_type leaves mOrderPayType at its default of 0.
							mOrderPayType =  Integer.valueOf(payType);
						} catch (NumberFormatException e) {
						}
					}
				}
				
				//对于非淘宝订单,需要检查唯一的订单参数
				for (String it_key : unique_string_key)
				{
					int index_unique = pair.indexOf(it_key);
					if (index_unique >= 0) {
						if (mSubjectUniqueString.length() > 0)
							mSubjectUniqueString += '-';
						mSubjectUniqueString += pair.substring(index_unique + it_key.length());
					}
				}
			}

			// Price is read for both order kinds and divided by 100 with two decimals, e.g.
			// "price=1999" becomes "19.99". If parsing fails, the raw text is kept.
			if (pair.startsWith("price=")) {
				mSubjectPrice = pair.substring("price=".length());
				try{
					if (mSubjectPrice != null && mSubjectPrice.length() > 0) {
						float fSubjectPrice = Float.parseFloat(mSubjectPrice);
						mSubjectPrice = String.format("%.2f", fSubjectPrice/100);
					}
				}catch(Exception e){   
					e.printStackTrace();   
				}   

			} else if (pair.startsWith("subject=")) {
				mSubjectName = pair.substring("subject=".length());
			}
		}
	}

	/**
	 * isTaobaoPay is stored as the text "true" or "false". mOrderNo and mTaobaoOrderNo are null
	 * for partner orders unless set later, as PayTask.payQuery does.
	 */
	public Bundle getOrderInfo() {
		Bundle retBundle = new Bundle();
		
		retBundle.putString("isTaobaoPay",  String.valueOf(mIsTaobaoPay));
		retBundle.putString("orderType", mOrderType);
		retBundle.putString("orderNo", mOrderNo);
		retBundle.putInt("orderPayType", mOrderPayType);
		retBundle.putString("taobaoOrderNo", mTaobaoOrderNo);

		retBundle.putString("partnerOrder",mOrder);
		retBundle.putString("partnerSign",mSign);

		return retBundle;
	}

	public String toString(){
		return "order: "+ mOrder +", sign:" + mSign + ", packagename:" + mPackageName + ", bundle:" + mBundle.toString();
	}

}
