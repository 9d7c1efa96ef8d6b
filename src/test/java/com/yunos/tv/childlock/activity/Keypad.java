package com.yunos.tv.childlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import com.yunos.tv.childlock.R;
import com.yunos.tv.childlock.view.KeyGridView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test helper: drives the keypad with the remote's D-pad, and waits for background work. */
final class Keypad {
    /** Keys in grid order: c = clear, d = delete. */
    private static final String KEYS = "123456789c0d";

    static void type(Activity activity, String keys) {
        for (char c : keys.toCharArray()) {
            press(activity, KEYS.indexOf(c));
        }
    }

    private static void press(Activity activity, int target) {
        KeyGridView grid = (KeyGridView) activity.findViewById(R.id.ime_grid);
        for (int i = 0; i < 4 && grid.getSelectedItemPosition() / 3 != target / 3; i++) {
            key(activity, grid.getSelectedItemPosition() < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        for (int i = 0; i < 3 && grid.getSelectedItemPosition() != target; i++) {
            key(activity, grid.getSelectedItemPosition() < target ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
        }
        assertEquals(target, grid.getSelectedItemPosition());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** A remote key press, through the window's input stages (focus moves on unhandled arrows). */
    static void key(Activity activity, int code) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        if (!activity.hasWindowFocus()) {
            root.windowFocusChanged(true); // the screen in front has the window focus, as on the TV
            shadowOf(Looper.getMainLooper()).idle();
        }
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    static void waitUntil(BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("still waiting after 10 s", i < 200);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent waitForStarted() {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }
}
