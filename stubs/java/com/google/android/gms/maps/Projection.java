// Stand-in for Google Play services' Projection: LatLng <-> view pixels by Web-Mercator at the camera's zoom (256 dp tiles, no tilt/bearing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;
    /** Width of the whole world in pixels at the camera's zoom. */
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCenterX = mercatorX(camera.target.longitude);
        mCenterY = mercatorY(camera.target.latitude);
        mWidth = width;
        mHeight = height;
        mWorldSize = worldSize(camera.zoom, density);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mCenterX;
        // Takes the copy of the world nearest to the centre.
        dx -= Math.floor(dx + 0.5);
        double dy = mercatorY(location.latitude) - mCenterY;
        return new Point((int) Math.round(mWidth / 2.0 + dx * mWorldSize),
                (int) Math.round(mHeight / 2.0 + dy * mWorldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLngAt(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northwest = latLngAt(0, 0);
        LatLng southeast = latLngAt(mWidth, mHeight);
        double west = northwest.longitude;
        double east = southeast.longitude;
        if (mWidth >= mWorldSize) {
            west = -180;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, west),
                new LatLng(northwest.latitude, east)));
    }

    private LatLng latLngAt(double px, double py) {
        double x = mCenterX + (px - mWidth / 2.0) / mWorldSize;
        double y = mCenterY + (py - mHeight / 2.0) / mWorldSize;
        return new LatLng(latitude(Math.max(0, Math.min(1, y))), longitude(x));
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y))) - Math.PI / 2);
    }
}
