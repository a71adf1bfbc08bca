/*
 * Driver bot that moves at speed 12 and turns around at path ends, or that instead mirrors a real
 * user. setRealDriver() marks it as real and stores the user id. ping() then replaces the Bot
 * movement loop with one that polls that user's server position every 15 seconds and animates the
 * clustered marker to it. tag() gives real drivers an id-based tag. The optional mMarkerDriver is
 * hidden and removed by removeMarkerDriver(), which Bot.kill() calls for drivers.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.json.JSONException;

public class BotDriver extends Bot {

    private static final float MAX_MOVING = 12.0f;

    protected boolean mRealDriver;

    public String idMarker;

    private int mDriverId;

    public static ArrayList<Integer> drivers = new ArrayList<>();
    public boolean mIsNearMe;

    private ArrayList<BotPedestrian> mLifted;

    public Marker mMarkerDriver;

    public BotDriver(Context ctx, double lat, double lng, int typeMyer){
        super(ctx, lat, lng, typeMyer);
        mSpeed = MAX_MOVING;
        mBehavior = Behavior.UTURN;
        mLifted = new ArrayList<BotPedestrian>();
        mIsNearMe = false;
        Log.d("MSTOP_BOT", "Bot driver created");
    }

    public void setRealDriver(int id){
        mRealDriver = true;
        mDriverId = id;
    }

    /**
     * False when idMarker is unset; otherwise plain string equality with the given journey id.
     */
    public boolean isSameIDMarker(String id_journey) {
        if (idMarker!=null) {
            if (idMarker.equals(id_journey)) {
                return true;
            } else return false;
        } else return false;
    }

    public void setVisibleMarkerDriver(boolean b) {
        if (mMarkerDriver!=null) {
            mMarkerDriver.setVisible(b);
        }
    }

    public void removeMarkerDriver(){
        if(mMarkerDriver!=null) {
            mMarkerDriver.setVisible(false);
            mMarkerDriver.remove();
        }
        // Nulled even when already null, so later setVisibleMarkerDriver() calls become no-ops.
        mMarkerDriver = null;
    }
    public int getRealDriver(){
        return mDriverId;
    }

    @Override
    public String tag(){
        // Example: a real driver with id 7 that is not flagged near-me gets "driver:7". A bot, or
        // a real driver with mIsNearMe set, gets "driver_bot" followed by its hash code.
        return mRealDriver &&!mIsNearMe?"driver:"+ mDriverId:("driver_bot"+hashCode());
    }

    public void ping(final MapsActivity activity){
        // Non-real drivers are left untouched. The old runnable is removed before a new Handler
        // replaces it, so calling ping() again restarts polling rather than duplicating it.
        // Because mHandler is now set, Bot.registerDestination() will not start its forward()
        // loop, and kill() or remove() stop this polling loop the same way.
        if(mRealDriver) {
            if (mHandler!=null){
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new Handler(Looper.getMainLooper());
            final Handler handler = mHandler;
            final BotDriver driver  = this;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    APIReader.get_user_position(activity, driver.mDriverId, new JSONAnswerThread() {
                        @Override
                        public void run() {
                            Log.d("MSTOP real driver", "Pinging bot "+driver.tag());
                            try {
                                Double lat = json_object.getDouble("lat");
                                Double lng = json_object.getDouble("lng");
                                LatLng newpos = new LatLng(lat, lng);
                                driver.setPosition(newpos);
                                Marker m = activity.mClusterRendererBotNav.getMarker(driver);
                                if (m != null) {
                                    LatLng ciblePos = newpos;
                                    // A marker with rotation 0 is aimed at the user's last
                                    // certified position instead of the new driver position, then
                                    // animated to the new position.
                                    if (m.getRotation() == 0) {
                                        ciblePos = User.getInstance().getLastCertifiedPosition(activity);
                                    }
                                    Traveler.markerDriver(m, m.getPosition(), ciblePos);
                                    Traveler.animateMarker(activity.getMap(), m, newpos);
                                }
                                Log.d("MSTOP real driver", "Moving bot " + driver.tag());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Log.d("MSTOP ping move context", (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation || activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianChooseJourney)?"Nav true":"Nav false");
                    // The next poll is scheduled right after the request is sent, without waiting
                    // for its answer.
                    int next_delay = 15000;
                    handler.postDelayed(this, next_delay);
                }
            };
            // The first poll runs almost at once.
            handler.postDelayed(mRunnable, 1);
        }
    }

    public void giveLift(BotPedestrian bot){

    }

    public void setBehavior(Behavior b){
        mBehavior = b;
    }

    public Behavior getBehavior(){
        return mBehavior;
    }

    public void acceptInvite(Invitation inv){

    }
}
