/*
 * Renders markers on a clustered Google Map. A single item uses its own drawable, or its doubled
 * variant when it is doubled and has one. A group of two or more items is drawn with the
 * multi_profile layout, showing the first item's drawable and the item count. The hidden flag set
 * by setVisibility is read only when item markers are built, so it affects markers rendered
 * afterwards. The click listeners do not consume events.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;

public class ClusterMarkerRenderer<T extends ClusterItem> extends DefaultClusterRenderer<ClusterMarkerItem> implements ClusterManager.OnClusterClickListener<ClusterMarkerItem>, ClusterManager.OnClusterInfoWindowClickListener<ClusterMarkerItem>, ClusterManager.OnClusterItemClickListener<ClusterMarkerItem>, ClusterManager.OnClusterItemInfoWindowClickListener<ClusterMarkerItem> {

    private final Context context;

    /**
     * The cluster generator wraps the multi_profile layout. The other one wraps a square ImageView
     * sized and padded from the custom_profile dimensions.
     */
    private final IconGenerator mIconGenerator;
    private final IconGenerator mClusterIconGenerator;
    private final ImageView mClusterImageView;
    private final ImageView mImageView;

    private int mDimension;

    protected boolean hidden;

    public ClusterMarkerRenderer(Context ctx, GoogleMap map, TaggedClusterManager<ClusterMarkerItem> clusterManager) {
        super(ctx, map, clusterManager);

        context = ctx;

        mIconGenerator = new IconGenerator(ctx);
        mClusterIconGenerator = new IconGenerator(ctx);

        LayoutInflater layoutInflaterAvatar = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout gives cluster icons their frame; its R.id.image view is refilled for each
        // cluster in onBeforeClusterRendered.
        View multiProfile = layoutInflaterAvatar.inflate(R.layout.multi_profile, null);
        mClusterIconGenerator.setContentView(multiProfile);
        mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

        mImageView = new ImageView(ctx);
        mDimension = (int) ctx.getResources().getDimension(R.dimen.custom_profile_image);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) ctx.getResources().getDimension(R.dimen.custom_profile_padding);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setContentView(mImageView);

        hidden = false;
    }

    /**
     * Only flips the flag; markers already on the map keep their visibility until they are
     * rendered again.
     */
    protected void setVisibility(boolean visible) {
        hidden = !visible;
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterMarkerItem marker, MarkerOptions markerOptions) {
        int resource = marker.getDrawableResource();
        // -1 means the item has no doubled drawable, so it keeps its normal one.
        if(marker.sizeDoubled() && marker.getDoubledDrawableResource() != -1) {
            resource = marker.getDoubledDrawableResource();
        }
        // The cast requires the resource to be a bitmap drawable; any other drawable type throws
        // ClassCastException.
        Bitmap icon = ((BitmapDrawable)this.context.getResources().getDrawable(resource)).getBitmap();

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(marker.getDisplayInfo());

        boolean visible = hidden ? false : true;
        // A marker is shown only when the renderer is not hidden and the item itself is visible.
        markerOptions.visible(visible && (marker.isVisible()) ? true : false);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<ClusterMarkerItem> cluster, MarkerOptions markerOptions) {
        // Clusters reach here only with more than one item, so next() always finds a first item.
        ClusterMarkerItem first_item = cluster.getItems().iterator().next();

        mClusterImageView.setImageDrawable(this.context.getResources().getDrawable(first_item.getDrawableResource()));
        // The icon text is the item count, e.g. "5" for five grouped markers.
        Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Two or more items make a cluster; a single item is drawn as its own marker.
        return cluster.getSize() > 1;
    }

    @Override
    public boolean onClusterClick(Cluster<ClusterMarkerItem> cluster) {
        // Returning false leaves the event unconsumed, so the map's default click handling runs.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<ClusterMarkerItem> cluster) {}

    @Override
    public boolean onClusterItemClick(ClusterMarkerItem clusterMarkerItem) {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(ClusterMarkerItem clusterMarkerItem) {}
};
