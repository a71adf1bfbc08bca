/*
 * A cluster item that carries a position, a drawable resource id, an optional resource id for a
 * doubled size, and flags for doubled size and visibility. Renderers read the resource ids and
 * flags, and ClusterManagerCustom calls remove() as each item's marker is removed. Subclasses can
 * override remove, getDisplayInfo and tag.
 */
package com.melnevex.melnevex.marker.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterMarkerItem implements ClusterItem {

    protected LatLng mPosition;
    protected boolean mVisible;
    protected boolean mDoubled;
    protected int mDrawableResourceId;
    protected int mDoubledDrawableResourceId;

    public ClusterMarkerItem(double lat, double lng, int resource) {
        // -1 marks that there is no doubled-size drawable.
        this(lat, lng, resource, -1);
    }

    public ClusterMarkerItem(double lat, double lng, int resource, int doubled_resource) {
        this(resource, doubled_resource);
        mPosition = new LatLng(lat, lng);
        mDoubled = false;
        mVisible = true;
    }

    /**
     * Sets only the resource ids. The position stays null until setPosition is called, and both
     * flags start false.
     */
    public ClusterMarkerItem(int resource, int doubled_resource) {
        mDrawableResourceId = resource;
        mDoubledDrawableResourceId = doubled_resource;
    }

    /**
     * Does nothing here. ClusterManagerCustom calls it before removing an item's marker, so
     * subclasses can release what they own.
     */
    public void remove() {}

    public void doubleSize(boolean doubled) {
        mDoubled = doubled;
    }

    public boolean sizeDoubled() {
        return mDoubled;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public int getDrawableResource() {
        return mDrawableResourceId;
    }

    public int getDoubledDrawableResource() {
        return mDoubledDrawableResourceId;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean mVisible) {
        this.mVisible = mVisible;
    }

    public String getDisplayInfo() {
        return "";
    }

    /**
     * Uses LatLng.toString, so the position must be set first. Two items at the same coordinates
     * get the same tag.
     */
    public String tag() {
        return mPosition.toString();
    }

    public void setPosition(LatLng position) {
        this.mPosition = position;
    }
}
