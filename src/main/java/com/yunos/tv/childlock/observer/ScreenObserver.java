/*
 * Wraps a receiver registered in code for ACTION_SCREEN_ON and ACTION_SCREEN_OFF.
 * observerScreenStateUpdate sets the listener and registers the receiver once.
 * stopScreenStateUpdate unregisters it and drops the listener. The receiver forwards each action
 * to the current listener and ignores broadcasts while none is set.
 */
package com.yunos.tv.childlock.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.yunos.tv.childlock.Global;

/**
 * Relays the screen on/off broadcasts to a listener while observing.
 */
public class ScreenObserver {
    private static final String TAG = "ScreenObserver";

    private Context mContext;

    private ScreenBroadcastReceiver mScreenReceiver = null;

    private ScreenStateUpdateListener mScreenStateUpdateListener;

    public interface ScreenStateUpdateListener {
        void onScreenOn();

        void onScreenOff();
    }

    public ScreenObserver(Context context) {
        mContext = context;
    }

    public void observerScreenStateUpdate(ScreenStateUpdateListener listener) {
        // Calling again replaces the listener but keeps the one receiver, so it is never
        // registered twice.
        mScreenStateUpdateListener = listener;
        if (mScreenReceiver == null) {
            mScreenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Android delivers these two actions only to receivers registered in code, not to
            // manifest ones, hence registerReceiver on the stored context.
            mContext.registerReceiver(mScreenReceiver, filter);
        }
    }

    /**
     * Calls after the first unregister nothing, because the receiver field is nulled.
     */
    public void stopScreenStateUpdate() {
        if (mScreenReceiver != null) {
            mContext.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        mScreenStateUpdateListener = null;
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Global.Logger.debug(TAG, "onReceive: " + action);
            // A broadcast already queued before stopScreenStateUpdate can still arrive; this check
            // drops it.
            if (mScreenStateUpdateListener == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mScreenStateUpdateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mScreenStateUpdateListener.onScreenOff();
            }
        }
    }
}
