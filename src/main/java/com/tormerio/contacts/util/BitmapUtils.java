package com.tormerio.contacts.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * 
     * @param bitmapPixels The original pixels of original bitmap
     * @param desiredPixels The desired pixels of bitmap
     * 
     * @return inSampleSize for decode with setting correct inSampleSize
     */
    public static int calculateInSampleSize(int bitmapPixels, int desiredPixels) {
        // A size of 1 means no downsampling; it is returned whenever either input is below 1.
        int inSampleSize = 1;
        if (desiredPixels < 1 || bitmapPixels < 1) {
            return inSampleSize;
        }
        // Halves while half the count still reaches 80% of the target. Example: 1000 and 200 give
        // 500 (2), then 250 (4); 125 is below 160, so the result is 4.
        while (bitmapPixels >> 1 >= desiredPixels * 0.8f) {
            bitmapPixels >>= 1;
            inSampleSize <<= 1;
        }
        return inSampleSize;
    }

    /**
     * Get Min(width, height) of a byte[image]
     * @param data  Source data
     * @return min(width, height)
     */
    public static int getMinDimension(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image header, so no pixel memory is allocated; undecodable data leaves
        // both dimensions at -1.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return Math.min(opts.outWidth, opts.outHeight);
    }

    public static Bitmap decodeSampledBitmap(byte[] data, int inSampleSize) {
        // With null options the data decodes at full size, which covers every inSampleSize of 1 or
        // less.
        BitmapFactory.Options opts = null;
        if (inSampleSize > 1) {
            opts = new BitmapFactory.Options();
            opts.inSampleSize = inSampleSize;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
    
}
