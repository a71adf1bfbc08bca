/*
 * Turns map clusters and single items into bitmap icons built from drawable resources, and serves
 * as the click and info-window listener for a cluster manager. The constructor sets up two
 * IconGenerators. One holds an inflated cluster layout whose image and count are filled for each
 * cluster. The other wraps a plain ImageView sized by a dimension resource times a size
 * multiplier. Subclasses set mResCluster and mResItem, which the onBefore callbacks read every
 * time a marker is built, and may override the click handlers, which here only consume clicks.
 * Whether a group is clustered depends on minShouldRenderAsCluster.
 */
package com.melnevex.melnevex.marker.cluster.renderer;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.R;

public class ClusterRendererCustom<T extends ClusterItem> extends DefaultClusterRenderer<T> implements ClusterManager.OnClusterClickListener<T>,
        ClusterManager.OnClusterItemClickListener<T>, ClusterManager.OnClusterInfoWindowClickListener<T>, ClusterManager.OnClusterItemInfoWindowClickListener<T> {

    public MapsActivity mMapsActivity;

    /**
     * Sentinel value for minShouldRenderAsCluster that turns clustering off.
     */
    public static final int NOT_MAKE_CLUSTER = -1;

    /**
     * One inflated cluster layout is reused for every cluster icon; subclasses may restyle its
     * child views.
     */
    protected View clusterView;
    protected IconGenerator mClusterIconGenerator;
    protected IconGenerator mItemIconGenerator;
    protected ImageView mItemImageView;
    protected ImageView mClusterImageView;
    protected int mItemDimension;
    protected float mSizeMultiplier;
    protected float mAlpha;
    /**
     * Z-index given to every marker built here; subclasses can raise it for each marker.
     */
    public float zIndex = 50;
    /**
     * A group becomes a cluster only when it has more items than this value; with the default 1,
     * any group of two or more items is clustered.
     */
    public int minShouldRenderAsCluster = 1;

    /**
     * Drawable resource ids for the cluster and item icons; they stay zero until a subclass or a
     * setter assigns them.
     */
    protected int mResCluster;
    protected int mResItem;

    public ClusterRendererCustom(MapsActivity context, GoogleMap map, ClusterManager<T> clusterManager) {
        // Uses a multiplier of 1.0, which keeps the size given by the dimension resource.
        this(context, map,clusterManager,1.0f);
    }

    public ClusterRendererCustom(MapsActivity context, GoogleMap map, ClusterManager<T> clusterManager, float sizeMultiplier) {
        super(context, map, clusterManager);

        // Initialize two IconGenerators for managing custom markers
        mItemIconGenerator = new IconGenerator(context);
        mClusterIconGenerator = new IconGenerator(context);
        mSizeMultiplier = sizeMultiplier;

        mMapsActivity = context;

        // Define the cluster layout for the cluster areas
        clusterView = LayoutInflater.from(context).inflate(R.layout.cluster_icon,null);
        mClusterIconGenerator.setContentView(clusterView);
        // Looked up once here; each cluster render sets a new image on this same view.
        mClusterImageView = (ImageView) clusterView.findViewById(R.id.image);

        // Define the layout for single items
        mItemImageView = new ImageView(context);
        mItemDimension = (int) context.getResources().getDimension(R.dimen.custom_profile_image);
        // Scale the item icon by the size multiplier
        mItemDimension *= mSizeMultiplier;
        mItemImageView.setLayoutParams(new ViewGroup.LayoutParams(mItemDimension, mItemDimension));
        // Padding comes straight from its resource and is not scaled by the multiplier.
        int padding = (int) context.getResources().getDimension(R.dimen.custom_profile_padding);
        mItemImageView.setPadding(padding, padding, padding, padding);
        mItemIconGenerator.setContentView(mItemImageView);

        mAlpha = 1.0f;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // Draw the clusters

        mClusterImageView.setImageResource(mResCluster);
        // Clearing the generator's background leaves only the layout's own drawing in the bitmap.
        mClusterIconGenerator.setBackground(null);
        // The cluster size becomes the icon text, so a cluster of 12 items is labelled "12".
        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).alpha(mAlpha).zIndex(zIndex);
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // Draw a single item.
        mItemImageView.setImageResource(mResItem);
        mItemIconGenerator.setBackground(null);
        // Item icons carry no text, only the drawable.
        Bitmap icon = mItemIconGenerator.makeIcon();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).alpha(mAlpha).zIndex(zIndex);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // NOT_MAKE_CLUSTER disables clustering.
        if (minShouldRenderAsCluster != NOT_MAKE_CLUSTER){
            // Example: with a value of 3, groups of 4 or more are clustered, and groups of 3 or
            // fewer show as single markers.
            return cluster.getSize() > minShouldRenderAsCluster;
        }

        return false;
    }

    @Override
    public boolean onClusterClick(final Cluster<T> cluster) {

        Log.d("MSTOP ClusterClick", "Clicked");

        // Returning true consumes the tap, so the map's default marker-click handling does not
        // run.
        return true;
    }

    @Override
    public boolean onClusterItemClick(T item) {
        // Does nothing.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<T> cluster) {
        // Does nothing.
    }

    @Override
    public void onClusterItemInfoWindowClick(T item) {
        // Does nothing.
    }

    /**
     * These setters affect only icons built afterward; markers already on the map keep their
     * current bitmap.
     */
    public void setResCluster(int resCluster) {
        this.mResCluster = resCluster;
    }

    public void setResItem(int resItem) {
        this.mResItem = resItem;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }
}
