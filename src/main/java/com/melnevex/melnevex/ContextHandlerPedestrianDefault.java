/*
 * Pedestrian's default map state: offers two menu entries, shows the refreshing-near-me layout and
 * hides pedestrian positions on arrival, and recentres the marker only when returning through
 * back.
 */
package com.melnevex.melnevex;

import android.content.Context;

public class ContextHandlerPedestrianDefault extends ContextHandlerDefault {

	public String[] itemsForCurrentState(Context c)
	{
        final String m[] = {c.getString(R.string.look_for_journey), c.getString(R.string.create_melnevex_point)};
		return m;
	}

    public void arrive(MapsActivity activity)
    {
        arrive(activity, false);
    }

    public void arrive(MapsActivity activity, boolean from_back)
    {
        super.arrive(activity, from_back);

        activity.showLayoutRefreshingNearMe();

        if (from_back) {
            activity.displayMarkerCenter(true);
        }

        activity.hidePedestrianPositions();

    }

    @Override
    public void forth(MapsActivity activity, SubmenuAdapter.State new_state)
    {
        // Undoes what arrive showed, so the layout does not stay up in the next state.
        activity.hideLayoutRefreshingNearMe();
        super.forth(activity, new_state);
    }

}
