// Stand-in for Google Play services' Marker: a marker's state on a map that draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {

    private static final AtomicInteger sNextId = new AtomicInteger();

    /** The markers of the map this marker is on; it shares them with the map. */
    private final Collection<Marker> mOwner;
    private final String mId;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private float mRotation;
    private float mZIndex;
    private boolean mFlat;
    private boolean mVisible;
    private boolean mInfoWindowShown;

    /**
     * Made by the map, which adds the marker to owner.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        mOwner = owner;
        mId = "m" + sNextId.getAndIncrement();
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mRotation = options.getRotation();
        mZIndex = options.getZIndex();
        mFlat = options.isFlat();
        mVisible = options.isVisible();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Hiding a marker also closes its info window.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
    }

    /**
     * A map shows one info window at a time, so this closes the one of any other marker on the map.
     * A hidden or removed marker shows none.
     */
    public void showInfoWindow() {
        synchronized (mOwner) {
            if (!mVisible || !mOwner.contains(this)) {
                return;
            }
            for (Marker other : mOwner) {
                other.mInfoWindowShown = false;
            }
            mInfoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        mInfoWindowShown = false;
        mOwner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{id=" + mId + ", position=" + mPosition + ", title=" + mTitle + "}";
    }
}
