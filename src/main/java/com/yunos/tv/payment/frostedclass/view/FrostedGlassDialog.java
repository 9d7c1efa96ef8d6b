/*
 * Gives a dialog a full-screen window whose background is the owning activity's screen drawn at a
 * reduced size and tinted, so stretching it back over the window blurs and darkens it. onStart
 * builds this background each time the dialog starts, through captureBehind; when no activity or
 * laid-out view is at hand, it falls back to the plain tint.
 */
package com.yunos.tv.payment.frostedclass.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A full-screen dialog without a title, drawn over a frosted (blurred and darkened) copy of the
 * screen of the activity behind it.
 */
public class FrostedGlassDialog extends Dialog {

    /** The screen copy is shrunk by this factor and stretched back, which blurs it. */
    private static final int BLUR_SCALE = 8;
    /**
     * Drawn over the shrunk copy to darken it, and used alone as the background when no copy can
     * be made.
     */
    private static final int FROST_COLOR = 0x99000000;

    /**
     * Kept so captureBehind can use the constructor context as the activity when no owner activity
     * has been set.
     */
    private final Context mBaseContext;

    public FrostedGlassDialog(Context context) {
        super(context);
        mBaseContext = context;
        // Window features must be requested before the dialog's content is set, so this call has
        // to stay in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        Bitmap frosted = captureBehind();
        if (frosted != null) {
            window.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), frosted));
        } else {
            window.setBackgroundDrawable(new ColorDrawable(FROST_COLOR));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private Bitmap captureBehind() {
        Activity activity = getOwnerActivity();
        if (activity == null && mBaseContext instanceof Activity) {
            activity = (Activity) mBaseContext;
        }
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View decor = activity.getWindow().getDecorView();
        // Example: a 1920×1080 decor view gives a 240×135 bitmap; a side under 8 pixels, or a view
        // not yet laid out, gives 0 and the tint fallback.
        int width = decor.getWidth() / BLUR_SCALE;
        int height = decor.getHeight() / BLUR_SCALE;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        // The canvas is scaled by the same factor so the whole decor view fits into the small
        // bitmap.
        canvas.scale(1f / BLUR_SCALE, 1f / BLUR_SCALE);
        decor.draw(canvas);
        canvas.drawColor(FROST_COLOR);
        return small;
    }
}
