/*
 * Holds a route made of JourneySteps parsed from JSON step objects, with running totals of
 * duration and distance, a display color, map bounds and a handle to the line drawn on a
 * GoogleMap. The steps' encoded polylines are decoded and joined into one flat point list, mPath,
 * which size() and resetPath() build lazily. The class is its own iterator: mCurrentStep is a
 * cursor into mPath that next() advances and getRemainingDuration() uses to prorate the time left.
 * toJSON() and restore() round-trip the steps, totals, cursor, bounds, polyline string and color;
 * restore() then rebuilds the path and redraws the line, and delete() removes the line and empties
 * the state.
 */
package com.melnevex.melnevex;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Journey implements Iterable<LatLng>, Iterator<LatLng> {
    /**
     * Steps in the order added by addStep() or restore(); their polylines are the source of mPath.
     */
    private ArrayList<JourneyStep>  mSteps;
    /**
     * Cursor into the points of mPath, not into mSteps: next() increments it and returns
     * mPath.get(mCurrentStep - 1), so 0 means nothing has been consumed yet.
     */
    private int                     mCurrentStep;
    /**
     * Null until size(), resetPath() or forcePath() sets it; while it is null,
     * getRemainingDuration() returns 0 and autoInitBounds() does nothing.
     */
    private ArrayList<LatLng>       mPath;
    /**
     * Sum of the duration values of the steps added by addStep(); restore() overwrites it with the
     * stored total rather than summing.
     */
    public int                      mTotalDuration;
    public double                   mTotalDistance;
    /**
     * Both bounds must be set for enlargeMapToBounds() to move the camera.
     */
    private LatLng                  mNorthEastBound;
    private LatLng                  mSouthWestBound;
    /**
     * Eight hex digits after '#', alpha first, as in the constants below; the default equals the
     * JourneyColor.BLUE value.
     */
    private String                  mColor;
    private Polyline                mPolylineReference;
    /**
     * Encoded polyline kept for saving and restoring; initializePath() decodes the steps' own
     * polylines, not this string.
     */
    private String                  mPolyline;
    public enum JourneyColor{
        BLUE,
        BLUE_ALPHA,
        GREEN
    }
    /**
     * setColorNearMe() picks from these by index modulo the array length.
     */
    public final String[] RANGE_COLOR_NEARME = {"#CC0000FF","#CC863515","#CC60943C","#CC000000","#CCFF0000","#CC86B8EE"};//Blue - Brown - Green - Black - Red - Light Blue
    public final static String COLOR_HIDE_NEARME = "#CCBEBEBE";//Grey

    public int getCurrentStep() {
        return mCurrentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.mCurrentStep = currentStep;
    }

    public ArrayList<JourneyStep> getSteps() {
        return mSteps;
    }

    public Journey() {
        mSteps = new ArrayList<>();
        mColor = "#FF0000FF";
    }

    /**
     * Only start_location and end_location are required: if either is missing or lacks lat or lng,
     * the outer catch logs the step and nothing is added, and the totals stay unchanged because
     * they are summed later. Every other field falls back to 0, an empty string or null on its
     * own.
     */
    public void addStep(JSONObject json_step, int ordinal) {

        try {

            JSONObject start_loc_obj = json_step.getJSONObject("start_location");
            LatLng start_loc = new LatLng(start_loc_obj.getDouble("lat"), start_loc_obj.getDouble("lng"));

            JSONObject end_loc_obj = json_step.getJSONObject("end_location");
            LatLng end_loc = new LatLng(end_loc_obj.getDouble("lat"), end_loc_obj.getDouble("lng"));

            int duration = 0;
            try {
                duration = json_step.getJSONObject("duration").getInt("value");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            // The totals change before the step is stored, but no JSONException can escape after
            // this point, so a counted step is always added.
            mTotalDuration += duration;

            String duration_display = "";

            try {
                duration_display = json_step.getJSONObject("duration").getString("text");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            int distance = 0;
            try {
                distance = json_step.getJSONObject("distance").getInt("value");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            mTotalDistance += distance;

            String distance_display = "";
            try {
                distance_display = json_step.getJSONObject("distance").getString("text");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            String instructions = "";

            try {
                instructions = json_step.getString("html_instructions");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            String encoded_polyline = "";
            try {
                encoded_polyline = json_step.getJSONObject("polyline").getString("points");
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }

            // The first step (ordinal 0) never gets a maneuver; later steps get null when the key
            // is absent.
            String maneuver = null;
            if (ordinal > 0) {
                try {
                    maneuver = json_step.getString("maneuver");
                }
                catch (JSONException ex) {
                    maneuver = null;
                }

            }

            JourneyStep step = new JourneyStep(start_loc, end_loc, encoded_polyline);
            step.setDistance(distance, distance_display);
            step.setDuration(duration, duration_display);
            step.setInstructions(instructions, maneuver);
            mSteps.add(step);

        }
        catch (JSONException ex) {
            ex.printStackTrace();
            Log.d("MSTOP Error addStep", json_step.toString());
        }
    }

    /**
     * step_count counts the path points walked across all steps so far. A step counts in full when
     * the cursor is at or before its start, is prorated by points when the cursor falls inside it,
     * and is skipped when the cursor is past it. Example: steps of 4 points and 100, then 2 points
     * and 50, with mCurrentStep 3: the walk stops after 2 points (3 <= 2 + 1), adding floor(100 /
     * 4 * 2) = 50; the second step is not walked and adds 50, giving 100.
     */
    public int getRemainingDuration() {
        int duration = 0;

        int step_count = 0;
        // mPath itself is never read here; it only has to exist, so the result is 0 until the path
        // is built.
        if (mPath != null) {
            for (JourneyStep journeyStep : mSteps) {
                boolean mid_way = false;

                List<LatLng> polyline = PolyUtil.decode(journeyStep.mPolyline);
                float poly_count = 0f;
                float poly_total = polyline.size();
                // Walk the points of this step until the current position is reached
                if (mCurrentStep > step_count + 1) {
                    Iterator<LatLng> it_poly = polyline.iterator();
                    while (it_poly.hasNext()) {
                        it_poly.next();
                        poly_count++;
                        step_count++;
                        if (mCurrentStep <= step_count + 1) {
                            mid_way = true;
                            break;
                        }
                    }
                }

                if (mCurrentStep <= step_count + 1)
                {
                    if (poly_count == 0f)
                        poly_count = 1f;

                    // When mid_way, only the share of points not yet walked counts; poly_total is
                    // a float, so the ratio keeps its fraction until floor() truncates the
                    // product.
                    if (mid_way)
                        duration += (int)Math.floor(journeyStep.mDuration / poly_total * (poly_total - poly_count));
                    else
                        duration += journeyStep.mDuration;
                }
            }
        }

        return duration;
    }

    /**
     * Fills the bounds from every point of mPath only while a bound is still missing, so values
     * from setBounds() or restore() are kept; the path needs at least one point for the builder to
     * produce bounds.
     */
    public void autoInitBounds() {
        if (mPath != null && (mNorthEastBound == null || mSouthWestBound == null)) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng l: mPath) {
                builder.include(l);
            }
            LatLngBounds bounds = builder.build();
            mNorthEastBound = bounds.northeast;
            mSouthWestBound = bounds.southwest;
        }
    }

    public void setBounds(LatLng northeast, LatLng southwest) {
        mNorthEastBound = northeast;
        mSouthWestBound = southwest;
    }

    /**
     * Negative indexes become 0 and larger ones wrap: index 7 gives 7 % 6 = 1, the second entry.
     */
    public void setColorNearMe(int index) {
        if (index<0) index = 0;
        mColor = RANGE_COLOR_NEARME[index % RANGE_COLOR_NEARME.length];
    }

    public void setColorString(String color) {
        mColor = color;
    }

    /**
     * Maps each enum constant to its hex string; the empty starting value is returned only for a
     * constant with no case.
     */
    public static String getColorHexa(JourneyColor color) {
        String colorHexa = "";
        switch (color) {
            case BLUE:
                colorHexa = "#FF0000FF";
                break;
            case BLUE_ALPHA:
                colorHexa = "#CC0000FF";
                break;
            case GREEN:
                colorHexa = "#FF2EBF67";
                break;
        }

        return colorHexa;
    } 

    public void setColor(JourneyColor color) {
        mColor = getColorHexa(color);
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Animates the camera to a box spanning the two stored corners with 125 pixels of padding, and
     * does nothing while either corner is null.
     */
    public void enlargeMapToBounds(GoogleMap mMap) {
        if (mNorthEastBound != null && mSouthWestBound != null) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            b.include(mNorthEastBound);
            b.include(mSouthWestBound);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 125);

            mMap.animateCamera(cu);
        }
    }

    public void savePolyline(String p) {
        mPolyline = p;
    }

    public String getPolyline() {
        return mPolyline;
    }

    public void setPolylineReference(Polyline p) {
        mPolylineReference = p;
    }

    public Polyline getPolylineReference() {
        return mPolylineReference;
    }

    /**
     * Empties the old list before replacing it, so a list obtained earlier from getPath() is left
     * empty rather than stale; the cursor is not reset.
     */
    public void resetPath() {
        if (mPath != null) {
            mPath.clear();
        }
        mPath = initializePath();
    }

    /**
     * Returns the internal list itself, which is null before the path is built.
     */
    public ArrayList<LatLng> getPath() {
        return mPath;
    }

    /**
     * Removes the first point of the path, building the path first if needed; the path must not be
     * empty. mCurrentStep is not adjusted, so afterwards it indexes one point further along the
     * original path.
     */
    public void popStep() {
        if (mPath == null) {
            resetPath();
        }
        mPath.remove(0);
    }

    public int size() {
        if (mPath == null) {
            resetPath();
        }
        return mPath.size();
    }

    /**
     * Decodes each step's polyline in step order and appends copies of its points to a new list;
     * the local list shadows the field, which this method does not set.
     */
    public ArrayList<LatLng> initializePath() {
        ArrayList<LatLng> mPath = new ArrayList<>();
        for (JourneyStep step : mSteps) {
            List<LatLng> polyline = PolyUtil.decode(step.mPolyline);

            for (LatLng x : polyline) {
                mPath.add(new LatLng(x.latitude, x.longitude));
            }
        }

        return mPath;
    }

    /**
     * Stores the given list as the path without copying, so later changes made through either
     * reference are shared; steps and totals are untouched.
     */
    public void forcePath(ArrayList<LatLng> path) {
        mPath = path;
    }

    /**
     * size() builds the path if needed, so the first hasNext() or next() call decodes the steps.
     */
    public boolean hasNext() {
        return mCurrentStep < size();
    }

    public LatLng next() {
        // The check runs before the increment, so the last successful call returns
        // mPath.get(size() - 1).
        if (mCurrentStep == size()) throw new NoSuchElementException();
        mCurrentStep++;
        return mPath.get(mCurrentStep - 1);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this object, so every for-each loop shares and advances one cursor, and a second
     * loop resumes where the first stopped unless setCurrentStep() rewinds it.
     */
    public Iterator<LatLng> iterator() { return this; }

    /**
     * Each put has its own catch, so one failing field does not drop the rest; null bounds,
     * polyline and color are written as empty strings.
     */
    public JSONObject toJSON()
    {
        JSONObject json_journey = new JSONObject();

        try {
            json_journey.put("mTotalDuration",  mTotalDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json_journey.put("mTotalDistance",  mTotalDistance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String north_east_bound_str = MapsHelper.getStringFromLatLng(mNorthEastBound);
            if (north_east_bound_str == null) north_east_bound_str = "";
            json_journey.put("mNorthEastBound",  north_east_bound_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String south_west_bound_str = MapsHelper.getStringFromLatLng(mSouthWestBound);
            if (south_west_bound_str == null) south_west_bound_str = "";
            json_journey.put("mSouthWestBound",  south_west_bound_str);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Path
        JSONArray jArrayPath = new JSONArray();
        if (mPath != null) {
            for (LatLng lat_lng: mPath) {
                String lat_lng_str = MapsHelper.getStringFromLatLng(lat_lng);
                if (lat_lng_str == null) lat_lng_str = "";
                jArrayPath.put(lat_lng_str);
            }
        }

        //Steps
        JSONArray jArraySteps = new JSONArray();

        if (mSteps != null) {
            for (JourneyStep jStep : mSteps) {
                JSONObject jSON_step = jStep.toJSON();
                jArraySteps.put(jSON_step);
            }
        }
        try {
            json_journey.put("mSteps",  jArraySteps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The cursor is saved as a point index; restore() rebuilds the path from the saved
            // steps so that the index lines up again.
            json_journey.put("mCurrentStep",  mCurrentStep);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try
        {
            json_journey.put("mPolyline",  (mPolyline != null ? mPolyline : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try
        {
            json_journey.put("mColor",  (mColor != null ? mColor : ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_journey;
    }

    /**
     * Steps are appended to mSteps without clearing it, so call this on a new Journey to avoid
     * duplicates. A missing or unreadable field is skipped and keeps its current value, and an
     * unreadable step is left out.
     */
    public void restore(JSONObject json_journey, GoogleMap map)
    {
        //Steps
        JSONArray jArraySteps = new JSONArray();
        try {
            jArraySteps = json_journey.getJSONArray("mSteps");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for(int i = 0;i<jArraySteps.length();i++)
        {
            try {
                JourneyStep journeyStep = new JourneyStep();
                journeyStep.restore(jArraySteps.getJSONObject(i));
                mSteps.add(journeyStep);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //totals
        try {
            mTotalDuration = json_journey.getInt("mTotalDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mTotalDistance = json_journey.getDouble("mTotalDistance");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //current step
        try {
            mCurrentStep = json_journey.getInt("mCurrentStep");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Bounds
        try {
            //Extract bounds
            mNorthEastBound = MapsHelper.getLatLngFromString(json_journey.getString("mNorthEastBound"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            //Extract bounds
            mSouthWestBound = MapsHelper.getLatLngFromString(json_journey.getString("mSouthWestBound"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Polyline
        try {
            mPolyline = json_journey.getString("mPolyline");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Color
        try {
            mColor = json_journey.getString("mColor");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The path is not stored in the JSON; it is rebuilt here from the restored steps before
        // preparePolyline() is given this journey.
        resetPath();

        // The returned line is kept for delete() and is made visible only when non-null.
        mPolylineReference = MapsHelper.preparePolyline(this, map);
        if (mPolylineReference != null) {
            mPolylineReference.setVisible(true);
        }
    }

    /**
     * Hides and removes the drawn line, then empties the path and steps in place; the cursor,
     * totals and color are kept. mPath stays an empty list rather than null, so size() returns 0
     * without rebuilding.
     */
    public void delete() {

        if (mPolylineReference != null) {
            mPolylineReference.setVisible(false);
            mPolylineReference.remove();
        }
        if (mPath != null) {
            mPath.clear();
        }
        if (mSteps != null) {
            mSteps.clear();
        }
        mPolyline    = null;
        mPolylineReference = null;
        mNorthEastBound = null;
        mSouthWestBound = null;
    }
}
