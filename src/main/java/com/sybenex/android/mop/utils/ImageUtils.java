package com.sybenex.android.mop.utils;

import android.graphics.BitmapFactory;

/**
 * Image helpers.
 */
public class ImageUtils {
    /**
     * The largest power of two to sample the decoded bounds by that keeps both sides at least the
     * size asked for; 1 for a size of 0 or less.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int inSampleSize = 1;
        if (reqSize <= 0) {
            return inSampleSize;
        }
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqSize && halfHeight / inSampleSize >= reqSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
