/*
 * Callbacks for a traveler's position updates and for reaching a destination or a waypoint.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public interface OnTravelerChangePositionListener {
    void onTravelerChangePosition(Context context, Traveler traveler, LatLng currentLocation);

    void onTravelerReachedDestination(Traveler traveler, Activity activity);

    void onTravelerReachedWaypoint(Traveler traveler, Activity activity);
}
