// Stand-in for the payment servers (agentPay.htm and the TOP API): the orders and no-password
// authorisations they keep, in memory, and the answers computed from them. Both protocols call in here.
package standin.payserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps orders, authorisations, promotions, addresses and partner settings only in memory for one
 * server's life. The methods that touch this state are synchronized because the server's executor
 * threads and the test thread call in at the same time. Orders are created on first sight by
 * preCreate, partnerPay, generateQrCode or pay. They become paid only through markPaid or an
 * authorised charge.
 */
class PayState {
    static final String SUCCESS = "SUCCESS";

    /** One answer: code, message and the data fields (all text). */
    static class Reply {
        final String code;
        final String message;
        final Map<String, String> data = new LinkedHashMap<String, String>();

        Reply(String code, String message) {
            this.code = code;
            this.message = message;
        }

        Reply put(String key, String value) {
            data.put(key, value);
            return this;
        }
    }

    static class Order {
        String orderNo;
        String outOrderNo;
        String partner;
        String partnerOrderNo;
        String subjectId;
        String payer;
        /**
         * -1 means no price was given. fundMoney is then empty, and withinLimit lets any account
         * with a numeric limit pay the order; e.g. 1999 gives "19.99".
         */
        long amountCents = -1;
        boolean paid;
        boolean closed;

        String fundMoney() {
            return amountCents < 0 ? "" : String.format(Locale.ROOT, "%.2f", amountCents / 100.0);
        }
    }

    private final String mBaseUrl;
    private final List<Order> mOrders = new ArrayList<Order>();
    // login id -> no-password limit (yuan, text)
    private final Map<String, String> mAuthorisations = new HashMap<String, String>();
    private final List<String> mRequests = new ArrayList<String>();
    // a partner order's subject_id or a Taobao order's orderNo -> {type, name, fullDesc}
    private final Map<String, String[]> mPromotions = new HashMap<String, String[]>();
    private final Map<String, List<Map<String, String>>> mAddresses = new HashMap<String, List<Map<String, String>>>();
    // prize serial number -> the address sign chosen for it
    private final Map<String, String> mChosenAddresses = new HashMap<String, String>();
    // partner -> {showAuthCodeByDefault, askBeforeAutoLogin}
    private final Map<String, String[]> mPartnerSettings = new HashMap<String, String[]>();
    private int mSeq;
    private String mLastPayQrCode;
    private String mLastAuthQrCode;

