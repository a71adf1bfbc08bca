/*
 * Drives the map screen's states that carry a journey with start and end addresses, on top of the
 * base state handler's hooks. One journey manager (driver or pedestrian) is created on arrival,
 * handed on to the next handler by forth, and dropped by back. Its JSON is saved under the stored
 * key "current_journey" and read back once, only when a restore is pending and the map exists. The
 * rest fills the address, date, distance and duration views from that manager, checks profile and
 * car JSON, and runs the confirm-then-cancel flows for single and regular journeys.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.melnevex.melnevex.marker.cluster.ClusterHelper;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses for pedestrian states are told apart by getTypeContext, which decides which kind of
 * journey manager arrive creates.
 */
public class ContextHandlerAddressable extends ContextHandlerBase {

    /**
     * Bitmap icon showing mAvailableSeats as text, rebuilt by each setAvailableSeats call.
     */
    protected Drawable mAvailableSeatsIcon;
    /**
     * Stays -1 until setAvailableSeats is first called.
     */
    protected int mAvailableSeats = -1;
    /**
     * True while a reload of the saved journey is still pending. restore_after_map_ready and
     * onSaveInstanceState both clear it, so the reload happens at most once per instance.
     */
    protected boolean restoring = true;
    /**
     * Shared with the following handler through forth, and set to null by back. Most methods here
     * dereference it without a check, so they need arrive or forth to have run first.
     */
    public JourneyManager mJourneyManager;
    /**
     * Created by showBotDriverForPedestrian and cancelled in removeBotDriverForPedestrian.
     */
    private Timer mTimerToDisplayDriver;

    public void arrive(MapsActivity activity) {
        this.arrive(activity, false);
    }

    /**
     * A manager already present, for example one handed over by the previous handler's forth, is
     * kept. A new one is created only when the field is null.
     */
    public void arrive(MapsActivity activity, boolean from_back) {
        super.arrive(activity, from_back);

        if(this.mJourneyManager == null) {
            if (this.getTypeContext() == User.Mode.DRIVER) {
                // Default is always driver
                this.mJourneyManager = new JourneyManagerDriver(activity);
            } else { // Pedestrian
                // Only pedestrian contexts get a pedestrian journey manager
                this.mJourneyManager = new JourneyManagerPedestrian(activity);
            }
        }

        // The center marker is hidden only on a forward arrival; returning by back leaves it as it
        // is.
        if(!from_back) {
            activity.displayMarkerCenter(false);
        }

        Log.d("MSTOP arrive", "Addressable !");
    }

