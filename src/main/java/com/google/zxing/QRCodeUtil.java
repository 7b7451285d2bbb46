/*
 * Turns zxing bit matrices into Android bitmaps. creatBarcode encodes Code 128 and can add a white
 * caption strip with the text under the bars; createQRCode encodes a square QR code as UTF-8 with
 * a one-module margin. Both pass the matrix through toBitmap, which paints each set module black
 * and every other one white.
 */
package com.google.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 条形码、二维码图片生成（zxing）
 */
public class QRCodeUtil {

    /**
     * 生成 Code128 条形码，showText 为 true 时在条码下方显示码值；内容为空或无法编码时返回 null
     */
    public static Bitmap creatBarcode(Context context, String content, int width, int height, boolean showText) {
        if (content == null || content.length() == 0) {
            return null;
        }
        // The caption strip takes a fifth of the height: height 100 gives textH 20, leaving 80
        // pixels for the bars. Without text the bars fill the whole height.
        int textH = showText ? height / 5 : 0;
        try {
            // Content that cannot be encoded raises WriterException, which is caught below and
            // gives null, just as empty content does above.
            Bitmap code = toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height - textH, null));
            if (!showText) {
                return code;
            }
            Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            // The bars go at the top-left corner, and the white fill stays visible in the strip
            // beneath them.
            canvas.drawBitmap(code, 0, 0, null);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            // Text size is 70% of the strip, and the baseline sits 20% of the strip above the
            // bottom edge. For textH 20 that is size 14 drawn at y = height - 4, centred at width
            // / 2.
            paint.setTextSize(textH * 0.7f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(content, width / 2f, height - textH * 0.2f, paint);
            return out;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成正方形二维码
     */
    public static Bitmap createQRCode(String content, int size) throws WriterException {
        if (content == null || content.length() == 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        return toBitmap(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints));
    }

    /**
     * Builds a row-major ARGB array indexed y * w + x, so in a matrix 3 wide the module (1,2)
     * lands at index 7.
     */
    private static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