    PayState(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    // ---- for tests -------------------------------------------------------------------------

    synchronized boolean markPaid(String key, String payer) {
        Order order = find(key);
        if (order == null || order.closed) {
            return false;
        }
        order.paid = true;
        order.payer = payer;
        return true;
    }

    synchronized void addPromotion(String key, String type, String name, String fullDesc) {
        mPromotions.put(key, new String[] {type, name, fullDesc});
    }

    synchronized String addDeliveryAddress(String loginId, String name, String phoneNumber, String concreteAddress,
            String province, String city, String area) {
        List<Map<String, String>> addresses = mAddresses.computeIfAbsent(loginId, k -> new ArrayList<Map<String, String>>());
        Map<String, String> address = new LinkedHashMap<String, String>();
        address.put("name", name);
        address.put("phoneNumber", phoneNumber);
        address.put("concreteAddress", concreteAddress);
        address.put("province", province);
        address.put("city", city);
        address.put("area", area);
        // Signs count up per account from 0, so login id u1's first address is "u1#0". Addresses
        // are never removed, so signs don't repeat.
        address.put("addressSign", loginId + "#" + addresses.size());
        addresses.add(address);
        return address.get("addressSign");
    }

    synchronized String chosenAddress(String key) {
        Order order = find(key);
        return order == null ? null : mChosenAddresses.get(serialNumber(order));
    }

    synchronized void setPartnerSettings(String partner, boolean showAuthCodeByDefault, boolean askBeforeAutoLogin) {
        mPartnerSettings.put(partner, new String[] {"" + showAuthCodeByDefault, "" + askBeforeAutoLogin});
    }

    synchronized void authorize(String loginId, String limitAmount) {
        mAuthorisations.put(loginId, limitAmount);
    }

    synchronized boolean isAuthorized(String loginId) {
        return mAuthorisations.containsKey(loginId);
    }

    synchronized boolean isPaid(String key) {
        Order order = find(key);
        return order != null && order.paid;
    }

    synchronized boolean isClosed(String key) {
        Order order = find(key);
        return order != null && order.closed;
    }

    synchronized String lastPayQrCode() {
        return mLastPayQrCode;
    }

    synchronized String lastAuthQrCode() {
        return mLastAuthQrCode;
    }

    synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    synchronized void logRequest(String method) {
        mRequests.add(method);
    }

    // ---- authorisation ---------------------------------------------------------------------

    synchronized Reply queryAuth(String loginId, String orderNo, String outOrderNo) {
        String limitAmount = mAuthorisations.get(loginId);
        if (mAuthorisations.containsKey(loginId)) {
            return new Reply(SUCCESS, "已开通免密支付")
                    .put("status", "COMPLATE_AUTH")
                    .put("alipayAccount", loginId)
                    .put("limitAmount", limitAmount);
        }
        Order order = find(orderNo, outOrderNo);
        if (order != null && order.paid) {
            return new Reply(SUCCESS, "支付成功")
                    .put("status", "PAYMENT_SUCCESS")
                    .put("fundMoney", order.fundMoney());
        }
        return new Reply(SUCCESS, "未开通免密支付").put("status", "NOT_AUTHED").put("alipayAccount", loginId);
    }

    synchronized Reply applyAuth(String loginId, String bizScene, String operateType, String outApproveId) {
        if (mAuthorisations.containsKey(loginId)) {
            return new Reply("ACCOUNT_IS_SIGNED_ALREADY", "已开通免密支付");
        }
        if ("qrcode".equals(operateType)) {
            mLastAuthQrCode = mBaseUrl + "/qr/auth?account=" + loginId + "&scene=" + nonNull(bizScene)
                    + "&approveId=" + nonNull(outApproveId);
            return new Reply(SUCCESS, "").put("qrCode", mLastAuthQrCode);
        }
        return new Reply(SUCCESS, "请在手机钱包上确认开通").put("authMode", "WALLET");
    }

    synchronized Reply unAuth(String loginId) {
        if (!mAuthorisations.containsKey(loginId)) {
            return new Reply("NOT_SIGNED", "未开通免密支付");
        }
        mAuthorisations.remove(loginId);
        return new Reply(SUCCESS, "已关闭免密支付");
    }

    // ---- orders ----------------------------------------------------------------------------

    synchronized Reply preCreate(String data) {
        Order order = partnerOrder(data);
        if (order == null) {
            return new Reply("PARTNER_ORDER_CREATE_FAIL", "订单信息不完整");
        }
        if (order.closed) {
            return new Reply("PARTNER_ORDER_CREATE_FAIL", "订单已关闭");
        }
        return new Reply(SUCCESS, "").put("qrCode", payQrCode(order)).put("outOrderNo", order.outOrderNo);
    }

    synchronized Reply generateQrCode(String orderNo) {
        if (isEmpty(orderNo)) {
            return new Reply("PAY_PARAM_ERROR", "缺少订单号");
        }
        Order order = taobaoOrder(orderNo);
        if (order.closed) {
            return new Reply("ORDER_INVALID_ERROR", "订单已关闭");
        }
        return new Reply(SUCCESS, "").put("qrCode", payQrCode(order));
    }

    synchronized Reply partnerPay(String loginId, String data) {
        Order order = partnerOrder(data);
        if (order == null) {
            return new Reply("PARTNER_ORDER_CREATE_FAIL", "订单信息不完整");
        }
        return charge(order, loginId);
    }

    synchronized Reply pay(String loginId, String orderNo) {
        if (isEmpty(orderNo)) {
            return new Reply("PAY_PARAM_ERROR", "缺少订单号");
        }
        return charge(taobaoOrder(orderNo), loginId);
    }

    synchronized Reply queryPayResult(String orderNo, String outOrderNo) {
        Order order = find(orderNo, outOrderNo);
        if (order == null) {
            return new Reply(SUCCESS, "未下单").put("status", "INIT");
        }
        if (order.paid) {
            return new Reply(SUCCESS, "支付成功").put("status", "PAYMENT_SUCCESS")
                    .put("orderNo", order.orderNo).put("fundMoney", order.fundMoney());
        }
        if (order.closed) {
            return new Reply(SUCCESS, "交易已关闭").put("status", "BIZ_CLOSED").put("orderNo", order.orderNo);
        }
        return new Reply(SUCCESS, "等待付款").put("status", "WAIT_BUYER_PAY").put("orderNo", order.orderNo);
    }

    synchronized Reply closeOrder(String orderNo) {
        Order order = find(orderNo);
        if (order == null) {
            return new Reply("ORDER_INVALID_ERROR", "订单不存在");
        }
        if (order.paid) {
            return new Reply("ORDER_INVALID_ERROR", "订单已支付");
        }
        order.closed = true;
        return new Reply(SUCCESS, "订单已关闭");
    }

    // ---- promotions, the payer's login, partner settings -----------------------------------

    synchronized Reply promotionInfo(String subjectId, String isTao, String extOrderId) {
        // Taobao orders ("true") are looked up by extOrderId and partner orders by subject_id,
        // matching the keys that prize() uses.
        String[] prize = mPromotions.get("true".equals(isTao) ? extOrderId : subjectId);
        return new Reply(SUCCESS, "").put("hasPromotionEvent", "" + (prize != null)).put("hint", prize == null ? "" : prize[1]);
    }

    synchronized Reply promotionResult(String extOrderId) {
        Order order = find(extOrderId);
        String[] prize = order == null ? null : prize(order);
        if (prize == null) {
            return new Reply(SUCCESS, "").put("status", "3");
        }
        if (!order.paid) {
            return new Reply(SUCCESS, "").put("status", "0");
        }
        return new Reply(SUCCESS, "").put("status", "2").put("serialNumber", serialNumber(order))
                .put("type", prize[0]).put("name", prize[1]).put("fullDesc", prize[2]);
    }

    synchronized List<Map<String, String>> deliveryAddresses(String loginId) {
        List<Map<String, String>> addresses = mAddresses.get(loginId);
        return addresses == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(addresses);
    }

    synchronized Reply updateDeliverAddress(String loginId, String serialNumber, String addressSign) {
        for (Order order : mOrders) {
            if (order.paid && prize(order) != null && serialNumber(order).equals(serialNumber)) {
                for (Map<String, String> address : deliveryAddresses(loginId)) {
                    if (address.get("addressSign").equals(addressSign)) {
                        mChosenAddresses.put(serialNumber, addressSign);
                        return new Reply(SUCCESS, "");
                    }
                }
                return new Reply("ILLEGAL_ARGUMENT", "没有这个收货地址");
            }
        }
        return new Reply("ILLEGAL_ARGUMENT", "没有待领取的奖品");
    }

    synchronized Reply loginInfo(String outOrderNo) {
        Order order = find(outOrderNo);
        if (order == null || !order.paid || order.payer == null) {
            return new Reply(SUCCESS, "").put("hasLoginInfo", "false");
        }
        JsonObject accessData = new JsonObject();
        accessData.addProperty("loginId", order.payer);
        return new Reply(SUCCESS, "").put("hasLoginInfo", "true").put("accessData", accessData.toString());
    }

    synchronized Reply appInfo(String partner) {
        String[] settings = mPartnerSettings.getOrDefault(partner, new String[] {"false", "false"});
        return new Reply(SUCCESS, "").put("partnerId", nonNull(partner)).put("showAuthCodeByDefault", settings[0])
                .put("askBeforeAutoLogin", settings[1]).put("enableUploadLog", "false");
    }

    private String[] prize(Order order) {
        return mPromotions.get(order.partner == null ? order.orderNo : order.subjectId);
    }

    private static String serialNumber(Order order) {
        return "SN" + order.orderNo;
    }

    private Reply charge(Order order, String loginId) {
        if (order.closed) {
            return new Reply("ORDER_INVALID_ERROR", "订单已关闭").put("orderNo", order.orderNo);
        }
        // An order that is already paid is answered as paid again without checking the limit. An
        // unpaid one is paid at once only when the account's limit covers it; otherwise the
        // wallet-confirmation answer comes back and the order stays open for markPaid.
        if (!order.paid && withinLimit(mAuthorisations.get(loginId), order)) {
            order.paid = true;
        }
        if (order.paid) {
            return new Reply(SUCCESS, "支付成功").put("payCode", "PAYMENT_SUCCESS").put("payMode", "NOPWD")
                    .put("orderNo", order.orderNo).put("fundMoney", order.fundMoney());
        }
        return new Reply(SUCCESS, "请在手机钱包上确认付款").put("payCode", "WAIT_USER_CONFIRM")
                .put("payMode", "WALLET").put("orderNo", order.orderNo);
    }

    private static boolean withinLimit(String limitAmount, Order order) {
        if (limitAmount == null) {
            return false;
        }
        double limit;
        try {
            limit = Double.parseDouble(limitAmount);
        } catch (Exception e) {
            return false;
        }
        // a negative limit is no limit
        return limit < 0 || order.amountCents < 0 || order.amountCents / 100.0 <= limit;
    }

    private String payQrCode(Order order) {
        mLastPayQrCode = mBaseUrl + "/qr/pay?orderNo=" + order.orderNo;
        return mLastPayQrCode;
    }

    /** The partner order named by an "a=b&c=d" order string; made on first sight. */
    private Order partnerOrder(String data) {
        Map<String, String> fields = new HashMap<String, String>();
        if (data != null) {
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        String partner = fields.get("partner");
        String partnerOrderNo = fields.get("partner_order_no");
        if (isEmpty(partner) || isEmpty(partnerOrderNo)) {
            return null;
        }
        for (Order order : mOrders) {
            if (partner.equals(order.partner) && partnerOrderNo.equals(order.partnerOrderNo)) {
                return order;
            }
        }
        Order order = newOrder();
        order.partner = partner;
        order.partnerOrderNo = partnerOrderNo;
        order.subjectId = fields.get("subject_id");
        try {
            order.amountCents = Long.parseLong(fields.get("price"));
        } catch (Exception e) {
            order.amountCents = -1;
        }
        // The first partner order is TVP00000001, with out order number OUTTVP00000001. The price
        // field is read as cents.
        order.outOrderNo = "OUT" + order.orderNo;
        return order;
    }

    /** The order with this pay-centre number; an unknown one is a Taobao order seen for the first time. */
    private Order taobaoOrder(String orderNo) {
        Order order = find(orderNo);
        if (order == null) {
            order = new Order();
            order.orderNo = orderNo;
            mOrders.add(order);
        }
        return order;
    }

    private Order newOrder() {
        Order order = new Order();
        order.orderNo = String.format("TVP%08d", ++mSeq);
        mOrders.add(order);
        return order;
    }

    /** Finds an order by its number, out order number, partner order number or "partner-partnerOrderNo". */
    private Order find(String... keys) {
        for (String key : keys) {
            if (isEmpty(key)) {
                continue;
            }
            for (Order order : mOrders) {
                // The first key with a match wins, and orders are searched in creation order, so a
                // key shared by two orders finds the older one.
                if (key.equals(order.orderNo) || key.equals(order.outOrderNo)
                        || key.equals(order.partnerOrderNo) || key.equals(order.partner + "-" + order.partnerOrderNo)) {
                    return order;
                }
            }
        }
        return null;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
