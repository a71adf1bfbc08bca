/*
 * Base activity for the app's screens. It builds a left sliding menu, keeps the pedestrian or
 * driver mode, shows the user's credits, runs queued push notifications, registers the device for
 * Google Cloud Messaging and edits a locally cached location history. onCreate builds the menu and
 * logs the User in from the stored auth token. A subclass then has to call initMenu with its
 * content activity before onResume runs, because populateMenu reads child_activity. State is
 * shared through APIHelper's stored keys ("current_mode", "profile", "history", "current_state",
 * "auth_token") and through static MapsHelper flags. The broadcast receiver is registered in
 * onResume and unregistered in onPause, so each resume must be followed by a pause before the next
 * resume.
 */
package com.melnevex.melnevex;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melnevex.melnevex.ambassador.AmbassadorJourneyHistoryView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the menu, the mode handling and the click handlers named in their layouts.
 * Several handlers cast this or child_activity to MapsActivity, so some paths expect the map
 * screen.
 */
public class SidemenuActivity extends FragmentActivity {
	
	/**
	 * Built in onCreate but only attached to a window by initMenu.
	 */
	protected SlidingMenu mMenu;
	protected SharedPreferences prefs;
	
	/**
	 * 0 means no drawer is open. onBackPressed treats 1 as the fast-favorites drawer and resets
	 * any non-zero value to 0.
	 */
	protected int mOpenedDrawer = 0;
	/**
	 * Compared with the stored "current_mode" string in set_pedestrian_mode and set_driver_mode to
	 * decide whether a mode change is needed.
	 */
	protected User.Mode mCurrentMode;
	/**
	 * Last credit count shown in the action bar. refreshCredits animates from this value to the
	 * cached profile's value.
	 */
	protected int mCredtis = 0;
	/**
	 * Menu entries. They are rebuilt only when this list is null or empty.
	 */
	private List<SidemenuItem> items;
	/**
	 * Activity whose content the menu slides over, set by initMenu. Notifications and menu clicks
	 * act on it.
	 */
	private Activity child_activity;
	private IntentFilter mIntentFilter;
	/**
	 * Created anew on every onResume and destroyed and cleared in onPause.
	 */
	public AmbassadorJourneyHistoryView mAmbassadorJourneyHistoryView;
	
