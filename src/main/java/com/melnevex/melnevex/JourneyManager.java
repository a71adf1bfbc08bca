/*
 * Holds the state shared by driver and pedestrian journeys shown on a map: the two endpoints, a
 * departure date with an approximation, an optional recommended date and approximation that
 * override them, the duration, the distance and a regular-journey schedule. The constructor resets
 * these fields and asks the subclass for its default approximation. It then uses the activity's
 * marker manager to build a stop-point cluster manager and the flag marker collection, and
 * populateView later places the departure and arrival flags into that collection. clearJourney
 * removes the flags and resets the same fields. toJSON and restore round-trip the state under a
 * "global_journey" object and hand the schedule to RegularJourneyManager.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.melnevex.melnevex.marker.ManagerMarker;
import com.melnevex.melnevex.marker.cluster.ClusterManagerCustom;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererStopPointMatching;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Éléments communs aux trajets conducteur et piéton
 *
 */
public abstract class JourneyManager implements SaveAndRestoreJSON {

    /**
     * Which list the journey belongs to; kept in mTypeList, which toJSON and restore do not write
     * or read.
     */
    enum TypeList {
        ACCEPTED, WAITING_INVIT, HAS_MATCHING, WAITING_MATCH
    }

    /**
     * Serialized by name under "type_journey"; restore maps any name other than DRIVER to
     * PEDESTRIAN.
     */
    enum TypeJourney {
        DRIVER, PEDESTRIAN
    }

    /**
     * -1 after construction and after clearJourney.
     */
    public int id;
    public LatLng mStartAddress, mEndAddress;       // Adresses de départ et d'arrivée du trajet
    public String departure;
    public String arrival;
    public Calendar mDepartureDate; // Date de départ

    /**
     * When non-null this takes precedence over mDepartureDate in getRealDepartureDate, and
     * isRecommendedDeparture reports true.
     */
    public Calendar mDepartureDateRecommended; // Date de départ recommandée
    /**
     * -1 means no recommended approximation, so getRealApproximation falls back to mApproximation.
     */
    public int mApproximationRecommended;

    public TypeJourney mTypeJourney;
    public TypeList mTypeList;

    public int mDuration;
    public int mDist;
    public String start_zipcode;
    public String end_zipcode;

    /**
     * Markers owned by mCollectionMarkerFlag; each is null while its flag is not on the map.
     */
    protected Marker mDepartureFlag, mArrivalFlag;
    protected MarkerManager.Collection mCollectionMarkerFlag;
    /**
     * Created at most once per instance, and only when the activity has a marker manager.
     */
    public ClusterManagerCustom<StopPoint> mClusterManagerStopPoint;
    public ClusterRendererStopPointMatching mClusterRendererStopPointMatching;

    public int mApproximation; // Approximation à l'heure de départ
    /**
     * Sets the default mApproximation. It is called from the constructor, so an override runs
     * before the subclass's own field initializers and must not rely on them. clearJourney and
     * restore also call it.
     */
    public abstract void initApproximation();


    protected RegularJourneyManager mRegularJourney;

    public abstract boolean getCommonRegularJourneyAreRegular();

    public abstract int getCommonRegularJourneyDaysSelected();

    public abstract Calendar getCommonRegularJourneyStartPeriod();

    public abstract Calendar getCommonRegularJourneyEndPeriod();


    /**
     * Does nothing at this level.
     */
    public void setRecommendedDepartureDate() {
    }
    public boolean isRecommendedDeparture() {
        return mDepartureDateRecommended != null;
    }

    public abstract void displayPopinNotation(MapsActivity act, int position);

    /**
     * The cluster manager is built before the flag collection, and both are skipped if
     * act.mMarkerManager is null.
     */
    public JourneyManager(MapsActivity act) {
        id = -1;
        initApproximation();
        mApproximationRecommended = -1;

        mDuration = 0;
        mDist = 0;

        mRegularJourney = new RegularJourneyManager();

        initClusterStopPoint(act);
        initCollectionMarkers(act);
    }

    /**
     * Clears only the timing, identity and schedule state. The addresses, the place names, the
     * zipcodes and the journey type are kept, and the cluster manager loses its items but stays
     * registered.
     */
    public void clearJourney(MapsActivity act) {
        removeDepartureFlag();
        removeArrivalFlag();

        id = -1;
        initApproximation();
        mApproximationRecommended = -1;

        mDuration = 0;
        mDist = 0;

        mDepartureDate = null;
        mDepartureDateRecommended = null;

        mRegularJourney.clearRegular();

        if (mClusterManagerStopPoint != null) {
            mClusterManagerStopPoint.clearItems();
        }
    }

