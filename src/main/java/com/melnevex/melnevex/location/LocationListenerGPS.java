/*
 * Filters fixes from the GPS provider and turns each accepted fix into a user position update, a
 * queued sync record and a call to LocationService. It also listens to GPS engine status to keep
 * the enabled and first-fix flags that DefaultLocationListener reads through its GPS link. On each
 * fix it first captures the previous certified position, because the update overwrites it. It then
 * rejects poor or zero coordinates, updates User and, for non-bot users, queues a Position in
 * CollectionSyncServer and starts the sync service. The time of the last accepted fix is kept in a
 * static field shared by all instances.
 */
package com.melnevex.melnevex.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.MapsHelper;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.services.LocationService;
import com.melnevex.melnevex.sync.CollectionSyncServer;

import java.util.Calendar;
import java.util.Date;

public class LocationListenerGPS extends DefaultLocationListener implements GpsStatus.Listener {

    /**
     * Time in milliseconds of the last accepted fix, or 0 before any. It is static, so every
     * listener shares it.
     */
    public static long lastDetection = 0;

    private GpsStatus mStatus;
    /**
     * Runs posted tasks on the main thread, whatever thread delivers the status event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable = new Runnable() {@Override public void run() {}};

    public boolean mFirstFixHappened;

    /**
     * Pointing the inherited GPS link at itself means the base class checks read this instance's
     * own flags.
     */
    public LocationListenerGPS(Context ctx, LocationManager service) {
        super(ctx, service);
        mLocationListenerGPS = this;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Passing the previous GpsStatus lets the LocationManager refill that object instead of
        // allocating a new one on each event.
        mStatus = mLocManager.getGpsStatus(mStatus);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                mProviderEnabled=true;
                // Schedules mRunnable 120 seconds (1000 * 120 ms) after the engine starts.
                // GPS_EVENT_STOPPED cancels it, so it only runs if the engine stays on that long.
                mHandler.postDelayed(mRunnable, 1000 * 120);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                mProviderEnabled=true;
                // Stays true after the first fix; nothing in this class resets it, not even
                // GPS_EVENT_STOPPED.
                mFirstFixHappened = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                mProviderEnabled=false;
                // Removes the pending task from the start event so it cannot run after the engine
                // has stopped.
                mHandler.removeCallbacks(mRunnable);
                break;
        }
    }

    @Override public void onLocationChanged(Location location) {
        Log.d("MSTOP_LOC", "location changed (detected by " + location.getProvider() + ") Accuracy: " + String.valueOf(location.getAccuracy()));
        boolean acceptLoc = true;
        Location lastLoc;
        // Requires getLastCertifiedPosition to return a non-null position here, because its fields
        // are read straight away.
        User user = User.getInstance(mCtx);
        // Get stored location
        lastLoc = new Location(LocationManager.GPS_PROVIDER);
        // The previous certified position is copied before updateUserPosition and
        // setLastCertifiedPosition replace it, so LocationService receives both the old fix and
        // the new one.
        lastLoc.setLatitude(user.getLastCertifiedPosition(mCtx).latitude);
        lastLoc.setLongitude(user.getLastCertifiedPosition(mCtx).longitude);
        // Check accuracy
        if (location.hasAccuracy() && location.getAccuracy() >= 1000)
            acceptLoc = false;
        // Check 0 0
        if (location.getLatitude() == 0 || location.getLongitude() == 0)
            acceptLoc = false;

        // Accepted only with no reported accuracy or accuracy under 1000 m, and with both
        // coordinates non-zero. A fix at accuracy 1200 is dropped, and so is one at 0.0, 12.3.
        // Dropped fixes change nothing, not even lastDetection.
        if (acceptLoc) {
            // Update saved location
            updateUserPosition(location);
            // Bots still get their in-memory position and a LocationService call, but no certified
            // position, speed, sync record or sync service launch.
            if (!user.isBot()) {
                user.setLastCertifiedPosition(location);
                user.changedPosition(mCtx);
                user.setSpeed(location.getSpeed());

                Position position = new Position();
                position.position = new LatLng(location.getLatitude(), location.getLongitude());
                position.created_at = Calendar.getInstance();
                // -1 marks that there was no accuracy; Position.toJSON then leaves the accuracy
                // key out.
                position.accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
                CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mCtx);
                collectionSyncServer.add(position);
                // The record is saved before the sync service is launched, so the service can pick
                // it up.
                collectionSyncServer.save();

                MapsHelper.launchSyncService(mCtx);
            }
            lastDetection = new Date().getTime();
            LocationService.onLocationChanged(lastLoc, location);
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        super.onStatusChanged(provider, status, extras);
    }

    @Override public void onProviderEnabled(String provider) {
        super.onProviderEnabled(provider);
    }

    @Override public void onProviderDisabled(String provider) {
        super.onProviderDisabled(provider);
    }
}
