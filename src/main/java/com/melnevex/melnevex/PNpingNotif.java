/*
 * Handles a ping push that carries a notification id. On a MapsActivity it GETs that notification
 * from the API's /notifications/ endpoint and shows its content in the notification banner. When a
 * queue is already saved under "notifications", the oldest queued entry is shown instead and
 * removed from the queue. Showing the banner for the first time also slides fast_journey down.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNpingNotif extends PNbase implements PNinterface{

	public PNpingNotif(Context _c) {
		super(_c);
	}

	@Override
	public boolean pre_check(SidemenuActivity act) {
		if (act instanceof MapsActivity){
			MapsActivity activity = (MapsActivity)act;
			return super.pre_check(activity);
		}
		return false;
	}

	@Override
	public void exec(SidemenuActivity act){
		if (this.pre_check(act)){
			final MapsActivity activity = (MapsActivity) act;
			Log.d("MSTOP PN", "Ping notification detected");
			// -1 marks a missing id, and then no request is made.
			int id = -1;
			try {
				id = custom.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (id != -1) {
				String query_url = APIHelper.domain + "/notifications/" + id;
				APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
					@Override
					public void onTaskComplete(String result) {
						Log.d("MSTOP notification", result);
						JSONObject object = APIHelper.parseHash(result);
						// Starts as an empty object so a failed parse of "answer" leaves it
						// non-null; getString("content") on it then throws, and the error is only
						// logged.
						JSONObject notification = new JSONObject();
						try {
							notification = APIHelper.parseHash(object.getString("answer"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String notifications_string = APIHelper.getData(activity, "notifications");
						if (notifications_string != null) {
							Log.d("MSTOP notification", "Already have some notifications stored");
							JSONArray notifications = APIHelper.parseArray(notifications_string);
							if (activity instanceof MapsActivity) {
								JSONObject stored_notification;
								try {
									// The head of the queue is shown first; an empty or broken
									// queue yields an empty object, whose missing content is only
									// logged.
									stored_notification = notifications.getJSONObject(0);
								} catch (JSONException e) {
									e.printStackTrace();
									stored_notification = new JSONObject();
								}
								try {
									((TextView) activity.findViewById(R.id.notif_text)).setText(stored_notification.getString("content"));

									// Visibility is read before it is set, so the offset below is
									// applied only when the banner goes from hidden to visible,
									// not on every push.
									boolean banner_shown = activity.findViewById(R.id.notif_zone).getVisibility() == View.VISIBLE;
									activity.findViewById(R.id.notif_zone).setVisibility(View.VISIBLE);
									if (activity instanceof MapsActivity && !banner_shown) {
										// Showing the hidden banner moves fast_journey 100
										// pixels down from its current y.
										activity.findViewById(R.id.fast_journey).animate().y(activity.findViewById(R.id.fast_journey).getY() + 100);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Rebuilds the queue without element 0; for example, a queue of 3
								// keeps items 1 and 2. An emptied queue is deleted rather than
								// saved as "[]".
								JSONArray notifications_new = new JSONArray();
								for (int i = 1; i < notifications.length(); i++) {
									try {
										notifications_new.put(notifications.get(i));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if (notifications_new.length() == 0) {
									APIHelper.deleteData(activity, "notifications");
								} else {
									APIHelper.saveData(activity, "notifications", notifications_new.toString());
								}
							} else {
								notifications.put(notification);
								APIHelper.saveData(activity, "notifications", notifications.toString());
							}
						} else {
							if (activity instanceof MapsActivity) {
								Log.d("MSTOP notification", "Display notification in banner");
								try {
									((TextView) activity.findViewById(R.id.notif_text)).setText(notification.getString("content"));

									boolean banner_shown = activity.findViewById(R.id.notif_zone).getVisibility() == View.VISIBLE;
									activity.findViewById(R.id.notif_zone).setVisibility(View.VISIBLE);
									if (activity instanceof MapsActivity && !banner_shown) {
										activity.findViewById(R.id.fast_journey).animate().y(activity.findViewById(R.id.fast_journey).getY() + 100);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {
								Log.d("MSTOP notification", "Not on MapsActivity, storing notification for later use");
								APIHelper.saveData(activity, "notifications", "[" + notification.toString() + "]");
							}
						}
					}
				});
				// A GET with no progress dialog; executeOnExecutor with the thread pool lets it
				// run in parallel with other AsyncTasks instead of on the serial default.
				objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
				objAsyncTask.setShowDialog(false);
				objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query_url);
			}
		}
	}
}
