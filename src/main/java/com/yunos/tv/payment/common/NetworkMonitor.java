/*
 * Broadcast receiver that reports connectivity changes to a listener. On each connectivity-change
 * broadcast it reads the active network and passes its connected state on, or false when there is
 * no active network. Other actions are ignored, and so is the broadcast when no listener was
 * given.
 */
package com.yunos.tv.payment.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor extends BroadcastReceiver {
    private static final String TAG = "NetworkMonitor";

    public static final String NETWORK_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    private INetworkCtrListener iNetworkCtrListener = null;

    public NetworkMonitor(INetworkCtrListener iNetworkCtrListener) {
        this.iNetworkCtrListener = iNetworkCtrListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        APPLog.d(TAG, "NetworkMonitor onReceive: " + intent.getAction());
        if (NETWORK_ACTION.equals(intent.getAction())) {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != iNetworkCtrListener) {
                // A null active network means nothing is connected, so the else branch reports
                // false.
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (null != info) {
                    APPLog.d(TAG, "NetworkMonitor connected: " + info.isConnected());
                    iNetworkCtrListener.setNetworkConnectedStatus(info.isConnected());
                }else{
                    iNetworkCtrListener.setNetworkConnectedStatus(false);
                }
            }
        }
    }

    public interface INetworkCtrListener {
        void setNetworkConnectedStatus(final boolean networkStatus);
    }
}
