package com.belrino.tiger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Decodes photo bytes and rounds the corners of contact and message thumbnails.
 */
public class BitmapUtil {

    private static final float CORNER_RADIUS_IN_DIP = 5;

    /**
     * A sample size below 2 decodes at full size. Returns null for null, empty or undecodable
     * bytes.
     */
    public static Bitmap decodeBitmapFromBytes(byte[] bytes, int sampleSize) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (sampleSize > 1) {
            opts.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    /**
     * Returns a copy of the bitmap with rounded corners, or null for a null bitmap.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = CORNER_RADIUS_IN_DIP * context.getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
