package app.common;

import android.graphics.Bitmap;

import org.json.JSONArray;

public class BitmapClipper {
    /**
     * modelParam is [x, y, width, height] in pixels of the bitmap. The same bitmap comes back
     * when modelParam is missing, short or out of the bitmap's bounds.
     */
    public static Bitmap clip(Bitmap bitmap, JSONArray modelParam) {
        if (bitmap == null || modelParam == null || modelParam.length() < 4) {
            return bitmap;
        }
        try {
            // Any exception returns the input bitmap unchanged. That covers getInt on a
            // non-number, and createBitmap with a rectangle outside the bitmap or a width or
            // height of 0 or less.
            return Bitmap.createBitmap(bitmap, modelParam.getInt(0), modelParam.getInt(1),
                    modelParam.getInt(2), modelParam.getInt(3));
        } catch (Exception e) {
            return bitmap;
        }
    }
}
