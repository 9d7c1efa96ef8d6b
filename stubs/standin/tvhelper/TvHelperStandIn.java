// Stand-in for the TV helper, another program on the TV that takes the pay QR code from the pay
// screen. No helper is connected until a run's own call connects one; a run can read back the QR
// code the helper got.
package standin.tvhelper;

public class TvHelperStandIn {

    private static boolean sConnected;
    private static String sQrCode;

    public static synchronized void connect() {
        sConnected = true;
    }

    public static synchronized void disconnect() {
        sConnected = false;
    }

    public static synchronized String checkPay() {
        return sConnected ? "SUCCESS" : "NOT_CONNECTED";
    }

    public static synchronized String pay(String qrCode) {
        if (!sConnected) {
            return "NOT_CONNECTED";
        }
        sQrCode = qrCode;
        return "SUCCESS";
    }

    public static synchronized String lastQrCode() {
        return sQrCode;
    }
}
