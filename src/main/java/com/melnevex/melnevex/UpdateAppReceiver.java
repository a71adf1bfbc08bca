/*
 * On any received broadcast, logs a message and starts the app's services through
 * MapsHelper.start_services.
 */
package com.melnevex.melnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateAppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("MSTOP UPDATE", "Mise à jour faite.");
		
		MapsHelper.start_services(context);
	}

}
