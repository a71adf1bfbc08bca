// Stand-in for Google Play services' TileOverlay: a tile overlay's state on a map that draws nothing (so it caches no tiles).
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {

    /** The tile overlays of the map this overlay is on; it shares them with the map. */
    private final Collection<TileOverlay> mOwner;
    private final TileProvider mTileProvider;

    /**
     * Made by the map, which adds the overlay to owner.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        mOwner = owner;
        mTileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    /**
     * Nothing is drawn, so no tile is cached.
     */
    public void clearTileCache() {
    }

    /**
     * Takes the overlay off its map.
     */
    public void remove() {
        mOwner.remove(this);
    }
}
