/*
 * Builds and wires the cluster managers that MapsActivity uses for stop points, bots, bots near
 * the user, subscribers and navigation bots, then routes the map's listeners. Every manager shares
 * the activity's ManagerMarker, so the map passes all marker taps and info window events to that
 * one object. It then hands each event to the collection that owns the marker. Managers and
 * renderers are stored in fields on the activity. Each is created only if its field is null, so
 * calling initialize again keeps what exists. In each manager the renderer also serves as the
 * click listener, and its handlers return true to consume the tap.
 */
package com.melnevex.melnevex.marker.cluster;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.melnevex.melnevex.Bot;
import com.melnevex.melnevex.ClusterMarkerRenderer;
import com.melnevex.melnevex.InfoMapNearMeAdapter;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.MapsHelper;
import com.melnevex.melnevex.R;
import com.melnevex.melnevex.StopPoint;
import com.melnevex.melnevex.TaggedClusterManager;
import com.melnevex.melnevex.marker.ManagerMarker;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererBotNearMe;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererCustom;

public class ClusterHelper {

    public ClusterHelper() {}

    /**
     * Each manager is built only when its field on act is null, so repeated calls keep the
     * existing instances. mMarkerManager must exist before the stop points manager and the three
     * ClusterManagerCustom managers, because they take it in their constructors.
     */
    public static void initialize(final MapsActivity act, final GoogleMap map) {
        Log.d("MSTOP init", "Init Cluster");

        if (act.mMarkerManager == null)
            act.mMarkerManager = new ManagerMarker(map);
        stopPointsManager(act, map);
        botsManager(act, map);
        botNearMeManager(act, map, act.mMarkerManager);
        subscribersManager(act, map, act.mMarkerManager);
        botNavManager(act, map, act.mMarkerManager);

        initMapListener(act, map);


    }