	/**
	 * Receives broadcasts matching mIntentFilter. The "notif" extra is checked first, so a
	 * broadcast carrying both extras only triggers displayNotification. The intent is expected to
	 * carry extras, since getExtras() is used directly.
	 */
	private BroadcastReceiver mIntentReceiver = new SidemenuReceive()
	{	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MSTOP Notif", "broadcast receive in appli");
			if(intent.getExtras().containsKey("notif")) {
				Log.d("MSTOP Notif", "intent receive in appli");
				displayNotification();
			} else if (intent.getExtras().containsKey("credits_change")) {
				Log.d("MSTOP Credits", "Credits change !");
				refreshCredits();
			}
		}
	};
	
	/**
	 * Hook for subclasses. It receives the list position of a clicked entry that has no link and
	 * no special name, such as the profile header.
	 */
	protected void onSideMenuItemSelected(int position) {}
	
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    protected static final String PROPERTY_APP_VERSION = "appVersion";
    protected static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * Added to System.currentTimeMillis() in setRegistrationId to get the stored expiry time
     * checked by isRegistrationExpired.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1384828928; //16 days
    /**
     * Created lazily on the background thread in registerBackground.
     */
    protected GoogleCloudMessaging gcm;
    protected Context context;
    /**
     * Tag used on log messages.
     */
    static final String TAG = "MSTOP";
    /**
     * Passed both to gcm.register and to the C2DM fallback intent as the "sender" extra.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    protected String regid;
    protected AtomicInteger msgId = new AtomicInteger();
    
    /**
     * Only sets up the menu. Attaching it and filling its entries wait for initMenu, which needs
     * the content activity.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	this.context = this;

		this.mMenu = new SlidingMenu(this);
	    this.mMenu.setMode(SlidingMenu.LEFT);
	    this.mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	    this.mMenu.setFadeDegree(0.35f);
	    this.mMenu.setMenu(R.layout.menu);
	    // Keeps the screen on for every screen derived from this class.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // Only broadcasts with this exact action reach mIntentReceiver.
	    mIntentFilter = new IntentFilter("com.melnevex.melnevex.sidemenu.RECEIVE");
		User u = User.getInstance();
		u.login(APIHelper.getData(this, "auth_token"));
		mCurrentMode = u.getMode();
    }
    
    /**
     * Maps the stored mode string to a mode. A null value or "Pedestrian" selects pedestrian mode,
     * and null is first saved as "Pedestrian". "Driver" selects driver mode. Any other string
     * changes nothing. A null view is passed because no click started the change.
     */
    protected void initCurrentMode()
    {
    	String current_mode = APIHelper.getData(this, "current_mode");
		if (current_mode != null && !current_mode.equals("Pedestrian"))
		{
			if (current_mode.equals("Driver"))
				set_driver_mode(null);
		}
		else {
			if (current_mode == null)
				APIHelper.saveData(this, "current_mode", "Pedestrian");
			set_pedestrian_mode(null);
		}
    }
    
    /**
     * Order matters here. The user is logged in and the menu rebuilt before credits and
     * notifications are read, and the receiver is registered before notifications are drained, so
     * a broadcast arriving meanwhile is not lost.
     */
    protected void onResume()
    {
    	super.onResume();
    	User u = User.getInstance();
		u.login(APIHelper.getData(this, "auth_token"));
		APIHelper.e500 = false;
		populateMenu();
		// Closes a mode drawer left open when the activity was paused.
		if (this.findViewById(R.id.modes_drawer) != null
			&& this.findViewById(R.id.modes_drawer).getVisibility() == View.VISIBLE)
		{
	    	this.findViewById(R.id.drawer_overlay).setVisibility(View.GONE);
			this.findViewById(R.id.modes_drawer).setVisibility(View.GONE);
		}
		registerReceiver(mIntentReceiver, mIntentFilter);
		MstopApplication.activityResumed();
		initCurrentMode();
		MapsHelper.updateNbNotifMsg(this);
		// getCredits returns 0 when the cached profile has no credits, so refreshCredits will
		// later animate from 0.
		mCredtis = getCredits();
		showCreditsActionBar(mCredtis);
		
		final String last_state = APIHelper.getData(this, "current_state"); 
		// Only the map screen restores its submenu state. Other screens, or a map screen with no
		// saved state, drain notifications at once.
		if (last_state != null && this instanceof MapsActivity)
		{
			final MapsActivity act = (MapsActivity)this;
			Log.d("MSTOP", "Restoring last known state (" + last_state + ")");
			// Waits one second before restoring the state. The Timer thread cancels itself after
			// the single run, then posts the work to the main looper because views and adapters
			// have to be touched on the UI thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
	            public void run() 
	            {
	            	timer.cancel();
	            	new Handler(Looper.getMainLooper()).post(new Runnable() {
	                    public void run() {
	                    	try {
	                    		// An unknown saved name makes valueOf throw. The catch then
	                    		// deletes "current_state" so the next resume does not retry the
	                    		// same bad value.
	                    		act.mStartState = SubmenuAdapter.State.valueOf(last_state);
		                    	act.arrayAdapter.changeState(act.mStartState);
		                    	act.arrayAdapter.getCurrentContextHandler().onRestoreInstanceState(null, act);
		                    	displayNotification();
	                    	} catch (Exception e) {
	                    		e.printStackTrace();
	                    		APIHelper.deleteData(act, "current_state");
	                    	}
	                    	// Runs whether or not the restore succeeded.
	                    	MapsHelper.checkJourneyExpiration(act);
	                    }
	               });
	            }
			}, 1000);
		}
		else
			displayNotification();
		// Recreated here because onPause destroys it.
		mAmbassadorJourneyHistoryView = new AmbassadorJourneyHistoryView(this);
    }
    
    /**
     * Saves the drop and stop points as "latitude;longitude" strings. For example, a point at
     * 48.5, 2.25 is stored as "48.5;2.25".
     */
    protected void onPause()
    {
    	super.onPause();
    	MstopApplication.activityPaused();
    	if (this instanceof MapsActivity)
    		Log.d("MSTOP", "Saving context");
    	User u = User.getInstance();
    	LatLng drop = u.getDropPoint(this);
    	if (drop != null)
    		APIHelper.saveData(this, "drop_point", drop.latitude + ";" + drop.longitude);
    	LatLng stop = u.getStopPoint(this);
    	if (stop != null)
    		APIHelper.saveData(this, "stop_point", stop.latitude + ";" + stop.longitude);
    	// Pairs with registerReceiver in onResume.
    	unregisterReceiver(mIntentReceiver);
    	mAmbassadorJourneyHistoryView.destroy();
    	mAmbassadorJourneyHistoryView = null;
    }
    
    /**
     * Reloads the notification queue and drains it until depile returns null. Received-message
     * notifications run against this activity. Any other kind runs only when child_activity is a
     * MapsActivity. Otherwise it is taken off the queue without being executed or discarded here.
     */
    public void displayNotification()
    {
    	Log.d("MSTOP Notif", "displayNotification()");
    	NotifCenter.reloadAll(getApplicationContext());
    	PNbase n;
    	while ((n = NotifCenter.depile()) != null)
    	{
    		if (n instanceof PNmessageRec)
    		{
    			n.exec(this);
    			n.discard();
    		}
    		else if (this.child_activity instanceof MapsActivity)
    		{
    			n.exec((MapsActivity)this.child_activity);
    			n.discard();
    		}
    	}
    }
    
    /**
     * Call once with the activity whose content should slide. The stored mode is applied through
     * validate_* rather than set_*, so the mode UI is always refreshed, even if the mode did not
     * change. populateMenu then fills the list.
     */
    public void initMenu(Activity a)
    {
	    this.child_activity = a;
	    this.mMenu.attachToActivity(a, SlidingMenu.SLIDING_CONTENT);
        
        String current_mode = APIHelper.getData(this, "current_mode");
        if (current_mode != null && current_mode.equals("Driver"))
			validate_driver_mode();
        else
        	validate_pedestrian_mode();
        
        populateMenu();
    }
    
    /**
     * Back is handled by the first matching case, in this order: open menu, message or discussion
     * view, journey manager, open drawer, favorite creation, non-default submenu state. The
     * default back action (super.onBackPressed) runs only when no case handled the press.
     */
    public void onBackPressed()
    {
    	Log.d("MSTOP backPressed", String.valueOf(mOpenedDrawer));
    	boolean superback = true;
    	
    	if (this.mMenu.isMenuShowing())
    	{
    		this.mMenu.toggle();
    		superback = false;
    	}
    	else if (MapsHelper.messageMode != MapsHelper.MessageMode.NO)
    	{
    		// The discussion list simply closes. A single open conversation closes and the
    		// discussion list is shown again, so two presses are needed to leave messaging.
    		if (MapsHelper.messageMode == MapsHelper.MessageMode.DISCUSSIONS)
    			MapsHelper.toggleDiscussions(false, this);
    		else
    		{
    			MapsHelper.toggleMessage(false, -1, this);
    			MapsHelper.toggleDiscussions(true, this);
    		}
    		superback = false;
    		MapsHelper.mJourneyManagerOpen = false;
    	}
    	else if (MapsHelper.mJourneyManagerOpen && this instanceof MapsActivity)
    	{
    		MapsHelper.toggleDisplayJourneys(false, (MapsActivity)this, true);
    		superback = false;
    	}
    	else if (mOpenedDrawer != 0)
    	{
    		// A value of 1 also closes the fast-favorites panel. Any non-zero value is then reset
    		// and favorite creation is cancelled.
    		if (mOpenedDrawer == 1)
    			((MapsActivity)this).arrayAdapter.getCurrentContextHandler().close_fast_fav((MapsActivity)this);
	    	mOpenedDrawer = 0;
	    	((MapsActivity)this).createFavoriteMode = false;
	    	superback = false;
    	}
    	else if (MapsActivity.class.isInstance(this.child_activity))
    	{
    		MapsActivity act = (MapsActivity)this.child_activity;
    		
	    	if (act.createFavoriteMode)
	    	{
	    		MapsHelper.create_favorite(act);
	    		superback = false;
	    	}
	    	else if (act.arrayAdapter != null)
	    	{
	    		// In any non-default submenu state, back steps one state back instead of leaving
	    		// the screen. Leaving the stop-point creation state also hides that creation UI.
	    		SubmenuAdapter.State state = act.arrayAdapter.getCurrentState();
	    		if (state != SubmenuAdapter.State.PEDESTRIAN_DEFAULT
	    			&& state != SubmenuAdapter.State.DRIVER_DEFAULT)
	    		{
	    			act.arrayAdapter.revertState();
	    			superback = false;
	    			if (state == SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT)
	    				MapsHelper.toggleCreateStopPoint(false, act, true);
	    		}
	    	}
    	}
    	
    	if (superback)
    		super.onBackPressed();
	}
    
    /**
     * Reads credits from the cached profile JSON. If the value is missing and the user is logged
     * in, the profile is fetched, cached, and shown in the action bar on the UI thread. The
     * returned value is still 0 in that case, because the fetch completes later.
     */
    public int getCredits()
    {
		int credits = 0;
		final JSONObject object = APIHelper.parseHash(APIHelper.getData(this, "profile"));
		try {
			credits = object.getInt("credits");
		} catch (JSONException e) {
			e.printStackTrace();
			if (User.getInstance().logged())
			{
				final SidemenuActivity activity = this;
				APIReader.getProfile(this, new JSONAnswerThread(){
					public void run()
					{
						final JSONObject profile = json_object;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								APIHelper.saveData(activity, "profile", profile.toString());
								try {
									showCreditsActionBar(profile.getInt("credits"));
								} catch (JSONException e1) {
									e1.printStackTrace();
									showCreditsActionBar(0);
								}
							}
						});
					}
				});
			}
		}
		return credits;
    }
    
    /**
     * When logged in, shows the action-bar counter. It also updates the credits_value view only
     * when the current layout contains one. When logged out, the counter is hidden.
     */
    public void showCreditsActionBar(int credits)
	{
    	if (User.getInstance().logged())
    	{
    		((RelativeLayout)this.findViewById(R.id.layout_pts_actionbar)).setVisibility(View.VISIBLE);
			((TextView)this.findViewById(R.id.credits_value_actionbar)).setText(String.format(getString(R.string.credits_pts), credits));
			if ((TextView)this.findViewById(R.id.credits_value) != null)
				((TextView)this.findViewById(R.id.credits_value)).setText(String.format(getString(R.string.credits_points), credits));
		}
		else {
			((RelativeLayout)this.findViewById(R.id.layout_pts_actionbar)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Animates the action-bar counter from mCredtis to the cached profile's credits when they
	 * differ. A gap above 5 takes 3000 ms, otherwise 2000 ms. For example, 10 to 18 takes 3 s and
	 * 10 to 13 takes 2 s.
	 */
	public void refreshCredits()
	{
		JSONObject profile = APIHelper.parseHash(APIHelper.getData(this, "profile"));
		int nextCredits;
		try
		{
			if (profile.getInt("credits") != mCredtis)
			{
				nextCredits = profile.getInt("credits");
				ValueAnimator animator = new ValueAnimator();
		        animator.setObjectValues(mCredtis, nextCredits);
		        animator.setDuration(Math.abs(nextCredits - mCredtis) > 5 ? 3000 : 2000);
		        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		            @Override
		            public void onAnimationUpdate(ValueAnimator animation)
		            {
		            	// The animator was given Integer values, so each animated value is an
		            	// Integer and can be shown directly.
		            	showCreditsActionBar((Integer)animation.getAnimatedValue());
		            }
		        });
		        animator.setInterpolator(new AnticipateOvershootInterpolator((float)0.01));
		        animator.addListener(new Animator.AnimatorListener()
				{
					public void onAnimationCancel(Animator animation)
					{
						if (User.getInstance().logged())
							((TextView)findViewById(R.id.credits_value_actionbar)).setTypeface(Typeface.DEFAULT);
					}
					public void onAnimationEnd(Animator animation)
					{
						if (User.getInstance().logged())
							((TextView)findViewById(R.id.credits_value_actionbar)).setTypeface(Typeface.DEFAULT);;
					}
					public void onAnimationRepeat(Animator animation) {}
					// The counter is bold while it counts and goes back to the default typeface on
					// end or cancel.
					public void onAnimationStart(Animator animation)
					{
						if (User.getInstance().logged())
							((TextView)findViewById(R.id.credits_value_actionbar)).setTypeface(Typeface.DEFAULT_BOLD);
					}
				});
		        animator.start();
		        // Set right after start, so a second broadcast during the animation compares
		        // against the target rather than the displayed value.
		        mCredtis = nextCredits;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showCreditsActionBar(0);
		}
	}
    
    public void toggle_menu(View v)
    {
    	this.mMenu.toggle();
    }
    
    /**
     * On the map screen only swipes from the edge open the menu, so drags over the map stay with
     * the map. Other screens accept swipes anywhere.
     */
    private void populateMenu()
    {
    	if (child_activity.getClass() == MapsActivity.class)
    		this.mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    	else
    		this.mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        final ListView mMenuListView = (ListView)findViewById(R.id.menuListView);
	    boolean add_logout = false;
        
        // There are three menu sets. Without an auth token: connection and map. With "token_sent"
        // equal to "true": phone validation only. Otherwise: profile header, screens and logout.
        // The terms entry is added in all three cases.
        if (items == null || items.size() == 0)
        {
	        items = new ArrayList<SidemenuItem>();
	        if (APIHelper.getData(this, "auth_token") == null)
	        {
	            items.add(new SidemenuItem(
	            		getString(R.string.connection),
	            		AuthenticateActivity.class,
	            		R.color.white,
	            		null));
	            items.add(new SidemenuItem(
	            		getString(R.string.map),
	            		MapsActivity.class));
	        }
	        else if (APIHelper.getData(this, "token_sent") != null && APIHelper.getData(this, "token_sent").equals("true"))
	        {
	        	items.add(new SidemenuItem(
	        			getString(R.string.validation_phone),
	        			AccountValidationActivity.class));
	        }
	        else
            {
	            // The header shows the profile's first and last name. It falls back to "Anonyme"
	            // when the profile or either name is missing. Credits stay 0 when that field is
	            // absent.
	            SidemenuItem special_item;
	            String last_name, first_name, saved_profile;
	            int credits = 0;
	            
	            saved_profile = APIHelper.getData(this, "profile");
	            if (saved_profile != null)
	            {
		            JSONObject user = APIHelper.parseHash(saved_profile);
		            first_name = null;
		            last_name = null;
		            try {
		            	first_name = user.getString("first_name");
		            } catch (JSONException e) {
						e.printStackTrace();
					}
		            try {
		            	last_name = user.getString("last_name");
		            } catch (JSONException e) {
						e.printStackTrace();
					}
		            try {
		            	credits = user.getInt("credits");
		            } catch (JSONException e) {
						e.printStackTrace();
					}
		            if (first_name != null && last_name != null)
		            	special_item = new SidemenuItem(
		            		first_name + " " + last_name,
		            		String.format(getString(R.string.credits_points), credits),
		            		null);
		            else
		            	special_item = new SidemenuItem(
		            		"Anonyme",
		            		String.format(getString(R.string.credits_points), credits),
		            		null);
	            }
	            else
	            	special_item = new SidemenuItem(
	            		"Anonyme",
	            		String.format(getString(R.string.credits_points), credits),
	            		null);
	            special_item.setLayout(R.layout.menu_first_item);
	            items.add(special_item);
		        
		        items.add(new SidemenuItem(
		        		getString(R.string.map),
		        		MapsActivity.class));
		        items.add(new SidemenuItem(
		        		getString(R.string.profile),
		        		ProfileActivity.class));
		        // Journeys and point creation have no link class. The click listener recognises
		        // them by their displayed name instead.
		        items.add(new SidemenuItem(
		        		getString(R.string.journeys),
		        		null));
		        items.add(new SidemenuItem(
		        		getString(R.string.create_melnevex_point),
		        		null));
		        items.add(new SidemenuItem(
		        		getString(R.string.tutorial),
		        		TutorialActivity.class));
		        items.add(new SidemenuItem(
		        		getString(R.string.contact_us),
		        		FeedbackActivity.class));
		        add_logout = true;
		    }
	        items.add(new SidemenuItem(
	        		getString(R.string.gtu),
	        		ConditionsActivity.class));
	        if (add_logout)
		        items.add(new SidemenuItem(
		        		getString(R.string.log_out),
		        		LogoutActivity.class));
        }
        
		SidemenuAdapter arrayAdapter = new SidemenuAdapter(this, R.layout.menu_item,
				items.toArray(new SidemenuItem[items.size()]));
		
		// The first call attaches the adapter to the list.
		if (mMenuListView.getAdapter() == null)
		{
			mMenuListView.setAdapter(arrayAdapter);
		}
		else
		{
			items.clear();
			mMenuListView.invalidate();
			mMenuListView.setAdapter(arrayAdapter);
			mMenuListView.postInvalidate();
		}
		
		final SlidingMenu m = this.mMenu;
		final Activity act = this.child_activity;
		
		// Entries are told apart by comparing their name with string resources, so renaming a
		// resource changes which branch an entry takes.
		mMenuListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
			@Override @SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SidemenuItem item = (SidemenuItem)parent.getItemAtPosition(position);
				Class link = item.getLink();
				
				// While journeys or messages are open on the map, the map entry closes those views
				// instead of navigating.
				if (SidemenuActivity.this.getString(R.string.map).equals(item.getName())
					&& act instanceof MapsActivity
					&& (MapsHelper.mJourneyManagerOpen
						|| MapsHelper.messageMode != MapsHelper.MessageMode.NO))
				{
					if (MapsHelper.mJourneyManagerOpen)
						MapsHelper.toggleDisplayJourneys(false, (MapsActivity)act, true);
					if (MapsHelper.messageMode != MapsHelper.MessageMode.NO)
						MapsHelper.toggleDiscussions(false, (SidemenuActivity)act);
					if (m.isMenuShowing())
						m.toggle();
				}
				else if (link != null && !SidemenuActivity.this.getString(R.string.create_melnevex_point).equals(item.getName()))
				{
					if (m.isMenuShowing())
						m.toggle();
					// Redirects only when the target differs from the current screen. The third
					// argument is true unless the current screen is the map.
					if (act.getClass() != link)
						ActivityHelper.redirect(act, link, !(act instanceof MapsActivity), null);
				}
				else if (SidemenuActivity.this.getString(R.string.create_melnevex_point).equals(item.getName()))
				{
					Bundle b = new Bundle();
					b.putBoolean("create_stop_point_menu", true);
					// Away from the map, redirects there with "create_stop_point_menu" set. On the
					// map, the submenu is reverted one step and creation opens in place.
					if (act.getClass() != MapsActivity.class)
						ActivityHelper.redirect(act, MapsActivity.class, act instanceof MapsActivity ? false : true, b);
					else
					{
						((MapsActivity)child_activity).arrayAdapter.revertState();
						MapsHelper.toggleCreateStopPoint(true, (MapsActivity)child_activity, true);
						if (m.isMenuShowing())
							m.toggle();
					}
				}
				else if (SidemenuActivity.this.getString(R.string.journeys).equals(item.getName()))
				{
					Bundle b = new Bundle();
					b.putBoolean("journey_menu", true);
					// Works like point creation, but with the "journey_menu" extra and the
					// journeys panel.
					if (act.getClass() != MapsActivity.class)
						ActivityHelper.redirect(act, MapsActivity.class, act instanceof MapsActivity ? false : true, b);
					else
					{
						((MapsActivity)act).arrayAdapter.getCurrentState();
						MapsHelper.toggleDisplayJourneys(true, (MapsActivity)child_activity, true);
						if (m.isMenuShowing())
							m.toggle();
					}
				}
				else
				{
					if (m.isMenuShowing())
						m.toggle();
					// Reached by entries with no link and no special name, such as the profile
					// header.
					onSideMenuItemSelected(position);
				}
			}
        });

        mMenuListView.setItemsCanFocus(true);
    }
    
    /**
     * Stores the id with the current app version and an expiry time. For example, with now at
     * 1,000,000 ms the stored expiry is 1,385,828,928. commit() writes synchronously, which is
     * acceptable here because registerBackground calls this off the UI thread.
     */
    protected void setRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion();
        Log.v(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }
    
    /**
     * Only with an auth token: sends the id to the server as a PUT to /users/<user_id> with no
     * progress dialog and an empty result handler. THREAD_POOL_EXECUTOR lets it run alongside
     * other AsyncTasks instead of queueing behind them.
     */
    protected void pushRegid(String regid)
    {
    	final String registration_id = regid;
    	final SidemenuActivity activity = this;
    	if (APIHelper.getData(this, "auth_token") != null)
		{
	        String url = APIHelper.domain + "/users/" + APIHelper.getData((Activity)activity, "user_id");
			APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity,
				new APIHelper.AsyncListener() {
           			public void onTaskComplete(String output) {}
			});
			objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);
			objAsyncTask.addParam("android_registration_id", registration_id);
			objAsyncTask.setShowDialog(false);
			objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
    }
    
    /**
     * Registration runs off the UI thread because gcm.register blocks. Without a token it stops
     * and returns -1. On success the id is pushed to the server and then stored. On IOException a
     * C2DM register intent is sent to the Google services package instead. onPostExecute logs the
     * outcome message on the UI thread.
     */
    protected void registerBackground()
    {
    	final Activity activity = this;
    	new AsyncTask<Void, Integer, Long>() {
    		private String message;
    		@Override
    		protected Long doInBackground(Void... params)
    		{
    			if (APIHelper.getData(activity, "auth_token") == null)
    			{
    				message = "Not logged in";
    				return -1L;
    			}
	            try {
	                if (gcm == null)
	                    gcm = GoogleCloudMessaging.getInstance(activity);
	                regid = gcm.register(SENDER_ID);
	                message = "Device registered, registration id=" + regid;
	    
	                pushRegid(regid);
	                setRegistrationId(activity, regid);
	            } catch (IOException ex) {
	                message = "Error :" + ex.getMessage();
	                Log.d("MSTOP Error gcm", message);
	                // Fall back to a registration request through the C2DM service
	                Intent registrationIntent = new Intent();
	                registrationIntent.setPackage("com.google.android.gsf");
	                registrationIntent.setAction("com.google.android.c2dm.intent.REGISTER");   //Sets the operation we want to perform
	                // The broadcast PendingIntent identifies this app to the registration service.
	                registrationIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0)); //Requesting application
	                registrationIntent.putExtra("sender", SENDER_ID);
	                activity.startService(registrationIntent);
	            }
	            return 0L;
    		}
    		@Override
    		protected void onPostExecute(Long result)
    		{
    			Log.d(TAG, message);
    		}
    	}.execute(null, null, null);
    }

    
    /**
     * Gets the preferences the application uses to store Google Cloud
    * Messaging data.
    * 
     * @return The application's preferences for Google Cloud Messaging.
    */
    protected SharedPreferences getGCMPreferences(Context context)
    {
        // The file name is fixed to MapsActivity's simple name, so every subclass reads and writes
        // the same preferences.
        return getSharedPreferences(MapsActivity.class.getSimpleName(),
        Context.MODE_PRIVATE);
    }
    
    /**
     * @return Application's version code, fixed at build time.
    */
    protected static int getAppVersion ()
    {
        // getRegistrationId compares this value with the version stored alongside the id, so
        // changing it makes every stored id be treated as missing.
        return 41;
    }
    
    protected boolean isRegistrationExpired()
    {
        final SharedPreferences prefs = getGCMPreferences(context);
        // With no stored expiry the default is -1, so any current time exceeds it and the
        // registration counts as expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    
    
    public void toggle_discussions(View v)
    {
    	MapsHelper.toggleDiscussions(true, this);
    }
    
    /**
     * An empty input shows a toast and sends nothing. Otherwise the reply is appended to the chat
     * list on the UI thread. The scroll to the last row is posted so it runs after the list has
     * taken the new item. The input is cleared only after the server answers.
     */
    public void send_message(View v)
    {
    	final EditText msg = (EditText)findViewById(R.id.tchat_new_msg);
    	final String newMsg = msg.getText().toString();
    	if (newMsg.isEmpty())
    		Toast.makeText(this, R.string.tchat_msg_empty, Toast.LENGTH_SHORT).show();
    	else
    	{
    		final Activity activity = this;
    		APIReader.send_message(activity, newMsg, new JSONAnswerThread(){
				public void run()
				{
					final JSONObject newItem = this.json_object;
					runOnUiThread(new Runnable() {
						public void run()
						{
							final ListView mListView = (ListView)((Activity)activity).findViewById(R.id.chat_list);
							((MessageListAdapter)mListView.getAdapter()).addItem(newItem);
							mListView.post(new Runnable() {
						        @Override
						        public void run() {
						            mListView.setSelection(((MessageListAdapter)mListView.getAdapter()).getCount()-1);
						        }
						    });
							msg.setText("");
						}
					});
				}
			});
    	}
    }
    
    /**
     * Shows the overlay and the notifications drawer. The adapter is built only on the first call,
     * from the cached "notifications" JSON array. Entries that are not JSON objects are skipped.
     */
    public void toggle_notifications(View v)
    {
    	this.findViewById(R.id.drawer_overlay).setVisibility(View.VISIBLE);
    	ListView list = (ListView)this.findViewById(R.id.notifications_list);
    	
    	if (list.getAdapter() == null)
    	{
    		String notifications = APIHelper.getData(this, "notifications");
    		ArrayList<Notification> listItems = new ArrayList<Notification>();
    		
    		if (notifications != null)
    		{
    			JSONArray notificationsArray = APIHelper.parseArray(notifications);
	    		JSONObject notification;
	    		
	    		for (int i = 0; i < notificationsArray.length(); i++)
				{
					try {
						notification = notificationsArray.getJSONObject(i);
						listItems.add(new Notification(notification));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
    		}
    		
			ArrayAdapter<Notification> arrayAdapter = new ArrayAdapter<Notification>(this, R.layout.notification_item, listItems)
    		{
                @Override
                public View getView(int position, View convert_view, ViewGroup parent)
                {
                	Notification item = (Notification)this.getItem(position);
                	
                	// Inflates a row only when no recycled view is offered, then fills its text
                	// with the notification content.
                	if (convert_view == null) {
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convert_view = inflater.inflate(R.layout.notification_item, null);
                    }
                	
                	TextView text = (TextView)convert_view.findViewById(R.id.text1);
                	text.setText(item.getContent());
                	
                	return convert_view;
                }
    		};
        	list.setAdapter(arrayAdapter);
    	}
    	
    	this.findViewById(R.id.notifications_drawer).setVisibility(View.VISIBLE);
		
    }
    
    /**
     * If both the stored mode and mCurrentMode are already pedestrian, this only closes the open
     * drawer. Otherwise the mode is applied. The stored "current_mode" is expected to be set.
     */
    public void set_pedestrian_mode(View v)
    {
    	if (APIHelper.getData(this, "current_mode").equals("Pedestrian")
        	&& mCurrentMode == User.Mode.PEDESTRIAN)
    		this.click_overlay(v);
    	else
    		validate_pedestrian_mode();
    }
    
    /**
     * Mirrors set_pedestrian_mode for driver mode.
     */
    public void set_driver_mode(View v)
    {
    	if (APIHelper.getData(this, "current_mode").equals("Driver")
    		&& mCurrentMode == User.Mode.DRIVER)
    		this.click_overlay(v);
    	else
    		validate_driver_mode();
    }
    
    public void validate_change_mode(View v)
    {
    	// The rows already set the mode: OK closes the drawer.
    	this.close_popin(v);
    	this.click_overlay(v);
    }
    
    /**
     * Closes the popin and then the overlay, without changing the mode.
     */
    public void cancel_change_mode(View v)
    {
    	this.close_popin(v);
    	this.click_overlay(v);
    }
    
    /**
     * Saves the mode and updates User and mCurrentMode first. The UI is restyled only when the
     * layout has a modes drawer, so screens without one still switch mode.
     */
    public void validate_pedestrian_mode()
    {
    	User u = User.getInstance();
    	APIHelper.getData(this, "current_mode");
		APIHelper.saveData(this, "current_mode", "Pedestrian");
		u.setMode(User.Mode.PEDESTRIAN, this);
		mCurrentMode = User.Mode.PEDESTRIAN;
    	if (this.findViewById(R.id.modes_drawer) != null)
    	{
    		this.findViewById(R.id.driver_mode_selected).setVisibility(View.GONE);
    		this.findViewById(R.id.pedestrian_mode_selected).setVisibility(View.VISIBLE);
    		this.findViewById(R.id.sidemenu).setBackgroundColor(getResources().getColor(R.color.MSTOP_menublue));
    		this.findViewById(R.id.action_bar).setBackgroundColor(getResources().getColor(R.color.MSTOP_menublue));
    		((TextView)this.findViewById(R.id.mode_name)).setText(String.format(getString(R.string.mode), getString(R.string.pedestrian_mode)));
    		
    		if (this instanceof MapsActivity)
    		{
    			MapsActivity act = (MapsActivity)this;
    			((ImageView)findViewById(R.id.journey_history_icon))
					.setImageDrawable(getResources().getDrawable(R.drawable.form_favorites));
    			
    			RelativeLayout marker_center_rectangle = (RelativeLayout)this.findViewById(R.id.marker_center_rectangle);
    			// setBackgroundResource can replace a view's padding with the drawable's own, so
    			// the padding is read first and put back afterwards.
    			int pL = marker_center_rectangle.getPaddingLeft(),
    				pT = marker_center_rectangle.getPaddingTop(),
    				pR = marker_center_rectangle.getPaddingRight(),
    				pB = marker_center_rectangle.getPaddingBottom();
    			marker_center_rectangle.setBackgroundResource(R.drawable.go_button_pedestrian_rectangle);
				marker_center_rectangle.setPadding(pL, pT, pR, pB);
				((RelativeLayout)this.findViewById(R.id.marker_center_triangle))
					.setBackgroundResource(R.drawable.go_button_pedestrian_triangle);
    			
				if (act.arrayAdapter != null)
    			{
    				// Reverts one step and then forces the pedestrian default. The state name is
    				// saved so onResume can restore it.
    				act.arrayAdapter.revertState();
    				act.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_DEFAULT);
    				APIHelper.saveData(this, "current_state", ((MapsActivity)this).arrayAdapter.getCurrentState().name());
    			}
				
    			act.hideLHFFromDriver();
				if (act.mLHF != null)
    				act.mLHF.clear();
    		}
    		((ImageView)this.findViewById(R.id.mode_toggler)).setImageDrawable(getResources().getDrawable(R.drawable.menu_pieton));
	    	this.findViewById(R.id.drawer_overlay).setVisibility(View.GONE);
			this.findViewById(R.id.modes_drawer).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Same sequence as validate_pedestrian_mode, but without the modes-drawer check, so the layout
     * must contain all of these views.
     */
    public void validate_driver_mode()
    {
    	User u = User.getInstance();
    	APIHelper.getData(this, "current_mode");
		APIHelper.saveData(this, "current_mode", "Driver");
		u.setMode(User.Mode.DRIVER, this);
		mCurrentMode = User.Mode.DRIVER;
		
		this.findViewById(R.id.pedestrian_mode_selected).setVisibility(View.GONE);
		this.findViewById(R.id.driver_mode_selected).setVisibility(View.VISIBLE);
		this.findViewById(R.id.sidemenu).setBackgroundColor(getResources().getColor(R.color.MSTOP_menugreen));
		this.findViewById(R.id.action_bar).setBackgroundColor(getResources().getColor(R.color.MSTOP_menugreen));
		((TextView)findViewById(R.id.mode_name)).setText(String.format(getString(R.string.mode), getString(R.string.driver_mode)));

		if (this instanceof MapsActivity)
		{
			MapsActivity act = (MapsActivity)this;
			RelativeLayout marker_center_rectangle = (RelativeLayout)this.findViewById(R.id.marker_center_rectangle);
			int pL = marker_center_rectangle.getPaddingLeft(),
				pT = marker_center_rectangle.getPaddingTop(),
				pR = marker_center_rectangle.getPaddingRight(),
				pB = marker_center_rectangle.getPaddingBottom();
			marker_center_rectangle.setBackgroundResource(R.drawable.go_button_driver_rectangle);
			marker_center_rectangle.setPadding(pL, pT, pR, pB);
			((RelativeLayout)findViewById(R.id.marker_center_triangle))
				.setBackgroundResource(R.drawable.go_button_driver_triangle);
			((ImageView)findViewById(R.id.journey_history_icon))
				.setImageDrawable(getResources().getDrawable(R.drawable.form_favorites_conducteur));
			
			if (act.arrayAdapter != null)
			{
				act.arrayAdapter.revertState();
				act.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_DEFAULT);
				APIHelper.saveData(this, "current_state", ((MapsActivity)this).arrayAdapter.getCurrentState().name());
				// Fetches the driver's data only once the map is available.
				if (act.getMap() != null)
					act.getLHFFromDriver();
			}
			
			MapsHelper.removeNearMe((MapsActivity)child_activity);
		}

		((ImageView)this.findViewById(R.id.mode_toggler)).setImageDrawable(getResources().getDrawable(R.drawable.menu_conducteur));
		this.findViewById(R.id.drawer_overlay).setVisibility(View.GONE);
		this.findViewById(R.id.modes_drawer).setVisibility(View.GONE);
    }
    
    /**
     * Opens the mode picker over the overlay, colouring each row and labelling it through the
     * shared "mode" format string.
     */
    public void toggle_mode(View v)
    {
    	this.findViewById(R.id.drawer_overlay).setVisibility(View.VISIBLE);
    	LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.modes_drawer);
    	linearLayout.setVisibility(View.VISIBLE);
    	linearLayout.findViewById(R.id.mode_drawer_driver)
    		.setBackgroundColor(getResources().getColor(R.color.MSTOP_menugreen));
    	linearLayout.findViewById(R.id.mode_drawer_pedestrian)
			.setBackgroundColor(getResources().getColor(R.color.MSTOP_menublue));
    	((TextView)linearLayout.findViewById(R.id.mode1))
    	.setText(String.format(getString(R.string.mode), getString(R.string.pedestrian_mode)));
    	((TextView)linearLayout.findViewById(R.id.mode2))
    		.setText(String.format(getString(R.string.mode), getString(R.string.driver_mode)));
    }
    
    /**
     * Closes only the first visible item among the modes drawer, the notifications drawer and the
     * fast-favorites list. Closing the fast-favorites list needs a non-null view whose context is
     * a MapsActivity.
     */
    public void click_overlay(View v)
    {
		if (this.findViewById(R.id.modes_drawer).getVisibility() == View.VISIBLE)
		{
			this.findViewById(R.id.modes_drawer).setVisibility(View.GONE);
			this.findViewById(R.id.drawer_overlay).setVisibility(View.GONE);
		}
		else if (this.findViewById(R.id.notifications_drawer).getVisibility() == View.VISIBLE)
		{
			this.findViewById(R.id.notifications_drawer).setVisibility(View.GONE);
			this.findViewById(R.id.drawer_overlay).setVisibility(View.GONE);
		}
		else if (this.findViewById(R.id.fav_histo_list) != null
			&& this.findViewById(R.id.fav_histo_list).getVisibility() == View.VISIBLE)
			if (v != null)
				MapsHelper.toggleFastFavorites(false, (MapsActivity)v.getContext());
		
    }
	
    /**
	 * Gets the current registration id for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration id, or empty string if the registration is not
	 *         complete.
	 */
	protected String getRegistrationId(Context context)
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0)
	    {
	        Log.v(TAG, "Registration not found.");
	        registrationId = "";
	    }
	    else
	    {
	        // Check if app was updated; if so, it must clear registration id to
	        // avoid a race condition if GCM sends a message
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion();
	        // For example, an id stored under version 40 is discarded once getAppVersion returns
	        // 41. A missing version reads as Integer.MIN_VALUE, which never matches.
	        if (registeredVersion != currentVersion || isRegistrationExpired())
	        {
	        	Log.v(TAG, "App version changed or registration expired.");
	            registrationId = "";
	        }
	    }
	    return registrationId;
	}
	
    /**
     * Does nothing, so clicks routed to it have no effect.
     */
    public void event_catcher(View v)
    {
    	
    }
    
    public void close_popin(View v)
    {
		ActivityHelper.close_popin(this);
    }
    
    public void use_favorite_history_item(Location item)
    {
    	throw new UnsupportedOperationException();
    }
    
    public void add_favorite(View v)
    {
    	throw new UnsupportedOperationException();
    }
    
    public void edit_favorite(Location item)
    {
    	throw new UnsupportedOperationException();
    }
    
    public void getHistory()
    {
    	getHistory(null);
    }
    
    /**
     * Fetches the locations from the server. The cached "history" is replaced only if every
     * element is a JSON object. The optional callback runs either way, on the thread that runs the
     * answer.
     */
    public void getHistory(final Runnable n)
    {
    	User.getInstance();
    	final Activity activity = this;
    	APIReader.get_locations(this, new JSONAnswerThread(){
    		public void run()
    		{
    			boolean valid = true;
    			for (int i = 0; i < this.json_array.length(); i++)
        			try {
						this.json_array.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						valid = false;
						break;
					}
    			if (valid)
    				APIHelper.saveData((Activity)activity, "history", this.json_array.toString());
    			if (n != null)
    				n.run();
    		}
    	});
    }
    
    /**
     * Rewrites the first cached entry whose id matches, then saves and returns. Entries that fail
     * to parse are skipped. If nothing matches, nothing is saved. loc_type follows the favorite
     * flag.
     */
    public void updateLocalHistory(Location modified)
    {
    	String h = APIHelper.getData(this, "history");
    	if (h != null)
    	{
	    	JSONArray history = APIHelper.parseArray(h);
	    	JSONObject history_entry;
	    	for (int i = 0; i < history.length(); i++)
	    		try {
					history_entry = history.getJSONObject(i);
					if (history_entry.getInt("id") == modified.getId())
					{
						history_entry.put("lat", modified.getCoords().latitude);
						history_entry.put("lng", modified.getCoords().longitude);
						history_entry.put("name", modified.getName());
						history_entry.put("is_favorite", modified.isFavorite());
						history_entry.put("loc_type", modified.isFavorite() ? 12 : 4);
						history.put(i, history_entry);
						APIHelper.saveData(this, "history", history.toString());
						return ;
					}
				} catch (JSONException e) {}
    	}
    }
    
    /**
     * Copies every entry whose id differs into a new array, so all entries with the removed id are
     * dropped. Entries that fail to parse are dropped as well.
     */
    public void removeLocalHistory(Location location)
    {
    	String h = APIHelper.getData(this, "history");
    	if (h != null)
    	{
	    	JSONArray history = APIHelper.parseArray(h);
	    	JSONObject history_entry;
	    	JSONArray new_history = new JSONArray();
	    	for (int i = 0; i < history.length(); i++)
	    	{
	    		try {
					history_entry = history.getJSONObject(i);
					if (history_entry.getInt("id") != location.getId())
						new_history.put(history_entry);
				} catch (JSONException e) {}
				APIHelper.saveData(this, "history", new_history.toString());
	    	}
    	}
    }
    
    /**
     * Returns the first cached entry with this id as a Location. It returns null when there is no
     * cache or no usable match. A matching entry with a missing field is skipped and the search
     * continues.
     */
    public Location getLocalHistory(int id)
    {
    	Location location = null;
    	String h = APIHelper.getData(this, "history");
    	if (h != null)
    	{
    		JSONArray history = APIHelper.parseArray(h);
    		JSONObject history_entry;
    		for (int i = 0; i < history.length(); i++)
    		{
    			try {
					history_entry = history.getJSONObject(i);
					if (history_entry.getInt("id") == id)
						return new Location(
							history_entry.getString("name"),
							new LatLng(history_entry.getDouble("lat"), history_entry.getDouble("lng")),
							id,
							history_entry.getBoolean("is_favorite"));
				} catch (JSONException e) {}
    		}
    	}
    	return location;
    }
    
    /**
     * Flips the flag and updates the cache at once so the UI can reflect it before the server
     * answers. Once the edit is acknowledged, the full history is fetched again and replaces the
     * cache.
     */
    public void toggle_favorite_state(Location item)
    {
    	item.setIsFavorite(!item.isFavorite());
    	updateLocalHistory(item);
    	final SidemenuActivity activity = this;
    	APIReader.edit_location(this, item, new JSONAnswerThread(){
			public void run()
			{
				activity.getHistory();
			}
		});
    }

}
