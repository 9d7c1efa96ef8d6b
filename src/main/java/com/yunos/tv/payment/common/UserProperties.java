/*
 * Holds the user, order and payment-flow fields that UTAnalyticsWrapper turns into hit properties,
 * all as nullable strings. An instance can be built from explicit values for the nine user and
 * order fields, from a JSON string produced by getJSONString, or from a Parcel written by
 * writeToParcel. The JSON form is keyed by field name, so its order does not matter. The Parcel
 * form depends on writeToParcel and the Parcel constructor using exactly the same field order.
 */
package com.yunos.tv.payment.common;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户属性
 */
public class UserProperties implements Parcelable {
    /**
     * The nine fields set by the first constructor. The flow markers declared further down are
     * left null by it.
     */
    public String mUserToken;
    public String mUserLoginID;
    public String mUserKp;
    public String mOrderNo;
    public String mPackageName;
    public String mOrderType;
    public String mTaobaoOrderId;
    public String mPartnerOrderId;
    public String mAliPayOrderId;

    /**
     * Leaves every flow marker, from is_login on, as null. getPageProperties turns those nulls
     * into empty strings when building hit properties.
     */
    public UserProperties(String usertoken, String userloginid, String userkp,
                          String orderno, String packagename, String ordertype, String taobaoorderid,
                          String partnerorderid, String alipayorderid) {
        mUserToken = usertoken;
        mUserLoginID = userloginid;
        mUserKp = userkp;
        mOrderNo = orderno;
        mPackageName = packagename;
        mOrderType = ordertype;
        mTaobaoOrderId = taobaoorderid;
        mPartnerOrderId = partnerorderid;
        mAliPayOrderId = alipayorderid;

    }

