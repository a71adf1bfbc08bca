/*
 * Tracks touches on the map container without consuming them. While the submenu is in either
 * default state, a press calls setAlphaMarkerCenter with false and clears the first-load flag, and
 * a release calls it with true. Any drag, in any state, turns off location auto-lock. Nothing
 * happens until setMapsActivity has supplied the activity.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapLayout extends FrameLayout {

    private MapsActivity mMapsActivity = null;

    public MapLayout(final Context context)
    {
        super(context);
    }

    public MapLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MapLayout(final Context context, final AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if(mMapsActivity != null)
        {
            if(mMapsActivity.arrayAdapter != null)
            {
                if(mMapsActivity.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_DEFAULT
                        || mMapsActivity.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_DEFAULT)
                {
                    if(ev.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if(mMapsActivity.mFirstLoadMap)
                        {
                            mMapsActivity.mFirstLoadMap = false;
                        }
                        mMapsActivity.setAlphaMarkerCenter(false);
                    }
                    else if(ev.getAction() == MotionEvent.ACTION_UP)
                    {
                        mMapsActivity.setAlphaMarkerCenter(true);
                    }
                }
            }

            // This check sits outside the state test, so dragging in any submenu state disables
            // auto-lock.
            if(ev.getAction() == MotionEvent.ACTION_MOVE && mMapsActivity.mAutoLockLocation)
            {
                mMapsActivity.mAutoLockLocation = false;
            }
        } // Fin if mMapsActivity != null

        return false; // Le movement doit aussi toujours être envoyé à la map!
    }

    /**
     * Until this is called, mMapsActivity is null and every touch passes through unobserved.
     */
    public void setMapsActivity(MapsActivity mapsActivity)
    {
        mMapsActivity = mapsActivity;
    }
}
