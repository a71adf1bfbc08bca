/*
 * Draws nearby bot items on the map with one car drawable for both clusters and single markers,
 * placed above markers that keep the base z-index, and handles taps on them. Tapping a cluster
 * opens a pop-in that lists the cluster's items. The pop-in's close button resets the cluster
 * marker and closes the pop-in. Tapping a single item stores it in mClusterItemSelected and asks
 * the activity to highlight its marker. The two rendered callbacks read that stored item, so its
 * info window opens again when markers are redrawn.
 */
package com.melnevex.melnevex.marker.cluster.renderer;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.melnevex.melnevex.ActivityHelper;
import com.melnevex.melnevex.BotNearMe;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.NearmeListAdapter;
import com.melnevex.melnevex.R;

import java.util.ArrayList;

public class ClusterRendererBotNearMe extends ClusterRendererCustom<BotNearMe> {

    /**
     * Last tapped single item, set only in onClusterItemClick; nothing in this class clears it, so
     * it stays selected until another item is tapped.
     */
    public BotNearMe mClusterItemSelected;

    public ClusterRendererBotNearMe(final MapsActivity context, GoogleMap map, ClusterManager<BotNearMe> clusterManager) {
        super(context, map, clusterManager);

        // Clusters and single items use the same drawable; the base class reads these fields each
        // time it builds an icon.
        mResCluster = R.drawable.car_3;
        mResItem = R.drawable.car_3;

        // clusterView was inflated by the base constructor, so it exists here; the count text is
        // enlarged only when the layout holds a view with this id.
        TextView textView = (TextView) clusterView.findViewById(R.id.text);
        if (textView != null)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_inter_big));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<BotNearMe> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        // A z-index of 100 replaces the base value of 50, so these markers draw above markers that
        // keep the base value; the centred anchor puts the icon's middle on the position.
        markerOptions.anchor(0.5f, 0.5f).zIndex(100);
    }

    @Override
    protected void onBeforeClusterItemRendered(BotNearMe item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.anchor(0.5f, 0.5f).zIndex(100);
    }

    @Override
    public boolean onClusterClick(final Cluster<BotNearMe> cluster) {
        Log.d("MSTOP ClusterBotClick", "Clicked");

        // The pop-in must be shown first, because the list view and close button below are looked
        // up by id in the activity's views.
        ActivityHelper.display_popin(mMapsActivity, R.layout.popin_nearme_list, null);

        //display UI
        ListView listView = (ListView) mMapsActivity.findViewById(R.id.popin_nearme_listview);
        // The adapter gets its own list built from the cluster's items, plus the cluster itself.
        listView.setAdapter(new NearmeListAdapter(mMapsActivity, R.layout.item_nearme_list, new ArrayList<>(cluster.getItems()), cluster));

        //Listener to close the Pop in
        Button closePopint = (Button) mMapsActivity.findViewById(R.id.popin_nearme_close);
        closePopint.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cluster marker is reset to its default look before the pop-in closes.
                mMapsActivity.resetDefaultNearMe(getMarker(cluster));
                mMapsActivity.close_popin(null);
            }
        });

        // Returning true consumes the tap, so the map's default handling of a marker click does
        // not also run.
        return true;
    }

    @Override
    public boolean onClusterItemClick(BotNearMe botNearMe) {
        super.onClusterItemClick(botNearMe);

        if (mMapsActivity != null){
            // The selection is stored before highlighting, so later re-renders can show this
            // item's info window again.
            mClusterItemSelected = botNearMe;

            mMapsActivity.hightLightOneNearMe(getMarker(botNearMe));
        }

        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<BotNearMe> cluster) {
        super.onClusterInfoWindowClick(cluster);

        Marker marker = getMarker(cluster);
        // The reset is skipped when the cluster has no marker or there is no activity.
        if (marker != null && mMapsActivity != null){
            mMapsActivity.resetDefaultNearMe(marker);
        }
    }

    @Override
    public void onClusterItemInfoWindowClick(BotNearMe botNearMe) {
        super.onClusterItemInfoWindowClick(botNearMe);

        Marker marker = getMarker(botNearMe);
        if (marker != null && mMapsActivity != null){
            mMapsActivity.resetDefaultNearMe(marker);
        }
    }

    @Override
    protected void onClusterRendered(Cluster<BotNearMe> cluster, Marker marker) {
        // When a redrawn cluster contains the selected item, the cluster's own info window is
        // opened so the selection stays visible.
        if (mClusterItemSelected != null && cluster.getItems().contains(mClusterItemSelected)) {
            if(!marker.isInfoWindowShown()){
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Rendered a single clusterItem
     *
     * @param clusterItem The cluster item that was just rendered.
     * @param marker The marker representing the item that was just rendered.
     */
    @Override
    protected void onClusterItemRendered(BotNearMe clusterItem, Marker marker) {
        // The just-rendered marker opens its info window only when it is the selected item's
        // current marker, matched by marker id, and its window is not already showing.
        Marker itemSelectedMarker = getMarker(mClusterItemSelected);
        if (mClusterItemSelected != null && itemSelectedMarker != null && !marker.isInfoWindowShown() && itemSelectedMarker.getId().equals(marker.getId())) {
            marker.showInfoWindow();
        }
    }
}