    /**
     * Uses act.mMarkerManager, so it needs initialize, or another caller, to have set that field
     * first. Because the map has a single listener of each kind, calling this replaces any
     * listeners set before.
     */
    public static void initMapListener(final MapsActivity act, GoogleMap map) {


        map.setOnCameraChangeListener(act);
        map.setOnInfoWindowClickListener(act.mMarkerManager);
        map.setInfoWindowAdapter(act.mMarkerManager);
        map.setOnMarkerClickListener(act.mMarkerManager);
        // A tap on empty map space clears the near-me highlight, but only while the near-me
        // explorer is on.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (act.mNearMeExplorer)
                    act.resetHightLightNearMe();

            }
        });
    }


    private static void botNearMeManager(final MapsActivity act, final GoogleMap map, ManagerMarker markerManager) {
        if (act.mBotNearMeManager == null) {
            Log.d("MSTOP", "Creating bot nearMe manager");

            act.mBotNearMeManager = new ClusterManagerCustom<>(act, map, markerManager);
            // The distance-based algorithm groups nearby items. The pre-caching decorator also
            // computes clusters for nearby zoom levels ahead of time.
            act.mBotNearMeManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>()));
            act.mClusterRendererBotNearMe = new ClusterRendererBotNearMe(act, map, act.mBotNearMeManager);
            act.mBotNearMeManager.setRenderer(act.mClusterRendererBotNearMe);
            act.mBotNearMeManager.setOnClusterClickListener(act.mClusterRendererBotNearMe);
            act.mBotNearMeManager.setOnClusterInfoWindowClickListener(act.mClusterRendererBotNearMe);
            act.mBotNearMeManager.setOnClusterItemClickListener(act.mClusterRendererBotNearMe);
            act.mBotNearMeManager.setOnClusterItemInfoWindowClickListener(act.mClusterRendererBotNearMe);
            // Cluster markers and single item markers are separate collections, so each needs its
            // own info window adapter.
            act.mBotNearMeManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new InfoMapNearMeAdapter(act));
            act.mBotNearMeManager.getMarkerCollection().setOnInfoWindowAdapter(new InfoMapNearMeAdapter(act));

        }
    }

    private static void subscribersManager(final MapsActivity act, final GoogleMap map, ManagerMarker markerManager) {
        if (act.mSubscribersManager == null) {
            Log.d("MSTOP", "Creating subscribers manager");

            act.mSubscribersManager = new ClusterManagerCustom<ClusterMarkerItem>(act, map, markerManager);
            act.mSubscribersManager.setAlgorithm(new PreCachingAlgorithmDecorator<ClusterMarkerItem>(new NonHierarchicalDistanceBasedAlgorithm<ClusterMarkerItem>()));
            // 0.75f is passed to the renderer's constructor and setAlpha is then called with the
            // same value.
            act.mClusterRendererSubscribers = new ClusterRendererCustom<ClusterMarkerItem>(act, map, act.mSubscribersManager, 0.75f);
            act.mClusterRendererSubscribers.setResCluster(R.mipmap.ic_launcher);
            act.mClusterRendererSubscribers.setResItem(R.mipmap.ic_launcher);
            act.mClusterRendererSubscribers.setAlpha(0.75f);
            // z-index 0 puts subscriber markers at the lowest level on the ManagerMarker scale,
            // MARKER_ZINDEX_VERY_LOW.
            act.mClusterRendererSubscribers.zIndex = 0.0f;
            act.mSubscribersManager.setRenderer(act.mClusterRendererSubscribers);
            act.mSubscribersManager.setOnClusterClickListener(act.mClusterRendererSubscribers);
            act.mSubscribersManager.setOnClusterItemClickListener(act.mClusterRendererSubscribers);
        }
    }

    private static void botNavManager(final MapsActivity act, final GoogleMap map, ManagerMarker managerMarker) {
        if (act.mBotNavManager == null) {
            Log.d("MSTOP", "Creating botNav manager");
            act.mBotNavManager = new ClusterManagerCustom<>(act, map, managerMarker);
            act.mBotNavManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<>()));
            act.mClusterRendererBotNav = new ClusterRendererCustom<>(act, map, act.mBotNavManager);
            // Set to -1 on the renderer; its effect is decided inside ClusterRendererCustom.
            act.mClusterRendererBotNav.minShouldRenderAsCluster = -1;
            act.mClusterRendererBotNav.setResCluster(R.drawable.car_3);
            act.mClusterRendererBotNav.setResItem(R.drawable.car_3);
            act.mBotNavManager.setRenderer(act.mClusterRendererBotNav);
            act.mBotNavManager.setOnClusterClickListener(act.mClusterRendererBotNav);
            act.mBotNavManager.setOnClusterItemClickListener(act.mClusterRendererBotNav);
        }
    }

    private static void stopPointsManager(final MapsActivity act, final GoogleMap map) {
        if (act.mStopPointsManager == null) {
            Log.d("MSTOP", "Creating stop points manager");

            // On the map's marker manager, which the map hands marker taps to.
            act.mStopPointsManager = new TaggedClusterManager<ClusterMarkerItem>(act, map, act.mMarkerManager);
            act.mStopPointsRenderer = new ClusterMarkerRenderer(act, map, act.mStopPointsManager) {
                @Override
                protected boolean shouldRenderAsCluster(Cluster cluster) {
                    return false;
                }

                @Override
                public boolean onClusterItemClick(ClusterMarkerItem item) {
                    // The cast assumes this manager only holds StopPoint items.
                    StopPoint clickedPoint = (StopPoint) item;
                    // Only unreserved points open the micro stop view
                    if (clickedPoint != null && !clickedPoint.isReserved())
                        MapsHelper.toggleViewMelneVex(true, act, clickedPoint);
                    // Returns true even when nothing opens, so a tap on a reserved point is still
                    // consumed.
                    return true;
                }
            };
            act.mStopPointsManager.setRenderer(act.mStopPointsRenderer);
            act.mStopPointsManager.setOnClusterClickListener(act.mStopPointsRenderer);
            act.mStopPointsManager.setOnClusterInfoWindowClickListener(act.mStopPointsRenderer);
            act.mStopPointsManager.setOnClusterItemClickListener(act.mStopPointsRenderer);
            act.mStopPointsManager.setOnClusterItemInfoWindowClickListener(act.mStopPointsRenderer);
        }
    }

    private static void botsManager(final MapsActivity act, final GoogleMap map) {
        // Final copies captured by the renderer's click handler.
        final Context ctx = act;
        final GoogleMap mapRef = map;

        if (act.mBotsManager == null) {
            Log.d("MSTOP", "Creating bots manager");

            act.mBotsManager = new TaggedClusterManager<ClusterMarkerItem>(act, map, act.mMarkerManager);
            act.mBotsRenderer = new ClusterMarkerRenderer(act, map, act.mBotsManager) {
                @Override
                protected boolean shouldRenderAsCluster(Cluster cluster) {
                    return false;
                }

                @Override
                public boolean onClusterItemClick(ClusterMarkerItem item) {
                    // The cast assumes this manager only holds Bot items. The path display is
                    // toggled before updatePath is called with the context and map.
                    Bot b = (Bot) item;
                    b.toggleDisplayPath(mapRef);
                    b.updatePath(ctx, mapRef);
                    return true;
                }
            };
            act.mBotsManager.setRenderer(act.mBotsRenderer);
            act.mBotsManager.setOnClusterClickListener(act.mBotsRenderer);
            act.mBotsManager.setOnClusterInfoWindowClickListener(act.mBotsRenderer);
            act.mBotsManager.setOnClusterItemClickListener(act.mBotsRenderer);
            act.mBotsManager.setOnClusterItemInfoWindowClickListener(act.mBotsRenderer);
        }
    }
}