    /**
     * Example: with both dates set, a clone of the recommended date is returned, so the caller can
     * modify it without changing the stored one. If neither date is set, it returns null.
     */
    public Calendar getRealDepartureDate() {
        Calendar ret = mDepartureDate;

        if (mDepartureDateRecommended != null) ret = mDepartureDateRecommended;

        if (ret != null) ret = (Calendar) ret.clone();

        return ret;
    }

    /**
     * Example: with mApproximation 15 and no recommendation (-1) the result is 15; with a
     * recommended value of 30 it is 30.
     */
    public int getRealApproximation() {
        int ret = mApproximation;

        if (mApproximationRecommended != -1) ret = mApproximationRecommended;

        return ret;
    }


    /**
     * Looks up the "COLLECTION_FLAG" collection first, so instances sharing one marker manager
     * reuse a single collection. The click listener is only attached when the collection is first
     * created.
     */
    public void initCollectionMarkers(MapsActivity act) {
        if (act.mMarkerManager != null) {
            mCollectionMarkerFlag = act.mMarkerManager.getCollection("COLLECTION_FLAG");
            if (mCollectionMarkerFlag == null) {
                mCollectionMarkerFlag = act.mMarkerManager.newCollection("COLLECTION_FLAG");
                mCollectionMarkerFlag.setOnMarkerClickListener(ManagerMarker.defaultOnClickMarker());
            }
        }
    }

    /**
     * Each null check makes a repeat call keep the existing manager and renderer instead of
     * building new ones.
     */
    public void initClusterStopPoint(MapsActivity act) {
        if (act.mMarkerManager != null) {
            if (mClusterManagerStopPoint == null) {

                mClusterManagerStopPoint = new ClusterManagerCustom<StopPoint>(
                        act, act.getMap(), act.mMarkerManager);

                // The decorator caches the clusters computed by the distance-based algorithm for
                // nearby zoom levels.
                mClusterManagerStopPoint.setAlgorithm(new PreCachingAlgorithmDecorator<StopPoint>(
                        new NonHierarchicalDistanceBasedAlgorithm<StopPoint>()
                ));
            }

            if (mClusterRendererStopPointMatching == null) {
                // Pedestrian journeys pass 1.75f to the renderer. Drivers pass 1.0f and also
                // switch the renderer to its driver resources.
                if (this instanceof JourneyManagerPedestrian) {
                    // Journey PEDESTRIAN
                    mClusterRendererStopPointMatching = new ClusterRendererStopPointMatching(act, act.getMap(), mClusterManagerStopPoint, 1.75f);
                } else {
                    // Journey DRIVER
                    mClusterRendererStopPointMatching = new ClusterRendererStopPointMatching(act, act.getMap(), mClusterManagerStopPoint, 1.0f);
                    mClusterRendererStopPointMatching.setResForDriver();
                }

                // The renderer also serves as the handler for cluster clicks, item clicks and both
                // kinds of info-window clicks.
                mClusterManagerStopPoint.setRenderer(mClusterRendererStopPointMatching);

                mClusterManagerStopPoint.setOnClusterClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterItemClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterInfoWindowClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterItemInfoWindowClickListener(mClusterRendererStopPointMatching);

                // Clustered markers and single-item markers each get their own adapter instance.
                mClusterManagerStopPoint.getClusterMarkerCollection().setOnInfoWindowAdapter(
                        new InfoStopPointMatchingAdapter(act));
                mClusterManagerStopPoint.getMarkerCollection().setOnInfoWindowAdapter(
                        new InfoStopPointMatchingAdapter(act));
            }
        }
    }

