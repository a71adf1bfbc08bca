/*
 * Manages the driver's side of a shared journey: accepted passengers, pending pedestrian
 * invitations, and via points the driver places on the map with flag markers. An invitation either
 * moves into the accepted list through accept_invit or is dropped through refuse_invit. getVias
 * merges the manual vias with each accepted passenger's stop and drop points, plus those of the
 * selected invitation. The common regular-journey getters narrow the driver's own period and
 * weekdays by each passenger or invitation that is regular. toJSON and restore round-trip this
 * state under "journey_driver", and populateView rebuilds the map markers from it.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyManagerDriver extends JourneyManager {
	public static final int APPROXIMATION_DEFAULT = 15;

	/**
	 * Accepted passengers; their stop and drop points always become route points in getVias.
	 */
	protected ArrayList<Microstoper> mMicrostopers = new ArrayList<Microstoper>();
	/**
	 * Pending invitations; add_pedestrian_invit replaces any earlier entry with the same
	 * pedestrian id, but restore appends without that check.
	 */
	protected ArrayList<Microstoper> mPedestrianInvits = new ArrayList<Microstoper>();
	/**
	 * Via positions kept alongside mViaMarkers; remove_via drops one of each, and populateView
	 * redraws the markers from this list.
	 */
	public ArrayList<LatLng> mVias = new ArrayList<LatLng>();
	public ArrayList<Marker> mViaMarkers = new ArrayList<Marker>();
	/**
	 * Looked up by name before being created, so every instance sharing a MarkerManager reuses one
	 * collection and one click listener.
	 */
	private MarkerManager.Collection mCollectionMarkerVias;

	protected Journey mJourney = new Journey();

	/**
	 * Index into mPedestrianInvits of the invitation on display, or -1 for none; every reader
	 * checks it against the list size first.
	 */
	public int mActualPedestrianSelected;

	public JourneyManagerDriver(MapsActivity activity) {
		super(activity);
		mTypeJourney = TypeJourney.DRIVER;
		mActualPedestrianSelected = -1;

		// addViaMarker needs this collection, which is set only when the activity already has a
		// MarkerManager.
		initCollectionMarkersVias(activity);
	}

	@Override
	public void clearJourney(MapsActivity activity) {
		super.clearJourney(activity);

		if (mJourney != null) {
			mJourney.delete();
		}

		removeAllMicrostopers();
		removeAllVias();

		mActualPedestrianSelected = -1;
	}


	@Override
	public void initApproximation() {
		mApproximation = APPROXIMATION_DEFAULT;
	}

	@Override
	public Calendar getCommonRegularJourneyStartPeriod() {
		// Keeps the latest start: if the driver starts on day 1 and a regular passenger's common
		// start is day 10, day 10 is returned; clones keep the caller from changing the stored
		// Calendars.
		Calendar start = (Calendar) mRegularJourney.mStartPeriod.clone();
		for (Microstoper m : mMicrostopers) {
			if (m.mCommonRegularJourney.isRegular() && m.mCommonRegularJourney.mCommonStartPeriod.after(start)) {
				start = (Calendar) m.mCommonRegularJourney.mCommonStartPeriod.clone();
			}
		}

		for (Microstoper m : mPedestrianInvits) {
			if (m.mCommonRegularJourney.isRegular() && m.mCommonRegularJourney.mCommonStartPeriod.after(start)) {
				start = (Calendar) m.mCommonRegularJourney.mCommonStartPeriod.clone();
			}
		}

		return start;
	}

	@Override
	public Calendar getCommonRegularJourneyEndPeriod() {
		// Mirror of the start logic, keeping the earliest end among the driver and all regular
		// passengers and invitations.
		Calendar end = (Calendar) mRegularJourney.mEndPeriod.clone();
		for (Microstoper m : mMicrostopers) {
			if (m.mCommonRegularJourney.isRegular() && m.mCommonRegularJourney.mCommonEndPeriod.before(end)) {
				end = (Calendar) m.mCommonRegularJourney.mCommonEndPeriod.clone();
			}
		}

		for (Microstoper m : mPedestrianInvits) {
			if (m.mCommonRegularJourney.isRegular() && m.mCommonRegularJourney.mCommonEndPeriod.before(end)) {
				end = (Calendar) m.mCommonRegularJourney.mCommonEndPeriod.clone();
			}
		}

		return end;
	}

	@Override
	public int getCommonRegularJourneyDaysSelected() {
		// Bitwise AND of day masks keeps only days everyone shares, e.g. 0b0011111 & 0b0000110
		// gives 0b0000110; non-regular entries are skipped.
		int daysSelected = mRegularJourney.mDaysSelected;
		for (Microstoper m : mMicrostopers) {
			if (m.mCommonRegularJourney.isRegular()) {
				daysSelected &= m.mCommonRegularJourney.mCommonDaysSelected;
			}
		}
		for (Microstoper m : mPedestrianInvits) {
			if (m.mCommonRegularJourney.isRegular()) {
				daysSelected &= m.mCommonRegularJourney.mCommonDaysSelected;
			}
		}

		return daysSelected;
	}

	@Override
	public boolean getCommonRegularJourneyAreRegular() {
		// One non-regular passenger or invitation makes the result false; with both lists empty
		// the driver's own flag is returned.
		boolean isRegular = mRegularJourney.isRegular;

		for (Microstoper m : mMicrostopers) {
			if (isRegular && !m.mCommonRegularJourney.isRegular()) {
				isRegular = false;
			}
		}
		for (Microstoper m : mPedestrianInvits) {
			if (isRegular && !m.mCommonRegularJourney.isRegular()) {
				isRegular = false;
			}
		}

		return isRegular;
	}

	@Override
	public void displayPopinNotation(MapsActivity act, int other_user_id) {
		Microstoper microstoper = getMicrostoperByID(other_user_id);
		if (microstoper != null) {
			microstoper.mCanRate = true;
			Rate rate = new Rate(microstoper.get_invit_id(), microstoper.getFullName(), User.Mode.DRIVER);
			rate.displayPopin(act);
		}
	}

	public void initCollectionMarkersVias(final MapsActivity activity) {
		if (activity.mMarkerManager != null) {
			// Reusing an existing collection avoids registering a second click listener on it.
			mCollectionMarkerVias = activity.mMarkerManager.getCollection("COLLECTION_FLAG_VIA");
			if (mCollectionMarkerVias == null) {
				mCollectionMarkerVias = activity.mMarkerManager.newCollection("COLLECTION_FLAG_VIA");
				mCollectionMarkerVias.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Clicking a via flag removes it, only while the driver goto context is active
						if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverGoto) {
							((ContextHandlerDriverGoto) activity.arrayAdapter.getCurrentContextHandler()).getJourneyManagerDriver().remove_via(marker);

							//Update button view
							if (((ContextHandlerDriverGoto) activity.arrayAdapter.getCurrentContextHandler()).getJourneyManagerDriver().getViaMarkersSize() == 0) {
								// No via flags remain, so the reset button is dimmed.
								activity.findViewById(R.id.reset_vias).setAlpha(0.6f);

							}
							//Update Users destinations
							User.getInstance().registerDestination(mStartAddress, mEndAddress, activity.getMap(), activity, (ContextHandlerDriverGoto) activity.arrayAdapter.getCurrentContextHandler());
						}
						// The click is consumed even outside the driver goto context, so a flag
						// click never falls through to default marker handling.
						return true;
					}
				});
			}
		}
	}


	public int getNbInvits() {
		return mMicrostopers.size() + mPedestrianInvits.size();
	}

	public void add_pedestrian_invit(MapsActivity act, JSONObject pedestrian_invit) {
		// Removing through the iterator is required; removing inside a for-each would throw
		// ConcurrentModificationException.
		Microstoper m = new Microstoper(act, pedestrian_invit);
		Iterator<Microstoper> iterator = mPedestrianInvits.iterator();
		while (iterator.hasNext()) {
			Microstoper mic = iterator.next();
			if (mic.get_id_pedestrian() == m.get_id_pedestrian()) {
				iterator.remove();
			}
		}
		mPedestrianInvits.add(m);
	}

	public void add_microstoper(MapsActivity act, JSONObject jsonObject) {
		try {
			// Written into the caller's own object before the Microstoper is built from it; if put
			// fails, the trace is printed and construction goes ahead.
			jsonObject.put("invit", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Microstoper m = new Microstoper(act, jsonObject);
		mMicrostopers.add(m);
	}

	public void remove_pedestrian(int id) {
		Microstoper microstoper = getMicrostoperByID(id);
		if (microstoper != null) {
			// Map items are cleared first; isInvit then decides which list the entry is taken
			// from.
			microstoper.removeAll();
			if (microstoper.isInvit()) {
				mPedestrianInvits.remove(microstoper);
			} else {
				mMicrostopers.remove(microstoper);
			}
		}
	}

	public void removeAllMicrostopers() {
		if (mMicrostopers != null) {
			for (Microstoper m : mMicrostopers) {
				m.removeAll();
			}
			mMicrostopers.clear();
		}
		if (mPedestrianInvits != null) {
			for (Microstoper m : mPedestrianInvits) {
				m.removeAll();
			}
			mPedestrianInvits.clear();
		}
	}

	public Microstoper getMicrostoperByID(int id) {
		Microstoper microstoper = null;
		// Invitations are searched before accepted passengers, and the loops do not stop, so the
		// last match in a list wins.
		for (Microstoper m : mPedestrianInvits) {
			if (m.get_id_pedestrian() == id) {
				microstoper = m;
			}
		}
		if (microstoper == null) {
			for (Microstoper m : mMicrostopers) {
				if (m.get_id_pedestrian() == id) {
					microstoper = m;
				}
			}
		}
		return microstoper;
	}

	public int accept_invit(Microstoper m) {
		// Returns the invitation id, or -1 when m is null.
		int i = -1;
		if (m == null) {
			i = -1;
		} else {
			i = m.get_invit_id();
			// Moves the entry from invitations to accepted passengers and makes it visible; the
			// same object is kept.
			mPedestrianInvits.remove(m);
			m.setInvit(false);
			m.setVisibility(true);
			mMicrostopers.add(m);
		}
		return i;
	}

	public int refuse_invit(Microstoper m) {
		int i = -1;
		if (m == null) {
			i = -1;
		} else {
			i = m.get_invit_id();
			// Its map items are cleared before the entry is dropped from the invitation list.
			m.removeAll();
			mPedestrianInvits.remove(m);
		}
		return i;
	}

	/**
	 * Same search order as getMicrostoperByID, keyed on invitation id instead.
	 */
	public Microstoper getMicrostoperByIdInvit(int id_invit) {
		Microstoper microstoper = null;
		for (Microstoper m : mPedestrianInvits) {
			if (m.get_invit_id() == id_invit) {
				microstoper = m;
			}
		}
		if (microstoper == null) {
			for (Microstoper m : mMicrostopers) {
				if (m.get_invit_id() == id_invit) {
					microstoper = m;
				}
			}
		}
		return microstoper;
	}

	public int pedestrianInvitsSize() {
		return mPedestrianInvits.size();
	}

	public int microstopersSize() {
		return mMicrostopers.size();
	}

	public Microstoper getPedestrianInvit(int index) {
		return mPedestrianInvits.get(index);
	}

	public Microstoper getMicrostoper(int index) {
		return mMicrostopers.get(index);
	}


	public void addVia(LatLng latLng) {
		mVias.add(latLng);
	}

	public void addViaMarker(LatLng latLng){
		// zIndex 50 draws the flag above markers with a lower z-index.
		mViaMarkers.add(mCollectionMarkerVias.addMarker(new MarkerOptions()
						.position(latLng)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.via_flag))
						.zIndex(50)));
	}

	public int getViaMarkersSize() {
		return mViaMarkers.size();
	}

	public Marker getViaMarker(int index) {
		return mViaMarkers.get(index);
	}

	public ArrayList<LatLng> getVias() {
		// Built fresh on each call in this order: manual vias, then each passenger's stop then
		// drop point, then the selected invitation's pair; two vias, one passenger and a selection
		// give six points.
		ArrayList<LatLng> vias = new ArrayList<LatLng>();

		vias.addAll(mVias);

		//add microstoper start & end point
		for (Microstoper m : mMicrostopers) {
			vias.add(m.getStopPoint().getPosition());
			vias.add(m.getDropPoint());
		}

		if (mActualPedestrianSelected > -1 && mActualPedestrianSelected < mPedestrianInvits.size()) {
			Microstoper m = mPedestrianInvits.get(mActualPedestrianSelected);
			vias.add(m.getStopPoint().getPosition());
			vias.add(m.getDropPoint());
		}

		return vias;
	}

	public void remove_via(Marker markerVia) {
		// Position is read before the marker leaves the collection.
		LatLng posMarker = markerVia.getPosition();

		//Remove Marker
		mViaMarkers.remove(markerVia);
		mCollectionMarkerVias.remove(markerVia);

		//Remove Vias Position
		int iToDel = -1;
		// Exact double comparison; only the last matching index is deleted, so one duplicate
		// position stays.
		for (int i = 0; i < mVias.size(); i++) {
			LatLng pos = mVias.get(i);
			if (pos.latitude == posMarker.latitude && pos.longitude == posMarker.longitude) {
				iToDel = i;
			}
		}
		if (iToDel > -1) {
			mVias.remove(iToDel);
		}
	}

	/**
	 * Clears only the markers and keeps mVias, so populateView can redraw the flags from it.
	 */
	public void removeViasMarkers() {
		if (mCollectionMarkerVias != null) {
			mCollectionMarkerVias.clear();
		}
		mViaMarkers.clear();
	}

	public void removeAllVias() {
		if (mCollectionMarkerVias != null) {
			mCollectionMarkerVias.clear();
		}
		mViaMarkers.clear();
		mVias.clear();
	}

	public void setJourney(Journey journey) {
		mJourney = journey;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		JSONObject journeyDriver = new JSONObject();
		try {
			// A failing put skips the remaining keys, but journey_driver is still attached below
			// with whatever it holds.
			journeyDriver.put("journey", mJourney.toJSON());
			//pedestrian_invits
			JSONArray jsonArray = new JSONArray();
			for (Microstoper m : mPedestrianInvits) {
				jsonArray.put(m.getJson());
			}
			journeyDriver.put("list_pedestrian_invits", jsonArray);

			//microstopers
			jsonArray = new JSONArray();
			for (Microstoper m : mMicrostopers) {
				jsonArray.put(m.getJson());
			}
			journeyDriver.put("list_microstopers", jsonArray);

			//mVias
			jsonArray = new JSONArray();
			for (LatLng m : mVias) {
				// Vias are stored as strings through MapsHelper and read back with
				// getLatLngFromString in restore.
				jsonArray.put(MapsHelper.getStringFromLatLng(m));
			}
			journeyDriver.put("list_vias", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			json.put("journey_driver", journeyDriver);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void restore(JSONObject json) {
		super.restore(json);
		try {
			// A missing "journey_driver" or list key stops the remaining restore; lists are
			// appended to, not replaced.
			JSONObject journeyDriver = json.getJSONObject("journey_driver");
			mJourney.restore(journeyDriver.getJSONObject("journey"), null);

			int i;
			JSONArray jsonArray = journeyDriver.getJSONArray("list_pedestrian_invits");
			for (i = 0; i < jsonArray.length(); i++) {
				try {
					// Built without an activity; one bad entry is logged and skipped while the
					// rest load.
					Microstoper m = new Microstoper(null, jsonArray.getJSONObject(i));
					mPedestrianInvits.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			jsonArray = journeyDriver.getJSONArray("list_microstopers");
			for (i = 0; i < jsonArray.length(); i++) {
				try {
					Microstoper m = new Microstoper(null, jsonArray.getJSONObject(i));
					mMicrostopers.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			jsonArray = journeyDriver.getJSONArray("list_vias");
			for (i = 0; i < jsonArray.length(); i++) {
				try {
					LatLng m = MapsHelper.getLatLngFromString(jsonArray.getString(i));
					mVias.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void refreshStopPoint(MapsActivity activity) {
		// The cluster is rebuilt from every stop point, accepted and invited, before cluster()
		// runs.
		mClusterManagerStopPoint.clearItems();
		for (Microstoper m : mMicrostopers) {
			// Cleared because the old marker reference may no longer match what the renderer
			// draws.
			m.mStopPointMarker = null;
			m.setVisibility(activity, true);
			initStopPointInfos(activity, m);
			mClusterManagerStopPoint.addItem(m.getStopPoint());
		}
		for (Microstoper m : mPedestrianInvits) {
			m.mStopPointMarker = null;
			m.setVisibility(activity, false);
			initStopPointInfos(activity, m);
			mClusterManagerStopPoint.addItem(m.getStopPoint());
		}
		mClusterManagerStopPoint.cluster();

		Marker marker;
		// hide invit SP from map
		for (Microstoper m : mPedestrianInvits) {
			marker = mClusterRendererStopPointMatching.getMarker(m.getStopPoint());
			if (marker != null) {
				marker.setVisible(false);
			}
			m.mStopPointMarker = marker;
			m.setVisibility(activity, false);
		}
		// display only SP from map corresponding to invit selected
		if (mActualPedestrianSelected > -1 && mActualPedestrianSelected < mPedestrianInvits.size()) {
			Microstoper m = mPedestrianInvits.get(mActualPedestrianSelected);
			marker = mClusterRendererStopPointMatching.getMarker(m.getStopPoint());
			if (marker != null) {
				marker.setVisible(true);
			}
			m.mStopPointMarker = marker;
			m.setVisibility(activity, true);
		}
	}

	@Override
	public void populateView(MapsActivity activity) {
		super.populateView(activity);

		// The polyline is restored only when the journey has one and no drawn reference exists
		// yet.
		if ((mJourney.getPolylineReference() == null) && (mJourney.getPolyline() != null)) {
			JourneyHelper.restore_journey_polyline(activity, mJourney.getPolyline());
			User.getInstance().mGoTo = mJourney;
		}


		//Refresh cluster stop point
		refreshStopPoint(activity);


		// Via flags are redrawn only in the driver goto context; clearing first avoids duplicate
		// flags.
		if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverGoto) {
			removeViasMarkers();
			for (LatLng latLng : mVias) {
				addViaMarker(latLng);
			}
		}
	}

	private void initStopPointInfos(MapsActivity activity, Microstoper m) {
		StopPoint stopPoint = m.getStopPoint();
		// Fills the waiting comment once: first name, else full name, else left null.
		if (stopPoint.mWaitingHere == null) {
			String nameMicrostoper = m.getFirstName();
			if (nameMicrostoper == null) {
				nameMicrostoper = m.getFullName();
			}
			if (nameMicrostoper != null) {
				stopPoint.mWaitingHere = activity.getString(R.string.stop_point_comment_waiting, nameMicrostoper);
			}
		}
	}

	/**
	 * Shows or hides the microstoper and the marker of its stop point.
	 */
	public void setMicrostoperVisible(Microstoper microstoper, boolean visible) {
		microstoper.setVisibility(visible);

		// The marker may be null when the renderer has none for this stop point, so only the
		// microstoper's own state changes then.
		Marker m = mClusterRendererStopPointMatching.getMarker(microstoper.getStopPoint());
		if (m != null) {
			m.setVisible(visible);
		}
	}
}
