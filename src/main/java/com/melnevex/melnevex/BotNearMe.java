/*
 * Nearby-driver bot whose drawn path follows its own visibility and whose tag is always based on
 * its hash code.
 */
package com.melnevex.melnevex;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

public class BotNearMe extends Bot {

    public static final int RES_BOT_ICON = R.drawable.car_3;

    /**
     * Holds a user id here, unlike BotDriver's boolean flag; tag() does not use it.
     */
    public int mRealDriver;

    public void setRealDriver(int id){
        mRealDriver = id;
    }

    public BotNearMe(Context ctx, LatLng latLng){
        this(ctx, latLng.latitude, latLng.longitude, RES_BOT_ICON);
    }

    public BotNearMe(Context ctx, double lat, double lng, int typeMyer){
        super(ctx, lat, lng, typeMyer);
    }

    @Override
    public void setVisible(boolean v)
    {
        super.setVisible(v);
        if (mCurrentPath!=null) {
            mCurrentPath.setVisible(v);
        }
    }

    @Override
    public void remove(){
        // Unlike Bot.remove(), cancels no runnable; it only hides and removes the path.
        if (mCurrentPath!=null) {
            setVisible(false);
            mCurrentPath.remove();
        }
    }

    @Override
    public String tag(){
       return "driver_bot"+hashCode();
    }

}
