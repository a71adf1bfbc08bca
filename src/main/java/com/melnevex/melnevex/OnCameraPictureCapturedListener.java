/*
 * Callback for a captured camera picture, giving the slide index, the bitmap and the file name.
 */
package com.melnevex.melnevex;

import android.graphics.Bitmap;

public interface OnCameraPictureCapturedListener {

    public void onCameraPictureCaptured(int slideSelected, Bitmap bitmap, String fileName);
}
