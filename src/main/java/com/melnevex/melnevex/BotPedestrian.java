/*
 * Pedestrian bot moving at speed 4, a third of a BotDriver's speed, that turns around when its
 * path ends.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.games.multiplayer.Invitation;

public class BotPedestrian extends Bot {

    private static final float MAX_MOVING = 4.0f;

    private BotDriver mInCarOf;

    public BotPedestrian(Context ctx, double lat, double lng, int typeMyer) {
        super(ctx, lat, lng, typeMyer);
        mSpeed = MAX_MOVING;
        mBehavior = Behavior.UTURN;
        Log.d("MSTOP_BOT", "Bot pedestrian created");
    }

    @Override
    public String tag(){
        return "";
    }

    public void sendInvite(BotDriver b){

    }

    public void confirmInvite(Invitation inv){

    }

}
