// Stand-in for the payment servers: POST /agentPay.htm, the protocol of the app's HTTPS client
// (form field reqData = JSON {"method", "params"}; answer JSON {"code", "message", "data"}).
package standin.payserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Decodes the JSON in the reqData form field, logs its method (even a null or unknown one) and
 * answers from the shared in-memory PayState with a code/message/data object.
 */
class AgentPayHandler implements HttpHandler {
    private final PayState mState;

    AgentPayHandler(PayState state) {
        mState = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reqData = PayServerStandIn.readForm(exchange).get("reqData");
        JsonObject request = reqData == null ? new JsonObject() : JsonParser.parseString(reqData).getAsJsonObject();
        String method = text(request, "method");
        JsonObject params = request.has("params") && request.get("params").isJsonObject()
                ? request.getAsJsonObject("params") : new JsonObject();
        mState.logRequest(method);
        PayServerStandIn.send(exchange, answer(method, params).toString());
    }

    private JsonObject answer(String method, JsonObject p) {
        String loginId = loginId(text(p, "token"));
        // Handled here because its data is an array, which a Reply's text map cannot hold; only
        // the case without a valid token reaches the getDeliverAddress branch in reply.
        if ("getDeliverAddress".equals(method) && loginId != null) {
            JsonObject json = toJson(new PayState.Reply(PayState.SUCCESS, ""));
            json.add("data", PayServerStandIn.toJson(mState.deliveryAddresses(loginId)));
            return json;
        }
        return toJson(reply(method, p));
    }

    private PayState.Reply reply(String method, JsonObject p) {
        String loginId = loginId(text(p, "token"));
        if (method == null) {
            return new PayState.Reply("ILLEGAL_ARGUMENT", "缺少 method");
        }
        switch (method) {
            case "queryAuth":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.queryAuth(loginId, text(p, "orderNo"), text(p, "outOrderNo"));
            case "applyAuth":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.applyAuth(loginId, text(p, "bizScene"), text(p, "operateType"), text(p, "outApproveId"));
            case "unAuth":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.unAuth(loginId);
            case "preCreate":
                return mState.preCreate(text(p, "data"));
            case "generateQrCode":
                return mState.generateQrCode(text(p, "orderNo"));
            case "partnerPay":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.partnerPay(loginId, text(p, "data"));
            case "pay":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.pay(loginId, text(p, "orderNo"));
            case "queryPayResult":
                return mState.queryPayResult(text(p, "orderNo"), text(p, "outOrderNo"));
            case "closeOrder":
                return mState.closeOrder(text(p, "orderNo"));
            case "getPromotionInfo":
                return mState.promotionInfo(text(p, "subjectId"), text(p, "isTao"), text(p, "extOrderId"));
            case "getPromotionResult":
                return mState.promotionResult(text(p, "extOrderId"));
            case "getDeliverAddress":
                return tokenError();
            case "updateDeliverAddress":
                if (loginId == null) {
                    return tokenError();
                }
                return mState.updateDeliverAddress(loginId, text(p, "serialNumber"), text(p, "addressSign"));
            case "getLoginInfoByOrder":
                return mState.loginInfo(text(p, "outOrderNo"));
            case "getAppInfo":
                return mState.appInfo(text(p, "partner"));
            default:
                return new PayState.Reply("ILLEGAL_SERVICE", "不支持的接口: " + method);
        }
    }

    private static PayState.Reply tokenError() {
        return new PayState.Reply("TOKEN_ERROR", "请先登录");
    }

    /** The account a token names: the app's token is "tk." + login id. */
    static String loginId(String token) {
        if (token == null || !token.startsWith("tk.") || token.length() == 3) {
            return null;
        }
        return token.substring(3);
    }

    private static JsonObject toJson(PayState.Reply reply) {
        JsonObject json = new JsonObject();
        json.addProperty("code", reply.code);
        json.addProperty("message", reply.message);
        json.add("data", PayServerStandIn.toJson(reply.data));
        return json;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
