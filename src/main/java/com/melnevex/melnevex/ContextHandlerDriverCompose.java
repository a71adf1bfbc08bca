/*
 * Handles the driver's journey composer. uiAccept first runs the shared accept, then checks both
 * endpoints. If both are known, it stores the place texts, moves to DRIVER_GO_TO, starts the route
 * search through that state's handler and registers the destination. Otherwise it geocodes
 * whichever fields hold text, or takes the last certified position as the start. The first
 * geocoding callback that sees both endpoints calls uiAccept again.
 */
package com.melnevex.melnevex;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melnevex.melnevex.SubmenuAdapter.State;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;

import java.util.Collection;
import java.util.Collections;

public class ContextHandlerDriverCompose extends ContextHandlerCompose{

    public ContextHandlerDriverCompose() {
    }

    @Override
    public Collection<State> getBreadcrumb()
    {
        return Collections.singletonList(State.DRIVER_DEFAULT);
    }

    /**
     * Gives the date and time buttons the driver's green after the shared setup.
     */
    @Override
    public void initView(MapsActivity activity, boolean fromJourneyManager){
        super.initView(activity, fromJourneyManager);

        Button btnDatePicker = (Button)activity.findViewById(R.id.btn_datePicker);
        Button btnTimePicker = (Button)activity.findViewById(R.id.btn_timePicker);

        btnDatePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_green));
        btnTimePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_green));
    }

    @Override
    public void uiAccept(final MapsActivity activity) {
        super.uiAccept(activity);

        if (mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {

            mJourneyManager.departure = getPlaceAutocompleteFrom(activity);
            mJourneyManager.arrival = getPlaceAutocompleteDest(activity);

            // A regular journey goes on only when checkPeriodRegularJourney accepts its period; a
            // one-off journey skips that check.
            if (!mJourneyManager.mRegularJourney.isRegular || checkPeriodRegularJourney(activity)) {

                // An empty departure text becomes null, while an empty arrival text is kept as it
                // is.
                if(mJourneyManager.departure.length() == 0) mJourneyManager.departure = null;

                // The state must change first: the current handler is cast to
                // ContextHandlerDriverGoto, which only holds after the switch to DRIVER_GO_TO.
                activity.arrayAdapter.changeState(State.DRIVER_GO_TO);
                ContextHandlerDriverGoto ctx_handler = (ContextHandlerDriverGoto)activity.arrayAdapter.getCurrentContextHandler();
                MapsHelper.lookForJourney(activity, mJourneyManager.mStartAddress, mJourneyManager.mEndAddress, ctx_handler);

                MapsHelper.toggleJourneyComposer(false, activity);

                User u = User.getInstance();
                activity.findViewById(R.id.fast_journey).setVisibility(View.GONE);
                u.registerDestination(mJourneyManager.mStartAddress, mJourneyManager.mEndAddress, activity.getMap(), activity, this);
            }

        } else {

            DelayAutoCompleteTextView edit_txt_from = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
            DelayAutoCompleteTextView edit_txt_dest = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);

            // Both endpoints may be geocoded at the same time. Only the first callback that finds
            // both endpoints set re-enters uiAccept.
            final boolean[] accepted = {false};
            if (edit_txt_from.length() > 0) {
                MapsHelper.getLatLngForAddress(edit_txt_from.getText().toString(), activity, activity.getMap(),
                        R.id.start_address_text, MapsHelper.Endpoint.START, this, new JSONAnswerThread() {
                    @Override
                    public void run() {
                    activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!accepted[0] && mJourneyManager.mEndAddress != null && mJourneyManager.mStartAddress != null) {
                                    accepted[0] = true;
                                    uiAccept(activity);
                                }
                            }
                        });
                    }
                });
            } else if (edit_txt_from.length() == 0) {
                // With no start text, the last certified position becomes the start, so only the
                // destination needs geocoding.
                setStartAddress(User.getInstance().getLastCertifiedPosition(activity), activity);
            }

            if (edit_txt_dest.length() > 0) {
                MapsHelper.getLatLngForAddress(edit_txt_dest.getText().toString(), activity, activity.getMap(),
                        R.id.end_address_text, MapsHelper.Endpoint.END, this, new JSONAnswerThread() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (!accepted[0] && mJourneyManager.mEndAddress != null && mJourneyManager.mStartAddress != null) {
                                            accepted[0] = true;
                                            uiAccept(activity);
                                        }
                                    }
                                });
                            }
                        });
            } else if (edit_txt_dest.length() == 0) {
                // Without destination text no geocoding runs and uiAccept is not called again; the
                // user is asked to fill it in.
                Toast.makeText(activity,
                        "Veuillez renseigner l'adresse de destination.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
