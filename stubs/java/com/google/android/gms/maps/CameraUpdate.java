// Stand-in for Google Play services' CameraUpdate: a camera move that a map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        mPosition = position;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * The new camera for a map view of the given size. Bounds are centred and get the largest zoom
     * at which they fit inside the view less the padding on each side (maxZoom for a single point).
     */
    CameraPosition apply(int width, int height, float density, float maxZoom) {
        if (mBounds == null) {
            return mPosition;
        }
        double west = Projection.mercatorX(mBounds.southwest.longitude);
        double east = Projection.mercatorX(mBounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.mercatorY(mBounds.northeast.latitude);
        double south = Projection.mercatorY(mBounds.southwest.latitude);
        double tile = Projection.worldSize(0, density);
        double fitWidth = Math.max(1, width - 2 * mPadding);
        double fitHeight = Math.max(1, height - 2 * mPadding);
        double zoom = maxZoom;
        if (east > west) {
            zoom = Math.min(zoom, Math.log(fitWidth / ((east - west) * tile)) / Math.log(2));
        }
        if (south > north) {
            zoom = Math.min(zoom, Math.log(fitHeight / ((south - north) * tile)) / Math.log(2));
        }
        LatLng center = new LatLng(Projection.latitude((north + south) / 2),
                Projection.longitude((west + east) / 2));
        return new CameraPosition(center, (float) zoom, 0f, 0f);
    }
}