    public void forth(MapsActivity activity, SubmenuAdapter.State new_state) {
        super.forth(activity, new_state);
        // The handler registered for new_state must be a ContextHandlerAddressable, or this cast
        // throws ClassCastException. Both handlers then point to the same manager object.
        ContextHandlerAddressable newContext = (ContextHandlerAddressable) activity.arrayAdapter.getContextHandlerForState(new_state);
        newContext.mJourneyManager = this.mJourneyManager;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act) {
        // Clearing the flag here stops a later onRestoreInstanceState or onMapReady on this
        // instance from overwriting the live journey with stored data.
        this.restoring = false;
        // Needs a non-null manager. restore_after_map_ready reads this string back through
        // APIHelper.getData with the same key.
        JSONObject o = this.mJourneyManager.toJSON();
        Log.d("MSTOP ___________ SAVE", o.toString());
        APIHelper.saveData(act, "current_journey", o.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, MapsActivity act) {
        // The reload needs the map. If the map isn't ready yet, onMapReady performs it when the
        // map arrives.
        if(this.restoring && act.getMap() != null) {
            restore_after_map_ready(act);
        }
    }

    @Override
    public void onMapReady(MapsActivity activity) {
        if(this.restoring) {
            restore_after_map_ready(activity);
        }
    }

    /**
     * The flag is cleared first, so a second trigger (restore and map-ready callbacks can both
     * fire) does nothing. The marker collections are set up before the saved JSON is applied, and
     * the views are filled last.
     */
    public void restore_after_map_ready(MapsActivity act) {
        if(this.restoring) {
            this.restoring = false;
            this.mJourneyManager.initClusterStopPoint(act);
            this.mJourneyManager.initCollectionMarkers(act);
            // Only the driver manager has the extra via-point marker collection.
            if(this.mJourneyManager instanceof JourneyManagerDriver) {
                ((JourneyManagerDriver)this.mJourneyManager).initCollectionMarkersVias(act);
            }
            JSONObject o = APIHelper.parseHash(APIHelper.getData(act, "current_journey"));
            this.mJourneyManager.restore(o);
            Log.d("MSTOP _________ RESTORE", o.toString());
            this.initView(act);
            this.mJourneyManager.populateView(act);
        }
    }

    public void uiCancelAddress(final MapsActivity act) {
        // For a regular journey, its calendar is fetched to pick the confirm message. With
        // invitations, the stronger confirmation is shown.
        if(mJourneyManager.mRegularJourney.isRegular) {
            APIReader.getCalendarForRegularJourney(
                    act,
                    mJourneyManager.mRegularJourney.id,
                    new JSONAnswerThread() {
                        @Override
                        public void run() {
                            final JSONArray answer = this.json_array;
                            // The answer thread isn't the UI thread, so building and showing the
                            // dialog is posted back to it.
                            act.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    CalendarRegularJourney calendarRegularJourney = new CalendarRegularJourney();
                                    calendarRegularJourney.populate(answer);
                                    if (calendarRegularJourney.hasInvitations()) {
                                        askCancelRegularJourneyWithInvits(act);
                                    } else {
                                        askCancelRegularJourney(act);
                                    }
                                }
                            });
                        }
                    });
        } else {
            // One-off journey: plain confirmation, cancelled by the journey id.
            this.askCancelJourney(act);
        }
    }

    public void back(MapsActivity activity, SubmenuAdapter.State previous_state) {
        super.back(activity, previous_state);

        // Map listeners are reset to the cluster helper's before the journey's markers are
        // cleared.
        ClusterHelper.initMapListener(activity, activity.getMap());

        if(mJourneyManager != null) {
            mJourneyManager.clearJourney(activity);
        }

        User user = User.getInstance();
        // The drawn route belongs to the User singleton, not the manager, so it is removed
        // separately and its reference dropped.
        if (user.mCurrentPath != null) {
            user.mCurrentPath.remove();
            user.mCurrentPath = null;
        }

        MapsHelper.changePointerButtonMaps(activity, MapsHelper.PointerMode.CLICK_GO, R.string.marker_button_go);

        // The views go back to their placeholder state: addresses "to determine", distance and
        // duration "-", the modify button shown and the cancel button hidden.
        activity.findViewById(R.id.address_regular_journey_layout).setVisibility(View.GONE);
        activity.findViewById(R.id.from_to).setVisibility(View.GONE);
        activity.findViewById(R.id.pedestrian_invitation).setVisibility(View.GONE);
        activity.findViewById(R.id.pedestrian_details).setVisibility(View.GONE);
        ((TextView)activity.findViewById(R.id.start_address_text)).setText(activity.getResources().getString(R.string.to_determine));
        ((TextView)activity.findViewById(R.id.end_address_text)).setText(activity.getResources().getString(R.string.to_determine));
        ((TextView)activity.findViewById(R.id.infos_journey_dist)).setText("-");
        ((TextView)activity.findViewById(R.id.infos_journey_duration)).setText("-");
        activity.findViewById(R.id.infos_journey).setVisibility(View.GONE);
        activity.findViewById(R.id.ui_cancel_journey).setVisibility(View.GONE);
        activity.findViewById(R.id.ui_modify_journey).setVisibility(View.VISIBLE);
        ((DelayAutoCompleteTextView)activity.findViewById(R.id.fast_destination_autocomplete_place)).setText("");

        // Nulling the manager makes the next arrive build a new one instead of reusing the cleared
        // one.
        this.mJourneyManager = null;
        JourneyHelper.clean_journey(activity);
    }

    /**
     * Four pedestrian subclasses are tested by instanceof; any other subclass counts as DRIVER.
     */
    public User.Mode getTypeContext() {
        // Default context is always Driver except the pedestrian contexts
        return !(this instanceof ContextHandlerPedestrianCompose) && !(this instanceof ContextHandlerPedestrianWaiting) && !(this instanceof ContextHandlerPedestrianChooseJourney) && !(this instanceof ContextHandlerPedestrianNavigation) ?
                User.Mode.DRIVER : User.Mode.PEDESTRIAN;
    }

    /**
     * Requires an existing manager, which is cleared (its markers and journey) before jm replaces
     * it.
     */
    public void loadJourneyManager(MapsActivity act, JourneyManager jm) {
        MapsHelper.removeNearMe(act);
        this.mJourneyManager.clearJourney(act);
        this.mJourneyManager = jm;
        // A manager built before the map was set up (the journeys list opened at start) gets its
        // map parts now.
        jm.initClusterStopPoint(act);
        jm.initCollectionMarkers(act);
        // Passing true makes initView reverse-geocode jm's start and end coordinates into the
        // address views.
        initView(act, true);
        this.mJourneyManager.populateView(act);
    }

    public JourneyManagerDriver getJourneyManagerDriver() {
        // Tests mTypeJourney rather than the class, and returns null when there is no manager or
        // the type differs.
        return this.mJourneyManager != null && this.mJourneyManager.mTypeJourney == JourneyManager.TypeJourney.DRIVER ?
                (JourneyManagerDriver)this.mJourneyManager :
                null;
    }

    public JourneyManagerPedestrian getJourneyManagerPedestrian() {
        // Returns null when there is no manager or when mTypeJourney is not PEDESTRIAN.
        return this.mJourneyManager != null && this.mJourneyManager.mTypeJourney == JourneyManager.TypeJourney.PEDESTRIAN ?
                (JourneyManagerPedestrian)this.mJourneyManager :
                null;
    }

    public boolean checkSameForJourney(int journeyId) {
        return this.checkSameForJourney(journeyId, -1);
    }

    /**
     * Compares either the one-off id or the regular id, never both. For example, with manager id
     * 12, (12) gives true and (12, 5) gives true only when the manager is regular with regular id
     * 5. A manager id of -1 with regularJourneyId -1 gives false.
     */
    public boolean checkSameForJourney(int journeyId, int regularJourneyId) {
        boolean correct = false;
        // A regularJourneyId other than -1 always takes the regular branch, even when the manager
        // also has a one-off id.
        if(this.mJourneyManager.id > -1 && regularJourneyId == -1) {
            if(this.mJourneyManager.id == journeyId) {
                correct = true;
            }
        } else if (regularJourneyId != -1 && this.mJourneyManager.mRegularJourney.isRegular) {
            if (this.mJourneyManager.mRegularJourney.id == regularJourneyId) {
                correct = true;
            }
        }
        return correct;
    }

    public void initPathPedestrian(MapsActivity activity, JSONObject answer) {
        JourneyManagerPedestrian journeyManager = this.getJourneyManagerPedestrian();

        // Does nothing unless the current manager is a pedestrian one.
        if(journeyManager != null) {
            // The answer is stored before the markers, the recommended departure, the driver and
            // the path are derived from it.
            journeyManager.setPathAndInvitJSON(answer);
            journeyManager.initStopPointMarker(activity);
            journeyManager.setRecommendedDepartureDate();
            this.showBotDriverForPedestrian(activity);
            journeyManager.generatePath(activity);
        }
    }

    public void showBotDriverForPedestrian(final MapsActivity activity) {
        // Callers must ensure a pedestrian manager exists; initPathPedestrian checks this before
        // calling.
        final JourneyManagerPedestrian journeyManagerPedestrian = this.getJourneyManagerPedestrian();

        // The driver is added once. After that, calls do nothing until
        // removeBotDriverForPedestrian clears it.
        if(!journeyManagerPedestrian.hasDriver()) {
            JSONObject driver = journeyManagerPedestrian.getDriverJSON();
            journeyManagerPedestrian.setDriver(MapsHelper.displayRealDriver(activity, driver));

            // Timer tasks run on the timer's own thread, so the marker work one second later is
            // posted to the UI thread. There the marker is looked up from the cluster renderer for
            // the driver item.
            mTimerToDisplayDriver = new Timer();
            mTimerToDisplayDriver.schedule(new TimerTask() {
                @Override
                public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    Marker m = activity.mClusterRendererBotNav.getMarker(journeyManagerPedestrian.mDriver);
                    BotDriver.markerDriver(m, journeyManagerPedestrian.mDriver.getPosition(), journeyManagerPedestrian.mEndAddress);
                    }
                });
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }
    }

    public void removeBotDriverForPedestrian(MapsActivity activity) {
        JourneyManagerPedestrian journeyManagerPedestrian = this.getJourneyManagerPedestrian();
        if(journeyManagerPedestrian != null && journeyManagerPedestrian.hasDriver()) {
            // Cancelling drops the delayed marker task if it hasn't run yet, before the driver
            // item is removed from the map.
            if(mTimerToDisplayDriver != null) { // Timer is != null if the driver was added to the map sometime before
                mTimerToDisplayDriver.cancel();
            }
            MapsHelper.removeRealDriver(activity, journeyManagerPedestrian.mDriver);
            // Once cleared, showBotDriverForPedestrian's hasDriver test sees no driver, so it can
            // place one again.
            journeyManagerPedestrian.mDriver = null;
        }
    }

    public void initView(MapsActivity activity) {
        this.initView(activity, false);
    }

    public void initView(MapsActivity activity, boolean fromJourneyManager) {
        activity.findViewById(R.id.from_to).setVisibility(View.VISIBLE);
        // With no departure text, the start shows the localized current-position string. For
        // example, "MY POSITION" becomes "my position", then "My position".
        if (mJourneyManager.departure == null) {
            // Display "my current position" as start address with first letter capitalized
            String s = activity.getResources().getString(R.string.my_current_position).toLowerCase();
            // The resource string must be non-empty, or substring throws
            // StringIndexOutOfBoundsException.
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
            ((TextView) activity.findViewById(R.id.start_address_text)).setText(s);
        } else {
            ((TextView) activity.findViewById(R.id.start_address_text)).setText(mJourneyManager.departure);
        }
        // A null arrival leaves the end text unchanged, for example the "to determine" placeholder
        // that back sets.
        if (mJourneyManager.arrival != null) {
            ((TextView) activity.findViewById(R.id.end_address_text)).setText(mJourneyManager.arrival);
        }
        // Both coordinates must be set. The geocoded addresses then replace the texts just
        // written, once the lookup answers.
        if (fromJourneyManager && mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {
            MapsHelper.getAddressForLatLng(mJourneyManager.mStartAddress, activity, activity.getMap(), R.id.start_address_text, MapsHelper.Endpoint.START, this, null);
            MapsHelper.getAddressForLatLng(mJourneyManager.mEndAddress, activity, activity.getMap(), R.id.end_address_text, MapsHelper.Endpoint.END, this, null);
        }
        this.displayDateDeparture(activity);
        this.displayDatesRegularJourney(activity);
    }

    public void displayDateDeparture(MapsActivity activity) {
        // Shows the manager's real departure date and approximation. A recommended departure is
        // marked in red.
        this.displayDateDeparture(activity, this.mJourneyManager.getRealDepartureDate(), this.mJourneyManager.getRealApproximation(), this.mJourneyManager.isRecommendedDeparture());
    }

    public void displayDateDeparture(MapsActivity activity, Calendar dateDeparture, int appro, boolean change) {
        String date;
        Calendar now = Calendar.getInstance();
        // A null date is replaced by now, so it is shown with the same-day format.
        if(dateDeparture == null) {
            dateDeparture = Calendar.getInstance();
        }
        String approx = FormatHelper.formatAppro(activity, appro);
        // Same day
        if(now.get(Calendar.YEAR) == dateDeparture.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == dateDeparture.get(Calendar.DAY_OF_YEAR)) {
            // The same-day test compares both YEAR and DAY_OF_YEAR, so the same day of another
            // year takes the full-date branch.
            date = activity.getString(R.string.date_departure_today,
                    FormatHelper.format0(dateDeparture.get(Calendar.HOUR_OF_DAY)),
                    FormatHelper.format0(dateDeparture.get(Calendar.MINUTE)),
                    approx);
        } else {
            // Calendar.MONTH counts from 0, hence the +1; January (0) shows as format0(1).
            date = activity.getString(R.string.date_departure,
                    FormatHelper.format0(dateDeparture.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(dateDeparture.get(Calendar.MONTH) + 1),
                    FormatHelper.format0(dateDeparture.get(Calendar.YEAR)),
                    FormatHelper.format0(dateDeparture.get(Calendar.HOUR_OF_DAY)),
                    FormatHelper.format0(dateDeparture.get(Calendar.MINUTE)),
                            approx);
        }
        TextView textViewDateDeparture = ((TextView) activity.findViewById(R.id.date_departure));
        textViewDateDeparture.setText(date);
        // The color is set on every call, so a red mark never stays on a later non-recommended
        // date.
        if(change) {
            textViewDateDeparture.setTextColor(activity.getResources().getColor(R.color.red));
        } else {
            textViewDateDeparture.setTextColor(activity.getResources().getColor(R.color.gray));
        }
    }


    public void displayDatesRegularJourney(MapsActivity activity) {
        this.displayDatesRegularJourney(
                activity,
                this.mJourneyManager.mRegularJourney.mStartPeriod,
                this.mJourneyManager.mRegularJourney.mEndPeriod,
                this.mJourneyManager.mRegularJourney.mDaysSelected,
                this.mJourneyManager.mRegularJourney.isRegular
                );
    }

    public void displayDatesRegularJourney(MapsActivity activity, Calendar startPeriod, Calendar endPeriod, int daysSelected, boolean isRegular) {
        LinearLayout linearRegularJourney = (LinearLayout) activity.findViewById(R.id.address_regular_journey_layout);
        // The days row is shown only for a regular journey, with the day mask daysSelected turned
        // into text by WeekRegularJourneyHelper.
        if (isRegular) {
            linearRegularJourney.setVisibility(View.VISIBLE);
            TextView tvDaysSelected = (TextView)activity.findViewById(R.id.address_days_selected);
            String daysSelectedStr = WeekRegularJourneyHelper.getDaysSelectedToString(activity, daysSelected);
            tvDaysSelected.setText(daysSelectedStr);
        } else {
            linearRegularJourney.setVisibility(View.GONE);
        }

        // The period text is written only when both ends exist; otherwise date_period keeps its
        // previous text.
        if (isRegular &&
                startPeriod != null &&
                endPeriod != null) {
            TextView textViewPeriod = ((TextView) activity.findViewById(R.id.date_period));
            String date = activity.getString(R.string.date_period,
                    FormatHelper.format0(startPeriod.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(startPeriod.get(Calendar.MONTH) + 1),
                    FormatHelper.format0(startPeriod.get(Calendar.YEAR)),
                    FormatHelper.format0(endPeriod.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(endPeriod.get(Calendar.MONTH) + 1),
                    FormatHelper.format0(endPeriod.get(Calendar.YEAR)));
            textViewPeriod.setText(date);
        }
    }

    /**
     * Each of address, city and zipcode must exist and be neither empty nor the text "null". A
     * missing key throws JSONException, which counts as invalid. All three checks run even after
     * one fails.
     */
    protected boolean verif_address(final MapsActivity activity, JSONObject profile) {
        boolean address_is_valid = true;
        Log.d("MSTOP verifAddress", profile.toString());
        try {
            if (profile.getString("address").equals("null")){
                address_is_valid = false;
            }
            else if (profile.getString("address").isEmpty()){
                address_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            address_is_valid = false;
        }
        try {
            if (profile.getString("city").equals("null")){
                address_is_valid = false;
            }
            else if (profile.getString("city").isEmpty()){
                address_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            address_is_valid = false;
        }
        try {
            if (profile.getString("zipcode").equals("null")){
                address_is_valid = false;
            }
            else if (profile.getString("zipcode").isEmpty()){
                address_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            address_is_valid = false;
        }

        return address_is_valid;
    }

    /**
     * Color, registration_plate and model follow the same rule as verif_address. Passenger places
     * must be an integer from 1 to 6: 0 and 7 fail, 4 passes. A value getInt can't read as a
     * number throws and fails.
     */
    protected boolean verif_car(final MapsActivity activity, JSONObject car){
        boolean car_is_valid = true;
        try {
            Log.d("MSTOP color", String.valueOf(car.getString("color")));
            if (car.getString("color").equals("null")){
                car_is_valid = false;
            }
            else if (car.getString("color").isEmpty()){
                car_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            car_is_valid = false;
        }
        try {
            Log.d("MSTOP registrationPlate", String.valueOf(car.getString("registration_plate")));
            if (car.getString("registration_plate").equals("null")){
                car_is_valid = false;
            }
            else if (car.getString("registration_plate").isEmpty()){
                car_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            car_is_valid = false;
        }
        try {
            Log.d("MSTOP model", String.valueOf(car.getString("model")));
            if (car.getString("model").equals("null")){
                car_is_valid = false;
            }
            else if (car.getString("model").isEmpty()){
                car_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            car_is_valid = false;
        }
        try {
            Log.d("MSTOP passenger_places", String.valueOf(car.getInt("passenger_places")));
            int places = car.getInt("passenger_places");
            // A car must offer between 1 and 6 passenger places
            if (places <= 0 || places > 6) {
                car_is_valid = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            car_is_valid = false;
        }

        Log.d("MSTOP Car is", String.valueOf(car_is_valid));

        return car_is_valid;
    }


    public void setAvailableSeats(Context context, int newValue){
        mAvailableSeats = newValue;
        // The icon is a square of tabs_icon_size pixels, transparent apart from the drawn number.
        int tab_icon_size = (int) context.getResources().getDimension(R.dimen.tabs_icon_size);
        Bitmap canvasBitmap = Bitmap.createBitmap(tab_icon_size, tab_icon_size, Bitmap.Config.ARGB_8888);

        Canvas imageCanvas = new Canvas(canvasBitmap);

        Paint imagePaint = new Paint();
        imagePaint.setTextAlign(Paint.Align.CENTER);
        imagePaint.setTextSize(context.getResources().getDimension(R.dimen.text_bigger));
        imagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // With CENTER alignment, x is the horizontal middle, and y is the text baseline. So with
        // size 48 the number is centered at x 24 and sits on the line y 24, above the middle. A
        // value of -1 would draw as "-1".
        imageCanvas.drawText(""+mAvailableSeats, tab_icon_size/2, tab_icon_size/2,imagePaint);
        mAvailableSeatsIcon = new BitmapDrawable(context.getResources(), canvasBitmap);
    }

    public boolean setStartAddress(LatLng address, MapsActivity activity) {
        return setStartAddress(address, activity, false);
    }

    public boolean setStartAddress(LatLng address, MapsActivity activity, boolean force) {
        User user = User.getInstance();
        // A null address skips the distance check and clears the start point.
        if(address != null) {
            LatLng user_position = user.getPosition();
            double distance = SphericalUtil.computeDistanceBetween(user_position, address);
            String constants = APIHelper.getData(activity, "constants");
            boolean start_point_enabled = false;
            // 300 m is used when no constants are stored or RADIUS_START_POINT can't be read.
            double start_point_radius = 300;
            if(constants != null) {
                JSONObject json = APIHelper.parseHash(constants);
                try {
                    // The radius is stored in km; for example, 0.5 gives 500 m.
                    start_point_radius = json.getDouble("RADIUS_START_POINT") * 1000; // km to m
                } catch (JSONException e) { e.printStackTrace(); }
                try {
                    // The constraint counts as on when the value is above 0.9, so 1 enables it and
                    // 0 disables it. It stays off if the key is missing.
                    start_point_enabled = (json.getDouble("START_POINT_CONSTRAINT_ENABLED") > 0.9 ? true : false);
                } catch (JSONException e) { e.printStackTrace(); }
            }
            // force skips the limit. For example, with the constraint on, a 500 m radius and the
            // point 620 m away, the user sees a toast, false is returned, and the start is left
            // unchanged.
            if (start_point_enabled && distance >= start_point_radius && !force) {
                Toast.makeText(activity, activity.getResources().getString(R.string.starting_point_too_far), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // The departure flag is placed from the new start, including when the start was set to
        // null.
        this.mJourneyManager.mStartAddress = address;
        this.mJourneyManager.setDepartureFlag(activity);
        return true;
    }

    public boolean setEndAddress(LatLng address, MapsActivity activity) {
        this.mJourneyManager.mEndAddress = address;
        // The arrival flag is placed only when the map exists, but the coordinate is stored in
        // every case and the result is always true.
        if (activity.getMap() != null) {
            this.mJourneyManager.setArrivalFlag(activity);
        }
        return true;
    }

    public void updateInfoJourneyDistTime(MapsActivity act, int duration, int distance){
        // The values are stored on the manager before the views are written.
        this.mJourneyManager.mDuration = duration;
        this.mJourneyManager.mDist = distance;
        TextView tv_dur = (TextView) act.findViewById(R.id.infos_journey_duration);
        // Seconds are rounded up to whole minutes: 125 s gives ceil(2.08) = 3.
        tv_dur.setText(String.format(act.getString(R.string.min), (int) Math.ceil(duration / 60.0)));
        TextView tv_dis = (TextView) act.findViewById(R.id.infos_journey_dist);
        // Under 1000 m the meters are shown as an integer, for example "850m". From 1000 up, 1234
        // m is passed as 1.234 to roundOneDecimalToString, with "km" appended.
        if(distance < 1000) {
            tv_dis.setText(distance + "m");
        } else {
            tv_dis.setText(FormatHelper.roundOneDecimalToString(distance / 1000.0) + "km");
        }
        LinearLayout line = (LinearLayout) act.findViewById(R.id.infos_journey);
        line.setVisibility(View.VISIBLE);
    }

    public void create_new_journey(MapsActivity activity) {
        // Returns the menu adapter to the previous state, whose handler's back then clears this
        // journey.
        activity.arrayAdapter.revertState();
    }

    public void askCancelJourney(final MapsActivity activity) {
        // The runnable runs only after the user confirms. It reads the manager's id at that
        // moment, hides the route display and reverts the state.
        JourneyHelper.ask_for_journey_cancelling(activity, new JSONAnswerThread() {
            public void run() {
                User.getInstance().mDisplayPath = false;
                JourneyHelper.cancel_journey(activity, ContextHandlerAddressable.this.mJourneyManager.id);
                activity.arrayAdapter.revertState();
            }
        });
    }

    public void askCancelRegularJourney(final MapsActivity activity) {
        // Same flow as askCancelJourney, but it cancels by the regular journey id and uses the
        // regular-journey confirmation text.
        JourneyHelper.ask_for_journey_cancelling(activity, R.string.cancel_regular_journey_confirm, new JSONAnswerThread() {
            public void run() {
                User.getInstance().mDisplayPath = false;
                JourneyHelper.cancel_regular_journey(activity, ContextHandlerAddressable.this.mJourneyManager.mRegularJourney.id);
                activity.arrayAdapter.revertState();
            }
        });
    }

    public void askCancelRegularJourneyWithInvits(final MapsActivity activity) {
        // Differs from askCancelRegularJourney only in the confirmation text, which warns about
        // existing invitations.
        JourneyHelper.ask_for_journey_cancelling(activity, R.string.cancel_regular_journey_with_invits_confirm, new JSONAnswerThread() {
            public void run() {
                User.getInstance().mDisplayPath = false;
                JourneyHelper.cancel_regular_journey(activity, ContextHandlerAddressable.this.mJourneyManager.mRegularJourney.id);
                activity.arrayAdapter.revertState();
            }
        });
    }
}
