/*
 * Runs the pedestrian screen that waits for a driver once a journey has been composed.
 * createJourney or createRegularJourney registers the journey through APIReader, stores the
 * returned id in mJourneyManager and in the "journey" saved data, then calls initView again. When
 * that id is not -1, initView shows the waiting panel and calls startRequesting, which polls the
 * server every 5000 ms on the Timer held in mTimer. A non-empty answer switches the adapter to
 * PEDESTRIAN_CHOOSE_JOURNEY and hands the array to that handler. An empty answer after MAX_TRIES
 * polls hides the panel and shows an error dialog or a retry popin, while hideLookup and back stop
 * the timer.
 */
package com.melnevex.melnevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextHandlerPedestrianWaiting extends ContextHandlerAddressable {
	private final int MAX_TRIES = 1; //number of try for 5 seconds
	/**
	 * Reset to 0 by each startRequesting call and raised once for each answer that still belongs
	 * to the current journey and screen; it is compared with MAX_TRIES to decide when to give up.
	 */
	private int mTries; //the number of try to retrieve a result from polling

	/**
	 * Only the latest timer is kept here. startRequesting cancels any earlier one before
	 * scheduling, and hideLookup cancels and clears it, so a new request or leaving the screen
	 * stops earlier polling.
	 */
	private Timer mTimer; // the timer for the driver finding

	/**
	 * Lists the states that lead here, in order: the pedestrian default state, then journey
	 * composition.
	 */
	@Override
	public Collection<SubmenuAdapter.State> getBreadcrumb() {
		return Arrays.asList(
				SubmenuAdapter.State.PEDESTRIAN_DEFAULT,
				SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY
		);
	}

	@Override
	public String[] itemsForCurrentState(Context context) {return new String[] {};}

	@Override
	public void arrive(MapsActivity activity) {
		arrive(activity, false);
	}

	@Override
	public void arrive(MapsActivity activity, boolean from_back) {
		// The parent's arrival runs first, then initView, which starts polling only if a journey
		// id is already known.
		super.arrive(activity, from_back);
		initView(activity);
	}

	@Override
	public void initView(MapsActivity activity) {
		initView(activity, false);
	}

	@Override
	public void initView(MapsActivity activity, boolean fromJourneyManager) {
		super.initView(activity, fromJourneyManager);
		((TextView) activity.findViewById(R.id.duration_title)).setText(R.string.duration_car);

		// An id of -1 means no journey is registered yet, so nothing is polled. The create methods
		// set the id and call initView again, and that second call starts the lookup.
		if (mJourneyManager.id != -1) {
			//Looking for a driver
			showLookup(activity);
			startRequesting(activity);
		}
		// While waiting, the journey can be cancelled but not modified.
		activity.findViewById(R.id.ui_cancel_journey).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.ui_modify_journey).setVisibility(View.GONE);
	}

	@Override
	public void forth(MapsActivity activity, SubmenuAdapter.State new_state) {
		super.forth(activity, new_state);
		((TextView) activity.findViewById(R.id.duration_title)).setText(R.string.duration);
	}

	@Override
	public void back(MapsActivity activity, SubmenuAdapter.State previous_state) {
		activity.findViewById(R.id.choose_journey_container).setVisibility(View.GONE);
		((TextView) activity.findViewById(R.id.duration_title)).setText(R.string.duration);
		// Hiding the lookup also cancels the poll timer, so polling stops before the parent moves
		// the state back.
		hideLookup(activity);
		super.back(activity, previous_state);
	}

	public void showLookup(final MapsActivity activity) {
		Log.d("MSTOP", "Show lookup");
		activity.findViewById(R.id.choose_journey_container).setVisibility(View.VISIBLE);
		final LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);
		((TextView) activity.findViewById(R.id.lookup_action)).setText(activity.getResources().getString(R.string.looking_for_driver));
		waiting.invalidate();
		// Tells the list adapter its data changed so the submenu redraws along with the panel.
		activity.arrayAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Same panel as showLookup but with the computing-proposals text; startRequesting calls it
	 * once proposals have arrived, just before the state changes.
	 */
	public void changeLookup(final MapsActivity activity) {
		((TextView) activity.findViewById(R.id.lookup_action)).setText(activity.getResources().getString(R.string.computing_proposals));
		final LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.waiting);
		waiting.setVisibility(View.VISIBLE);
		waiting.invalidate();
		activity.arrayAdapter.notifyDataSetInvalidated();
	}

	public void hideLookup(final MapsActivity activity) {
		final LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.waiting);
		waiting.setVisibility(View.GONE);
		waiting.invalidate();
		activity.arrayAdapter.notifyDataSetInvalidated();

		// Cancelling and clearing mTimer here is what stops a running poll loop when the lookup is
		// hidden.
		if (mTimer != null){
			mTimer.cancel();
		}
		mTimer = null;
	}

	/**
	 * Logs in with the stored auth token, and if that fails, reverts the adapter to its previous
	 * state. With both addresses set, it builds a two-point polyline from start to end, and puts a
	 * new Journey with the MapsHelper distance on the user and the pedestrian journey manager. It
	 * then registers it as a regular journey.
	 */
	public void createRegularJourney (final MapsActivity activity) {
	final User user = User.getInstance();
		user.login(APIHelper.getData(activity, "auth_token"));

		if (User.getInstance().logged()) {

			ArrayList<LatLng> to_encoded_polyline = new ArrayList<>();

			// If either address is missing, nothing is sent and the screen stays as it is.
			if (mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {

				LatLng loc1   = new LatLng(mJourneyManager.mStartAddress.latitude, mJourneyManager.mStartAddress.longitude);
				LatLng loc2   = new LatLng(mJourneyManager.mEndAddress  .latitude, mJourneyManager.mEndAddress  .longitude);
				to_encoded_polyline.add(loc1);
				to_encoded_polyline.add(loc2);
				String encoded = PolyUtil.encode(to_encoded_polyline);

				user.mGoTo = new Journey();
				user.mGoTo.mTotalDistance = MapsHelper.getDistanceBetween(loc1,loc2);
				user.mGoTo.savePolyline(encoded);

				JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();
				journeyManagerPedestrian.mJourneySimple = user.mGoTo;
				// The answer arrives off the UI thread, so its fields are applied inside
				// runOnUiThread. A missing key only prints a stack trace and leaves the ids
				// unchanged, so no polling starts.
				APIReader.registerRegularJourney(activity, 1, this,
						new JSONAnswerThread() {
							@Override
							public void run() {
								final JSONObject json_object_f = json_object;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											JSONObject jsonRegularJourney = json_object_f.getJSONObject("regular_journey");
											JSONObject jsonFirstJourney = json_object_f.getJSONObject("first_journey");
											// The first journey's id becomes mJourneyManager.id,
											// which makes the following initView start polling;
											// the regular journey keeps its own id for the regular
											// URL.
											mJourneyManager.id = jsonFirstJourney.getInt("id");
											mJourneyManager.mRegularJourney.id = jsonRegularJourney.getInt("id");
											mJourneyManager.mDepartureDate = FormatHelper.formatStringToCal(jsonFirstJourney.getString("departure_time"));
											APIHelper.saveData(activity, "journey", "" + mJourneyManager.id);
											// Any stored driver invitation is dropped once a new
											// journey exists.
											APIHelper.deleteData(activity, "driver_invit");
											Log.d("MSTOP", "Regular Journey correctly been created.");
											initView(activity);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
				);
			}
		} else { //not authenticated
			Log.d("MSTOP", "User cancelled authentication, revert to Journey composition");
			activity.arrayAdapter.revertState();
		}

	}

	public void createJourney (final MapsActivity activity) {
		createJourney(activity, false);
	}

	/**
	 * Same steps as createRegularJourney, but registers a single journey. Its answer is a plain
	 * object whose id becomes the journey id.
	 */
	public void createJourney (final MapsActivity activity, boolean restoring) {
		final User user = User.getInstance();
		user.login(APIHelper.getData(activity, "auth_token"));

		if (User.getInstance().logged()) {

			ArrayList<LatLng> to_encoded_polyline = new ArrayList<>();

			if (mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {

				LatLng loc1   = new LatLng(mJourneyManager.mStartAddress.latitude, mJourneyManager.mStartAddress.longitude);
				LatLng loc2   = new LatLng(mJourneyManager.mEndAddress  .latitude, mJourneyManager.mEndAddress  .longitude);
				to_encoded_polyline.add(loc1);
				to_encoded_polyline.add(loc2);
				String encoded = PolyUtil.encode(to_encoded_polyline);

				user.mGoTo = new Journey();
				user.mGoTo.mTotalDistance = MapsHelper.getDistanceBetween(loc1,loc2);
				user.mGoTo.savePolyline(encoded);

				JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();
				journeyManagerPedestrian.mJourneySimple = user.mGoTo;
				APIReader.registerJourney(activity, 1, this, new JSONAnswerThread(){
					@Override
					public void run() {
						final JSONObject json_object_f = json_object;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									int id = json_object_f.getInt("id");
									APIHelper.saveData(activity, "journey", "" + id);
									APIHelper.deleteData(activity, "driver_invit");
									mJourneyManager.id = id;
									Log.d("MSTOP", "Journey correctly been created.");
									initView(activity);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
			}
		} else { //not authenticated
			Log.d("MSTOP", "User cancelled authentication, revert to Journey composition");
			activity.arrayAdapter.revertState();
		}
	}

	public void startRequesting(final MapsActivity activity) {
		User user = User.getInstance();
		// Distance and time for the route are refreshed once, before the first poll.
		user.refreshDistTime(mJourneyManager.mStartAddress, mJourneyManager.mEndAddress, activity.getMap(), activity, true);

		mTries = 0;
		if (mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		// The timer and journey id are captured so each answer can tell whether it is stale. If
		// the id changed, or the adapter no longer shows the PEDESTRIAN_WAITING handler, the
		// answer cancels its own timer instead of acting.
		final Timer currentTimer = mTimer;
		final int idCurrentJourney = mJourneyManager.id;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("MSTOP", "Check if one or more driver journeys have been found (try " + (mTries + 1) + "/" + MAX_TRIES + ")");

					String url;
					// Regular journeys are polled by their regular journey id, and single journeys
					// by the journey id.
					if (mJourneyManager.mRegularJourney.isRegular){
						url = APIHelper.domain + "/pedestrian/regular_journeys/" + mJourneyManager.mRegularJourney.id;
					}
					else {
						url = APIHelper.domain + "/pedestrian/journeys/" + mJourneyManager.id;
					}
					APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
						@Override
						public void onTaskComplete(String result) {
							if (idCurrentJourney != mJourneyManager.id || activity.arrayAdapter.getCurrentContextHandler()!=activity.arrayAdapter.getContextHandlerForState(SubmenuAdapter.State.PEDESTRIAN_WAITING)){
								currentTimer.cancel();
							}
							else {
								String result_string = result;
								Log.d("MSTOP ChooseJourney", result_string);
								JSONObject base = APIHelper.parseHash(result_string);

								JSONArray json;
								String status = "";
								try {
									// An unreadable answer falls back to an empty array, so the
									// poll counts as a try with no result. A null array from
									// parseArray instead stops polling without counting.
									json = APIHelper.parseArray(base.getString("answer"));
									status = base.getString("status");
								} catch (JSONException e) {
									e.printStackTrace();
									json = new JSONArray();
								}

								if (json == null) currentTimer.cancel();
								else {
									mTries++;
									// Proposals switch to the choose-journey handler, which
									// receives the array. The timer is cancelled so no further
									// poll runs.
									if (json.length() > 0) { //if there is one or more options, display the change journey panel
										changeLookup(activity);
										activity.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY);
										ContextHandlerPedestrianChooseJourney new_ctx = (ContextHandlerPedestrianChooseJourney) activity.arrayAdapter.getCurrentContextHandler();
										new_ctx.loadJourneyProposals(activity, json);
										currentTimer.cancel();
										MapsHelper.removeNearMe(activity);
										Log.d("MSTOP", "One or more journeys have been found");
									}
									else if (mTries >= MAX_TRIES) {
										hideLookup(activity);
										// A 404 status carries an errors array inside the answer,
										// and its first message is shown. OK calls cancel_journey
										// for the journey id and clears the address.
										if (status.equals("404")) {
											try {
												JSONObject parse = APIHelper.parseHash(base.getString("answer"));
												JSONArray err = APIHelper.parseArray(parse.getString("errors"));
												final String err_msg = err.getString(0);
												AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
														.setTitle(R.string.error_title)
														.setMessage(err_msg)
														.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																JourneyHelper.cancel_journey(activity, mJourneyManager.id);
																uiCancelAddress(activity);
															}
														}).setIcon(android.R.drawable.ic_dialog_info);
												dialog.show();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											// Any other status shows the no-journey popin with
											// cancel and retry.
											displayKOPopin(activity);
										}
										Log.d("MSTOP", "No journey has been found");
									}
								}
							}
						}
					});
					// A GET run on the thread pool without a progress dialog, so several polls can
					// overlap with other network tasks.
					objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
					objAsyncTask.setShowDialog(false);
					objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		}, 0, 5000);
	}

	/**
	 * Shows the no-journey popin and wires its two buttons. If the cancel button is not found, no
	 * listeners are set.
	 */
	private void displayKOPopin(final MapsActivity activity) {
		ActivityHelper.display_popin(activity, R.layout.popin_no_journey_found, null);
		if (activity.findViewById(R.id.cancel_popin) == null) /* check on Add Popin success */
			return;

		// Cancel closes the popin and clears the address.
		activity.findViewById(R.id.cancel_popin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.close_popin(null);
				uiCancelAddress(activity);
			}
		});
		final ContextHandlerPedestrianWaiting waiting = this;
		// Retry shows the lookup again and restarts polling, which resets mTries to 0 and
		// schedules a fresh timer.
		activity.findViewById(R.id.retry_popin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLookup(activity);
				activity.close_popin(null);
				waiting.startRequesting(activity);
			}
		});
	}
}
