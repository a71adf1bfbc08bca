package com.melnevex.melnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the GCM push messages and hands their extras to NotifCenter.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MSTOP Notif", "push received: " + intent.getStringExtra("collapse_key"));
		NotifCenter.receivePN(context, intent.getExtras());
	}

}
