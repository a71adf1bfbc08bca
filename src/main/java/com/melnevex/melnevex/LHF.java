/*
 * Draws one line journey on the map activity. Its encoded polyline becomes the path of a BotNearMe
 * coloured from a fixed palette, and its stop points become items in a dedicated cluster manager
 * whose renderer also handles clicks and info windows. The manager and renderer are created by the
 * constructor and reused. load adds a journey, and clear removes its stop points and bot, so clear
 * must be called before loading another journey unless stop points should accumulate.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.melnevex.melnevex.marker.cluster.ClusterManagerCustom;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererStopPointMatching;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LHF {

    /**
     * Set by the three-argument load; the two-argument load reads from it, so it must already be
     * set.
     */
    private JSONObject mJourneyLHF;

    private ClusterManagerCustom<StopPoint> mClusterManagerStopPoint;
    public ClusterRendererStopPointMatching mClusterRendererStopPoint;

    private BotNearMe mBotLHF;

    /**
     * Palette indexed by colorIndex modulo its length.
     */
    public final String[] RANGE_COLOR_LHF = {
            "#FF2EBF67"
            , "#FF863515"
            , "#FF000000"
            , "#FF0000FF"
            , "#FFFF0000"
            , "#FF86B8EE"
    };

    public LHF(MapsActivity mapsActivity) {
        initClusterStopPoint(mapsActivity);
    }

    /**
     * Does nothing when the activity has no marker manager yet. Each object is created only while
     * still null, so repeated calls keep the existing manager and renderer.
     */
    public void initClusterStopPoint(MapsActivity mapsActivity) {

        if (mapsActivity.mMarkerManager != null) {
            if (mClusterManagerStopPoint == null) {
                mClusterManagerStopPoint = new ClusterManagerCustom<>(mapsActivity, mapsActivity.getMap(), mapsActivity.mMarkerManager);
                mClusterManagerStopPoint.setAlgorithm(new PreCachingAlgorithmDecorator<StopPoint>(new NonHierarchicalDistanceBasedAlgorithm<StopPoint>()));
            }

            if (mClusterRendererStopPoint == null) {
                // The renderer is registered for cluster clicks, item clicks and both kinds of
                // info-window clicks, so one object handles all interaction.
                mClusterRendererStopPoint = new ClusterRendererStopPointMatching(mapsActivity, mapsActivity.getMap(), mClusterManagerStopPoint, 1.0f);
                mClusterManagerStopPoint.setRenderer(mClusterRendererStopPoint);
                mClusterManagerStopPoint.setOnClusterClickListener(mClusterRendererStopPoint);
                mClusterManagerStopPoint.setOnClusterItemClickListener(mClusterRendererStopPoint);
                mClusterManagerStopPoint.setOnClusterInfoWindowClickListener(mClusterRendererStopPoint);
                mClusterManagerStopPoint.setOnClusterItemInfoWindowClickListener(mClusterRendererStopPoint);
                // Cluster markers and single markers each get an InfoStopPointMatchingAdapter for
                // their info windows.
                mClusterManagerStopPoint.getClusterMarkerCollection().setOnInfoWindowAdapter(new InfoStopPointMatchingAdapter(mapsActivity));
                mClusterManagerStopPoint.getMarkerCollection().setOnInfoWindowAdapter(new InfoStopPointMatchingAdapter(mapsActivity));

            }
        }
    }

    public void load(MapsActivity mapsActivity, JSONObject lhf, int colorIndex) {
        this.mJourneyLHF = lhf;
        this.load(mapsActivity, colorIndex);
    }

    /**
     * The polyline must decode to at least one point, because path.get(0) on an empty list throws
     * and only JSONException is caught.
     */
    public void load(MapsActivity mapsActivity, int colorIndex) {
        try {

            ArrayList<LatLng> path = (ArrayList<LatLng>) PolyUtil.decode(mJourneyLHF.getString("polyline") );

            // The bot is placed at the first point and given the last point as its destination,
            // with a Journey forced onto the decoded path; createPath then draws that path on the
            // map, and the speed is set to 0.
            mBotLHF = new BotNearMe(mapsActivity, path.get(0));
            mBotLHF.setLargePath(true);
            mBotLHF.mDisplayPath = false;

            mBotLHF.setVisible(true);

            mBotLHF.mCurrentDestination = path.get(path.size() - 1);
            Journey journeyLHF = new Journey();
            // For example, colorIndex 7 gives 7 % 6 = 1, which selects the second colour.
            journeyLHF.setColorString(RANGE_COLOR_LHF[colorIndex % RANGE_COLOR_LHF.length]);
            journeyLHF.forcePath(path);
            mBotLHF.mGoTo = journeyLHF;
            mBotLHF.createPath(mapsActivity.getMap());
            mBotLHF.setSpeed(0);
            mBotLHF.setVisible(true);


            JSONArray stopPoints = mJourneyLHF.getJSONArray("stop_points");

            for(int i = 0; i < stopPoints.length(); i++) {
                JSONObject stopPoint = stopPoints.getJSONObject(i);
                LatLng sp = new LatLng(stopPoint.getDouble("lat"), stopPoint.getDouble("lng"));

                // point_type defaults to 2 when absent, while lat, lng, name and id are required
                // and a missing one throws.
                int ptype = 2;

                if (stopPoint.has("point_type")) {
                    ptype = stopPoint.getInt("point_type");
                }

                StopPoint mStopPoint = new StopPoint(sp.latitude, sp.longitude, stopPoint.getString("name"), stopPoint.getInt("id"), ptype);

                if (stopPoint.has("comment")) {
                    mStopPoint.setmComment(stopPoint.getString("comment"));
                }

                if (stopPoint.has("address")) {
                    mStopPoint.setmAddress(stopPoint.getString("address"));
                }

                if (stopPoint.has("photos")) {
                    mStopPoint.setmPhotos(stopPoint.getJSONArray("photos"));
                }

                mClusterManagerStopPoint.addItem(mStopPoint);
            }

            // Clusters once after all items are added. A JSONException on any stop point skips the
            // rest of the list and this call, so items already added wait for the next cluster().
            mClusterManagerStopPoint.cluster();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both members are null-checked, so this also works when nothing was loaded. It removes the
     * bot and empties the stop points but keeps the cluster manager and renderer for the next
     * load.
     */
    public void clear() {
        if (mClusterManagerStopPoint != null) {
            mClusterManagerStopPoint.clearItems();
        }

        if (mBotLHF != null) {
            mBotLHF.remove();
        }
        mBotLHF = null;
    }
}
