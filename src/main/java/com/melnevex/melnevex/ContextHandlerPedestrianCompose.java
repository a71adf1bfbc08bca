/*
 * Handles the pedestrian's journey composer. Arriving shows the "refreshing near me" layout,
 * leaving hides it, and the view tints the date and time buttons. uiAccept checks the endpoints: a
 * missing one is geocoded from its typed text, with uiAccept rerun on the UI thread once both
 * exist, or, for an empty start, taken from the last certified position. With both endpoints at
 * least 1000 m apart, a logged-in user is moved to the waiting state and a one-off or regular
 * journey is created there; a user who is not logged in is sent to authentication. Endpoints
 * closer than that only raise a toast.
 */
package com.melnevex.melnevex;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.maps.android.SphericalUtil;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;

import java.util.Collection;
import java.util.Collections;

public class ContextHandlerPedestrianCompose extends ContextHandlerCompose {


    @Override
    public Collection<SubmenuAdapter.State> getBreadcrumb() {
        // The breadcrumb holds only the pedestrian default state.
        return Collections.singletonList(SubmenuAdapter.State.PEDESTRIAN_DEFAULT);
    }

    public void arrive(MapsActivity activity) {
        this.arrive(activity, false);
    }

    public void arrive(MapsActivity activity, boolean from_back) {
        super.arrive(activity, from_back);
        // Shown on arrival; forth hides it before the superclass changes state.
        activity.showLayoutRefreshingNearMe();
    }

    public void forth(MapsActivity activity, SubmenuAdapter.State new_state) {
        activity.hideLayoutRefreshingNearMe();
        super.forth(activity, new_state);
    }

    @Override
    public void initView(MapsActivity activity, boolean fromJourneyManager) {
        super.initView(activity, fromJourneyManager);

        Button btnDatePicker=(Button)activity.findViewById(R.id.btn_datePicker);
        Button btnTimePicker=(Button)activity.findViewById(R.id.btn_timePicker);

        // After the superclass setup, both pickers are tinted menu blue.
        btnDatePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
        btnTimePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
    }

    public void uiAccept(MapsActivity activity) {
        // Superclass acceptance runs first, then the endpoints are checked.
        super.uiAccept(activity);

        // Each missing endpoint is resolved separately, and the journey is built on a later call.
        if (mJourneyManager.mStartAddress == null || mJourneyManager.mEndAddress == null) {

            DelayAutoCompleteTextView place_autocomplete_from = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
            DelayAutoCompleteTextView place_autocomplete_dest = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);

            // Geocodes the typed start. The callback reruns uiAccept only when both addresses are
            // set, so whichever lookup finishes last continues the flow.
            if (place_autocomplete_from.length() > 0) {
                MapsHelper.getLatLngForAddress(place_autocomplete_from.getText().toString(), activity, activity.getMap(),
                        R.id.start_address_text, MapsHelper.Endpoint.START, this, new JSONAnswerThread() {
                            public void run() {
                                // It has to be runned on UIThread
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mJourneyManager.mEndAddress != null && mJourneyManager.mStartAddress != null) {
                                            uiAccept(activity);
                                        }
                                    }
                                });
                            }
                        });

            } else if (place_autocomplete_from.length() == 0) {
                // An empty start falls back to the user's last certified position.
                setStartAddress(User.getInstance().getLastCertifiedPosition(activity), activity);
            }

            if (place_autocomplete_dest.length() > 0) {
                MapsHelper.getLatLngForAddress(place_autocomplete_dest.getText().toString(), activity, activity.getMap(),
                        R.id.end_address_text, MapsHelper.Endpoint.END, this, new JSONAnswerThread() {
                            public void run() {
                                // It has to be runned on UIThread
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mJourneyManager.mEndAddress != null && mJourneyManager.mStartAddress != null) {
                                            uiAccept(activity);
                                        }
                                    }
                                });
                            }
                        });
            } else if (place_autocomplete_dest.length() == 0) {
                // An empty destination raises a toast and nothing is created.
                Toast.makeText(activity, R.string.compose_toast_choose_end_address, Toast.LENGTH_SHORT).show();
            }
        } else if (SphericalUtil.computeDistanceBetween(mJourneyManager.mStartAddress, mJourneyManager.mEndAddress) >= 1000) {

            // Verify if user is logged
            if(User.getInstance().logged()) {

                if (mJourneyManager.mRegularJourney.isRegular){

                    // A regular journey whose period fails the check stops here without changing
                    // state.
                    if(!checkPeriodRegularJourney(activity)){
                        return;
                    }
                    updateTimeBtn(activity);
                }
                mJourneyManager.departure = getPlaceAutocompleteFrom(activity);
                // An empty departure text is stored as null, while the arrival is kept even when
                // empty.
                if (mJourneyManager.departure.length() == 0) {
                    mJourneyManager.departure = null;
                }
                mJourneyManager.arrival = getPlaceAutocompleteDest(activity);

                MapsHelper.toggleJourneyComposer(false, activity);
                //Lauch the showcase
                ShowcaseHandler.displayShowcase(activity, ShowcaseHandler.TypeSowCase.MENU_JOURNEY_PLANNED);

                // The state is changed first so that getCurrentContextHandler returns the waiting
                // handler.
                activity.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
                ContextHandlerPedestrianWaiting handler_waiting = (ContextHandlerPedestrianWaiting) activity.arrayAdapter.getCurrentContextHandler();

                // The waiting handler creates a regular or one-off journey, depending on the
                // journey manager's flag.
                if (mJourneyManager.mRegularJourney.isRegular){
                    handler_waiting.createRegularJourney(activity);
                }else {
                    handler_waiting.createJourney(activity);
                }
            } else{
                // Need to create an account
                Log.d("MSTOP", "Force authentication");
                // Without a login the user is sent to authentication. The extras carry the
                // endpoints, this state and the user mode. The typed destination is kept, as the
                // composer shows it again when the map comes back after the login.
                mJourneyManager.arrival = getPlaceAutocompleteDest(activity);
                Bundle extras = new Bundle();
                if(mJourneyManager.mStartAddress != null) {
                    extras.putDouble("start_lat", mJourneyManager.mStartAddress.latitude);
                    extras.putDouble("start_lng", mJourneyManager.mStartAddress.longitude);
                }
                if(mJourneyManager.mEndAddress != null){
                    extras.putDouble("end_lat", mJourneyManager.mEndAddress.latitude);
                    extras.putDouble("end_lng", mJourneyManager.mEndAddress.longitude);
                }
                // The auth screen is told to return to this compose state in the current user
                // mode.
                extras.putString("state", SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY.name());
                extras.putString("mode", User.getInstance().getMode().name());
                ActivityHelper.redirect(activity, AuthenticateActivity.class, false, extras);
            }
        } else {
            Toast.makeText(activity, R.string.compose_toast_not_long, Toast.LENGTH_LONG).show();

        }
    }


}
