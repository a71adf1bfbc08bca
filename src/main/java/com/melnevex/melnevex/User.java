/*
 * Keeps the single app-wide user: its login token, travel mode and marker drawable, last known
 * position, and values read from APIHelper storage such as stop, drop, home and work points and
 * the community profile. Movement runs through forward, which steps the position toward the first
 * waypoint of mGoTo and pops waypoints once the user is near them. The user registers itself as
 * its own position listener, so each move refreshes the path and the remaining-time display, and a
 * reached waypoint may trigger stop-point or drop-point handling on the map screen. Callers obtain
 * the object through getInstance; getInstance(Context) also reloads the stored position.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends Traveler implements OnTravelerChangePositionListener {
	
	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static User instance = null;
	
	/**
	 * Behavior of current User
	 */
	public enum Behavior {
		UTURN,
		DISAPPEAR,
	}
	
	/**
	 * Current User's Mode
	 */
	private Mode mCurrentMode;
	
	enum Mode {
		PEDESTRIAN,
		DRIVER
	}
	/**
	 * Flag to check if we switched of mode in the sidemenu.
	 * Easy way to check if we are notified by a mode change.
	 */
	private boolean mModeChanged = false;
	
	private LatLng mStopPoint = null;
	private LatLng mDropPoint = null;
	
	/**
	 * Checked by forward: with UTURN, an empty route makes the user turn around through uTurn.
	 */
	protected Behavior mBehavior;

	public Handler mHandler;
	public Runnable mRunnable;

	private boolean mIsBot = false;
	
	public boolean isBot()
	{
		return mIsBot;
	}
	
	public void setIsBot(boolean is_bot)
	{
		mIsBot = is_bot;
	}

	/**
	 * Loads the stop point lazily, only when no point is held yet and storage has a "stop_point"
	 * value of the form "lat;lng", e.g. "48.8;2.3". The stored value is deleted after the attempt
	 * even if parsing failed, so later calls return the in-memory value or null.
	 */
	public LatLng getStopPoint(Context context)
	{
		if (APIHelper.getData(context, "stop_point") != null && mStopPoint == null)
		{
			String drop = APIHelper.getData(context, "stop_point");
			
			try {
				mStopPoint = new LatLng(Double.parseDouble(drop.split(";")[0]), Double.parseDouble(drop.split(";")[1]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			APIHelper.deleteData(context, "stop_point");
		}
		return mStopPoint;
	}
	
	public void setStopPoint(LatLng stop_point)
	{
		mStopPoint = stop_point;
	}
	
	/**
	 * Same one-shot load as getStopPoint, using the "drop_point" key.
	 */
	public LatLng getDropPoint(Context context)
	{
		if (APIHelper.getData(context, "drop_point") != null && mDropPoint == null)
		{
			String drop = APIHelper.getData(context, "drop_point");
			
			try {
				mDropPoint = new LatLng(Double.parseDouble(drop.split(";")[0]), Double.parseDouble(drop.split(";")[1]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			APIHelper.deleteData(context, "drop_point");
		}
		return mDropPoint;
	}
	
	public void setDropPoint(LatLng drop_point)
	{
		mDropPoint = drop_point;
	}
	
	/**
	 * Returns the singleton after overwriting its position from storage or the last GPS fix, so
	 * callers that pass a Context get a refreshed position.
	 */
	public static User getInstance(Context context)
	{
		getInstance();
		instance.setLastCertifiedPosition(context);
		return instance;
	}
	
	/**
	 * Get singleton instance, creating it if necessary.
	 */
	public static User getInstance()
	{
		if (instance == null)
			instance = new User();
		return instance;
	}

	public static void logout()
	{
		// Clearing the token is enough for logged() to report false; all other state is kept.
		getInstance().mAuthToken = null;
	}

	protected User()
	{
		// Starts with no position, so getLastCertifiedPosition falls back to the default one, and
		// with a transparent marker until setMode picks a drawable.
		super(0, 0, com.melnevex.melnevex.R.drawable.transparent);
		mPosition = null;
		// The user hears of its own moves (onTravelerChangePosition sends the time left).
		setOnTravelerChangePositionListener(this);
	}
	
	/**
	 * Shorthand for the variant with driver_driving set to false.
	 */
	public void setMode(Mode current_mode, SidemenuActivity activity)
	{
		setMode(current_mode, activity, false);
	}
	
	/**
	 * Set the new Mode of user and change Marker Drawable
	 * @param current_mode
	 * @param activity Current activity instance (Maybe MapsActivity)
	 */
	public void setMode(Mode current_mode, SidemenuActivity activity, boolean driver_driving)
	{
		mCurrentMode = current_mode;
		// Driver icon in DRIVER mode, pedestrian icon otherwise; driver_driving overrides both
		// with the car icon.
		int drawable = mCurrentMode == Mode.DRIVER ?
				com.melnevex.melnevex.R.drawable.position_driver :
				com.melnevex.melnevex.R.drawable.filter_pieton_map;
		
		if (driver_driving)
			drawable = com.melnevex.melnevex.R.drawable.car_3;
		mDrawableResourceId = drawable;
		
		// Only a MapsActivity that already has a user marker gets its icon changed here; in every
		// other case only the stored drawable id changes.
		if (activity instanceof MapsActivity) {
			if (((MapsActivity) activity).mMarkerCurrentUserPosition != null) {
				Marker user = ((MapsActivity) activity).mMarkerCurrentUserPosition;
				if (user != null)
					user.setIcon(BitmapDescriptorFactory.fromResource(mDrawableResourceId));
				
				MapsActivity act = (MapsActivity) activity;
				// markerDriver is applied only while the submenu is in DRIVER_NAVIGATION state and
				// driver_driving is set; every other case resets the marker with markerNotDriver.
				if (act.arrayAdapter != null && act.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION && user != null && driver_driving)
					markerDriver(user);
				else if (user != null)
					markerNotDriver(user);
			}
		}
	}
	@Override
	public void setPosition(LatLng position)
	{
		super.setPosition(position);
		// Also stored here so getLastCertifiedPosition sees the position the superclass was given.
		mPosition = position;
	}
	
	/**
	 * Returns the held position. When none is held, it tries storage and GPS through
	 * setLastCertifiedPosition and then falls back to the fixed default coordinate 48.858859,
	 * 2.3470599, so it never returns null.
	 */
	public LatLng getLastCertifiedPosition(Context context)
	{
		LatLng coords = this.mPosition;
		if (coords == null) {
			setLastCertifiedPosition(context);
			coords = this.mPosition;
			if (coords == null)
				coords = new LatLng(48.858859, 2.3470599);
			if (coords.latitude == 48.858859 && coords.longitude == 2.3470599)
				Log.d("MSTOP GetCoords 2", "PARIS");
		}
		return coords;
	}
	
	public void setLastCertifiedPosition(Context context)
	{
		// Reads "last_certified_position" as "lat,lng". When it is absent or empty and the context
		// is a MapsActivity, the last GPS provider fix is used instead. If neither yields a value,
		// or parsing fails, mPosition keeps its previous value.
		String loc = APIHelper.getData(context, "last_certified_position");
		
		if (loc != null && !loc.isEmpty())
		{
			String[] geo = loc.split(",");
			
			try {
				mPosition = new LatLng(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]));
				if (mPosition.latitude == 48.858859 && mPosition.longitude == 2.3470599)
					Log.d("MSTOP SetLastCoordsAct", "PARIS");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		else if (context instanceof MapsActivity)
		{
			MapsActivity activity = (MapsActivity) context;
			LocationManager mLocationManager;
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			android.location.Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				LatLng mLastLocation = new LatLng(location.getLatitude(), location.getLongitude());
				if (activity != null) {
					if (mLastLocation != null)
						mPosition = mLastLocation;
				}
			}
		}
	}
	public void setLastCertifiedPosition(android.location.Location location)
	{
		mPosition = new LatLng(location.getLatitude(), location.getLongitude());
		if (mPosition.latitude == 48.858859 && mPosition.longitude == 2.3470599)
			Log.d("MSTOP SetLastCoordsLoc", "PARIS");
	}
	
	public Mode getMode()
	{
		// Defaults to PEDESTRIAN until setMode is called.
		return (mCurrentMode != null ? mCurrentMode : Mode.PEDESTRIAN);
	}
	
	public boolean isModeChanged()
	{
		return mModeChanged;
	}
	
	public void setModeChanged(boolean value)
	{
		mModeChanged = value;
	}

	private String mAuthToken;

	public void login(String auth_token)
	{
		mAuthToken = auth_token;
	}

	public String getAuthToken()
	{
		return mAuthToken;
	}

	/**
	 * Not cached: read from storage on each call.
	 */
	public String getId(Context context)
	{
		return APIHelper.getData(context, "user_id");
	}

	public LatLng getHomeLatLng(Activity activity)
	{
		// Parses the stored "home_lat_lng" as "lat,lng" and returns null when nothing is stored.
		String lat_lng = APIHelper.getData(activity, "home_lat_lng");

		if (lat_lng == null)
			return null;

		return new LatLng(
				Double.parseDouble(lat_lng.split(",")[0]),
				Double.parseDouble(lat_lng.split(",")[1])
		);
	}

	public JSONArray getHistory(Activity activity)
	{
		// Gives an empty array when no history is stored.
		return APIHelper.getData(activity, "history") != null ?
				APIHelper.parseArray(APIHelper.getData(activity, "history")) :
				new JSONArray();
	}

	public LatLng getWorkLatLng(Activity activity)
	{
		// Same parsing as getHomeLatLng, using the "work_lat_lng" key.
		String lat_lng = APIHelper.getData(activity, "work_lat_lng");

		if (lat_lng == null)
			return null;

		return new LatLng(
				Double.parseDouble(lat_lng.split(",")[0]),
				Double.parseDouble(lat_lng.split(",")[1])
		);
	}

	public boolean hasPendingInvite(Activity activity)
	{
		return APIHelper.getData(activity, "pending_invite") != null;
	}

	public boolean logged()
	{
		// An empty token counts as logged out, the same as null.
		return mAuthToken != null && !mAuthToken.isEmpty();
	}


	/*
			Mouvements gestion
	 */

	/* Enum to know User Direction */
	enum Direction {
		GOTO,
		RETURN
	}

	/**
	 * Flipped by uTurn between GOTO and RETURN.
	 */
	protected Direction mCurrentDirection;

	/**
	 * Notifies the listener of the current position, then pops the first waypoint of mGoTo when
	 * the user is near it and reports the waypoint as reached. It does nothing without a route and
	 * never moves the position itself.
	 */
	public void changedPosition(Context context)
	{
		if (mGoTo == null || mGoTo.size() == 0)
			return;
		
		LatLng old_position = mPosition;
		LatLng waypoint = (LatLng) mGoTo.getPath().get(0);
		if (mOnTravelerChangePositionListener != null)
			mOnTravelerChangePositionListener.onTravelerChangePosition(context, this, old_position);
		if (isNearLocation(waypoint))
		{
			mGoTo.popStep();
			if (mOnTravelerChangePositionListener != null)
				mOnTravelerChangePositionListener.onTravelerReachedWaypoint(this, null);
		}
	}
	
	/**
	 * Runs after each move. It refreshes the drawn path, then, when the map screen is running and
	 * a journey id is stored, sends the remaining duration in whole minutes and shows it in
	 * remainingTime.
	 */
	public void onTravelerChangePosition(Context context, Traveler user, LatLng new_position)
	{
		updatePath(context, null);
		MapsActivity act = ActivityHelper.runningMapActivity;
		if (act != null)
		{
			String journey = APIHelper.getData(act, "journey");
			if (journey != null)
			{
				int journey_id = Integer.parseInt(journey);
				// Reads the singleton's route rather than the user argument.
				User current = User.getInstance();
				if (current.mGoTo != null)
				{
					int duration = current.mGoTo.getRemainingDuration();
					APIReader.updateRemainingTime(act, journey_id, duration/60, null);
					String stringified_duration = context.getString(R.string.min, duration/60);
					// Below five minutes, tens of seconds are appended to the text. With 250
					// seconds left, 250/60 = 4 minutes and (250%60)/10*10 = 10, so "10" follows
					// the minute text.
					if (duration/60 < 5)
					{
						stringified_duration += ((duration%60)/10)*10;
					}
					TextView text = (TextView)act.findViewById(R.id.remainingTime);
					if (text != null)
						text.setText(stringified_duration);
				}
			}
		}
	}
	
	public void onTravelerReachedWaypoint(Traveler user, Activity activity)
	{
		// stepCounter counts reached waypoints. From the second one on, the point at index 1 of
		// the drawn path is removed, so the line shrinks as the user advances.
		stepCounter++;
		if (stepCounter > 1 && mCurrentPath != null && mCurrentPath.getPoints().size() >= 2) {
			List<LatLng> points = mCurrentPath.getPoints();
			points.remove(1);
			mCurrentPath.setPoints(points);
		}
		// An empty path means the destination is reached. Otherwise a pedestrian near the stop
		// point, or failing that near the drop point, triggers that handler. Callers in this class
		// pass a null activity, which skips both checks.
		if (mCurrentPath.getPoints().size() == 0)
			onTravelerReachedDestination(user, activity);
		else if (mCurrentMode == Mode.PEDESTRIAN && activity != null && isNearLocation(getInstance().getStopPoint(activity)))
		{
			onTravelerReachedStopPoint((MapsActivity) activity);
		}
		else if (mCurrentMode == Mode.PEDESTRIAN && activity != null && isNearLocation(getInstance().getDropPoint(activity)))
		{
			onTravelerReachedDropPoint((MapsActivity) activity);
		}
	}
	
	public void onTravelerReachedStopPoint(MapsActivity activity)
	{
		// Assumes the current context handler is a ContextHandlerPedestrianNavigation. It stops
		// its timer, shows the stop-point popin, hides the stop address and waiting box, and then
		// looks up the drop point's address.
		ContextHandlerPedestrianNavigation context = (ContextHandlerPedestrianNavigation) activity.arrayAdapter.getCurrentContextHandler();
		context.cancelTimer();
		ActivityHelper.display_popin(activity, R.layout.popin_stop_point_reached, null);
		activity.findViewById(R.id.navigation_stop_point_address).setVisibility(View.GONE);
		activity.findViewById(R.id.waitingBox).setVisibility(View.GONE);
		if (mDropPoint != null)
			MapsHelper.getSimpleAddress(activity, mDropPoint, new JSONAnswerThread() {
				public void run()
				{
					final JSONObject json = json_object;;
					// View updates from the address answer are posted through runOnUiThread.
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							try {
								((TextView) activity.findViewById(R.id.drop_address_text)).setText(json.getString("address"));
								activity.findViewById(R.id.drop_address).setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				};
			});
	}
	
	public void onTravelerReachedDropPoint(MapsActivity activity)
	{
		// Ends the ride: removes the driver from the map, clears the stored stop point, drop point
		// and driver id, shows the rating popin and looks up the address of the last path point.
		MapsHelper.removeDriver(activity);
		APIHelper.deleteData(activity, "stop_point");
		APIHelper.deleteData(activity, "drop_point");
		APIHelper.deleteData(activity, "my_driver_id");
		ActivityHelper.display_popin(activity, R.layout.popin_rate_journey, null);
		activity.findViewById(R.id.rate_subtitle).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.drop_address).setVisibility(View.GONE);
		List<LatLng> points = mCurrentPath.getPoints();
		int points_nb = points.size();
		// The last point of the drawn path is taken as the journey's destination.
		LatLng destination =	 points.get(points_nb - 1);
		if (destination != null)
			MapsHelper.getSimpleAddress(activity, destination, new JSONAnswerThread() {
				public void run()
				{
					final JSONObject json = json_object;;
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							try {
								((TextView) activity.findViewById(R.id.end_address_text)).setText(json.getString("address"));
								activity.findViewById(R.id.end_address).setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				};
			});
	}
	public void onTravelerReachedDestination(Traveler user, Activity activity)
	{
	}

	protected void uTurn()
	{
		// Flips direction and reports the destination as reached, with a null activity.
		mCurrentDirection = mCurrentDirection == Direction.GOTO ? Direction.RETURN : Direction.GOTO;
		if (mOnTravelerChangePositionListener != null)
			mOnTravelerChangePositionListener.onTravelerReachedDestination(this, null);
	}

	/**
	 * Advances the user one frame toward the first waypoint of mGoTo and returns a delay. It
	 * returns 16 with no route (turning first if the behavior is UTURN), 400/FRAMES_PER_SECOND
	 * when the route has no path or a waypoint was just reached, and 1000/FRAMES_PER_SECOND after
	 * an ordinary step or once the route empties, which always calls uTurn.
	 */
	public int forward(Context context)
	{
		int delay = 16;
		if (mGoTo == null || mGoTo.size() == 0)
		{
			if (mBehavior == User.Behavior.UTURN)
				uTurn();
			return delay;
		}
		else if (mGoTo.getPath() == null)
			return 400/FRAMES_PER_SECOND;
		LatLng old_position = mPosition;
		LatLng waypoint = (LatLng) mGoTo.getPath().get(0);
		
		boolean waypoint_reached = false;
				
		// Near a waypoint the user snaps onto it and pops it instead of stepping this frame.
		if (isNearLocation(waypoint))
		{
			mGoTo.popStep();
			doChangePosition(context, waypoint);
			waypoint_reached = true;
			if (mOnTravelerChangePositionListener != null)
				mOnTravelerChangePositionListener.onTravelerReachedWaypoint(this, null);
		}
		if (mGoTo == null || mGoTo.size() == 0)
		{
			uTurn();
			return delay = 1000/FRAMES_PER_SECOND;
		}
		LatLng next_waypoint = (LatLng) mGoTo.getPath().get(0);
		if (!waypoint_reached)
		{
			double delta_longitude = next_waypoint.longitude - old_position.longitude;
			double delta_latitude = next_waypoint.latitude - old_position.latitude;
	        // The angle toward the next waypoint in the lat/lng plane becomes a unit vector, so
	        // every step has the same length. For example, a waypoint due east (delta_latitude 0,
	        // delta_longitude > 0) gives alpha 0, dir_lng 1 and dir_lat 0.
	        double alpha = Math.atan2(delta_latitude, delta_longitude);
	        double dir_lng = Math.cos(alpha);
	        double dir_lat = Math.sin(alpha);
	        // Step length in degrees: mSpeed scaled by 0.00001354 and split across
	        // FRAMES_PER_SECOND frames.
	        double speed = ((mSpeed) * (0.00001354d)) / FRAMES_PER_SECOND;
	        LatLng new_position = new LatLng(old_position.latitude + (dir_lat * speed), old_position.longitude + (dir_lng * speed));
	        doChangePosition(context, new_position);
	        return delay = 1000/FRAMES_PER_SECOND;
		}
		else
			return 400/FRAMES_PER_SECOND;
   }
	
	public void centerOn(Context ctx, GoogleMap map)
	{
		// Keeps the map's current zoom.
		centerOn(ctx, map, map.getCameraPosition().zoom);
	}
	
	/**
	 * Animates to the last certified position, which is the default coordinate when none is known.
	 */
	public void centerOn(Context ctx, GoogleMap map, float zoom)
	{
		if (map != null)
		{
			CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.zoom(zoom)
		    	.target(getLastCertifiedPosition(ctx))
		    	.build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	
	/**
	 * Builds one Community for each entry of the stored profile's "communities" array. A JSON
	 * error stops the loop, and the list built so far is returned, possibly empty.
	 */
	public List<Community> getCommunities(Context context)
    {
    	JSONObject profile = APIHelper.parseHash(APIHelper.getData(context, "profile"));
    	List<Community> communitiesList = new ArrayList<Community>();
    	
    	try {
    		JSONArray communities = profile.getJSONArray("communities");
        	for(int i = 0; i < communities.length(); i++)
        		communitiesList.add(new Community(communities.getJSONObject(i)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return communitiesList;
    }
    
    /**
     * Returns the first community flagged as ambassador, or null when none is.
     */
    public Community isAmbassador(Context context)
    {
    	List<Community> communitiesList = getCommunities(context);
		Community ambassador = null;
    	for (Community community : communitiesList) {
			if (ambassador == null)
			{
				if (community.isAmbassador())
						ambassador = community;
				else
					ambassador = null;
			}
		}
		return ambassador;
    }
    
 /**
  * True when any community allows LHF for drivers; once true, later communities are not asked.
  */
 public boolean canSeeLHFFromDriver(Context context)
{
	List<Community> communitiesList = getCommunities(context);
	boolean canSee = false;
	for (Community community : communitiesList) {
		if (!canSee)
		{
			canSee = community.isLHFDriver();
		}
	}
	return canSee;
}


/**
 * True when any community allows LHF for pedestrians; once true, later communities are not asked.
 */
public boolean canSeeLHFFromPedestrian(Context context)
{
	List<Community> communitiesList = getCommunities(context);
	boolean canSee = false;
	for (Community community : communitiesList) {
		if (!canSee)
		{
			canSee = community.isLHFPedestrian();
		}
	}
	return canSee;
}
}
