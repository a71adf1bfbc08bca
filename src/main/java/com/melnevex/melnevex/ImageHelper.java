package com.melnevex.melnevex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Conversions for the photos, which the API sends and receives as Base64 strings.
 */
public class ImageHelper {

    /**
     * Decodes a Base64 photo string. If the bytes are not an image, the bitmap is null.
     */
    public static Bitmap stringToBitmap(String photo) {
        byte[] bitmapdata = Base64.decode(photo, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn on a new bitmap at its
     * intrinsic size (1x1 when it has none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}
