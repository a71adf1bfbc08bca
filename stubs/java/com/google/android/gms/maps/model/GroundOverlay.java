// Stand-in for Google Play services' GroundOverlay: a ground overlay's state on a map that draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {

    /** The ground overlays of the map this overlay is on; it shares them with the map. */
    private final Collection<GroundOverlay> mOwner;
    private final LatLngBounds mBounds;
    private boolean mVisible;

    /**
     * Made by the map, which adds the overlay to owner.
     */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        mOwner = owner;
        mBounds = options.getBounds();
        mVisible = options.isVisible();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Takes the overlay off its map.
     */
    public void remove() {
        mOwner.remove(this);
    }
}
