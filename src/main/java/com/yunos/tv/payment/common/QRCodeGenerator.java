/*
 * Encodes content with ZXing at error-correction level H, UTF-8 and a one-module margin. It turns
 * the BitMatrix into a black-on-white ARGB bitmap pixel by pixel and, if a non-empty logo is
 * given, paints it scaled into the centre.
 */
package com.yunos.tv.payment.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws QR codes with a small logo in the centre. High error correction keeps the code readable
 * under the logo.
 */
public class QRCodeGenerator {

    /** The logo's width and height as a fraction of the code's. */
    private static final float LOGO_SCALE = 0.2f;

    public static Bitmap create2DCode(String content, int widthPx, int heightPx, Bitmap logo)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        // The matrix can be larger than widthPx x heightPx when the code needs more pixels, so the
        // bitmap takes its size from the matrix.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPx, heightPx, hints);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // Row-major layout: pixel (x, y) goes to index y * width + x.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // A null or zero-sized logo leaves the bare code.
        if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
            // The logo box is 20% of each side and centred: for a 400x400 code it is 80x80 at
            // (160, 160).
            int logoWidth = (int) (width * LOGO_SCALE);
            int logoHeight = (int) (height * LOGO_SCALE);
            int left = (width - logoWidth) / 2;
            int top = (height - logoHeight) / 2;
            Canvas canvas = new Canvas(bitmap);
            // A null source rect draws the whole logo, stretched into the box whatever its aspect
            // ratio.
            canvas.drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
        }
        return bitmap;
    }
}
