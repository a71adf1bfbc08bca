/*
 * Simulated map traveler that walks itself along a waypoint path on the main thread.
 * registerDestination() passes the route to Traveler and starts a self-reposting Runnable on a
 * main-looper Handler. Each tick calls forward(), which steps the position toward the head of
 * mGoTo, pops waypoints as they are reached and returns the delay before the next tick. When the
 * path runs out, uTurn() flips mCurrentDirection and notifies the position listener. kill() and
 * remove() stop the loop by removing the callback and nulling mHandler and mRunnable, so a later
 * registerDestination() can start a fresh loop.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public abstract class Bot extends Traveler{
    public int mApproximation = 5;

    //departure and destination areas
    public String mStartCity, mEndCity, mStartZipcode, mEndZipcode;
    public String mDriverName;

    protected Handler mHandler;
    protected Runnable mRunnable;
    protected Context mCtx;

    /**
     * Set only on the first registerDestination() call and kept across later ones, so it holds the
     * first destination this bot was given.
     */
    protected LatLng mInitialDestination;

    /**
     * Set by subclasses. forward() reads it only when no path is left: UTURN then flips direction
     * on every tick, and DISAPPEAR takes no action there.
     */
    protected Behavior mBehavior;

    enum Direction{GOTO, RETURN}
    ;

    /**
     * Toggled by uTurn(); forward() itself does not read it.
     */
    protected Direction mCurrentDirection = Direction.GOTO;


    public enum Behavior{
        UTURN,
        DISAPPEAR
    }


    protected ArrayList<JSONObject> mCommunities;
    protected Calendar mDateDeparture;
    public void setmRegularJourneyManager(RegularJourneyManager mRegularJourneyManager) {
        this.mRegularJourneyManager = mRegularJourneyManager;
    }

    protected RegularJourneyManager mRegularJourneyManager;

    public void setDateDeparture(Calendar mDateDeparture) {
        this.mDateDeparture = mDateDeparture;
    }

    public void setApproximation(int appro){
        mApproximation = appro;
    }

    public void setCommunities(ArrayList<JSONObject> mCommunities) {
        this.mCommunities = mCommunities;
    }

    protected LatLng mStartPoint;

    /**
     * Records the spawn position in mStartPoint and turns path drawing off before any route is
     * registered.
     */
    public Bot(Context ctx, double lat, double lng, int typeMyer) {
        super(lat, lng, typeMyer);
        mDisplayPath = false;
        mStartPoint = getPosition();
        mCtx = ctx;
    }

    protected void setInitialDestination(LatLng destination){
        mInitialDestination = destination;
    }

    public void registerDestination(LatLng start, LatLng via, LatLng dest, GoogleMap map, MapsActivity act, boolean create_journey){
        super.registerDestination(start, via, dest, map, act, create_journey, null);
        if(getInitialDestination() == null){
            setInitialDestination(dest);
        }
        // The null check keeps one ticking loop per bot. Repeated calls only re-route, and a new
        // loop is created only after kill() or remove() has nulled mHandler.
        if(mHandler==null) {
            mHandler = new Handler(Looper.getMainLooper());
            final Handler handler = mHandler;
            final Bot bot = this;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // forward() returns the wait in milliseconds, so each tick schedules the next
                    // at the pace the current step chose. The first tick runs 500 ms after
                    // registration.
                    int next_delay = bot.forward();
                    handler.postDelayed(this, next_delay);
                }
            };
            handler.postDelayed(mRunnable, 500);
        }
    }

    /**
     * Both null and the literal text "null" are stored as an empty string, so the field is never
     * null after this call. The two city setters below apply the same rule.
     */
    public void setStartZipcode(String zipcode){
        if(zipcode==null){
            mStartZipcode = "";
        }
        else if("null".equals(zipcode)){
            mStartZipcode = "";
        }
        else{
            mStartZipcode = zipcode;
        }
    }

    public void setEndZipcode(String zipcode){
        if(zipcode==null){
            mEndZipcode = "";
        }
        else if("null".equals(zipcode)){
            mEndZipcode = "";
        }
        else {
            mEndZipcode = zipcode;
        }
    }

    public void setStartCity(String city){
        if(city==null){
            mStartCity = "";
        }
        else if("null".equals(city)){
            mStartCity = "";
        }
        else {
            mStartCity = city;
        }
    }

    public void setEndCity(String city){
        if(city==null){
            mEndCity = "";
        }
        else if("null".equals(city)){
            mEndCity = "";
        }
        else {
            mEndCity = city;
        }
    }

    /**
     * Unlike the location setters, a real null is kept as null, while the text "null" becomes an
     * empty string.
     */
    public void setDriverName(String name){
        if(name==null){
            mDriverName = null;
        }
        else if("null".equals(name)){
            mDriverName = "";
        }
        else {
            mDriverName = name;
        }
    }

    public Runnable getRunnable(){
        return mRunnable;
    }

    public void kill(ClusterMarkerRenderer<Bot> cmrbn, TaggedClusterManager<ClusterMarkerItem> tcmtn) {
        kill(cmrbn, tcmtn, true);
    }
    /**
     * Removes the markers, the path and the scheduled runnable of this bot
     */
    public void kill(ClusterMarkerRenderer<Bot> cmrbn, TaggedClusterManager<ClusterMarkerItem> tcmtn, boolean clearButNotQuit) {
        // Driver bots also own a separate driver marker, which is removed first.
        if (this instanceof BotDriver) {
            ((BotDriver)this).removeMarkerDriver();
        }
        if (cmrbn!=null && cmrbn.getMarker(this)!=null) {
            cmrbn.getMarker(this).setVisible(false);
            cmrbn.getMarker(this).remove();
        }
        // With clearButNotQuit false the bot stays in the cluster manager; only its rendered
        // marker, its loop and its path are cleared.
        if (tcmtn!=null && clearButNotQuit) {
            tcmtn.removeItem(this);
        }
        Log.d("MSTOP killed", "Killed");
        if (mHandler!=null && mRunnable!=null){
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }

        // With mGoTo dropped, any further forward() call takes the no-path branch.
        if (mGoTo !=null) {
            mGoTo = null;
        }

        if(mCurrentPath!=null){
            mCurrentPath.setVisible(false);
            mCurrentPath.remove();
        }
    }

    public void remove(){
        super.remove();
        if (mHandler!=null && mRunnable!=null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
            mHandler = null;
        }
    }


    public LatLng getInitialDestination() {
        return mInitialDestination;
    }

    /**
     * Passes null as the second argument. What happens after a destination is reached is left to
     * the listener.
     */
    protected void uTurn(){
        mCurrentDirection = mCurrentDirection==Direction.GOTO?Direction.RETURN:Direction.GOTO;
        if(mOnTravelerChangePositionListener != null)
            mOnTravelerChangePositionListener.onTravelerReachedDestination(this, null);
    }

    /**
     * Advances one tick and returns the milliseconds to wait. With a non-empty path, if the bot is
     * already near the head waypoint, it snaps onto it, pops it and notifies the listener. If
     * waypoints remain, it then either moves one step toward the head (no snap) or waits a shorter
     * 400/FRAMES_PER_SECOND ms (after a snap). If none remain, it turns around. With no path,
     * UTURN bots turn around on every tick, polled every 16 ms.
     */
    public int forward() {
        int delay;

        if(mGoTo != null && mGoTo.size() != 0) {
            //move toward next waypoint
            LatLng start = mPosition;
            LatLng target = mGoTo.getPath().get(0);
            boolean waypoint_reached = false;
            //check if waypoint is reached
            if (isNearLocation(target)) {
                mGoTo.popStep();
                doChangePosition(mCtx, target);
                waypoint_reached = true;

                if(mOnTravelerChangePositionListener!=null)
                    mOnTravelerChangePositionListener.onTravelerReachedWaypoint(this, null);
            }

            // Re-checked because popping the head may have emptied the path.
            if (mGoTo != null && mGoTo.size() !=0) {
                target = mGoTo.getPath().get(0);
                if (!waypoint_reached) {
                    double delta_longitude = target.longitude - start.longitude;
                    double delta_latitude = target.latitude - start.latitude;
                    // Steps along the unit vector toward the target in raw degrees, treating
                    // latitude and longitude alike. Example: a target 0.001 north and 0.001 east
                    // of start gives alpha = π/4, so each component is about 0.707 of the step.
                    double alpha = Math.atan2(delta_latitude, delta_longitude);
                    double dir_lng = Math.cos(alpha);
                    double dir_lat = Math.sin(alpha);

                    // Step length in degrees per tick, proportional to mSpeed, so BotDriver's 12
                    // moves three times as far per tick as BotPedestrian's 4. The step is not
                    // clipped to the remaining distance; arrival is detected by isNearLocation()
                    // on a later tick.
                    double speed = mSpeed * 1.354e-05 / FRAMES_PER_SECOND;
                    LatLng new_position = new LatLng(start.latitude + dir_lat * speed, start.longitude + dir_lng * speed);
                    doChangePosition(mCtx, new_position);
                    // Integer division truncates the delay to whole milliseconds.
                    delay = 1000 / FRAMES_PER_SECOND;
                } else {
                    delay = 400 / FRAMES_PER_SECOND;
                }
            } else {
                uTurn();
                delay = 1000/ FRAMES_PER_SECOND;
            }
        } else {
            //no path left
            if(mBehavior == Behavior.UTURN) {
                uTurn();
            }
            delay = 16;
        }
        return delay;
    }

    public abstract String tag();

}
