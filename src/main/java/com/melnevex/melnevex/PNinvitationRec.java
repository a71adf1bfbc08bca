/*
 * Handles a push telling a driver that a pedestrian sent an invitation: only a MapsActivity in
 * driver navigation accepts it. exec fetches the invite for the payload's pedestrian id and passes
 * the parsed answer to the activity to display.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PNinvitationRec extends PNbase implements PNinterface{
	public PNinvitationRec(Context _c) {
		super(_c);
	}

	@Override
	public boolean pre_check(final SidemenuActivity activity) {
		if (activity instanceof MapsActivity){
			MapsActivity map = (MapsActivity)activity;
			if (super.pre_check(map) && map.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverNavigation){
				return true;
			}
		}
		return false;
	}

	@Override
	public void exec(SidemenuActivity act) {
		if (this.pre_check(act)){
			final MapsActivity activity = (MapsActivity)act;
			Log.d("MSTOP PN", "invitation received");
			// -1 means the payload had no usable "id"; in that case no request is made.
			int id_pedestrian = -1;
			try {
				id_pedestrian = custom.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (id_pedestrian != -1) {
				Log.d("MSTOP invitation", "invitation has ID");
				APIReader.getInvite(context, id_pedestrian, new JSONAnswerThread() {
					@Override
					public void run() {
						final JSONObject json_object = this.json_object;
						try {
							// Parse failures and missing keys are only logged, so no invitation is
							// shown.
							JSONObject answer = APIHelper.parseHash(json_object.getString("answer"));
							Log.d("MSTOP INVIT", answer.toString());
							activity.display_pedestrian_invit(answer);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
}
