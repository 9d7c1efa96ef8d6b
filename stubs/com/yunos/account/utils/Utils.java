// Stand-in for the account library's bitmap helper (outside library com.yunos.account.utils).
package com.yunos.account.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class Utils {

    /**
     * Cuts avatar to the circle inscribed in the mask bitmap's bounds (the avatar is scaled to the
     * mask's size and also keeps only the mask's opaque parts), then draws fg on top. Without a
     * mask the avatar's own size is used.
     */
    public static Bitmap maskCircleBitmap(Bitmap avatar, Bitmap mask, Bitmap fg) {
        int width = mask != null ? mask.getWidth() : avatar.getWidth();
        int height = mask != null ? mask.getHeight() : avatar.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, width, height);

        float diameter = Math.min(width, height);
        float left = (width - diameter) / 2f;
        float top = (height - diameter) / 2f;
        canvas.drawOval(new RectF(left, top, left + diameter, top + diameter), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avatar, null, dst, paint);
        if (mask != null) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, null, dst, paint);
        }
        paint.setXfermode(null);
        if (fg != null) {
            canvas.drawBitmap(fg, null, dst, paint);
        }
        return out;
    }
}
