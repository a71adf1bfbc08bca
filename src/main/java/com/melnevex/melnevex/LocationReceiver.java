/*
 * Broadcast receiver whose onReceive is empty, so any intent delivered to it has no effect.
 */
package com.melnevex.melnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
