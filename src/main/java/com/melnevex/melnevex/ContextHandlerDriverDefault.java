/*
 * Handler for the driver's default screen, offering two menu items. On arrival it hides the driver
 * details and the refreshing layout and shows the stop points. A fresh arrival also shows the
 * centre marker and pedestrian positions, while a return calls getLHFFromDriver.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.view.View;

import com.melnevex.melnevex.SubmenuAdapter.State;

public class ContextHandlerDriverDefault
    extends ContextHandlerDefault
{
    @Override
    public String[] itemsForCurrentState(Context context)
    {
        return new String[]{
            context.getString(R.string.propose_journey),
            context.getString(R.string.deactivate_until_further_notice)
        };
    }

    @Override
    public void arrive(final MapsActivity activity){
        arrive(activity, false);
    }

    /**
     * from_back chooses between a fresh display of the centre marker and pedestrian positions and
     * getLHFFromDriver on return from a later state.
     */
    @Override
    public void arrive(final MapsActivity activity, boolean from_back){
        super.arrive(activity, from_back);
        activity.findViewById(R.id.driver_details).setVisibility(View.GONE);
        activity.hideLayoutRefreshingNearMe();
        if (!from_back){
            activity.displayMarkerCenter(true);
            activity.displayPedestrianPositions(activity.getMap());
        } else{
            activity.getLHFFromDriver();
        }

        if (activity.mStopPointsRenderer != null) activity.mStopPointsRenderer.setVisibility(true);
        }

    /**
     * Pedestrian positions need the map, so they are drawn again once it is ready.
     */
    @Override
    public void onMapReady(MapsActivity activity) {
        activity.displayPedestrianPositions(activity.getMap());
    }

    /**
     * hideLHFFromDriver runs before the parent hides the fast-journey and filter controls.
     */
    @Override
    public void forth(final MapsActivity activity, State new_state) {
        activity.hideLHFFromDriver();
        super.forth(activity, new_state);
    }
}
