/*
 * Handles a push telling a pedestrian that a driver turned down their request, and runs only while
 * the pedestrian is choosing a journey. It passes the driver id to the handler's reject_by_other
 * when the payload's pedestrian journey id matches the journey being shown.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

public class PNinvitationReject extends PNbase implements PNinterface{

	public PNinvitationReject(Context _context) {
		super(_context);
	}

	@Override
	public boolean pre_check(SidemenuActivity act) {
		if (act instanceof MapsActivity){
			MapsActivity activity = (MapsActivity)act;
			if (super.pre_check(activity)){
				if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianChooseJourney){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void exec(final SidemenuActivity act) {
		if (this.pre_check(act)){
			final MapsActivity activity = (MapsActivity)act;
			Log.d("MSTOP PN", "invitation rejected");
			// Each id is read in its own try, so one missing key leaves only that id at -1.
			int id_driver = -1;
			int id_pedestrian = -1;
			try {
				id_driver = custom.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				id_pedestrian = custom.getInt("id_pedestrian_journey");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The rejection is applied only when the handler is still choosing a journey and its
			// journey matches id_pedestrian; otherwise the push is ignored.
			ContextHandlerBase handler = activity.arrayAdapter.getCurrentContextHandler();
			if (handler instanceof ContextHandlerPedestrianChooseJourney && ((ContextHandlerAddressable)handler).checkSameForJourney(id_pedestrian)){
				((ContextHandlerPedestrianChooseJourney)activity.arrayAdapter.getCurrentContextHandler()).reject_by_other(activity, id_driver);
			}
		}
	}

}
