// Stand-in for Google Play services' Polyline: a polyline's state on a map that draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    /** The polylines of the map this polyline is on; it shares them with the map. */
    private final Collection<Polyline> mOwner;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private float mZIndex;
    private boolean mVisible;
    private boolean mGeodesic;
    private boolean mClickable;

    /**
     * Made by the map, which adds the polyline to owner.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
        mZIndex = options.getZIndex();
        mVisible = options.isVisible();
        mGeodesic = options.isGeodesic();
        mClickable = options.isClickable();
    }

    /**
     * @return a copy of the points
     */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setGeodesic(boolean geodesic) {
        mGeodesic = geodesic;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    /**
     * Takes the polyline off its map.
     */
    public void remove() {
        mOwner.remove(this);
    }
}
