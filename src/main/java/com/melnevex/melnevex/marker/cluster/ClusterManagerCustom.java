/*
 * A ClusterManager that removes markers directly through its renderer and gives each item a
 * remove() call as its marker goes away. It also adds single-item removal and marker visibility
 * changes. It needs a ClusterRendererCustom as its renderer, because setRenderer keeps that typed
 * reference. clearItems, removeOneItem and setVisible look up markers through it.
 */
package com.melnevex.melnevex.marker.cluster;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.melnevex.melnevex.marker.ManagerMarker;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererCustom;

public class ClusterManagerCustom<T extends ClusterMarkerItem> extends ClusterManager<T> {

    /**
     * Null until setRenderer is called. The three methods below need it set, so the renderer must
     * be installed before they are used.
     */
    private ClusterRendererCustom<T> mClusterRendererCustom;

    public ClusterManagerCustom(Context context, GoogleMap map, ManagerMarker markerManager) {
        super(context, map, markerManager);
    }

    @Override
    public void setRenderer(ClusterRenderer<T> view) {
        super.setRenderer(view);
        // The cast means the renderer must be a ClusterRendererCustom; any other ClusterRenderer
        // makes the cast fail.
        mClusterRendererCustom = (ClusterRendererCustom<T>) view;
    }

    /**
     * Goes through both the single-item and the cluster marker collections. For each marker it
     * hides it, calls remove() on every item it shows and removes it from the map. After that the
     * base class clears the stored items, and cluster() redraws the now empty manager.
     */
    @Override
    public void clearItems() {
        for (Marker m: getMarkerCollection().getMarkers()) {
            T item = mClusterRendererCustom.getClusterItem(m);
            m.setVisible(false);
            item.remove();
            m.remove();
        }

        for (Marker m : getClusterMarkerCollection().getMarkers()) {
            Cluster<T> itemsCluster = mClusterRendererCustom.getCluster(m);
            for (T item : itemsCluster.getItems())
                item.remove();
            m.setVisible(false);
            m.remove();
        }
        super.clearItems();
        this.cluster();
    }

    public void removeOneItem(T item) {
        // Only acts when the item has a marker on screen. If it is hidden inside a cluster or not
        // yet drawn, getMarker finds nothing and the item stays in the manager.
        Marker m = mClusterRendererCustom.getMarker(item);
        if (m != null) {
            Log.d("MSTOP removeOneItem", m.toString());
            m.setVisible(false);
            item.remove();
            m.remove();
            removeItem(item);

            this.cluster();
        }
    }

    public void setVisible(T item, boolean visible) {
        // Changes only the drawn marker. Items with no marker are skipped, and the item's own
        // mVisible flag is not touched.
        Marker m = mClusterRendererCustom.getMarker(item);
        if (m != null)
            m.setVisible(visible);
    }
}
