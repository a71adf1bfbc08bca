/*
 * Base handler for the default map screen: it shows the fast-journey and filter controls on
 * arrival, hides them when moving forward, and previews a journey to the map's centre.
 */
package com.melnevex.melnevex;

import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.SubmenuAdapter.State;

public class ContextHandlerDefault
    extends ContextHandlerBase
{
    public void arrive(final MapsActivity activity) {
        arrive(activity, false);
    }

    /**
     * from_back is not read here; ContextHandlerDriverDefault overrides this method and uses the
     * flag.
     */
    public void arrive(final MapsActivity activity, boolean from_back) {
        activity.findViewById(R.id.fast_journey).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.filters).setVisibility(View.VISIBLE);

        Log.d("MSTOP arrive", "Default !");
    }

    public void forth(final MapsActivity activity, State new_state) {
        activity.findViewById(R.id.fast_journey).setVisibility(View.GONE);
        activity.findViewById(R.id.filters).setVisibility(View.GONE);
    }

    /**
     * The journey target is the camera target, the point at the map's centre, not the user's
     * location.
     */
    public void click_go(final MapsActivity activity){
        GoogleMap map = activity.getMap();
        LatLng latLng = map.getCameraPosition().target;
        Log.d("MSTOP GO", "Lat: "+String.valueOf(latLng.latitude)+"; Lng: "+ String.valueOf(latLng.longitude));
        activity.preview_journey(latLng);
    }

}
