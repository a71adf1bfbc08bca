/*
 * Extends the maps utility MarkerManager with shared names for marker collections and a fixed
 * scale of z-index levels from 0 to 100 in steps of 25. It also provides a click listener that
 * swallows marker taps. ClusterHelper registers one instance as the map's marker click, info
 * window and info window click handler, and it passes that instance to each cluster manager.
 */
package com.melnevex.melnevex.marker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;

public class ManagerMarker extends MarkerManager {

    public static final String COLLECTION_CURRENT_USER_POS = "COLLECTION_CURRENT_USER_POS";
    public static final String COLLECTION_LHF_STOP_POINT = "COLLECTION_LHF_STOP_POINT";
    public static final String COLLECTION_FLAG = "COLLECTION_FLAG";
    public static final String COLLECTION_FLAG_VIA = "COLLECTION_FLAG_VIA";
    public static final String COLLECTION_PEDESTRIAN_POS = "COLLECTION_PEDESTRIAN_POS";


    /**
     * Markers with a higher z-index are drawn above those with a lower one, so VERY_HIGH (100)
     * covers DEFAULT (50).
     */
    public static final float MARKER_ZINDEX_VERY_HIGH = 100f;
    public static final float MARKER_ZINDEX_HIGH = 75f;
    public static final float MARKER_ZINDEX_DEFAULT = 50f;
    public static final float MARKER_ZINDEX_LOW = 25f;
    public static final float MARKER_ZINDEX_VERY_LOW = 0f;


    public ManagerMarker(GoogleMap map) {
        super(map);
    }

    /**
     * Returning true marks the click as handled, so the map does not run its default behaviour of
     * centering on the marker and opening its info window.
     */
    public static GoogleMap.OnMarkerClickListener defaultOnClickMarker(){
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Consume the click
                return true;
            }
        };

    }

}
