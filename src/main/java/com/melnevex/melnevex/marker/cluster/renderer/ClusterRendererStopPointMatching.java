/*
 * Draws stop points as single markers only, never as clusters, with icons scaled by the multiplier
 * passed to the constructor and a z-index of 100. Tapping a stop opens its info window. Tapping
 * that info window closes it. In both cases, when the activity's current context handler is a
 * ContextHandlerDefault, the centre marker is hidden while the window is open and shown again
 * after. Two setters switch the drawable used for icons.
 */
package com.melnevex.melnevex.marker.cluster.renderer;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.melnevex.melnevex.ContextHandlerDefault;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.R;
import com.melnevex.melnevex.StopPoint;

public class ClusterRendererStopPointMatching extends ClusterRendererCustom<StopPoint> {

    /**
     * Size multipliers for the constructor; 1.75 makes item icons 75% larger than the dimension
     * resource, with the padding unchanged.
     */
    public static final float SIZE_NORMAL = 1.0f;
    public static final float SIZE_DOUBLED = 1.75f;

    public ClusterRendererStopPointMatching(MapsActivity context, GoogleMap map, ClusterManager<StopPoint> clusterManager, float sizeMultiplier) {
        super(context, map, clusterManager,sizeMultiplier);
        // The pedestrian drawable is the default until setResForDriver is called.
        setResForPedestrian();
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<StopPoint> cluster) {
        // Never render clusters.
        return false;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopPoint item, MarkerOptions markerOptions){
        super.onBeforeClusterItemRendered(item,markerOptions);
        markerOptions.zIndex(100);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StopPoint> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        markerOptions.zIndex(100);
    }

    @Override
    public boolean onClusterItemClick(StopPoint stopPoint) {
        Log.d("MSTOP ClusterItem","CLICK");
        Marker marker = getMarker(stopPoint);
        // Acts only when the marker exists and its window is closed; tapping a marker whose window
        // is already open just consumes the tap.
        if (marker != null && !marker.isInfoWindowShown()){
            // The centre marker is hidden only in the default context, so it does not compete with
            // the open info window.
            if (mMapsActivity != null && mMapsActivity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDefault)
                mMapsActivity.displayMarkerCenter(false);

            Log.d("MSTOP ClusterItem", "Marker displaying " + marker.toString());
            marker.showInfoWindow();
        }

        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(StopPoint stopPoint) {
        Marker marker = getMarker(stopPoint);
        // Only an open window is closed; the centre marker comes back under the same
        // default-context check used when it was hidden.
        if (marker != null && marker.isInfoWindowShown()){
            marker.hideInfoWindow();
            if (mMapsActivity != null && mMapsActivity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDefault)
                mMapsActivity.displayMarkerCenter(true);
        }
    }

    /**
     * Each setter changes both fields together; icons already drawn keep their old drawable until
     * they are rendered again.
     */
    public void setResForPedestrian() {
        mResCluster = R.drawable.stoppoint_picto;
        mResItem = R.drawable.stoppoint_picto;
    }

    public void setResForDriver() {
        mResCluster = R.drawable.stop_point_pedestrian;
        mResItem = R.drawable.stop_point_pedestrian;
    }
}
