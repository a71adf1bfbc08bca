// Stand-in for Google Play services' BitmapDescriptorFactory: makes BitmapDescriptors; nothing is decoded.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, null, null, hue);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image, null, 0f);
    }

    /**
     * Called by android-maps-utils 0.4.x (KML icons); the app does not call it.
     */
    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor(0, null, absolutePath, 0f);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null, null, 0f);
    }
}
