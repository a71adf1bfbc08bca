/*
 * Handles a cancelled-journey push on the map screen by telling the current journey handler that
 * the other party cancelled. pre_check extends the base check: the activity must be a MapsActivity
 * in pedestrian navigation, driver navigation or pedestrian journey choice. exec then matches a
 * journey id from custom against that handler before calling its cancelling_by_other.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

public class PNcancelledJourney extends PNbase implements PNinterface {
    public PNcancelledJourney(Context _c){
        super(_c);
    }

    @Override
    public boolean pre_check(SidemenuActivity act) {
        boolean check = false;
        if (act instanceof MapsActivity) {
            MapsActivity activity = (MapsActivity) act;
            check = (super.pre_check(activity) &&
                    (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation ||
                            activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverNavigation ||
                            activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianChooseJourney));
        }
        return check;
    }

    @Override
    public void exec(SidemenuActivity act) {
        if (this.pre_check(act)) {
            final MapsActivity activity = (MapsActivity) act;
            Log.d("MSTOP PN", "cancelled journey : " + this.custom.toString());
            // Each id defaults to -1 when it is absent from custom.
            int id = -1;
            int id_driver_journey = -1;
            int id_pedestrian_journey = -1;

            try {
                id = custom.getInt("id_pedestrian");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Both journey ids share one try block, so if id_driver_journey is missing,
            // id_pedestrian_journey is never read and stays -1.
            try {
                id_driver_journey = custom.getInt("id_driver_journey");
                id_pedestrian_journey = custom.getInt("id_pedestrian_journey");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ContextHandlerBase handler = activity.arrayAdapter.getCurrentContextHandler();

            // The pedestrian handlers are matched on the pedestrian journey id and the driver
            // handler on the driver journey id; a mismatch does nothing. Driver navigation
            // receives the pedestrian id, and journey choice receives the driver journey id.
            if (handler instanceof ContextHandlerPedestrianNavigation &&
                    ((ContextHandlerAddressable) handler).checkSameForJourney(id_pedestrian_journey)) {

                ((ContextHandlerPedestrianNavigation) activity.arrayAdapter.getCurrentContextHandler()).cancelling_by_other(activity);

            } else if (handler instanceof ContextHandlerDriverNavigation &&
                    ((ContextHandlerAddressable) handler).checkSameForJourney(id_driver_journey)) {

                ((ContextHandlerDriverNavigation) activity.arrayAdapter.getCurrentContextHandler()).cancelling_by_other(activity, id);

            } else if (handler instanceof ContextHandlerPedestrianChooseJourney &&
                    ((ContextHandlerAddressable) handler).checkSameForJourney(id_pedestrian_journey)) {

                ((ContextHandlerPedestrianChooseJourney) activity.arrayAdapter.getCurrentContextHandler()).cancelling_by_other(activity, id_driver_journey);
            }
        }
    }
}
