package com.melnevex.melnevex;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sub model-like classes that handle the behavior of MapsActivity according to the state it is in.
 */
public abstract class ContextHandlerBase {
    /**
     * Back transitions are unconfirmed unless a subclass sets this.
     */
    protected boolean mConfirmBack = false;
    /**
     * Tabs are numbered from 1 here.
     */
    protected int mCurrentTab       = 1;

    /**
     * Every hook in this class is a no-op by default; subclasses override only what their state
     * uses.
     */
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act) { return; }
    public void onRestoreInstanceState(Bundle savedInstanceState, MapsActivity act) { return; }
    // MapFragment callback
    public void onMapReady(MapsActivity activity) { return; }

    public boolean shouldConfirmBack() {
        return mConfirmBack;
    }

    /**
     * A new empty list is returned on each call, so callers may change it.
     */
    public Collection<SubmenuAdapter.State> getBreadcrumb() {
        return new ArrayList<>();
    }

    public String[] itemsForCurrentState(Context context) {
        return new String[]{};
    }

    public void setTab(int tab) {
        mCurrentTab = tab;
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }


    /** Callback function from GUI:  actions to happen when accept button of the main
     * UI is clicked when in this context. */
    public void uiAccept(MapsActivity activity) { return; }

    /** Callback function from GUI:  actions to happen when cancel button of the main
     * UI is clicked when in this context. */
    public void uiCancel(MapsActivity activity) { return; }

    /**
     * Only address-based handlers override this.
     */
    public void uiCancelAddress(MapsActivity activity) {
        return;
    }

    /**
     * Handles data after the actual state transition occurs.
     *
     * @param activity structure that handles the UI.
     * @param from_back whether the context handler is initialized because of a back transition.
     */
    public void arrive(MapsActivity activity, boolean from_back) { return; }
    /** Arriving to a state: no back state preset. */
    public void arrive(MapsActivity activity) { return; }

    /**
     * Handle the UI before the actual state transition backward. Should be overridden by
     * instances that modifies the UI.
     * @param activity MapsActivity structure that handles the UI.
     */
    public void back(MapsActivity activity, SubmenuAdapter.State previous_state) { return; }

    /**
     * This function should be used to initiate the confirmation should the back action
     * should entail loss of data.
     *
     * @param activity MapsActivity structure that handles the UI.
     * @param previous_state previous state
     */
    public void confirmBack(MapsActivity activity, SubmenuAdapter.State previous_state) { return; }

    /**
     * Generic hook function to be used when the user moves forward in the navigation menu.
     * @param activity MapsActivity structure that handles the UI.
     * @param new_state newly installed state
     */
    public void forth(MapsActivity activity, SubmenuAdapter.State new_state) { return; }

    // State-Specific Callbacks //

    // Day switches of a regular journey
    public void uiSwitchMonday(MapsActivity activity) { return; }
    public void uiSwitchTuesday(MapsActivity activity) { return; }
    public void uiSwitchWednesday(MapsActivity activity) { return; }
    public void uiSwitchThursday(MapsActivity activity) { return; }
    public void uiSwitchFriday(MapsActivity activity) { return; }
    public void uiSwitchSunday(MapsActivity activity) { return; }
    public void uiSwitchSaturday(MapsActivity activity) { return; }

    /**
     * Needs a ready map. The camera's centre is the favourite's location. The address lookup
     * starts before the favourite is created; whether it finishes first is up to MapsHelper.
     */
    public void valid_fav(MapsActivity activity) {
        GoogleMap map = activity.getMap();
        LatLng center = map.getCameraPosition().target;
        MapsHelper.getAddressForLatLng(
                center,
                activity,
                map,
                R.id.favorite_address,
                MapsHelper.Endpoint.START,
                null,
                null
        );
        MapsHelper.create_favorite(activity);
    }

    /**
     * Closes the fast favourites drawer and records that none is open.
     */
    public void close_fast_fav(MapsActivity activity) {
        activity.mOpenedDrawer = 0; // no drawer opened
        MapsHelper.toggleFastFavorites(false, activity);
    }

    /**
     * No-op unless a state overrides it.
     */
    public void force_reverse(MapsActivity activity) { return; }
}
