// Stand-in for Google Play services' BitmapDescriptor: names a marker image (resource, bitmap, file or default hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;
    final String path;
    final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String path, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.path = path;
        this.hue = hue;
    }
}
