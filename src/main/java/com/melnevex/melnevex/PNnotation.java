/*
 * Handles a push asking the user to rate the other party during navigation. When the payload's
 * journey matches the current one, it shows the rating popin for other_user_id. It then reselects
 * the driver's current pedestrian or redisplays the pedestrian's driver details.
 */
package com.melnevex.melnevex;

import android.content.Context;

import org.json.JSONException;

public class PNnotation extends PNbase implements PNinterface{

	public PNnotation(Context _context) {
		super(_context);
	}

	@Override
	public boolean pre_check(SidemenuActivity act) {
		if (act instanceof MapsActivity){
			MapsActivity activity = (MapsActivity)act;
			if (super.pre_check(activity)){
				if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerNavigation){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void exec(SidemenuActivity act) {
		if (this.pre_check(act)){
			final MapsActivity activity = (MapsActivity)act;

			// Both ids are read in one try, so if current_journey_id is missing, other_user_id is
			// never read and both stay -1.
			int id_journey = -1;
			int other_user_id = -1;
			try {
				id_journey = custom.getInt("current_journey_id");
				other_user_id = custom.getInt("other_user_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ContextHandlerNavigation handlerNavigation = ((ContextHandlerNavigation)activity.arrayAdapter.getCurrentContextHandler());
			if (handlerNavigation.checkSameForJourney(id_journey)){
				handlerNavigation.mJourneyManager.displayPopinNotation(activity, other_user_id);
			}
			if (handlerNavigation instanceof ContextHandlerDriverNavigation){
				ContextHandlerDriverNavigation handlerDriverNavigation = ((ContextHandlerDriverNavigation)handlerNavigation);
				// A negative mCurrentPedestrian means no pedestrian is selected, so nothing is
				// reselected.
				if (handlerDriverNavigation.mCurrentPedestrian >= 0)
					handlerDriverNavigation.selectProposal(activity, handlerDriverNavigation.mCurrentPedestrian);
			} else
			if (handlerNavigation instanceof ContextHandlerPedestrianNavigation){
				((ContextHandlerPedestrianNavigation) handlerNavigation).display_driver_details(activity);
			}
		}
	}
}
