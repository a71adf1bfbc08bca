/*
 * Extends the map clustering manager with an index from each item's tag to the item, so markers
 * can be found by tag. Every added or removed item is cast to ClusterMarkerItem to read its tag.
 * Clustering uses a grid algorithm wrapped in a pre-caching decorator.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TaggedClusterManager<T extends ClusterItem> extends ClusterManager<T> {

    /**
     * Holds one entry per tag; adding an item whose tag is already present replaces the earlier
     * item.
     */
    private HashMap<String, ClusterMarkerItem> mTags;

    public TaggedClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public TaggedClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        super(context, map, markerManager);
        setAlgorithm(new PreCachingAlgorithmDecorator<T>(new GridBasedAlgorithm<T>()));
        mTags = new HashMap<String, ClusterMarkerItem>();
    }

    @Override
    public void addItem(T myItem) {
        super.addItem(myItem);
        // Items must be ClusterMarkerItem instances, since any other type fails this cast.
        ClusterMarkerItem cast = (ClusterMarkerItem)myItem;
        mTags.put(cast.tag(), cast);
    }

    @Override
    public void addItems(Collection<T> items) {
        super.addItems(items);
        for(T item : items) {
            ClusterMarkerItem cast = (ClusterMarkerItem)item;
            mTags.put(cast.tag(), cast);
        }
    }

    // Removes the item from the clusters while keeping its tag
    public void removeItemBot(T c){
        super.removeItem(c);
    }

    @Override
    public void removeItem(T c) {
        super.removeItem(c);
        ClusterMarkerItem cast = (ClusterMarkerItem)c;
        mTags.remove(cast.tag());
        Log.d("MSTOP clearItems", "1");
    }

    @Override
    public void clearItems() {
        mTags.clear();
        super.clearItems();
        Log.d("MSTOP clearItems", "2");
    }

    /**
     * Calls kill on each Bot with this renderer and false before both the tag index and the
     * clusters are emptied.
     */
    public void clearItems(ClusterMarkerRenderer renderer) {
        for(Map.Entry<String, ClusterMarkerItem> entry : mTags.entrySet()) {
            ClusterMarkerItem item = entry.getValue();
            Log.d("MSTOP clearItems", "3");
            if(item instanceof Bot) {
                ((Bot)item).kill(renderer, (TaggedClusterManager<ClusterMarkerItem>) (TaggedClusterManager) this, false);
            }
        }
        mTags.clear();
        super.clearItems();
    }

    /**
     * Returns null for an unknown tag. The cast to the caller's type is unchecked, so a wrong type
     * fails only where the result is used.
     */
    public <I extends ClusterMarkerItem> I findByTag(String tag){
        return (I) mTags.get(tag);
    }

    /**
     * Returns the live index, so changes to the map change the lookups in findByTag.
     */
    public HashMap<String, ClusterMarkerItem> getAllTags() {
        return mTags;
    }

}
