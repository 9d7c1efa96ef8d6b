/*
 * Encodes each payment UI page as an int whose bit fields, one per range mask, identify the order
 * source, login, QR code, payment method and result, and maps those codes back to names. The
 * constructor registers one name table per range mask in mPageNameMapList, and SparseArray keeps
 * those masks in ascending numeric order. isInPage, isInRange and getPageName rely on that order
 * to tell lower ranges from higher ones. A code is matched against a table by masking it with the
 * range and comparing the result for equality with an entry, so one combined code can match one
 * entry per range.
 */
package com.yunos.tv.payment.common;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public class PageWrapper {
    private static String TAG = "PageWrapper";
    // actiity code定义，每个页面由两个16进制数来表示其编码
    // 第一个表示范围，用来区分大类，如登录，支付，查询，自主弹出应用等，每个大类定义一个特定码
    // 第二个表示具体页面的细分，如登录成功，登录失败, 注册成功，注册失败等
    // 每个activity都会弹出一个页面，因此也可以看成每个页面都需要一个唯一编号，以方便在队列中查找
    public static final int TAOBAO = 0x10000000; // 自主弹出应用
    /**
     * Equals 0x20000000, the bit just above TAOBAO. Both fall inside ORDERTYPERANGE (0x70000000),
     * so masking a code with that range yields exactly one of them.
     */
    public static final int THIRDPART = TAOBAO << 1; // 第三方调用
    public static final int LOGIN = 0x400000; // 登录大类
    public static final int LOGINQRCODE = 0x2000000; // 手机扫码授权页
    public static final int UNLOGINQRCODE = 0x1000000; // 未登录手机扫码授权页
    public static final int AUTHPAYSMS = 0x100000; // 免密支付（短信）
    public static final int AUTHPAYWALLET = 0x200000; // 免密支付（钱包)
    public static final int ORDERCHECK = 0x300000; // 订单查询
    public static final int PAYSMS = 0x40000; // 支付中（短信）
    public static final int PAYWALLET = 0x80000; // 支付中（钱包)
    public static final int OTHERQRCODE = 0x10000; // 钱包外链二维码
    public static final int PAYSUCCESS = 0x1000; // 支付成功
    public static final int PAYSUCCESS_PARENTCONTROL = 0x2000; // 支付成功且已经开启免密码支付
    public static final int PAYFAIL = 0x100; // 支付失败
    /**
     * Equals 0x300 and shares the 0x100 bit with PAYFAIL. Matching compares the masked value for
     * equality, so a code carrying 0x300 matches this entry and not PAYFAIL; the same holds for
     * 0x700 and 0x900 below.
     */
    public static final int PAYFAIL_CLIENT_ERROR = 0x100 | 0x200; // 客户端本地错误
    public static final int PAYFAILQRCODE_PAYSUCCESS = 0x100 | 0x600; // 二维码支付成功
    public static final int PAYFAILQRCODE_PAYFAIL = 0x100 | 0x800; // 二维码支付失败
    @Deprecated
    public static final int AUTHSUCCESS = 0x10;
    public static final int AUTHFAIL = 0x30; // 授权失败

    // 静默授权管理页面
    public static final int MANAGER_AUTHED = 0x1; // 管理页面，已经开通免密码支付
    public static final int MANAGER_UNAUTH_CONFIRM = 0x2; // 管理页面，免密码支付未开通
    public static final int MANAGER_UNAUTH_SUCCESS = 0x3; // 管理页面，免密码支付开通成功
    public static final int MANAGER_UNAUTH_FAILED = 0x4; // 管理页面，免密码支付开通失败
    public static final int MANAGER_UNAUTHED = 0x64; // 管理页面，免密码支付都没有开通
    public static final int MANAGER_AUTH_SMS = 0x6E; // 管理页面，免密码支付短信认证
    public static final int MANAGER_AUTH_SMS_SUCCESS = 0x6F; // 管理页面，免密码支付短信认证成功
    public static final int MANAGER_AUTH_SMS_PARENTCONTROL = 0x70; // 管理页面，需要验证免密码
    public static final int MANAGER_AUTH_SMS_PARENTCONTROL_SUCCESS = 0x72; // 管理页面，验证免密码成功
    public static final int MANAGER_AUTH_SMS_PARENTCONTROL_FAIL = 0x73; // 管理页面，验证免密码失败
    public static final int MANAGER_AUTH_SMS_FAILED = 0x71; // 管理页面，免密码支付短信认证失败
    public static final int MANAGER_AUTH_WALLET = 0x78; // 管理页面，免密码支付钱包认证
    public static final int MANAGER_AUTH_WALLET_SUCCESS = 0x79; // 管理页面，免密码支付钱包认证成功
    public static final int MANAGER_AUTH_WALLET_PARENTCONTROL = 0x7A; // 管理页面，需要验证免密码
    public static final int MANAGER_AUTH_WALLET_PARENTCONTROL_SUCCESS = 0x7C; // 管理页面，验证免密码成功
    public static final int MANAGER_AUTH_WALLET_PARENTCONTROL_FAIL = 0x7D; // 管理页面，验证免密码失败
    public static final int MANAGER_AUTH_WALLET_FAILED = 0x7B; // 管理页面，免密码支付钱包认证失败
    public static final int MANAGER_AUTH_QRCODE = 0x82; // 管理页面，免密码支付扫码认证
    public static final int MANAGER_AUTH_QRCODE_SUCCESS = 0x83; // 管理页面，免密码支付扫码认证成功
    public static final int MANAGER_AUTH_QRCODE_PARENTCONTROL = 0x84; // 管理页面，需要验证免密码
    public static final int MANAGER_AUTH_QRCODE_PARENTCONTROL_SUCCESS = 0x86; // 管理页面，验证免密码成功
    public static final int MANAGER_AUTH_QRCODE_PARENTCONTROL_FAIL = 0x87; // 管理页面，验证免密码失败
    public static final int MANAGER_AUTH_QRCODE_FAILED = 0x85; // 管理页面，免密码支付扫码认证失败
    public static final int MANAGER_AUTH_QUERY_FAILED = 0x3E9; // 免密码支付查询失败
    public static final int MANAGER_AUTH_FAILED = 0x3EA;
    public static final int MANAGER_LOG_QUERY_FAILED = 0x3E8; // 登录tbtvsdk，进行免密码支付查询失
                                                              // 败
    public static final int MANAGER_NETWORK_ERROR = 0x3EA; //无网络情况下
    public static final int MANAGER_UNLOG_USER = 0x3EB; //未登录用户
    // 以下为range
    public static final int LOGINRANGE = 0xC00000;
    /**
     * Evaluates to 0x300000, the same value as ORDERCHECK, because ORDERCHECK already holds both
     * the SMS and wallet bits. ORDERCHECK therefore matches only when both bits are set.
     */
    public static final int AUTHPAYRANGE = AUTHPAYSMS | AUTHPAYWALLET | ORDERCHECK;
    public static final int PAYRANGE = PAYSMS | PAYWALLET;
    public static final int OTHERQRCODERANGE = 0x30000;
    public static final int PAYSUCCESSRANGE = 0xF000;
    public static final int PAYFAILRANGE = 0xF00;
    @Deprecated
    public static final int AUTHRANGE = 0xF0; // 静默授权相关页面
    public static final int QRCODERANGE = 0xF000000;
    @Deprecated
    public static final int PAYFAILQRCODE = PAYFAIL | 0x400;

    public static final int AUTHSUCCESS_PARENTCONTROL = 0x20; // 授权前需要验证父控权限，但用户提供了正确密码，需要弹善意提示
    // OrderType
    public static final int ORDERTYPERANGE = 0x70000000;

    @Deprecated
    public static final int PAYSUCCESS_QRCODEAUTH = PAYSUCCESS | PAYSUCCESS_PARENTCONTROL; // 二维码授权

    static PageWrapper s_PageWrapper = null;

    /**
     * Creates the shared instance lazily on the first call. The public constructor still lets
     * callers build separate instances, and each one holds its own copy of the tables.
     */
    public static PageWrapper getInstance() {
        if (s_PageWrapper == null) {
            s_PageWrapper = new PageWrapper();
        }
        return s_PageWrapper;
    }

    /**
     * Maps each range mask to the table of page codes valid within it. Keys stay sorted ascending,
     * which the range lookups below depend on.
     */
    private SparseArray<SparseArray<String>> mPageNameMapList = new SparseArray<SparseArray<String>>();
    private SparseArray<String> mManagerPageNameMap;
    private ArrayList<Integer> mTestPageList;

    /**
     * Each table is an anonymous SparseArray subclass filled by its initializer block and then
     * registered under its range mask.
     */
    public PageWrapper() {
        SparseArray<String> l_OrderTypeMap = new SparseArray<String>() {
            {
                put(TAOBAO, "TAOBAO");
                put(THIRDPART, "THIRDPART");
            }
        };
        mPageNameMapList.put(ORDERTYPERANGE, l_OrderTypeMap); // 订单类型表

        SparseArray<String> l_LoginTypeMap = new SparseArray<String>() {
            {
                put(LOGIN, "LOGIN");
            }
        };
        mPageNameMapList.put(LOGINRANGE, l_LoginTypeMap); // 登录界面表

        SparseArray<String> l_LoginQRCodeTypeMap = new SparseArray<String>() {
            {
                put(UNLOGINQRCODE, "UNLOGINQRCODE");
                put(LOGINQRCODE, "LOGINQRCODE");
            }
        };
        mPageNameMapList.put(QRCODERANGE, l_LoginQRCodeTypeMap); // 二维码登录表

        SparseArray<String> l_AuthPayTypeMap = new SparseArray<String>() {
            {
                put(AUTHPAYSMS, "AUTHPAYSMS");
                put(AUTHPAYWALLET, "AUTHPAYWALLET");
                put(ORDERCHECK, "ORDERCHECK");
            }
        };
        mPageNameMapList.put(AUTHPAYRANGE, l_AuthPayTypeMap); // 静默授权表

        SparseArray<String> l_PayTypeMap = new SparseArray<String>() {
            {
                put(PAYSMS, "PAYSMS");
                put(PAYWALLET, "PAYWALLET");
            }
        };
        mPageNameMapList.put(PAYRANGE, l_PayTypeMap); // 支付中

        SparseArray<String> l_QRCodeMap = new SparseArray<String>() {
            {
                put(OTHERQRCODE, "OTHERQRCODE");
            }
        };
        mPageNameMapList.put(OTHERQRCODERANGE, l_QRCodeMap); // 第三方二维码表

        SparseArray<String> l_PaySuccessMap = new SparseArray<String>() {
            {
                put(PAYSUCCESS, "PAYSUCCESS");
                put(PAYSUCCESS_PARENTCONTROL, "PAYSUCCESS_PARENTCONTROL");
                put(PAYSUCCESS_QRCODEAUTH, "PAYSUCCESS_QRCODEAUTH");
            }
        };
        mPageNameMapList.put(PAYSUCCESSRANGE, l_PaySuccessMap); // 支付成功表

        SparseArray<String> l_PayFailMap = new SparseArray<String>() {
            {
                put(PAYFAIL, "PAYFAIL");
                put(PAYFAIL_CLIENT_ERROR, "PAYFAIL_CLIENT_ERROR");
                put(PAYFAILQRCODE, "PAYFAILQRCODE");
                put(PAYFAILQRCODE_PAYSUCCESS, "PAYFAILQRCODE_PAYSUCCESS");
                put(PAYFAILQRCODE_PAYFAIL, "PAYFAILQRCODE_PAYFAIL");
            }
        };
        mPageNameMapList.put(PAYFAILRANGE, l_PayFailMap); // 支付失败表

        SparseArray<String> l_AuthFailMap = new SparseArray<String>() {
            {
                put(AUTHSUCCESS, "AUTHSUCCESS");
                put(AUTHSUCCESS_PARENTCONTROL, "AUTHSUCCESS_PARENTCONTROL");
                put(AUTHFAIL, "AUTHFAIL");
            }
        };
        mPageNameMapList.put(AUTHRANGE, l_AuthFailMap); // 静默授权结果表
        // 管理页面表
        mManagerPageNameMap = new SparseArray<String>() {
            {
                put(MANAGER_AUTHED, "MANAGER_AUTHED");
                put(MANAGER_UNAUTH_CONFIRM, "MANAGER_UNAUTH_CONFIRM");
                put(MANAGER_UNAUTH_SUCCESS, "MANAGER_UNAUTH_SUCCESS");
                put(MANAGER_UNAUTH_FAILED, "MANAGER_UNAUTH_FAILED");
                put(MANAGER_UNAUTHED, "MANAGER_UNAUTHED");
                put(MANAGER_AUTH_SMS, "MANAGER_AUTH_SMS");
                put(MANAGER_AUTH_SMS_SUCCESS, "MANAGER_AUTH_SMS_SUCCESS");
                put(MANAGER_AUTH_SMS_PARENTCONTROL, "MANAGER_AUTH_SMS_PARENTCONTROL");
                put(MANAGER_AUTH_SMS_FAILED, "MANAGER_AUTH_SMS_FAILED");
                put(MANAGER_AUTH_WALLET, "MANAGER_AUTH_WALLET");
                put(MANAGER_AUTH_WALLET_SUCCESS, "MANAGER_AUTH_WALLET_SUCCESS");
                put(MANAGER_AUTH_WALLET_PARENTCONTROL, "MANAGER_AUTH_WALLET_PARENTCONTROL");
                put(MANAGER_AUTH_WALLET_FAILED, "MANAGER_AUTH_WALLET_FAILED");
                put(MANAGER_AUTH_QRCODE, "MANAGER_AUTH_QRCODE");
                put(MANAGER_AUTH_QRCODE_SUCCESS, "MANAGER_AUTH_QRCODE_SUCCESS");
                put(MANAGER_AUTH_QRCODE_PARENTCONTROL, "MANAGER_AUTH_QRCODE_PARENTCONTROL");
                put(MANAGER_AUTH_QRCODE_FAILED, "MANAGER_AUTH_QRCODE_FAILED");
                put(MANAGER_AUTH_QUERY_FAILED, "MANAGER_AUTH_QUERY_FAILED");
                put(MANAGER_NETWORK_ERROR, "MANAGER_NETWORK_ERROR");
            }
        };
    }

    /**
     * Scans the masks from smallest up for the first range whose table contains dstPage, ORing
     * every smaller mask into range_compsite along the way. The page matches when currentPage
     * masked by that range equals dstPage. With strict false it must also carry no bits from any
     * smaller range. Example: PAYSUCCESS (0x1000) is found under 0xF000 after 0xF0 and 0xF00, so
     * range_compsite is 0xFF0. Then 0x10081000 matches, but 0x10081100 fails the non-strict check
     * because 0x100 lies in 0xFF0. An unregistered dstPage leaves range at 0 and gives false.
     */
    public boolean isInPage(int currentPage, int dstPage, boolean strict) {
        boolean result = false;
        int range = 0;
        int range_compsite = 0;
        // 获取dst页面对应的range，并累计在它之前的range
        for (int i = 0; i < mPageNameMapList.size(); i++) {
            SparseArray<String> l_TempMap = mPageNameMapList.valueAt(i);
            if (l_TempMap.get(dstPage) != null) { // 找到了dst的range
                range = mPageNameMapList.keyAt(i);
                break;
            }
            range_compsite |= mPageNameMapList.keyAt(i);
        }
        // 比较当前页面是否位于dst的page或range内
        if (range != 0) {
            result = (currentPage & range) == dstPage ? true : false;
            if (!strict && result && (currentPage & range_compsite) != 0) {
                result = false;
            }
        }
        return result;
    }

    public boolean isPageEquals(int currentPage, int dstPage) {
        return (currentPage == dstPage) ? true : false;
    }

    /**
     * With isExist true, returns whether currentPage shares any bit with dstRange_comps. Otherwise
     * it also ORs every registered mask numerically smaller than dstRange_comps, and currentPage
     * must have none of those bits. Example: for PAYRANGE (0xC0000) the smaller masks are 0xF0,
     * 0xF00, 0xF000 and 0x30000, giving 0x3FFF0. So 0x10080000 is in range, and 0x10081000 is not,
     * because its 0x1000 bit lies in a smaller range.
     */
    public boolean isInRange(int currentPage, int dstRange_comps, boolean isExist) {
        boolean result = false;
        int tempResult = currentPage & dstRange_comps;
        if (isExist) {
            result = (tempResult > 0) ? true : false;
            return result;
        }
        int dstLowRangeCompos = 0;
        int dstRange = 0;
        // 获取低于此range的所有range位和
        for (int i = 0; i < mPageNameMapList.size(); i++) {
            dstRange = mPageNameMapList.keyAt(i);
            if (dstRange < dstRange_comps)
                dstLowRangeCompos |= dstRange;
        }
        // 当前页面位于此range内，且不在更低的range内
        if (tempResult > 0 && (currentPage & dstLowRangeCompos) == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Walks the ranges from largest mask to smallest and appends each entry whose key equals the
     * code masked by that range, joining the names with underscores. A table's keys are distinct,
     * so each range contributes at most one name. Example: 0x10081000 yields TAOBAO, then
     * PAYWALLET, then PAYSUCCESS, giving TAOBAO_PAYWALLET_PAYSUCCESS. A code that matches nothing
     * returns an empty string.
     */
    public String getPageName(int pageCode) {
        String pageName = "";
        for (int i = mPageNameMapList.size() - 1; i >= 0; i--) {
            int key = mPageNameMapList.keyAt(i);
            SparseArray<String> tempMap = mPageNameMapList.valueAt(i);
            for (int j = 0; j < tempMap.size(); j++) {
                int temp = tempMap.keyAt(j);
                if ((pageCode & key) == temp) {
                    if (!TextUtils.isEmpty(pageName)) {
                        pageName += "_";
                    }
                    pageName += tempMap.valueAt(j);
                }
            }
        }
        return pageName;
    }

    public String getManagerPageName(int pageManagerName) {
        // Looks up the exact code with no masking. Codes not put into the table return null.
        return mManagerPageNameMap.get(pageManagerName);
    }

    /**
     * Both test-list getters lazily create and return the same mTestPageList. Whichever runs first
     * builds it, and changes made through one are seen through the other.
     */
    public ArrayList<Integer> getActivityTestPageList() {
        if (mTestPageList == null) {
            mTestPageList = new ArrayList<Integer>(Arrays.asList(PAYFAIL_CLIENT_ERROR));
        }
        return mTestPageList;
    }

    public ArrayList<Integer> getAuthDialogTestPageList() {
        if (mTestPageList == null) {
            mTestPageList = new ArrayList<Integer>(Arrays.asList(PAYFAIL_CLIENT_ERROR));
        }
        return mTestPageList;
    }
}
