/*
 * Manages a passenger's view of a shared ride. It stores the server's path-and-invitation JSON and
 * parses from it the stop point, drop point, deviation lists, common regular schedule and rating
 * state, and it reads the driver's profile fields from that JSON. generatePath draws the route as
 * a chain of four asynchronous direction requests: start to stop on foot, stop to drop by car
 * through the common deviations, drop to end on foot, then start to end by car. Each step is
 * retried while it returns null and starts the next step only on success. toJSON and restore save
 * and reload the legs, points and raw JSON under "journey_pedestrian".
 */
package com.melnevex.melnevex;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyManagerPedestrian extends JourneyManager {

    /**
     * Value that initApproximation writes into mApproximation; setRecommendedDepartureDate may
     * fill mApproximationRecommended from the server instead.
     */
    public static final int APPROXIMATION_DEFAULT = 60;

    // Rating
    public boolean mCanRate;
    /**
     * Existing rate value read from "rate"."value", or 0 when there is none.
     */
    public int mMyRate;

    // Stop point
    public StopPoint mStopPoint;

    /**
     * Number of attempts allowed for each direction step. Each callback increments mRequestTrying
     * and retries only while it is below 5, so a step that gets five null results stops the chain
     * and the later steps never run.
     */
    private final int LIMIT_REQUEST_TRYING = 5;

    /**
     * Set only through setDriver and cleared in clearJourney; hasDriver tests it.
     */
    public BotDriver mDriver;

    // Path and invit
    protected JSONObject mPathAndInvitJson;

    // Journeys between points
    protected Journey mJourneySimple;
    /**
     * These three legs are replaced by direction task results and drawn as polylines;
     * mJourneySimple holds the direct start-to-end route, which is used only to fit the map
     * bounds.
     */
    protected Journey mJourneyToStop;
    protected Journey mJourneyToDrop;
    protected Journey mJourneyToArrival;

    // Drop point
    public LatLng mDropPoint;

    // Specific attributes to mk the common regular journey
    private ArrayList<LatLng> mCommonDeviations;
    /**
     * Filled from "deviations_before" in setPathAndInvitJSON by appending; only clearJourney
     * empties it, as it does mCommonDeviations, the waypoints of the driving leg.
     */
    public ArrayList<LatLng> mDeviationsBefore;
    public boolean matching;
    /**
     * The getters below use the common schedule only when its isRegular() is true and otherwise
     * fall back to mRegularJourney.
     */
    public CommonRegularJourney mCommonRegularJourney;

    /**
     * One counter shared by all four direction steps. generatePath and each successful step reset
     * it to 0, so every step gets its own budget of attempts.
     */
    private int mRequestTrying;

    /**
     * Empty Journey placeholders are created so that clearJourney, setVisibility and toJSON can
     * call into them before any path has been generated.
     */
    public JourneyManagerPedestrian(MapsActivity activity) {
        super(activity);

        mJourneySimple = new Journey();
        mJourneyToStop = new Journey();
        mJourneyToDrop = new Journey();
        mJourneyToArrival = new Journey();

        mTypeJourney = JourneyManager.TypeJourney.PEDESTRIAN;

        mCommonDeviations = new ArrayList<>();
        mDeviationsBefore = new ArrayList<>();

        matching = false;
        mCommonRegularJourney = new CommonRegularJourney();
    }

    @Override
    public void clearJourney(MapsActivity activity) {
        super.clearJourney(activity);

        mJourneySimple.delete();
        mJourneyToStop.delete();
        mJourneyToDrop.delete();
        mJourneyToArrival.delete();

        mDriver = null; // Useless reference, but cool to free memory

        mCommonDeviations.clear();
        mDeviationsBefore.clear();

        matching = false;
        // A fresh object is assigned rather than clearing the old one, so isRegular() returns
        // whatever a new CommonRegularJourney reports until it is populated again.
        mCommonRegularJourney = new CommonRegularJourney();
    }

    @Override
    public void initApproximation() {
        mApproximation = APPROXIMATION_DEFAULT;
    }

    @Override
    public void setRecommendedDepartureDate() {
        // Before setPathAndInvitJSON has run, the recommended values are left untouched. If only
        // the approximation key is missing, the date is still set and the exception is printed.
        if(mPathAndInvitJson != null) {
            try {
                mDepartureDateRecommended = FormatHelper.formatStringToCal(mPathAndInvitJson.getString("pedestrian_recommended_departure_time"));
                mApproximationRecommended = mPathAndInvitJson.getInt("pedestrian_recommended_departure_approximation");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // If common regular journey is regular, return the later start period of the two
    // Else return start period without comparison with common regular journey
    @Override
    public Calendar getCommonRegularJourneyStartPeriod() {
        // The period is cloned so the caller can change the returned Calendar without altering
        // mRegularJourney. Because after() is strict, equal starts keep the own start. Example:
        // own start earlier than the common start gives the common start, which is the beginning
        // of the overlap.
        Calendar start = (Calendar)mRegularJourney.mStartPeriod.clone();

        if(mCommonRegularJourney.isRegular()
                && mCommonRegularJourney.mCommonStartPeriod.after(start)) {
            start = (Calendar)mCommonRegularJourney.mCommonStartPeriod.clone();
        }

        return start;
    }

    // If common regular journey is regular, return the sooner end period of the two
    // Else return end period without comparison with common regular journey
    @Override
    public Calendar getCommonRegularJourneyEndPeriod() {
        // Same cloning as the start period. before() is strict, so equal ends keep the own end,
        // and a common end earlier than the own end is returned instead.
        Calendar end = (Calendar)mRegularJourney.mEndPeriod.clone();

        if(mCommonRegularJourney.isRegular()
                && mCommonRegularJourney.mCommonEndPeriod.before(end)) {
            end = (Calendar)mCommonRegularJourney.mCommonEndPeriod.clone();
        }

        return end;
    }

    // If common regular journey is regular, return common days, else this journey days
    @Override
    public int getCommonRegularJourneyDaysSelected() {
        return mCommonRegularJourney.isRegular() ? mCommonRegularJourney.mCommonDaysSelected :
                                                   mRegularJourney.mDaysSelected;
    }
    
    // If journey has already got a stop point
    // return the isRegular() param for "mCommonRegularJourney" object
    // Else return the isRegular param for "mRegularJourney" object
    @Override
    public boolean getCommonRegularJourneyAreRegular() {
        return (mStopPoint != null) ? mCommonRegularJourney.isRegular() :
                                      mRegularJourney.isRegular;
    }

    @Override
    public void displayPopinNotation(MapsActivity act, int other_user_id) {
        try {
            // Reads the invitation id. If "id" is missing, the JSONException skips the popin and
            // leaves mCanRate unchanged.
            int invit_id = mPathAndInvitJson.getInt("id");
            mCanRate = true;
            Rate rate = new Rate(invit_id, getFullName(), User.Mode.PEDESTRIAN);
            rate.displayPopin(act);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void showStopPoint(boolean show) {
        // The renderer returns null when no marker has been rendered for the stop point yet, for
        // example before clustering has run; in that case the call does nothing.
        Marker marker_for_item = mClusterRendererStopPointMatching.getMarker(mStopPoint);

        if (marker_for_item != null) {
            if (show) {
                marker_for_item.setVisible(true);
            }
            else {
                marker_for_item.setVisible(false);
            }
        }
    }

    public void initStopPointMarker(MapsActivity activity) {
        if(mStopPoint != null) {
            // Only when the server sent no comment, the waiting text is built from the driver's
            // first name, falling back to the full name. If neither can be read, mWaitingHere
            // keeps its value.
            if(mStopPoint.getmComment() == null) {
                String nameDriver = getFirstName();
                if(nameDriver == null) {
                    nameDriver = getFullName();
                }

                if(nameDriver != null) {
                    mStopPoint.mWaitingHere = activity.getString(R.string.stop_point_comment_waiting, nameDriver);
                }
            }

            // cluster() is called after addItem so the cluster manager renders the new marker.
            mClusterManagerStopPoint.addItem(mStopPoint);
            mClusterManagerStopPoint.cluster();
        }
    }

    public void setDriver(BotDriver driver) {
        mDriver = driver;
    }

    public boolean hasDriver() {
        return mDriver != null;
    }

    public void setPathAndInvitJSON(JSONObject pathAndInvitJSON) {
        setPathAndInvitJSON(pathAndInvitJSON, true);
    }

    /**
     * With populatePoint false, the JSON is only stored and none of the fields below are reparsed.
     * Each section has its own try, so a missing section does not stop the ones after it.
     */
    public void setPathAndInvitJSON(JSONObject pathAndInvitJSON, boolean populatePoint) {
        mPathAndInvitJson = pathAndInvitJSON;

        if(populatePoint == true) {
            try {
                // "common_regular_journey" is optional, and parse errors in it are ignored
                // silently.
                if(pathAndInvitJSON.has("common_regular_journey") == true) {
                    JSONObject common_regular_journey = pathAndInvitJSON.getJSONObject("common_regular_journey");
                    mCommonRegularJourney.populate(common_regular_journey);
                }
            }
            catch(JSONException e) {}

            // Populate common and before deviations part

            try {
                // Both arrays are read before either loop runs, so if "deviations_before" is
                // missing neither list gets filled. If an element lacks "lat" or "lng", the
                // entries already added stay in the list.
                JSONArray common_deviation = pathAndInvitJSON.getJSONArray("common_deviations");
                JSONArray deviations_before = pathAndInvitJSON.getJSONArray("deviations_before");

                for (int i = 0; i < common_deviation.length(); i++) {
                    JSONObject coord = common_deviation.getJSONObject(i);
                    mCommonDeviations.add(new LatLng(coord.getDouble("lat"), coord.getDouble("lng")));
                }

                for (int i=0; i < deviations_before.length(); i++) {
                    JSONObject coord = deviations_before.getJSONObject(i);
                    mDeviationsBefore.add(new LatLng(coord.getDouble("lat"), coord.getDouble("lng")));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Drop point
                JSONObject dropPoint = mPathAndInvitJson.getJSONObject("drop_point");
                // The drop point is parsed first. If "drop_point" is missing, the exception also
                // skips the stop point, and mStopPoint keeps its previous value.
                mDropPoint = new LatLng(dropPoint.getDouble("lat"), dropPoint.getDouble("lng"));

                // Stop point parsing
                JSONObject stopPoint = mPathAndInvitJson.getJSONObject("stop_point");

                LatLng sp = new LatLng(stopPoint.getDouble("lat"), stopPoint.getDouble("lng"));
                // Point type used when "point_type" is absent; the exception from getInt is
                // printed and the default stays.
                int ptype = 2;

                try {
                    ptype = stopPoint.getInt("point_type");
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                // "name" and "id" are required; without them no new StopPoint is created.
                mStopPoint = new StopPoint(sp.latitude, sp.longitude, stopPoint.getString("name"), stopPoint.getInt("id"), ptype);
                if(stopPoint.has("comment") == true) {
                    mStopPoint.setmComment(stopPoint.getString("comment"));
                }
                if(stopPoint.has("address") == true) {
                    mStopPoint.setmAddress(stopPoint.getString("address"));
                }
                if(stopPoint.has("photos") == true) {
                    mStopPoint.setmPhotos(stopPoint.getJSONArray("photos"));
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }


            // The rating state is reset before parsing. Example: pushnotif_rate true with rate
            // {"value":4} gives mCanRate false and mMyRate 4. pushnotif_rate true with rate {}
            // gives mCanRate true and mMyRate 0. If either key is absent, the result is false and
            // 0.
            mCanRate = false;
            mMyRate = 0;
            try {
                if(mPathAndInvitJson.has("pushnotif_rate") == true && mPathAndInvitJson.has("rate") == true) {
                    mCanRate = mPathAndInvitJson.getBoolean("pushnotif_rate");
                    JSONObject jsonRate = mPathAndInvitJson.getJSONObject("rate");
                    if(jsonRate.has("value") == true) {
                        mMyRate = jsonRate.getInt("value");
                        mCanRate = false; // rate already exists
                    }
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public JSONObject getDriverJSON() {
        if(mPathAndInvitJson != null) {
            try {
                // Prefers "driver" and falls back to "other_user". If neither exists, the
                // exception leads to an empty object, so this method and getCarJSON never return
                // null.
                return (mPathAndInvitJson.has("driver") == true) ? mPathAndInvitJson.getJSONObject("driver") : mPathAndInvitJson.getJSONObject("other_user");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }

    public JSONObject getCarJSON() {
        if(mPathAndInvitJson != null) {
            try {
                // Prefers "car" and falls back to "driver_car", returning an empty object when
                // neither exists.
                return (mPathAndInvitJson.has("car") == true) ? mPathAndInvitJson.getJSONObject("car") : mPathAndInvitJson.getJSONObject("driver_car");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return new JSONObject();
    }

    ///////////////////////////////////////
    //
    // Generate poly
    //
    ///////////////////////////////////////

    public void generatePath(MapsActivity activity) {
        // Needs mStopPoint and mDropPoint to be set first, by setPathAndInvitJSON or restore,
        // because the steps read their positions.
        mRequestTrying = 0;
        getJourneyToStopPoint(activity);
    }


    // Step 1 : get polyline between start point and stop point -> call Step 2
    private void getJourneyToStopPoint(final MapsActivity activity) {
        GetDirectionsTask directionsTask = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result) {
                // Counts every result, successful or not. Example: null, null, then a result gives
                // a count of 3 before the success branch resets it to 0.
                mRequestTrying++;

                // With a limit of 5, the first four null results retry. A fifth null matches
                // neither branch, so the chain ends and ready() is never called.
                if(result == null && mRequestTrying < LIMIT_REQUEST_TRYING) {
                    getJourneyToStopPoint(activity);
                }
                else if(result != null) {
                    result.setColor(Journey.JourneyColor.BLUE);
                    // Any previous path is reset, and the polyline is then built on the map; the
                    // result replaces the placeholder journey.
                    result.resetPath();
                    result.setPolylineReference(MapsHelper.preparePolyline(result, activity.getMap()));
                    mJourneyToStop = result;

                    // Z-index 1 draws this walking leg above polylines left at the Maps default of
                    // 0, such as the driving leg.
                    mJourneyToStop.getPolylineReference().setZIndex(1.0F);

                    mRequestTrying = 0;
                    getJourneyToDropPoint(activity);
                }
            }
        };
        directionsTask.mMap = activity.getMap();
        directionsTask.master = activity;
        directionsTask.mMode = GetDirectionsTask.TravelMode.WALKING;
        Log.d("MSTOP JM To StopPoint", "go");
        directionsTask.execute(mStartAddress, mStopPoint.getPosition());
    }


    // Step 2 : get polyline between stop point and drop point -> call Step 3
    private void getJourneyToDropPoint(final MapsActivity activity)
    {
        GetDirectionsTask directionsTask = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result) {
                mRequestTrying++;

                if(result == null && mRequestTrying < LIMIT_REQUEST_TRYING) {
                    getJourneyToDropPoint(activity);
                }
                else if(result != null) {
                    result.setColor(Journey.JourneyColor.GREEN);
                    result.resetPath();
                    result.setPolylineReference(MapsHelper.preparePolyline(result, activity.getMap()));
                    mJourneyToDrop = result;

                    mRequestTrying = 0;
                    getJourneyToDestPoint(activity);
                }
            }
        };

        Log.d("MSTOP JM journ to drop", "go");
        directionsTask.mMap = activity.getMap();
        directionsTask.master = activity;
        // The common deviations are passed as waypoints, so the driving leg follows the shared
        // route between the stop and drop points.
        directionsTask.mViasParam = mCommonDeviations;
        directionsTask.mMode = GetDirectionsTask.TravelMode.DRIVING;
        directionsTask.execute(mStopPoint.getPosition(), mDropPoint);
    }

    // Third step : get polyline between drop point and end point -> call Step 4
    private void getJourneyToDestPoint(final MapsActivity activity) {
        GetDirectionsTask directionsTask = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result) {
                mRequestTrying++;

                if(result == null && mRequestTrying < LIMIT_REQUEST_TRYING) {
                    getJourneyToDestPoint(activity);
                }
                else if(result != null) {
                    result.setColor(Journey.JourneyColor.BLUE);
                    result.resetPath();
                    result.setPolylineReference(MapsHelper.preparePolyline(result, activity.getMap()));
                    // This result replaces the arrival placeholder, and its polyline is also
                    // raised to z-index 1 like the first walking leg.
                    mJourneyToArrival = result;

                    mJourneyToArrival.getPolylineReference().setZIndex(1.0F);

                    mRequestTrying = 0;
                    getWholeJourney(activity);
                }
            }
        };
        Log.d("MSTOP JM to destPoint", "go");
        directionsTask.mMap = activity.getMap();
        directionsTask.master = activity;
        directionsTask.mMode = GetDirectionsTask.TravelMode.WALKING;
        directionsTask.execute(mDropPoint, mEndAddress);
    }

    // Fourth step : get polyline between start point and end point -> call ready()
    private void getWholeJourney(final MapsActivity activity) {
        GetDirectionsTask directionsTask = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result) {
                mRequestTrying++;

                if(result == null && mRequestTrying < LIMIT_REQUEST_TRYING) {
                    getWholeJourney(activity);
                }
                else if(result != null) {
                    // No polyline is prepared for the whole journey; it is kept only so that
                    // ready() can fit the map to its bounds.
                    result.setColor(Journey.JourneyColor.BLUE);
                    mJourneySimple = result;

                    ready(activity);
                }
            }
        };
        Log.d("MSTOP JP whole", "go");
        directionsTask.mMap = activity.getMap();
        directionsTask.master = activity;
        directionsTask.mMode = GetDirectionsTask.TravelMode.DRIVING;
        directionsTask.execute(mStartAddress, mEndAddress);
    }

    private void ready(MapsActivity activity) {
        // The legs become visible only after all four steps have succeeded.
        setVisibility(activity, true);
        removeDepartureFlag();
        mJourneySimple.enlargeMapToBounds(activity.getMap());
    }

    public void setVisibility(MapsActivity activity, boolean visible) {
        // All three leg polylines must exist. If any step never succeeded, nothing changes, not
        // even the stop marker.
        if(activity != null && mJourneyToStop.getPolylineReference() != null &&
                mJourneyToDrop.getPolylineReference() != null &&
                mJourneyToArrival.getPolylineReference() != null) {
            mJourneyToStop.getPolylineReference().setVisible(visible);
            mJourneyToDrop.getPolylineReference().setVisible(visible);
            mJourneyToArrival.getPolylineReference().setVisible(visible);

            showStopPoint(visible);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        JSONObject journeyPedestrian = new JSONObject();
        try {
            // If any put throws, the later entries of this block are skipped, but the partial
            // object is still attached to json below.
            journeyPedestrian.put("journey_simple", mJourneySimple.toJSON());
            journeyPedestrian.put("journey_to_stop", mJourneyToStop.toJSON());
            journeyPedestrian.put("journey_to_drop", mJourneyToDrop.toJSON());
            journeyPedestrian.put("journey_to_arrival", mJourneyToArrival.toJSON());
            journeyPedestrian.put("common_regular_journey", mCommonRegularJourney.toJSON());

            if(mStopPoint != null) {
                journeyPedestrian.put("stop_point", mStopPoint.toJSON());
            }
            // The drop point is stored as a string; restore turns it back into a LatLng with
            // getLatLngFromString.
            journeyPedestrian.put("drop_point", MapsHelper.getStringFromLatLng(mDropPoint));
            // The raw server JSON is kept so restore can rebuild mPathAndInvitJson and use its
            // "stop_point" as a fallback.
            journeyPedestrian.put("path_json", mPathAndInvitJson);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("journey_pedestrian", journeyPedestrian);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void restore(JSONObject json) {
        super.restore(json);

        try {
            JSONObject journeyPedestrian = json.getJSONObject("journey_pedestrian");
            // The legs are restored into the existing placeholder objects; a missing key aborts
            // the rest of restore through the outer catch.
            mJourneySimple.restore(journeyPedestrian.getJSONObject("journey_simple"), null);
            mJourneyToStop.restore(journeyPedestrian.getJSONObject("journey_to_stop"), null);
            mJourneyToDrop.restore(journeyPedestrian.getJSONObject("journey_to_drop"), null);
            mJourneyToArrival.restore(journeyPedestrian.getJSONObject("journey_to_arrival"), null);

            if(journeyPedestrian.has("path_json")) {
                mPathAndInvitJson = journeyPedestrian.getJSONObject("path_json");
            }
            if(journeyPedestrian.has("stop_point")) {
                if(mStopPoint == null) {
                    mStopPoint = new StopPoint();
                }
                // If "stop_point" was saved as something other than a JSON object, getJSONObject
                // throws. The fallback then parses the position from that stored string and
                // restores the other fields from the path JSON's "stop_point".
                try {
                    mStopPoint.restore(journeyPedestrian.getJSONObject("stop_point"));
                }
                catch(JSONException e) {
                    JSONObject stop_point = mPathAndInvitJson.getJSONObject("stop_point");
                    mStopPoint.setPosition(MapsHelper.getLatLngFromString(journeyPedestrian.getString("stop_point")));
                    mStopPoint.restore(stop_point);
                }
            }
            if(journeyPedestrian.has("drop_point")) {
                mDropPoint = MapsHelper.getLatLngFromString(journeyPedestrian.getString("drop_point"));
            }
            if(journeyPedestrian.has("common_regular_journey")) {
                // The common schedule is populated again only when it was saved.
                mCommonRegularJourney.populate(journeyPedestrian.getJSONObject("common_regular_journey"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void populateView(MapsActivity activity) {
        super.populateView(activity);

        // Runs after the base view is populated, adding the stop point marker with its waiting
        // text.
        initStopPointMarker(activity);
    }

    ///////////////////////////////////////////////////////////////////
    // Driver accessors
    ///////////////////////////////////////////////////////////////////

    public String getFullName() {
        String s = null;
        // getDriverJSON never returns null, so a missing "full_name" surfaces as a JSONException
        // and the result stays null.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                s = driver.getString("full_name");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    public String getFirstName() {
        String s = null;
        // Returns null when "first_name" is absent; initStopPointMarker then falls back to the
        // full name.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                s = driver.getString("first_name");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    public String getPhoto() {
        String s = null;
        // Same pattern: null when the driver object has no "photo".
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                s = driver.getString("photo");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    public int getGender() {
        int i = 0;
        // 0 is returned when "gender" is missing or is not an int.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                i = driver.getInt("gender");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return i;
    }

    public boolean getSmoker() {
        boolean b = false;
        // Defaults to false when "smoker" is absent.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                b = driver.getBoolean("smoker");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    public String getMood() {
        String s = null;
        // null when no "mood" is present.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                s = driver.getString("mood");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    public String getFavoriteRadio() {
        String s = null;
        // null when no "favorite_radio" is present.
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                s = driver.getString("favorite_radio");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    public int getRank() {
        // The default of -1 lets callers tell a missing rank apart from a rank of 0.
        int i = -1;
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                i = driver.getInt("rank");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return i;
    }

    public JSONArray getCommonCommunities() {
        // null when "common_communities" is absent or is not an array.
        JSONArray array = null;
        JSONObject driver = getDriverJSON();
        if(driver != null) {
            try {
                array = driver.getJSONArray("common_communities");
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }
}
