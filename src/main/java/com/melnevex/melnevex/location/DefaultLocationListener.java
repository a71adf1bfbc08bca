/*
 * Receives location fixes from the Play services location API and keeps the User singleton's
 * position in step with them. The class holds a context, the platform LocationManager and an
 * optional MapsActivity. updateUserPosition writes each fix into User and, when there is a context
 * but no activity, also stores it as text under "last_certified_position". A provider-enabled flag
 * tracks the provider callbacks. An optional link to a LocationListenerGPS lets onLocationChanged
 * read that listener's state and the time of its last accepted fix.
 */
package com.melnevex.melnevex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.APIHelper;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.MapsHelper;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.services.LocationService;

import java.util.Date;

public class DefaultLocationListener implements LocationListener {

    /**
     * Link to the GPS listener whose state onLocationChanged reads. A LocationListenerGPS points
     * this at itself in its constructor; other instances get it through setmLocationListenerGPS.
     */
    protected LocationListenerGPS mLocationListenerGPS = null;
    /**
     * Set by onProviderEnabled and onProviderDisabled. In LocationListenerGPS it is also set by
     * GPS engine start, first-fix and stop events.
     */
    boolean mProviderEnabled;

    protected Context mCtx;
    protected LocationManager mLocManager;

    /**
     * When null, updateUserPosition treats the call as coming from a service and saves the
     * position through APIHelper; getLastCertifiedPosition is also passed this value.
     */
    protected MapsActivity mActivity = null;

    public DefaultLocationListener(Context ctx, LocationManager service) {
        mCtx = ctx;
        mLocManager = service;
    }

    /**
     * Always replaces the User position with the fix's latitude and longitude. Persistence happens
     * only when there is no activity and mCtx is set; the value is stored as "lat,lng", for
     * example "48.85,2.35".
     */
    protected void updateUserPosition(Location location) {
        User user = User.getInstance();

        LatLng new_position = new LatLng(location.getLatitude(), location.getLongitude());
        user.setPosition(new_position);
        // If we are in service, save the user location
        if (mActivity == null && mCtx != null)
            APIHelper.saveData(mCtx, "last_certified_position", new_position.latitude + "," + new_position.longitude);
    }


    @Override
    public void onLocationChanged(Location location) {
        // GPS delivered a fix recently
        if (mLocationListenerGPS != null && mLocationListenerGPS.mProviderEnabled && mLocationListenerGPS.mFirstFixHappened && LocationListenerGPS.lastDetection != 0 && (new Date().getTime() - LocationListenerGPS.lastDetection < 30000)) {
        }

        // Position is far from the last certified one
        if ( User.getInstance().getLastCertifiedPosition(mActivity) != null && MapsHelper.getDistanceBetween(User.getInstance().getLastCertifiedPosition(mActivity),new LatLng(location.getLatitude() ,location.getLongitude()) ) >  10) {
        }

        // Locations from this listener are currently not used
        boolean loc_use = false;

        if (loc_use) {

            // Get user
            User user = User.getInstance();

            // Get stored location
            Location lastLoc = new Location(LocationManager.GPS_PROVIDER);
            lastLoc.setLatitude(user.getLastCertifiedPosition(mActivity).latitude);
            lastLoc.setLongitude(user.getLastCertifiedPosition(mActivity).longitude);
            // Update saved location
            updateUserPosition(location);
            if (!user.isBot()) {
                user.setLastCertifiedPosition(location);
                user.setSpeed(location.getSpeed());
            }

            LocationService.onLocationChanged(lastLoc, location);
        }

    }


    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    public void onProviderEnabled(String provider) {
        mProviderEnabled = true;
    }
    public void onProviderDisabled(String provider) {
        mProviderEnabled = false;
    }
    /**
     * Lets a plain listener read a GPS listener's mProviderEnabled, mFirstFixHappened and the
     * shared lastDetection time.
     */
    public void setmLocationListenerGPS(LocationListenerGPS locationListenerGPS) {
        this.mLocationListenerGPS = locationListenerGPS;
    }

}
