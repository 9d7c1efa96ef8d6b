// Stand-in for the payment servers (agentPay.htm and the TOP API): an HTTPS server on the loopback
// address, found by the app through /system/etc/alitv_pay.xml. Orders stay unpaid and accounts
// unauthorised until a test says otherwise (markPaid, authorize); promotions, delivery addresses and
// partner settings exist only as a test sets them.
package standin.payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PayServerStandIn {
    public static final String CONFIG_FILE = "/system/etc/alitv_pay.xml";
    private static final String KEYSTORE_PROPERTY = "payserver.keystore";
    private static final String STORE_PASSWORD = "changeit";
    // the app reads its config once per process, so a later server takes the earlier port if it can
    private static final String LAST_PORT_PROPERTY = "payserver.lastPort";

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private final PayState mState;
    private final String mHost;

    private PayServerStandIn(HttpsServer server, ExecutorService executor, PayState state, String host) {
        mServer = server;
        mExecutor = executor;
        mState = state;
        mHost = host;
    }

    /**
     * Starts the server on the loopback address (the port of the previous server in this JVM when
     * free, else any free port) and writes the app's server setting.
     */
    public static PayServerStandIn start() {
        try {
            HttpsServer server = bind();
            SSLContext context = sslContext();
            // builds the JDK's TLS tables now: once Robolectric puts Conscrypt first among the
            // security providers, building them at the first handshake fails
            context.createSSLEngine();
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            int port = server.getAddress().getPort();
            String host = InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
            PayState state = new PayState("https://" + host);
            server.createContext("/agentPay.htm", new AgentPayHandler(state));
            server.createContext("/router/rest", new TopHandler(state));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "payserver");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            server.start();
            System.setProperty(LAST_PORT_PROPERTY, String.valueOf(port));
            writeConfig(host);
            return new PayServerStandIn(server, executor, state, host);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** "address:port", as written to the app's setting. */
    public String getHost() {
        return mHost;
    }

    /** Pays the order with this order number, out order number, partner order number or "partner-partnerOrderNo"; false when there is no such open order. */
    public boolean markPaid(String orderKey) {
        return mState.markPaid(orderKey, null);
    }

    /** As markPaid(orderKey), paid from the phone of the account payerLoginId, which getLoginInfoByOrder then names. */
    public boolean markPaid(String orderKey, String payerLoginId) {
        return mState.markPaid(orderKey, payerLoginId);
    }

    /** Adds a promotion (prize type "1" text or "2" delivered) for a partner order's subject_id or a Taobao order's orderNo. */
    public void addPromotion(String subjectIdOrOrderNo, String type, String name, String fullDesc) {
        mState.addPromotion(subjectIdOrOrderNo, type, name, fullDesc);
    }

    /** Gives the account one more delivery address; returns its address sign. */
    public String addDeliveryAddress(String loginId, String name, String phoneNumber, String concreteAddress,
            String province, String city, String area) {
        return mState.addDeliveryAddress(loginId, name, phoneNumber, concreteAddress, province, city, area);
    }

    /** The sign of the address confirmed for the prize of this order, or null. */
    public String chosenAddress(String orderKey) {
        return mState.chosenAddress(orderKey);
    }

    /** The partner's settings that getAppInfo answers (both false until set). */
    public void setPartnerSettings(String partner, boolean showAuthCodeByDefault, boolean askBeforeAutoLogin) {
        mState.setPartnerSettings(partner, showAuthCodeByDefault, askBeforeAutoLogin);
    }

    /**
     * Gives the account no-password pay up to limitAmount (yuan, numeric text; negative = no limit;
     * null = the answer carries none).
     */
    public void authorize(String loginId, String limitAmount) {
        mState.authorize(loginId, limitAmount);
    }

    public boolean isAuthorized(String loginId) {
        return mState.isAuthorized(loginId);
    }

    public boolean isPaid(String orderKey) {
        return mState.isPaid(orderKey);
    }

    public boolean isClosed(String orderKey) {
        return mState.isClosed(orderKey);
    }

    /** The text of the last pay QR code handed out, or null. */
    public String lastPayQrCode() {
        return mState.lastPayQrCode();
    }

    /** The text of the last authorisation QR code handed out, or null. */
    public String lastAuthQrCode() {
        return mState.lastAuthQrCode();
    }

    /** The method names received so far (agentPay.htm and TOP), in order. */
    public List<String> requests() {
        return mState.requests();
    }

    private static HttpsServer bind() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String last = System.getProperty(LAST_PORT_PROPERTY);
        if (last != null) {
            try {
                return HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(last)), 0);
            } catch (BindException e) {
                // taken: any free port
            }
        }
        return HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty(KEYSTORE_PROPERTY, "target/payserver.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void writeConfig(String host) throws IOException {
        File file = new File(CONFIG_FILE);
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            out.write("<alitv_pay>\n");
            out.write("    <ServerInfo host=\"" + host + "\" topUrl=\"https://" + host + "/router/rest\"/>\n");
            out.write("</alitv_pay>\n");
        }
    }

    /** The form fields of a request: its query string and its url-encoded body. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), fields);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                body.write(buff, 0, len);
            }
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), fields);
        return fields;
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JsonArray toJson(List<Map<String, String>> list) {
        JsonArray array = new JsonArray();
        for (Map<String, String> values : list) {
            array.add(toJson(values));
        }
        return array;
    }

    static JsonObject toJson(Map<String, String> values) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }
}
