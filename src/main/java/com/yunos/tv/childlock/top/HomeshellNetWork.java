/*
 * Image view that shows the current network state as a wired, Wi-Fi or no-network icon.
 * updateNetStatus runs once on attach, so the icon is right before any broadcast arrives. While
 * the view is attached, RSSI and connectivity broadcasts trigger updateNetStatus again. The
 * receiver registered in onAttachedToWindow is unregistered in onDetachedFromWindow, so the two
 * calls must stay paired.
 */
package com.yunos.tv.childlock.top;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.aliyun.base.dmode.net.NetworkManager;
import com.yunos.tv.childlock.R;

public class HomeshellNetWork extends ImageView {
    public static final String TAG = "HomeshellNetWork";
    /**
     * One instance per view is reused across attach and detach cycles, so the receiver that gets
     * unregistered is the same one that was registered.
     */
    private BroadcastReceiver wifiIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetStatus();
        }
    };

    public HomeshellNetWork(Context context) {
        super(context);
    }

    public HomeshellNetWork(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks availability first and then network type. Only the Wi-Fi branch also sets an image
     * level, derived from signal strength.
     */
    protected void updateNetStatus() {
        Context context = getContext();
        Log.d(TAG, "isNetworkAvailable:" + NetworkManager.isNetworkAvailable(context));
        if (NetworkManager.isNetworkAvailable(context)) {
            // 判断设备是wifi网还是有线网
            if (NetworkManager.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager)context
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    int wifi_state = wifiManager.getWifiState();
                    int rssi = ((WifiManager)getContext()
                            .getSystemService(Context.WIFI_SERVICE))

                            .getConnectionInfo()
                            .getRssi();
                    // getRssi reports dBm as a negative number, so the absolute value is taken and
                    // capped at 100; for example, -65 dBm gives level 65 and -110 gives 100.
                    rssi = Math.abs(rssi);
                    if (rssi > 100) {
                        rssi = 100;
                    }
                    Log.d(TAG, "wifi_state:" + wifi_state);
                    // Each Wi-Fi adapter state maps to a drawable. The enabling and unknown states
                    // get their own icons, and any unlisted state falls back to the disabled icon
                    // with no level set.
                    switch (wifi_state) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            setImageResource(R.drawable.wifi_display);
                            setImageLevel(rssi);
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            setImageResource(R.drawable.wifi_display);
                            setImageLevel(rssi);
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            setImageResource(R.drawable.tui_ic_wlan_normal_childlock);
                            setImageLevel(rssi);
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            setImageResource(R.drawable.wifi_display);
                            setImageLevel(rssi);
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            setImageResource(R.drawable.tui_ic_wlanexception_normal_childlock);
                            setImageLevel(rssi);
                            break;
                        default:
                            setImageResource(R.drawable.tui_ic_wlandisable_normal_childlock);
                            break;
                    }
                }
            } else {
                // The network is available but not over Wi-Fi, which this view shows as Ethernet.
                setImageResource(R.drawable.tui_ic_ethernet_normal_childlock);
            }
        } else {
            setImageResource(R.drawable.tui_ic_wlandisable_normal_childlock);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow");
        updateNetStatus();
        // Signal changes and network up, down or type switches all redraw the icon.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(wifiIntentReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        if (wifiIntentReceiver != null) {
            // Stops broadcasts reaching a view that is no longer shown and drops the context's
            // hold on the receiver.
            getContext().unregisterReceiver(wifiIntentReceiver);
        }
        super.onDetachedFromWindow();
    }
}
