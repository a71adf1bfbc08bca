// Stand-in for Google Play services' Polygon: a polygon's state on a map that draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    /** The polygons of the map this polygon is on; it shares them with the map. */
    private final Collection<Polygon> mOwner;
    private final List<LatLng> mPoints;
    private float mZIndex;
    private boolean mVisible;
    private boolean mClickable;

    /**
     * Made by the map, which adds the polygon to owner.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> owner) {
        mOwner = owner;
        mPoints = new ArrayList<LatLng>(options.getPoints());
        mZIndex = options.getZIndex();
        mVisible = options.isVisible();
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    /**
     * Takes the polygon off its map.
     */
    public void remove() {
        mOwner.remove(this);
    }
}
