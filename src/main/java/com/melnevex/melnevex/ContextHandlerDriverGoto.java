/*
 * Handles the driver's step between composing a journey and navigating it. Arrival resets the four
 * static flags, sets the seat count to one if unset, and shows the journey with its via controls.
 * uiAccept waits for a computed route and asks for authentication if the user is not logged in;
 * otherwise it calls managerVerif. managerVerif fetches car details once when needed, then creates
 * the journey in DRIVER_NAVIGATION or sends the user to car creation. Vias are added at the map
 * centre and removed last-first, each removal re-registering the destination.
 */
package com.melnevex.melnevex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.SubmenuAdapter.State;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class ContextHandlerDriverGoto
    extends ContextHandlerAddressable
{
    /**
     * These four flags are static, so every instance shares them; arrive and go_back reset all of
     * them to false.
     */
    static boolean loadingAddress = false;
    static boolean loadingCar = false;
    static boolean resultAddress = false;
    static boolean resultCar = false;

    public boolean mViaMode = false;

    @Override
    public Collection<State> getBreadcrumb() {
        return Arrays.asList(
            State.DRIVER_DEFAULT,
            State.DRIVER_COMPOSE_JOURNEY
        );
    }

    public void arrive(final MapsActivity activity) {
        arrive(activity, false);
    };

    public void arrive(final MapsActivity activity, boolean from_back) {
        super.arrive(activity, from_back);
        // -1 marks an unset seat count, which becomes 1 here; any other value is kept.
        if (mAvailableSeats == -1) setAvailableSeats(activity, 1);
        resultAddress = false;
        resultCar = false;
        loadingAddress = false;
        loadingCar = false;

        initView(activity);
    }

    @Override
    public void initView(final MapsActivity activity){
        super.initView(activity);
        activity.findViewById(R.id.ui_cancel_journey).setVisibility(View.GONE);
        activity.findViewById(R.id.ui_modify_journey).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.driver_vias).setVisibility(View.VISIBLE);
        updateInfoJourneyDistTime(activity, mJourneyManager.mDuration, mJourneyManager.mDist);

        // Fits the map view to the driver's journey.
        getJourneyManagerDriver().mJourney.enlargeMapToBounds(activity.getMap());
    }

    /**
     * Clears the via view and the flags before the parent handles the step back.
     */
    public void back(final MapsActivity activity, State previous_state) {
        go_back(activity);
        super.back(activity, previous_state);
    }

    @Override
    public void uiCancel(final MapsActivity activity) {
        activity.arrayAdapter.revertState();
    };

    /**
     * Unlike uiCancel, which reverts the adapter state, this resets the flags and goes explicitly
     * to DRIVER_COMPOSE_JOURNEY.
     */
    @Override
    public void uiCancelAddress(final MapsActivity activity) {
        go_back(activity);
        activity.arrayAdapter.changeState(State.DRIVER_COMPOSE_JOURNEY);
    }

    public void uiAccept(final MapsActivity activity) {
        // Nothing to do until a journey has been computed
        User u = User.getInstance();
        if (u.getJourney() == null || u.getJourney().getPolyline() == null) return;

        // Logs in again from the stored "auth_token" on each tap, so a token saved since an
        // earlier tap is picked up.
        u.login(APIHelper.getData(activity,"auth_token"));

        if (!u.logged()) {
            Log.d("MSTOP", "Force authentication");
            // The extras carry whichever endpoints are known, plus the names of this state and of
            // the user's mode, to AuthenticateActivity.
            Bundle extras = new Bundle();
            if (mJourneyManager.mStartAddress != null) {
                extras.putDouble("start_lat", mJourneyManager.mStartAddress.latitude);
                extras.putDouble("start_lng", mJourneyManager.mStartAddress.longitude);
            }
            if (mJourneyManager.mEndAddress != null) {
                extras.putDouble("end_lat", mJourneyManager.mEndAddress.latitude);
                extras.putDouble("end_lng", mJourneyManager.mEndAddress.longitude);
            }
            extras.putString("state", State.DRIVER_GO_TO.name());
            extras.putString("mode", User.getInstance().getMode().name());
            ActivityHelper.redirect(activity, AuthenticateActivity.class, false, extras);
        } else {
            managerVerif(activity);
        }
    };

    public void go_back(final MapsActivity activity) {
        activity.findViewById(R.id.driver_vias).setVisibility(View.GONE);
        resultAddress = false;
        resultCar = false;
        loadingAddress = false;
        loadingCar = false;
    }

    /**
     * Called again by its own fetch callback. A first call whose stored car lacks "driveable_id"
     * sets loadingCar and skips the result check. The callback then saves the answer, sets
     * resultCar, clears loadingCar and calls back on the UI thread, where the fetch is not
     * repeated. A tap while the fetch is pending does nothing.
     */
    public void managerVerif(final MapsActivity activity){

        JSONObject car = APIHelper.parseHash(APIHelper.getData(activity, "car"));

        resultAddress = true;

        if (!car.has("driveable_id") && !loadingCar && !resultCar){
            loadingCar = true;
            APIReader.get_car_info(activity, new JSONAnswerThread() {
                @Override
                public void run() {
                    APIHelper.saveData(activity, "car", json_object.toString());
                    resultCar = true;
                    loadingCar = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            managerVerif(activity);
                        }
                    });
                }
            });
        } else if (!loadingCar) resultCar = true;

        if (resultAddress && resultCar) {
            // verifAddress is always true here, so only verif_car decides between journey_create
            // and CarCreationActivity.
            boolean verifAddress = true;
            boolean verifCar = verif_car(activity, car);
            if (verifCar && verifAddress) {
                journey_create(activity);
                return;
            } else {
                Bundle b = new Bundle();
                if (!verifAddress) {
                    if (!verifCar) b.putBoolean("prepare_driver_nav", true);
                    ActivityHelper.redirect(activity, UpdateAddress.class, false, b);
                    return;
                }
                else if (!verifCar) {
                    b.putBoolean("prepare_driver_nav", true);
                    ActivityHelper.redirect(activity, CarCreationActivity.class, false, b);
                    return;
                }
            }
        }
    }

    public void journey_create(final MapsActivity activity){
        // Two stored invitation entries are dropped before the navigation state begins.
        APIHelper.deleteData(activity, "invitation_rec");
        APIHelper.deleteData(activity, "pedestrian_invit");

        // The cast to ContextHandlerDriverNavigation only holds once the state has changed to
        // DRIVER_NAVIGATION.
        activity.arrayAdapter.changeState(State.DRIVER_NAVIGATION);
        ContextHandlerDriverNavigation ctx_handler = (ContextHandlerDriverNavigation)activity.arrayAdapter.getCurrentContextHandler();
        ctx_handler.createJourney(activity);
    }

    /**
     * The via is the map centre; it is recorded and drawn as a marker before via mode ends.
     */
    public void valid_via(final MapsActivity activity) {
        GoogleMap map = activity.getMap();
        LatLng latLng = map.getCameraPosition().target;
        getJourneyManagerDriver().addVia(latLng);
        getJourneyManagerDriver().addViaMarker(latLng);
        activity.exit_via_mode(null);
    }

    public void remove_via(final MapsActivity activity){
        JourneyManagerDriver journeyManagerDriver = getJourneyManagerDriver();
        if (journeyManagerDriver.getViaMarkersSize() > 0){
            // Always the most recently added via: with three markers, index 2 goes; the reset
            // button dims to 0.6 alpha once none are left.
            journeyManagerDriver.remove_via(journeyManagerDriver.getViaMarker(journeyManagerDriver.getViaMarkersSize()-1));
            if (journeyManagerDriver.getViaMarkersSize() == 0) activity.findViewById(R.id.reset_vias).setAlpha(0.6f);

            // Update journey to remaining vias
            User.getInstance().registerDestination(journeyManagerDriver.mStartAddress,
                journeyManagerDriver.mEndAddress, activity.getMap(), activity, this);
        }
    }
}
