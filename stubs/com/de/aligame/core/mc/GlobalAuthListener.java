// Stand-in for the TV platform core SDK's auth-listener registry (outside library
// com.de.aligame.core.mc): every registered listener hears the outcome of an authorisation.
package com.de.aligame.core.mc;

import android.util.Log;

import com.de.aligame.core.api.Listeners;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GlobalAuthListener {
    private static final String TAG = "GlobalAuthListener";

    private static final Map<String, Listeners.IAuthListener> sListeners =
            new LinkedHashMap<String, Listeners.IAuthListener>();

    /** Registers listener under key; an earlier listener under the same key stays unless replace. */
    public static synchronized void regAuthListener(String key, Listeners.IAuthListener listener,
            boolean replace) {
        if (replace || !sListeners.containsKey(key)) {
            sListeners.put(key, listener);
        }
    }

    public static void notifyAuthSuccess(int from) {
        Log.d(TAG, "auth success from " + from);
        for (Listeners.IAuthListener listener : listeners()) {
            listener.onAuthSucess(from);
        }
    }

    public static void notifyAuthCancel() {
        Log.d(TAG, "auth cancelled");
        for (Listeners.IAuthListener listener : listeners()) {
            listener.onAuthCancel();
        }
    }

    private static synchronized List<Listeners.IAuthListener> listeners() {
        return new ArrayList<Listeners.IAuthListener>(sListeners.values());
    }
}
