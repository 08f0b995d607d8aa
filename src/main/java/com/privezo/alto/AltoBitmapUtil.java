package com.privezo.alto;

import android.graphics.Bitmap;

public class AltoBitmapUtil {

    /**
     * Scales the bitmap down so that its longer side is at most maxDimension, keeping the aspect
     * ratio. A bitmap already within the limit is returned as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxDimension && height <= maxDimension) return bitmap;

        float ratio = (float) maxDimension / Math.max(width, height);
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
