/*
 * Drives the journey-composition panel on the map screen: it fills the departure and destination
 * fields, date and time buttons, the approximation spinner and the regular-journey controls from
 * the shared journey manager, and lets the user pick endpoints on the map or from favourites. When
 * entered fresh, arrive fetches server locations in the background and then builds the view
 * through initView. While no departure date (or, in regular mode, no end of period) is chosen, a
 * once-per-second loop keeps the date and time buttons showing the current time, and back or
 * accept stop it. The current tab records which endpoint is being picked: 1 for departure, 2 for
 * destination.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weekdays of a regular journey are kept as a bitmask in mDaysSelected: Sunday is 1, Monday 2,
 * Tuesday 4, Wednesday 8, Thursday 16, Friday 32 and Saturday 64.
 */
public class ContextHandlerCompose extends ContextHandlerAddressable {
	
	/* Temps */
	public Runnable mRefreshTimeRunnable = null;
	/**
	 * The handler and runnable are non-null only while the refresh loop is running;
	 * startRefreshTime creates them and removeRefreshTime clears them.
	 */
	public Handler mRefreshTimeHandler = null;
	
	/* liste des lieux remontes du serveur relative aux compositions de trajets */
	private ArrayList<Location> mLocations;
	
	/**
	 * Tabs 0 and 1 give three fixed entries; higher tabs list each server location name in
	 * received order, with "type an address" always last. If no locations have arrived yet, that
	 * entry is the only one.
	 */
	@Override
	public String[] itemsForCurrentState(Context ctx) {
		if(mCurrentTab <= 1) {
			return new String[] {ctx.getString(R.string.my_current_position),
								 ctx.getString(R.string.type_an_address),
								 ctx.getString(R.string.available_seats)};
		} else {
			ArrayList<String> locations = new ArrayList<String>();
			if(mLocations != null)
			for(Location loc : mLocations)	
				locations.add(loc.getName());
			locations.add(ctx.getString(R.string.type_an_address));
			String[] locations_list = new String[locations.size()];
			return locations.toArray(locations_list);
		}
		
		
	}
	/**
	 * A plain arrival counts as a fresh entry, so it reloads locations and rebuilds the view.
	 */
	@Override
	public void arrive(final MapsActivity activity){
		arrive(activity, false);
	}
	/**
	 * Coming back from a sub-state skips the reload and initView, so the fields keep what the user
	 * already entered.
	 */
	@Override
	public void arrive(final MapsActivity activity, boolean from_back){
		super.arrive(activity, from_back);
		if(!from_back)
		{
		    // The list is only replaced when the server returns at least one location. An empty
		    // answer keeps the previous list, or leaves it null.
		    APIReader.get_locations(activity, new JSONAnswerThread() {
		    	   @Override
		    	   public void run() {
		    	        JSONArray json = json_array;
		    	        if(json.length() > 0) {
		    	        	mLocations = new ArrayList<Location>();
		    	        }
		    	    	    for(int i = 0; i < json.length(); i++) {
		    	    	        // A malformed entry is skipped and the rest are still read, so the
		    	    	        // list can be shorter than the JSON array.
		    	    	        try {
		    	    	            JSONObject loc = json.getJSONObject(i);
		    	    	            mLocations.add(new Location(loc.getString("name"), new LatLng(loc.getDouble("lat"), loc.getDouble("lng")), loc.getInt("id")));
		    	    	        } catch (JSONException e) {
		    	    	            e.printStackTrace();
		    	    	        }
		    	    	    }
		    	    	}
		    	});

			initView(activity);
		}
	}
    /**
     * Known endpoints are written as text; missing ones only get a hint, so the field itself stays
     * empty.
     */
    @Override
	public void initView(final MapsActivity activity){
		activity.findViewById(R.id.from_to).setVisibility(View.GONE);
        MapsHelper.toggleJourneyComposer(true, activity);
		if(mJourneyManager.departure != null)
        {
			DelayAutoCompleteTextView places_autocomplete_from = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
			places_autocomplete_from.setText(mJourneyManager.departure);
        }
        else
			{
				DelayAutoCompleteTextView places_autocomplete_from = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
				places_autocomplete_from.setHint(activity.getResources().getString(R.string.my_current_position));
			}
		if(mJourneyManager.arrival != null)
		{
			DelayAutoCompleteTextView places_autocomplete_dest = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);
			places_autocomplete_dest.setText(mJourneyManager.arrival);
		}
		else
			{	
				DelayAutoCompleteTextView places_autocomplete_dest = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);
				places_autocomplete_dest.setHint(activity.getResources().getString(R.string.to_determine));
			}

		// Selects the spinner entry matching the stored approximation before the colours and the
		// regular/one-off layout are set up.
		updateApproximation(activity);

		initColorBtn(activity);
		
		// Cache les vues permettant de gérer le mode regulier
		final TextView composeBtnChangeToRegularJourney = (TextView) activity.findViewById(R.id.compose_btn_change_to_regular_journey);
		final LinearLayout layoutPeriodRegular = (LinearLayout) activity.findViewById(R.id.layout_period_regular);
		final LinearLayout layoutChoiceDaysOfWeek = (LinearLayout) activity.findViewById(R.id.layout_compose_choice_days_of_week);

		// A journey already in regular mode goes through the same animated switch as a user tap.
		// Otherwise the one-off controls are shown and the regular ones hidden.
		if(mJourneyManager.mRegularJourney.isRegular) { // via mode regular
			uiChangeToRegular(activity);
		} else {
			// init l'ui pour l'affichage des composant
			final Button btnDatePicker = (Button) activity.findViewById(R.id.btn_datePicker);
			layoutChoiceDaysOfWeek.setVisibility(View.GONE);
			layoutPeriodRegular.setVisibility(View.GONE);
			btnDatePicker.setVisibility(View.VISIBLE);
			composeBtnChangeToRegularJourney.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The refresh loop is stopped first, so it does not keep rewriting buttons after the composer
	 * is hidden.
	 */
	@Override
	public void back(final MapsActivity activity, SubmenuAdapter.State previous_state){
		removeRefreshTime();
		MapsHelper.toggleJourneyComposer(false, activity);
		super.back(activity, previous_state);
	}
	@Override
	public void uiCancel(final MapsActivity activity){
		activity.arrayAdapter.revertState();
	}
	@Override
	public void uiAccept(final MapsActivity activity){
		uiAcceptWithTimePicker(activity);
	}
	
	/**
	 * The date and time buttons use the green resource in driver mode and the blue one in any
	 * other mode.
	 */
	public void initColorBtn(final MapsActivity activity) {
		
		final Button btnDatePicker = (Button) activity.findViewById(R.id.btn_datePicker);
		final Button btnDatePickerStart = (Button) activity.findViewById(R.id.btn_datePicker_start_period);
		final Button btnDatePickerEnd = (Button) activity.findViewById(R.id.btn_datePicker_end_period);
		final Button btnTimePicker = (Button) activity.findViewById(R.id.btn_timePicker);
		
		
        // MODE DRIVER OU PEDETRIAN
        if (User.getInstance().getMode() == User.Mode.DRIVER) {
			
			btnDatePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
			btnDatePickerStart.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
			btnDatePickerEnd.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
			btnTimePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
			
		} else {
			
			btnDatePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
			btnDatePickerStart.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
			btnDatePickerEnd.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
			btnTimePicker.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));			
			
		}
	}
	
	/**
	 * Checks the regular period and weekdays, filling missing bounds first. Every failing check
	 * shows its own toast, so several can appear at once.
	 */
	public boolean checkPeriodRegularJourney(final MapsActivity activity) {

		boolean resultat = true;
		
		// Assigns the departure Calendar object itself, not a copy, so the start of the period and
		// the departure date are the same instance.
		if(mJourneyManager.mRegularJourney.mStartPeriod == null)
			mJourneyManager.mRegularJourney.mStartPeriod = mJourneyManager.mDepartureDate;
		if(mJourneyManager.mRegularJourney.mEndPeriod == null)
			mJourneyManager.mRegularJourney.mEndPeriod = (Calendar) mJourneyManager.mRegularJourney.mStartPeriod.clone();
		// Whole days between the bounds, truncated by integer division. A start of 1 March 10:00
		// with the end cloned from it gives 0 and is rejected. Start 1 March and end 1 July gives
		// 122 and is rejected as longer than 94.
		long days = (mJourneyManager.mRegularJourney.mEndPeriod.getTimeInMillis() - mJourneyManager.mRegularJourney.mStartPeriod.getTimeInMillis()) / (1000*60*60*24);
		if(days <= 0) {
			Toast.makeText(activity, R.string.bad_choice_period, Toast.LENGTH_SHORT).show();
			resultat = false;
		} else if (days > 94) {
			Toast.makeText(activity, R.string.period_soo_long, Toast.LENGTH_SHORT).show();
			resultat = false;
		}
		
		if (mJourneyManager.mRegularJourney.mDaysSelected == 0) { // si pas de jours de la semaine choisi..
			Toast.makeText(activity, R.string.select_min_day_regular_journey, Toast.LENGTH_SHORT).show();
			resultat = false;
		}
		
		return resultat;
	}

	
	/**
	 * Tab 1 marks the departure as the endpoint being picked. The camera moves to the current
	 * start address at the current zoom, or to the user if there is none. The composer is hidden
	 * while the pointer button waits for valid_find_on_map.
	 */
	public void from_find_on_map(final MapsActivity activity){
		setTab(1);
		if(mJourneyManager.mStartAddress!=null){
			CameraPosition position = new CameraPosition.Builder().zoom(activity.getMap().getCameraPosition().zoom) .target(mJourneyManager.mStartAddress).build();
			activity.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(position));
		}
		else{
            User.getInstance().centerOn(activity, activity.getMap());
		}
		//Hiding the composer
        MapsHelper.toggleJourneyComposer(false, activity);
        MapsHelper.changePointerButtonMaps(activity, MapsHelper.PointerMode.VALID_FIND_ON_MAP, R.string.marker_button_departure);	
	}
	/**
	 * Same as from_find_on_map, but for the destination under tab 2.
	 */
	public void dest_find_on_map(final MapsActivity activity){
		setTab(2);
		if(mJourneyManager.mEndAddress!=null){
			CameraPosition position = new CameraPosition.Builder().zoom(activity.getMap().getCameraPosition().zoom).target(mJourneyManager.mEndAddress).build();
			activity.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(position));
		}
		else{
            User.getInstance().centerOn(activity, activity.getMap());
		}
		//Hiding the composer
        MapsHelper.toggleJourneyComposer(false, activity);
        MapsHelper.changePointerButtonMaps(activity, MapsHelper.PointerMode.VALID_FIND_ON_MAP, R.string.marker_button_arrival);
	}	
	/**
	 * Sets the tab so the chosen favourite fills the departure, then opens the favourites and
	 * history picker over a hidden composer.
	 */
	public void from_favorites(final MapsActivity activity) {
		setTab(1);
		//Hiding the composer
        MapsHelper.toggleJourneyComposer(false, activity);
		activity.select_fav_histo(null);
	}
	public void dest_favorites(final MapsActivity activity) {
		setTab(2);
        //Hiding the composer
        MapsHelper.toggleJourneyComposer(false, activity);
		activity.select_fav_histo(null);
	}
	/**
	 * Brings the composer back and hides the centre marker once the picker is closed.
	 */
	@Override
	public void close_fast_fav(final MapsActivity activity) {
			activity.mOpenedDrawer = 0;//The favorite pane is opened from the composer, closing it makes the caller drawer state known
			activity.close_favorite(null);
			MapsHelper.toggleJourneyComposer(true, activity);
			activity.displayMarkerCenter(false);
	}
	
	/**
	 * Starts the refresh loop, doing nothing if it is already running. The first run happens
	 * directly, then each run queues the next one second later on the handler.
	 */
	public void startRefreshTime(final MapsActivity activity) {
		if(mRefreshTimeHandler == null) 
			mRefreshTimeHandler = new Handler();
		if(mRefreshTimeRunnable == null) {
			mRefreshTimeRunnable = new Runnable() {
				public void run()
				{
					try {
						// updateTimeBtn touches views, so it runs on the UI thread. When already
						// on it, the update runs at once and may stop the loop before the
						// rescheduling below.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								updateTimeBtn(activity);
							}});
					} finally {
						try{
							// After removeRefreshTime has nulled the handler, this throws
							// NullPointerException. The exception is swallowed, which ends the
							// loop without queuing another run.
							mRefreshTimeHandler.postDelayed(mRefreshTimeRunnable, 1000L);
						} catch(NullPointerException e){
							
						}
					}
			}
		};
		mRefreshTimeRunnable.run();
		}	
	}
	
	/**
	 * Drops any queued run and clears both fields, so a later startRefreshTime builds a fresh
	 * loop.
	 */
	public void removeRefreshTime() {
		if(mRefreshTimeHandler != null) {
			if(mRefreshTimeRunnable != null) {
				mRefreshTimeHandler.removeCallbacks(mRefreshTimeRunnable);
			}
			mRefreshTimeRunnable = null;
		}
		mRefreshTimeHandler = null;
	}
	
	/**
	 * Date picker preselected with the departure date, which may be null.
	 */
	public void displayDatePicker(final MapsActivity activity) {
		DateTimePickerFragment newFragment = new DateTimePickerFragment();
		newFragment.setModePicker(DateTimePickerFragment.PickerMode.DATE_PICKER);
		newFragment.setContext(activity);
		newFragment.setDefaultCal(mJourneyManager.mDepartureDate);
		newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	}
	/**
	 * The start-of-period picker is also preselected with the departure date, not with
	 * mStartPeriod.
	 */
	public void displayDatePickerStartPeriod(final MapsActivity activity) {
		DateTimePickerFragment newFragment = new DateTimePickerFragment();
		newFragment.setModePicker(DateTimePickerFragment.PickerMode.DATE_PICKER);
		newFragment.setContext(activity);
		newFragment.setDefaultCal(mJourneyManager.mDepartureDate);
		newFragment.show(activity.getSupportFragmentManager(), "datePickerStartPeriod");
	}
	/**
	 * Preselected with the current end of period, which may be null.
	 */
	public void displayDatePickerEndPeriod(final MapsActivity activity) {
		DateTimePickerFragment newFragment = new DateTimePickerFragment();
		newFragment.setModePicker(DateTimePickerFragment.PickerMode.DATE_PICKER);
		newFragment.setContext(activity);
		newFragment.setDefaultCal(mJourneyManager.mRegularJourney.mEndPeriod);
		newFragment.show(activity.getSupportFragmentManager(), "datePickerEndPeriod");
	}
	
	public void displayTimePicker(MapsActivity activity) {
		DateTimePickerFragment newFragment = new DateTimePickerFragment();
		newFragment.setModePicker(DateTimePickerFragment.PickerMode.TIME_PICKER);
		newFragment.setContext(activity);
		newFragment.setDefaultCal(mJourneyManager.mDepartureDate);
		newFragment.show(activity.getSupportFragmentManager(), "timePicker");
	}
	
	/**
	 * Called every second by the refresh loop and directly elsewhere. It discards dates that have
	 * passed, writes the remaining ones onto the buttons, stops the loop once every needed date is
	 * set, and otherwise falls back to current-time display through initTimeBtn.
	 */
	public void updateTimeBtn(final MapsActivity activity) {
		
		// A departure at or before the present moment is dropped, so the buttons return to showing
		// "now".
		if(mJourneyManager.mDepartureDate != null && mJourneyManager.mDepartureDate.compareTo(Calendar.getInstance()) <= 0) {
			mJourneyManager.mDepartureDate = null;
		}
		
		Calendar today = Calendar.getInstance();
		// Day of year and year are compared separately. An end of period falling on today has both
		// values equal and is cleared.
		if(mJourneyManager.mRegularJourney.mEndPeriod != null && mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.DAY_OF_YEAR) <= today.get(Calendar.DAY_OF_YEAR) && mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.YEAR) <= today.get(Calendar.YEAR)) {
			mJourneyManager.mRegularJourney.mEndPeriod = null;
		}
		
		if (activity != null && mJourneyManager.mDepartureDate != null) {
			Calendar today_display = Calendar.getInstance();
			Calendar c = mJourneyManager.mDepartureDate;
			String heure_str = activity.getString(R.string.compose_hour_min, 
					FormatHelper.format0(c.get(Calendar.HOUR_OF_DAY)), 
					FormatHelper.format0(c.get(Calendar.MINUTE)));
			String date_str;
			/* le trajet est-il programmé pour aujourd'hui ? */
			if(today_display.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR) && today_display.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
				date_str = activity.getString(R.string.compose_today);/* indique 'aujourd'hui' */
			} else {
				date_str = activity.getString(R.string.compose_date_departure, 
						FormatHelper.format0(c.get(Calendar.DAY_OF_MONTH)), 
						FormatHelper.format0(c.get(Calendar.MONTH) + 1), 
						FormatHelper.format0(c.get(Calendar.YEAR)));
			}
			try {
				((Button)activity.findViewById(R.id.btn_timePicker)).setText(heure_str);
				((Button)activity.findViewById(R.id.btn_datePicker)).setText(date_str);
				((Button)activity.findViewById(R.id.btn_datePicker_start_period)).setText(date_str);
			} catch(java.lang.NullPointerException e) {
				//Do nothing, the button is no longer here
			}
			// A one-off journey with a fixed date needs no ticking, so the loop stops here.
			if(mJourneyManager.mRegularJourney.isRegular == false)
				removeRefreshTime();
		}
		
		if(activity != null && mJourneyManager.mRegularJourney.isRegular) {
			Calendar today_display = Calendar.getInstance();
			
			// A missing end of period defaults to three months after the start, or after now. A
			// start of 10 January gives 10 April.
			if(mJourneyManager.mRegularJourney.mEndPeriod == null) {
				if(mJourneyManager.mRegularJourney.mStartPeriod != null) {
					mJourneyManager.mRegularJourney.mEndPeriod = (Calendar) mJourneyManager.mRegularJourney.mStartPeriod.clone();
				} else {
					mJourneyManager.mRegularJourney.mEndPeriod = Calendar.getInstance();
				}
				mJourneyManager.mRegularJourney.mEndPeriod.add(Calendar.MONTH, 3);
			}
			
			if(mJourneyManager.mRegularJourney.mEndPeriod != null) {
				/* le trajet est-il programmé pour aujourd'hui ? */
				String date_str;
				if (today_display.get(Calendar.DAY_OF_YEAR) == mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.DAY_OF_YEAR) && today_display.get(Calendar.YEAR) == mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.YEAR)) {
					date_str = activity.getString(R.string.compose_today); /* indique 'aujourd'hui' */
				} else {
					date_str = activity.getString(R.string.compose_date_departure, FormatHelper.format0(mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.DAY_OF_MONTH)), FormatHelper.format0(mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.MONTH) + 1), FormatHelper.format0(mJourneyManager.mRegularJourney.mEndPeriod.get(Calendar.YEAR)));
				}
				try {
					((Button) activity.findViewById(R.id.btn_datePicker_end_period)).setText(date_str);
				} catch (java.lang.NullPointerException e) {
					// Do nothing, the button is no longer here
				}
			} 
			// Both dates being set means nothing is left to refresh in regular mode.
			if(mJourneyManager.mDepartureDate != null && mJourneyManager.mRegularJourney.mEndPeriod != null)
				removeRefreshTime();
		}
		
		
		// Any date still missing, for the current mode, is displayed as the present time, and the
		// loop is restarted.
		if(((mJourneyManager.mRegularJourney.isRegular == false) && (mJourneyManager.mDepartureDate == null))
				|| (mJourneyManager.mRegularJourney.isRegular && (mJourneyManager.mDepartureDate == null || mJourneyManager.mRegularJourney.mEndPeriod == null))) {
			initTimeBtn(activity);
		}
		
	}
	
	/**
	 * Writes the current time and "today" only onto buttons whose value is unset. The time-button
	 * lookup tells whether the composer layout is present. startRefreshTime ignores the call if
	 * the loop already runs.
	 */
	public void initTimeBtn(MapsActivity activity) {
		if (activity == null)
			return;
		Calendar today = Calendar.getInstance();
		String heure_str = activity.getString(R.string.compose_hour_min, 
				FormatHelper.format0(today.get(Calendar.HOUR_OF_DAY)), 
				FormatHelper.format0(today.get(Calendar.MINUTE)));
		String date_str = activity.getString(R.string.compose_today);
		if(activity.findViewById(R.id.btn_timePicker) != null) {
			if (mJourneyManager.mDepartureDate == null) {
				((Button) activity.findViewById(R.id.btn_timePicker))
						.setText(heure_str);
				((Button) activity.findViewById(R.id.btn_datePicker))
						.setText(date_str);
				((Button) activity.findViewById(R.id.btn_datePicker_start_period))
					.setText(date_str);
			}
			if (mJourneyManager.mRegularJourney.mEndPeriod == null) {
				((Button) activity.findViewById(R.id.btn_datePicker_end_period))
						.setText(date_str);
			}
		}
		if(mJourneyManager.mRegularJourney.isRegular == false)
		{
			if (mJourneyManager.mDepartureDate == null)
			startRefreshTime(activity);
		}
		else if(mJourneyManager.mRegularJourney.isRegular) {
			if (mJourneyManager.mDepartureDate == null || mJourneyManager.mRegularJourney.mEndPeriod == null) {
				startRefreshTime(activity);
			}
		}
	}
	
	/**
	 * Maps the stored approximation value to its index in the resource array. When the value is
	 * absent, the index is negative and the spinner is left as it is.
	 */
	public void updateApproximation(final MapsActivity activity) {
		if (activity != null) {
			int[] arrayAppro = activity.getResources().getIntArray(R.array.values_approximation);
			
			int idAppro = ActivityHelper.findKeyFromIntArray(arrayAppro, mJourneyManager.mApproximation);
			if(idAppro >= 0) {
				Spinner spinner = (Spinner)activity.findViewById(R.id.spinner_approximation);
				spinner.setSelection(idAppro);
			}
		}
	}
	
	/**
	 * Reverse of updateApproximation: the selected item id is used as an index into the same
	 * array, so spinner entries must match that array in order. A departure still unset at accept
	 * time becomes the current moment.
	 */
	public void uiAcceptWithTimePicker(final MapsActivity activity) {
		//Récupère la valeur entière de l'approximation choisie par l'utilisateur
		Spinner spinner_approximation = (Spinner) activity.findViewById(R.id.spinner_approximation);
		mJourneyManager.mApproximation = activity.getResources().getIntArray(R.array.values_approximation)[(int) spinner_approximation.getSelectedItemId()];
		
		removeRefreshTime();
		
		if(mJourneyManager.mDepartureDate == null) {
			 mJourneyManager.mDepartureDate = Calendar.getInstance();
		}
	}

	public void valid_find_on_map(final MapsActivity activity) {
		final GoogleMap map = activity.getMap();
		// The point picked is the map's camera target, the spot under the centre marker.
		LatLng latLng = map.getCameraPosition().target;
		if(getCurrentTab() == 1) {
			// Only an accepted start address is reverse-geocoded and recentred on. The composer is
			// shown again either way.
			if(setStartAddress(latLng, activity)) {
				MapsHelper.getAddressForLatLng(latLng, activity, map, R.id.start_address_text, MapsHelper.Endpoint.START, this , null);
				CameraPosition.Builder builder = CameraPosition.builder().zoom(map.getCameraPosition().zoom).target(latLng);
				map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
			}
			MapsHelper.toggleJourneyComposer(true, activity);
		}
		else if (getCurrentTab() == 2) {
			// The destination is stored without checking setEndAddress's result, then
			// reverse-geocoded and recentred on.
			setEndAddress(latLng, activity);
			MapsHelper.getAddressForLatLng(latLng, activity, map, R.id.end_address_text, MapsHelper.Endpoint.END, this, null);
			CameraPosition.Builder builder = CameraPosition.builder().zoom(map.getCameraPosition().zoom).target(latLng);
			map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

			MapsHelper.toggleJourneyComposer(true, activity);
		}
			
		// Once both endpoints exist, the driver subclass reveals the preview button and the
		// pedestrian subclass the confirm button.
		if(mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {
            if(this instanceof ContextHandlerDriverCompose)
                activity.findViewById(R.id.preview_journey).setVisibility(View.VISIBLE);
            else if(this instanceof ContextHandlerPedestrianCompose)
                activity.findViewById(R.id.confirm_journey).setVisibility(View.VISIBLE);
        }
        activity.displayMarkerCenter(false);
	}
	
	 /**
	  * Each weekday toggle checks its bit before adding or subtracting it, so the mask never
	  * counts a day twice. An unset day is painted grey; a set day gets the mode colour.
	  */
	 @Override
		/**
		 * Called when the user select monday in to regulary panel */
		public void uiSwitchMonday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_1);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 2)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 2;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 2;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select tuesday in to regulary panel */
		public void uiSwitchTuesday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_2);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 4)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 4;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 4;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select wednesday in to regulary panel */
		public void uiSwitchWednesday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_3);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 8)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 8;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 8;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select thursday in to regulary panel */
		public void uiSwitchThursday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_4);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 16)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 16;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 16;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select friday in to regulary panel */
		public void uiSwitchFriday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_5);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 32)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 32;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 32;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select saturday in to regulary panel */
		public void uiSwitchSaturday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_6);
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 64)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 64;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 64;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	 @Override
		/**
		 * Called when the user select sunday in to regulary panel */
		public void uiSwitchSunday(MapsActivity activity) {
			if(activity != null) {
				Button button = (Button)activity.findViewById(R.id.btn_week_7);
				// Sunday uses the lowest bit, 1, while Monday through Saturday use 2 to 64.
				if(WeekRegularJourneyHelper.isChecked(mJourneyManager.mRegularJourney.mDaysSelected, 1)) {
					mJourneyManager.mRegularJourney.mDaysSelected -= 1;
					button.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugrey));
				} else {
					mJourneyManager.mRegularJourney.mDaysSelected += 1;
					final User user = User.getInstance();
					int color = (user.getMode() == User.Mode.DRIVER) ? R.color.MSTOP_menugreen : R.color.MSTOP_menublue;
					button.setBackgroundColor(activity.getResources().getColor(color));
				}
			}
		}
	 
	/**
	 * Switches the panel to regular mode. The weekday and period layouts are shown with an
	 * animation, and the one-off date/time row and the switch button are animated out.
	 */
	public void uiChangeToRegular(final MapsActivity activity) {
		
		mJourneyManager.mRegularJourney.isRegular = true;
		
		final TextView composeBtnChangeToRegularJourney = (TextView) activity.findViewById(R.id.compose_btn_change_to_regular_journey);
		final LinearLayout linearLayoutDatePicker = (LinearLayout) activity.findViewById(R.id.compose_layout_date_departure_time);
		final LinearLayout layoutPeriodRegular = (LinearLayout) activity.findViewById(R.id.layout_period_regular);
		final LinearLayout layoutChoiceDaysOfWeek = (LinearLayout) activity.findViewById(R.id.layout_compose_choice_days_of_week);
		
		// on rend visible les parties pour le mode regular
		layoutChoiceDaysOfWeek.setVisibility(View.VISIBLE);
		layoutPeriodRegular.setVisibility(View.VISIBLE);
		
		// anim d'affichage
		Animation show = AnimationUtils.loadAnimation(activity, R.anim.show_regular_compose);
		layoutChoiceDaysOfWeek.startAnimation(show);
		layoutPeriodRegular.startAnimation(show);

		// Lance l'animation pour cacher la partie date depart et heure
		Animation hideBtn = AnimationUtils.loadAnimation(activity, R.anim.hide_for_regular_compose);
		// Two separate Animation instances are loaded because each one carries its own listener,
		// and each listener hides a different view.
		Animation hideTxt = AnimationUtils.loadAnimation(activity, R.anim.hide_for_regular_compose);
		// lors de la fin de l'animation le bouton disparait
		hideBtn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearLayoutDatePicker.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
		hideTxt.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
					composeBtnChangeToRegularJourney.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
		linearLayoutDatePicker.startAnimation(hideBtn);
		composeBtnChangeToRegularJourney.startAnimation(hideTxt);
		
		// gere l'enclenchement / l'etatut des boutons jours
		int days = 62;
		if (mJourneyManager.mRegularJourney.mDaysSelected > 0) {
			days = mJourneyManager.mRegularJourney.mDaysSelected;
		}
		autoInitDaysSelectedBtn(activity, days);
	}
	/**
	 * Clears the mask, then toggles on each day present in days, so every toggle adds its bit and
	 * paints its button. For 62, the mask ends at 62 with five buttons coloured. Buttons of days
	 * absent from days are not repainted.
	 */
	public void autoInitDaysSelectedBtn(MapsActivity activity, int days) {
		
		mJourneyManager.mRegularJourney.mDaysSelected = 0;
		
		if (WeekRegularJourneyHelper.isChecked(days, 2))
		{
			uiSwitchMonday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 4))
		{
			uiSwitchTuesday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 8))
		{
			uiSwitchWednesday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 16))
		{
			uiSwitchThursday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 32))
		{
			uiSwitchFriday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 64))
		{
			uiSwitchSaturday(activity);
		}
		if (WeekRegularJourneyHelper.isChecked(days, 1))
		{
			uiSwitchSunday(activity);
		}
	}

    /**
     * Returns the typed departure text, or null when the composer field is not in the current
     * layout.
     */
    public String getPlaceAutocompleteFrom(MapsActivity activity) {
        String ret = null;
        DelayAutoCompleteTextView places_autocomplete_from = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
        if(places_autocomplete_from != null) {
            ret = places_autocomplete_from.getText().toString();
        }
        return ret;
    }

    /**
     * Returns the typed destination text, or null when the field is not in the current layout.
     */
    public String getPlaceAutocompleteDest(MapsActivity activity) {
        String ret = null;
        DelayAutoCompleteTextView places_autocomplete_dest = (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);
        if(places_autocomplete_dest != null) {
            ret = places_autocomplete_dest.getText().toString();
        }
        return ret;
    }
 
}
