/*
 * Shows a driver-compatible popin on the map screen when a driver-match push is handled. While the
 * pedestrian is waiting, the popin is skipped if the waiting view is visible, and its button
 * reopens the lookup and restarts requests. In any other state, the button calls
 * MapsHelper.toggleDisplayJourneys with true.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class PNdriverMatch extends PNbase implements PNinterface {
    public PNdriverMatch(Context _c){
        super(_c);
    }
    @Override
    public boolean pre_check(SidemenuActivity act){
        boolean check = false;
        if (act instanceof MapsActivity) {
            MapsActivity activity = (MapsActivity) act;
            check = super.pre_check(activity);
        }
        return check;
    }
    @Override
    public void exec(SidemenuActivity act){
        if (this.pre_check(act)) {

            final MapsActivity activity = (MapsActivity) act;
            Log.d("MSTOP PN", "Driver match");
            ContextHandlerBase ctx_base = activity.arrayAdapter.getCurrentContextHandler();
            if (ctx_base instanceof ContextHandlerPedestrianWaiting) {
                final ContextHandlerPedestrianWaiting c = (ContextHandlerPedestrianWaiting) ctx_base;
                // A missing waiting view counts as not visible, so the popin is still shown.
                if (activity.findViewById(R.id.waiting) == null || activity.findViewById(R.id.waiting).getVisibility() != View.VISIBLE) {
                    ActivityHelper.display_popin(activity, R.layout.popin_driver_compatible, null);
                    // No show_proposal view means the popin was not added, so no listener is
                    // attached.
                    if (activity.findViewById(R.id.show_proposal) == null) /* check on Add Popin success */
                        return;
                    activity.findViewById(R.id.show_proposal).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The popin is closed before showLookup and startRequesting run.
                            activity.close_popin(v);
                            c.showLookup(activity);
                            c.startRequesting(activity);
                        }
                    });
                }
            } else {
                ActivityHelper.display_popin(activity, R.layout.popin_driver_compatible, null);
                if (activity.findViewById(R.id.show_proposal) == null) /* check on Add Popin success */
                    return;
                activity.findViewById(R.id.show_proposal).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.close_popin(v);
                        MapsHelper.toggleDisplayJourneys(true, activity, true);
                    }
                });
            }
        }

    }
}
