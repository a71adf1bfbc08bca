// Stand-in for Google Play services' TileProvider: gives the tile at x, y for a zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** Answer for a tile that has no image. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
