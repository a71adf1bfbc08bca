/*
 * Shared base for navigation handlers. It swaps the modify button for the cancel button both on
 * arrival and on view setup. It also owns a Timer that subclasses may set, cancelled on state save
 * and on going back. Going back also takes the user's current path off the map.
 */
package com.melnevex.melnevex;

import android.os.Bundle;
import android.view.View;

import com.melnevex.melnevex.SubmenuAdapter.State;

import java.util.Timer;

public abstract class ContextHandlerNavigation
    extends ContextHandlerAddressable
{
    /**
     * Null when no timer is held; cancelTimer puts it back to null.
     */
    protected Timer mTimer = null;
    public abstract void setNote(int total, int newNote);
    public abstract void displayNotif(MapsActivity act);

    @Override
    public void arrive(final MapsActivity activity) {
        arrive(activity, false);
    };

    @Override
    public void arrive(final MapsActivity activity, boolean from_back) {
        super.arrive(activity, from_back);
        activity.findViewById(R.id.ui_cancel_journey).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ui_modify_journey).setVisibility(View.GONE);
    }

    /**
     * The timer is cancelled after the parent has saved its state, so no timed task keeps running
     * past the save.
     */
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act){
        super.onSaveInstanceState(savedInstanceState, act);
        cancelTimer();
    }

    @Override
    public void initView(final MapsActivity activity){
        initView(activity, false);
    }

    @Override
    public void initView(final MapsActivity activity, boolean fromJourneyManager){
        super.initView(activity, fromJourneyManager);
        activity.findViewById(R.id.ui_cancel_journey).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ui_modify_journey).setVisibility(View.GONE);
    }

    /**
     * The current path is removed from the map and its field cleared before the parent's back
     * runs, so nothing of it stays drawn.
     */
    public void back(final MapsActivity activity, State previous_state){
        cancelTimer();
        User user = User.getInstance();
        if (user.mCurrentPath != null) user.mCurrentPath.remove();
        user.mCurrentPath = null;
        super.back(activity, previous_state);
    }

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer mTimer) {
        this.mTimer = mTimer;
    }

    /**
     * Nulling the field after cancel makes repeated calls harmless and lets getTimer report that
     * no timer is held.
     */
    public void cancelTimer(){
        if (mTimer != null) mTimer.cancel();
        mTimer = null;
    }

}