    /**
     * @param properties json格式的字符串
     */
    public UserProperties(String properties) {
        // Malformed JSON throws before any field is set, so every field stays null. A missing key
        // instead yields "" through getJSONString, so a field can end up null or "" depending on
        // how the input fell short.
        try {
            JSONObject jsobj = new JSONObject(properties);
            if (jsobj != null) {
                // Keys match those written by getJSONString(), so a round trip restores each
                // field. The exception is a field that was null: JSONObject.put stores no key for
                // a null value, so that field comes back as "".
                mUserToken = getJSONString(jsobj, "mUserToken");
                mUserLoginID = getJSONString(jsobj, "mUserLoginID");
                mUserKp = getJSONString(jsobj, "mUserKp");
                mOrderNo = getJSONString(jsobj, "mOrderNo");
                mPackageName = getJSONString(jsobj, "mPackageName");
                mOrderType = getJSONString(jsobj, "mOrderType");
                mTaobaoOrderId = getJSONString(jsobj, "mTaobaoOrderId");
                mPartnerOrderId = getJSONString(jsobj, "mPartnerOrderId");
                mAliPayOrderId = getJSONString(jsobj, "mAliPayOrderId");
                is_login = getJSONString(jsobj, "is_login");
                is_wallet = getJSONString(jsobj, "is_wallet");
                is_tvhelper = getJSONString(jsobj, "is_tvhelper");
                is_safelock = getJSONString(jsobj, "is_safelock");
                click_login = getJSONString(jsobj, "click_login");
                click_wallet = getJSONString(jsobj, "click_wallet");
                click_not_wallet = getJSONString(jsobj, "click_not_wallet");
                click_safelock = getJSONString(jsobj, "click_safelock");
                click_quitpay = getJSONString(jsobj, "click_quitpay");
                view_quitpay = getJSONString(jsobj, "view_quitpay");
                is_success = getJSONString(jsobj, "is_success");
                is_login_pay = getJSONString(jsobj, "is_login_pay");
                is_bigwallet = getJSONString(jsobj, "is_bigwallet");
                is_nopassword = getJSONString(jsobj, "is_nopassword");
                pay_type = getJSONString(jsobj, "pay_type");
                is_reward = getJSONString(jsobj, "is_reward");
                is_login_end = getJSONString(jsobj, "is_login_end");
                is_wallet_end = getJSONString(jsobj, "is_wallet_end");
                is_tvhelper_end = getJSONString(jsobj, "is_tvhelper_end");
                is_safelock_end = getJSONString(jsobj, "is_safelock_end");
                view_qrcode = getJSONString(jsobj, "view_qrcode");
                view_nowallet = getJSONString(jsobj, "view_nowallet");
                view_outwallet = getJSONString(jsobj, "view_outwallet");
                view_paysucc = getJSONString(jsobj, "view_paysucc");
                view_safelock = getJSONString(jsobj, "view_safelock");
                view_login = getJSONString(jsobj, "view_login");
                end_page = getJSONString(jsobj, "end_page");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for a null object or an absent key. getString turns non-string values into their
     * text, so {"is_login":true} yields "true".
     */
    private String getJSONString(JSONObject jsobj, String key) {
        try {
            return jsobj == null ? "" : jsobj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 返回用户属性信息
     *
     * @return json格式的信息
     */
    public String getJSONString() {
        JSONObject jsobj;
        try {
            // Each field is written under its Java field name, the same keys the JSON constructor
            // reads. The order of the puts does not matter because lookup is by key.
            jsobj = new JSONObject();
            jsobj.put("mUserToken", mUserToken);
            jsobj.put("mUserLoginID", mUserLoginID);
            jsobj.put("mUserKp", mUserKp);
            jsobj.put("mOrderNo", mOrderNo);
            jsobj.put("mPackageName", mPackageName);
            jsobj.put("mOrderType", mOrderType);
            jsobj.put("mTaobaoOrderId", mTaobaoOrderId);
            jsobj.put("mPartnerOrderId", mPartnerOrderId);
            jsobj.put("mAliPayOrderId", mAliPayOrderId);
            jsobj.put("is_login", is_login);
            jsobj.put("is_wallet", is_wallet);
            jsobj.put("is_tvhelper", is_tvhelper);
            jsobj.put("is_safelock", is_safelock);
            jsobj.put("click_login", click_login);
            jsobj.put("click_wallet", click_wallet);
            jsobj.put("click_not_wallet", click_not_wallet);
            jsobj.put("click_safelock", click_safelock);
            jsobj.put("click_quitpay", click_quitpay);
            jsobj.put("view_quitpay", view_quitpay);
            jsobj.put("is_success", is_success);
            jsobj.put("is_login_pay", is_login_pay);
            jsobj.put("is_bigwallet", is_bigwallet);
            jsobj.put("is_nopassword", is_nopassword);
            jsobj.put("pay_type", pay_type);
            jsobj.put("is_reward", is_reward);
            jsobj.put("is_login_end", is_login_end);
            jsobj.put("is_wallet_end", is_wallet_end);
            jsobj.put("is_tvhelper_end", is_tvhelper_end);
            jsobj.put("is_safelock_end", is_safelock_end);
            jsobj.put("view_qrcode", view_qrcode);
            jsobj.put("view_nowallet", view_nowallet);
            jsobj.put("view_outwallet", view_outwallet);
            jsobj.put("view_paysucc", view_paysucc);
            jsobj.put("view_safelock", view_safelock);
            jsobj.put("view_login", view_login);
            jsobj.put("end_page", end_page);

            return jsobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null on failure rather than an empty object, so callers must check for it.
            return null;
        }
    }

    @Override
    public String toString() {
        // Covers only the nine user and order fields plus is_login; the other flow markers are
        // left out.
        return "token:" + mUserToken + ", loginid:" + mUserLoginID + ", kp:" + mUserKp +
                ", mOrderNo:" + mOrderNo + ", mPackageName:" + mPackageName +
                ", mOrderType:" + mOrderType + ", mTaobaoOrderId:" + mTaobaoOrderId +
                ", mPartnerOrderId:" + mPartnerOrderId + ", mAliPayOrderId:" + mAliPayOrderId + ", is_login:" + is_login;
    }


    /**
     * Rebuilds instances through the Parcel constructor, which reads values in the order
     * writeToParcel wrote them.
     */
    public static final Creator<UserProperties> CREATOR = new Creator<UserProperties>() {
        @Override
        public UserProperties createFromParcel(Parcel source) {
            return new UserProperties(source);
        }

        @Override
        public UserProperties[] newArray(int size) {
            return new UserProperties[size];
        }
    };

    /**
     * Reads the strings in exactly the order writeToParcel writes them. That order puts end_page
     * before view_safelock and view_login, unlike the declaration and JSON order. A new field must
     * be added at the same position in both methods, or every later field shifts by one.
     */
    public UserProperties(Parcel in) {
        this.mUserToken = in.readString();
        this.mUserLoginID = in.readString();
        this.mUserKp = in.readString();
        this.mOrderNo = in.readString();
        this.mPackageName = in.readString();
        this.mOrderType = in.readString();
        this.mTaobaoOrderId = in.readString();
        this.mPartnerOrderId = in.readString();
        this.mAliPayOrderId = in.readString();
        this.is_login = in.readString();
        this.is_wallet = in.readString();
        this.is_tvhelper = in.readString();
        this.is_safelock = in.readString();
        this.click_login = in.readString();
        this.click_wallet = in.readString();
        this.click_not_wallet = in.readString();
        this.click_safelock = in.readString();
        this.click_quitpay = in.readString();
        this.view_quitpay = in.readString();
        this.is_success = in.readString();
        this.is_login_pay = in.readString();
        this.is_bigwallet = in.readString();
        this.is_nopassword = in.readString();
        this.pay_type = in.readString();
        this.is_reward = in.readString();
        this.is_login_end = in.readString();
        this.is_wallet_end = in.readString();
        this.is_tvhelper_end = in.readString();
        this.is_safelock_end = in.readString();
        this.view_qrcode = in.readString();
        this.view_nowallet = in.readString();
        this.view_outwallet = in.readString();
        this.view_paysucc = in.readString();
        this.end_page = in.readString();
        this.view_safelock = in.readString();
        this.view_login = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read back by the Parcel constructor. A null written by
        // writeString is read back as null, so unlike the JSON form, nulls survive the parcel.
        dest.writeString(this.mUserToken);
        dest.writeString(this.mUserLoginID);
        dest.writeString(this.mUserKp);
        dest.writeString(this.mOrderNo);
        dest.writeString(this.mPackageName);
        dest.writeString(this.mOrderType);
        dest.writeString(this.mTaobaoOrderId);
        dest.writeString(this.mPartnerOrderId);
        dest.writeString(this.mAliPayOrderId);
        dest.writeString(this.is_login);
        dest.writeString(this.is_wallet);
        dest.writeString(this.is_tvhelper);
        dest.writeString(this.is_safelock);
        dest.writeString(this.click_login);
        dest.writeString(this.click_wallet);
        dest.writeString(this.click_not_wallet);
        dest.writeString(this.click_safelock);
        dest.writeString(this.click_quitpay);
        dest.writeString(this.view_quitpay);
        dest.writeString(this.is_success);
        dest.writeString(this.is_login_pay);
        dest.writeString(this.is_bigwallet);
        dest.writeString(this.is_nopassword);
        dest.writeString(this.pay_type);
        dest.writeString(this.is_reward);
        dest.writeString(this.is_login_end);
        dest.writeString(this.is_wallet_end);
        dest.writeString(this.is_tvhelper_end);
        dest.writeString(this.is_safelock_end);
        dest.writeString(this.view_qrcode);
        dest.writeString(this.view_nowallet);
        dest.writeString(this.view_outwallet);
        dest.writeString(this.view_paysucc);
        dest.writeString(this.end_page);
        dest.writeString(this.view_safelock);
        dest.writeString(this.view_login);
    }

    /**
     * Payment-flow markers that getPageProperties copies one-to-one into the UT property map under
     * the same names. They are free-form strings, sent as given, with null or empty becoming "".
     */
    public String is_login;
    public String is_wallet;
    public String is_tvhelper;
    public String is_safelock;
    public String click_login;
    public String click_wallet;
    public String click_not_wallet;
    public String click_safelock;
    public String click_quitpay;
    public String view_quitpay;
    public String is_success;
    public String is_login_pay;
    public String is_bigwallet;
    public String is_nopassword;
    public String pay_type;
    public String is_reward;
    public String is_login_end;
    public String is_wallet_end;
    public String is_tvhelper_end;
    public String is_safelock_end;
    public String view_qrcode;
    public String view_nowallet;
    public String view_outwallet;
    public String view_paysucc;
    public String end_page;
    public String view_safelock;
    public String view_login;

}
