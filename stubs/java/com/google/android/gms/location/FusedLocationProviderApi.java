// Stand-in for Google Play services' FusedLocationProviderApi: hands requests on to android's LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FusedLocationProviderApi {

    /** The android listener registered for each gms listener. */
    private final Map<LocationListener, android.location.LocationListener> mRegistered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * Replaces any earlier request of the same listener. The updates stop once the client is
     * disconnected.
     */
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (!client.isConnected()) {
                    forget(listener, this, manager);
                    return;
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Only the GPS provider is asked, with just the interval and smallest displacement; the
        // request's priority and fastest interval are ignored here, unlike Play services, whose
        // fused provider picks its sources by priority and may deliver fixes as often as the
        // fastest interval.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), forward, Looper.getMainLooper());
        synchronized (mRegistered) {
            mRegistered.put(listener, forward);
        }
        return done(new Status(Status.SUCCESS, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward;
        synchronized (mRegistered) {
            forward = mRegistered.remove(listener);
        }
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return done(new Status(Status.SUCCESS, null));
    }

    /**
     * Stops the updates of a request whose client was disconnected, unless the listener was
     * registered again since.
     */
    private void forget(LocationListener listener, android.location.LocationListener forward, LocationManager manager) {
        synchronized (mRegistered) {
            if (mRegistered.get(listener) == forward) {
                mRegistered.remove(listener);
            }
        }
        manager.removeUpdates(forward);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingResult<Status> done(final Status status) {
        return new PendingResult<Status>() {
            @Override
            public Status await(long time, TimeUnit units) {
                return status;
            }
        };
    }
}