    /**
     * The old flag is removed first so repeated calls never stack markers. It relies on
     * initCollectionMarkers having set mCollectionMarkerFlag.
     */
    public void setDepartureFlag(MapsActivity act) {
        removeDepartureFlag();

        if (mStartAddress != null && act.getMap() != null) { // Début défini et carte contrôlable

            mDepartureFlag = mCollectionMarkerFlag.addMarker(new MarkerOptions()
                    .position(mStartAddress)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.departure_flag))
                    .zIndex(0)
            );
        }
    }

    /**
     * Same steps as setDepartureFlag, using the end address and the arrival icon.
     */
    public void setArrivalFlag(MapsActivity act) {
        removeArrivalFlag();

        if (mEndAddress != null && act.getMap() != null) {

            mArrivalFlag = mCollectionMarkerFlag.addMarker(new MarkerOptions()
                    .position(mEndAddress)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.arrival_flag))
                    .zIndex(0)
            );
        }

    }

    /**
     * Nulling the field makes a second call a no-op.
     */
    public void removeDepartureFlag() {
        if (mDepartureFlag != null) {
            mCollectionMarkerFlag.remove(mDepartureFlag);
            mDepartureFlag = null;
        }
    }
    public void removeArrivalFlag() {
        if (mArrivalFlag != null) {
            mCollectionMarkerFlag.remove(mArrivalFlag);
            mArrivalFlag = null;
        }
    }

    /**
     * Builds {"global_journey": {...}}. Each of the two puts is in its own try, so a failure
     * partway is printed and whatever was already filled in is still returned. The two dates are
     * left out when null, and mTypeJourney must be set before calling.
     */
    @Override
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        JSONObject json_global_journey = new JSONObject();
        try {
            json_global_journey.put("id", id);
            
            json_global_journey.put("start_address", MapsHelper.getStringFromLatLng(mStartAddress));
            json_global_journey.put("end_address", MapsHelper.getStringFromLatLng(mEndAddress));

            json_global_journey.put("departure", departure);
            json_global_journey.put("arrival", arrival);

            if (mDepartureDate != null)
                json_global_journey.put("date_departure",
                        FormatHelper.formatCalToString(mDepartureDate));

            json_global_journey.put("approximation", mApproximation);

            if (mDepartureDateRecommended != null)
                json_global_journey.put("departure_date_recommended",
                        FormatHelper.formatCalToString(mDepartureDateRecommended));

            json_global_journey.put("approximation_recommended", mApproximationRecommended);

            json_global_journey.put("duration", mDuration);
            json_global_journey.put("dist", mDist);
            json_global_journey.put("start_zipcode", start_zipcode);
            json_global_journey.put("end_zipcode", end_zipcode);

            // Stored as the enum name, for example "DRIVER".
            json_global_journey.put("type_journey", mTypeJourney.name());

            // The schedule is nested as its own object.
            json_global_journey.put("regular_journey", mRegularJourney.toJSON());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("global_journey", json_global_journey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The "global_journey" object and its keys "id", "duration", "dist" and "type_journey" are
     * read without a has check. If one is missing, the JSONException is printed, the fields
     * assigned before it keep their new values and the later ones are left as they were.
     */
    @Override
    public void restore(JSONObject object) {

        try {

            JSONObject json_global_journey = object.getJSONObject("global_journey");

            this.id = json_global_journey.getInt("id");
            if (json_global_journey.has("start_address"))
                mStartAddress = MapsHelper.getLatLngFromString(json_global_journey.getString("start_address"));
            if (json_global_journey.has("end_address"))
                mEndAddress = MapsHelper.getLatLngFromString(json_global_journey.getString("end_address"));
            if (json_global_journey.has("departure"))
                this.departure = json_global_journey.getString("departure");
            if (json_global_journey.has("arrival"))
                this.arrival = json_global_journey.getString("arrival");
            if (json_global_journey.has("date_departure"))
                this.mDepartureDate = FormatHelper.formatStringToCal(
                        json_global_journey.getString("date_departure"));
            // The start period takes the same Calendar reference as the departure date, which may
            // be null. The "regular_journey" block below can replace it.
            mRegularJourney.mStartPeriod = mDepartureDate;

            // Resets the approximation so the subclass default applies when "approximation" is
            // absent. mDepartureDateRecommended and mApproximationRecommended are not reset and
            // keep their previous values when their keys are absent.
            initApproximation();
            if (json_global_journey.has("approximation"))
                mApproximation = json_global_journey.getInt("approximation");
            if (json_global_journey.has("departure_date_recommended"))
                mDepartureDateRecommended = FormatHelper.formatStringToCal(
                        json_global_journey.getString("departure_date_recommended"));
            if (json_global_journey.has("approximation_recommended"))
                mApproximationRecommended = json_global_journey.getInt("approximation_recommended");

            this.mDuration = json_global_journey.getInt("duration");
            this.mDist = json_global_journey.getInt("dist");

            if (json_global_journey.has("start_zipcode"))
                this.start_zipcode = json_global_journey.getString("start_zipcode");
            if (json_global_journey.has("end_zipcode"))
                this.end_zipcode = json_global_journey.getString("end_zipcode");

            // Example: "DRIVER" gives DRIVER, while "PEDESTRIAN" or any other string gives
            // PEDESTRIAN.
            if (TypeJourney.DRIVER.name().equals(json_global_journey.getString("type_journey"))) {
                this.mTypeJourney = TypeJourney.DRIVER;
            } else {
                this.mTypeJourney = TypeJourney.PEDESTRIAN;
            }


            if (json_global_journey.has("regular_journey")) {
                mRegularJourney.restore(json_global_journey.getJSONObject("regular_journey"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws both flags from the current addresses. Each one is skipped while its address or the
     * map is null.
     */
    public void populateView(MapsActivity act) {
        setDepartureFlag(act);
        setArrivalFlag(act);
    }
}
