// Stand-in for the payment servers: POST /router/rest, the TOP API the app reaches with an app key
// (form fields method, app_key, timestamp, session and the request's snake_case parameters;
// answer {"result": {"code", "message", "data"}} or {"errorCode", "msg", "subCode"}).
package standin.payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

class TopHandler implements HttpHandler {
    private final PayState mState;

    TopHandler(PayState state) {
        mState = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = PayServerStandIn.readForm(exchange);
        String method = p.get("method");
        mState.logRequest(method);
        PayServerStandIn.send(exchange, answer(method, p).toString());
    }

    private JsonObject answer(String method, Map<String, String> p) {
        String session = p.get("session");
        String loginId = null;
        if (session != null && session.startsWith("ac.") && session.length() > 3) {
            loginId = session.substring(3);
        }
        if (method == null) {
            return error("21", "Missing method", "isv.missing-method");
        }
        switch (method) {
            case "tvpay.auth.query":
            case "tvpay.auth.apply":
            case "tvpay.auth.cancel":
            case "tvpay.order.partnerpay":
            case "tvpay.order.pay":
            case "de.activity.deliveryaddr.get":
            case "de.activity.deliveryaddr.confirm":
                if (session == null || session.length() == 0) {
                    return error("26", "Missing session", "isv.missing-session");
                }
                if (loginId == null) {
                    return error("27", "Invalid session", "isv.invalid-session");
                }
                break;
            default:
                break;
        }
        switch (method) {
            case "tvpay.order.precreate":
                return result(mState.preCreate(p.get("data")));
            case "tvpay.auth.query":
                return result(mState.queryAuth(loginId, p.get("order_no"), p.get("out_order_no")));
            case "tvpay.auth.apply":
                return result(mState.applyAuth(loginId, p.get("biz_scene"), p.get("operate_type"), p.get("out_approve_id")));
            case "tvpay.order.generateqrcode":
                return result(mState.generateQrCode(p.get("order_no")));
            case "tvpay.auth.cancel":
                return result(mState.unAuth(loginId));
            case "tvpay.order.partnerpay":
                return result(mState.partnerPay(loginId, p.get("data")));
            case "tvpay.order.pay":
                return result(mState.pay(loginId, p.get("order_no")));
            case "tvpay.order.query":
                return result(mState.queryPayResult(p.get("order_no"), p.get("out_order_no")));
            case "tvpay.order.close":
                return result(mState.closeOrder(p.get("order_no")));
            case "tvpay.promotion.info.get":
                return result(mState.promotionInfo(p.get("subject_id"), p.get("is_tao"), p.get("ext_order_id")));
            case "tvpay.promotion.result.get":
                return result(mState.promotionResult(p.get("ext_order_id")));
            case "tvpay.accessdata.get":
                return result(mState.loginInfo(p.get("out_order_no")));
            case "de.activity.deliveryaddr.get": {
                JsonObject json = new JsonObject();
                json.add("deliveryAddressVoList", PayServerStandIn.toJson(mState.deliveryAddresses(loginId)));
                return json;
            }
            case "de.activity.deliveryaddr.confirm": {
                PayState.Reply reply = mState.updateDeliverAddress(loginId, p.get("serial_number"), p.get("address_sign"));
                return PayState.SUCCESS.equals(reply.code) ? new JsonObject() : error("15", reply.message, "isv.prize-not-exist");
            }
            case "de.activity.securitytoken.apply": {
                // no activity runs here
                JsonObject json = new JsonObject();
                json.addProperty("result", false);
                return json;
            }
            case "de.activity.info.get": {
                JsonObject json = new JsonObject();
                json.add("activities", new JsonArray());
                return json;
            }
            case "tvpay.appinfo.get":
                return appInfo(mState.appInfo(p.get("app_key")), p.get("from"));
            default:
                return error("22", "Invalid method", "isv.invalid-method");
        }
    }

    /** reply: the agentPay.htm answer for the partner the app key names, split into TOP's configs. */
    private static JsonObject appInfo(PayState.Reply reply, String packageName) {
        JsonObject appConfig = new JsonObject();
        appConfig.addProperty("showAuthCodeByDefault", reply.data.get("showAuthCodeByDefault"));
        appConfig.addProperty("askBeforeAutoLogin", reply.data.get("askBeforeAutoLogin"));
        JsonObject globalConfig = new JsonObject();
        globalConfig.addProperty("enableUploadLog", reply.data.get("enableUploadLog"));
        JsonObject data = new JsonObject();
        data.add("appConfig", appConfig);
        data.add("globalConfig", globalConfig);
        data.addProperty("partnerId", reply.data.get("partnerId"));
        data.addProperty("packageName", packageName == null ? "" : packageName);
        JsonObject result = new JsonObject();
        result.addProperty("code", PayState.SUCCESS);
        result.addProperty("message", "");
        result.add("data", data);
        JsonObject json = new JsonObject();
        json.add("result", result);
        return json;
    }

    private static JsonObject result(PayState.Reply reply) {
        JsonObject result = new JsonObject();
        result.addProperty("code", reply.code);
        result.addProperty("message", reply.message);
        result.add("data", PayServerStandIn.toJson(reply.data));
        JsonObject json = new JsonObject();
        json.add("result", result);
        return json;
    }

    private static JsonObject error(String errorCode, String msg, String subCode) {
        JsonObject json = new JsonObject();
        json.addProperty("errorCode", errorCode);
        json.addProperty("msg", msg);
        json.addProperty("subCode", subCode);
        return json;
    }
}
