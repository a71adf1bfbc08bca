/*
 * Runs the pedestrian side of a booked journey. Arrival clears the journey summary, then initView
 * shows the driver's marker and details card and starts a repeating timer. Every 15 seconds the
 * timer asks for driving directions from the driver to the stop point and walking directions from
 * the user to it, and refreshes the waiting box with both times. Four fields carry state between
 * ticks: last driver position, moving flag, near-stop flag and whether the driver-near popin was
 * shown. The popin flag is saved and restored through APIHelper, and back resets everything.
 */
package com.melnevex.melnevex;

import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextHandlerPedestrianNavigation extends ContextHandlerNavigation {

    /**
     * Reference point for movement detection; set from the first tick that has a result and not
     * moved afterwards, so it stays the driver's first seen position.
     */
    protected LatLng mLastDriverPosition;
    /**
     * Ensures the driver-near popin appears at most once per journey; persisted across
     * save/restore and cleared by back.
     */
    protected boolean mAlreadyDisplayedDriverNearPopin = false;
    /**
     * Latches to true once the driver is more than 10 m from mLastDriverPosition; only back resets
     * it.
     */
    protected boolean mDriverMoving = false;
    /**
     * Once true, the next timer tick cancels the timer and hides the waiting box.
     */
    protected boolean isNearStopPoint = false;

    public ContextHandlerPedestrianNavigation()
    {
    }

    /**
     * States shown before this one, in order from the pedestrian default screen to choosing a
     * journey.
     */
    public Collection<SubmenuAdapter.State> getBreadcrumb()
    {
        return Arrays.asList(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY,
                SubmenuAdapter.State.PEDESTRIAN_WAITING, SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY);
    }

    public void arrive(MapsActivity activity)
    {
        arrive(activity, false);
    }

    /**
     * Initialisation runs only on a forward arrival; on back the views and timer set up earlier
     * are left as they are.
     */
    public void arrive(MapsActivity activity, boolean from_back)
    {
        super.arrive(activity, from_back);

        // Placeholders "-" stand until a new journey fills distance and duration.
        if (!from_back) {
            activity.findViewById(R.id.choose_journey).setVisibility(View.GONE);
            TextView l_infos_journey_dist = (TextView)activity.findViewById(R.id.infos_journey_dist);
            l_infos_journey_dist.setText("-");
            TextView l_infos_journey_duration = (TextView)activity.findViewById(R.id.infos_journey_duration);
            l_infos_journey_duration.setText("-");
            activity.findViewById(R.id.infos_journey).setVisibility(View.GONE);

            initView(activity);
        }
    }

    /**
     * The bot driver marker is removed before saving; onRestoreInstanceState shows it again.
     */
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act)
    {
        super.onSaveInstanceState(savedInstanceState, act);

        removeBotDriverForPedestrian(act);

        // Stored as a string; onRestoreInstanceState parses it with Boolean.valueOf.
        APIHelper.saveData(act, "already_displayed_driver_near_popin", String.valueOf(mAlreadyDisplayedDriverNearPopin));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState, MapsActivity act)
    {
        // When restoring is false, the timer and driver marker are restarted here, before the
        // superclass restore runs.
        if (!restoring) {
            startWaitingTimeTimer(act);
            showBotDriverForPedestrian(act);
        }

        String already_displayed_driver_near_popin = APIHelper.getData(act, "already_displayed_driver_near_popin");
        // No stored value leaves the field as it was, false on a new handler.
        if (already_displayed_driver_near_popin != null) {
            mAlreadyDisplayedDriverNearPopin = Boolean.valueOf(already_displayed_driver_near_popin);
        }

        super.onRestoreInstanceState(savedInstanceState, act);
    }

    /**
     * The pedestrian path is drawn only after the superclass has finished its map-ready restore.
     */
    public void restore_after_map_ready(MapsActivity act)
    {
        super.restore_after_map_ready(act);

        getJourneyManagerPedestrian().generatePath(act);
    }

    public void initView(MapsActivity activity)
    {
        initView(activity, false);
    }

    /**
     * Everything after the superclass call needs a selected journey; an id of -1 means none, and
     * then nothing more is done.
     */
    public void initView(MapsActivity activity, boolean fromJourneyManager)
    {
        super.initView(activity, fromJourneyManager);

        if (mJourneyManager.id != -1) {

            // The path is regenerated only when the journey manager triggered the refresh; other
            // callers rely on restore_after_map_ready or an existing path.
            if (fromJourneyManager) {
                getJourneyManagerPedestrian().generatePath(activity);
            }
            showBotDriverForPedestrian(activity);
            display_driver_details(activity);

            startWaitingTimeTimer(activity);

            // The departure flag is removed because the stop point now marks where the pedestrian
            // is picked up.
            mJourneyManager.removeDepartureFlag();
        }
    }

    /**
     * Hides the navigation views, removes the driver marker and clears all per-journey fields plus
     * the stored popin flag, so a later journey starts with the popin allowed again.
     */
    public void back(MapsActivity activity, SubmenuAdapter.State previous_state)
    {
        activity.findViewById(R.id.navigation_stop_point_address).setVisibility(View.GONE);
        activity.findViewById(R.id.drop_address).setVisibility(View.GONE);
        activity.findViewById(R.id.waitingBox).setVisibility(View.GONE);
        activity.findViewById(R.id.driver_details).setVisibility(View.GONE);

        removeBotDriverForPedestrian(activity);

        mAlreadyDisplayedDriverNearPopin = false;
        mLastDriverPosition = null;
        mDriverMoving = false;
        isNearStopPoint = false;

        APIHelper.deleteData(activity, "already_displayed_driver_near_popin");

        super.back(activity, previous_state);
    }

    /**
     * Shows the rating popin with -1 as its id, then enables rating so display_driver_details
     * shows the rate button.
     */
    public void displayNotif(final MapsActivity activity)
    {
        mJourneyManager.displayPopinNotation(activity, -1);
        getJourneyManagerPedestrian().mCanRate = true;
    }

    /**
     * Records the pedestrian's rating and turns rating off, so the rate button is hidden on the
     * next display_driver_details.
     */
    @Override
    public void setNote(int id_invit, int value)
    {
        JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();

        journeyManagerPedestrian.mMyRate = value;
        journeyManagerPedestrian.mCanRate = false;
    }

    /**
     * Fills the driver card from the driver and car JSON. Each field sits in its own try block, so
     * a missing key hides or defaults only that row while the rest still shows.
     */
    public void display_driver_details(MapsActivity act)
    {
        act.findViewById(R.id.driver_details).setVisibility(View.VISIBLE);

        final JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();
        final JSONObject driver = journeyManagerPedestrian.getDriverJSON();
        final JSONObject car = journeyManagerPedestrian.getCarJSON();


        if(getJourneyManagerPedestrian() != null && getJourneyManagerPedestrian().mPathAndInvitJson != null)
            Log.d("MSTOP d",getJourneyManagerPedestrian().mPathAndInvitJson.toString());

        // The rate button follows mCanRate, set by displayNotif and cleared by setNote.
        if (journeyManagerPedestrian.mCanRate) {
            act.findViewById(R.id.driver_btn_to_rate).setVisibility(View.VISIBLE);
        } else {
            act.findViewById(R.id.driver_btn_to_rate).setVisibility(View.GONE);
        }

        try {
            String driver_photo = driver.getString("photo");
            // Android's org.json returns the text "null" for a JSON null, so both forms fall back
            // to a default picture.
            if (driver_photo == null || driver_photo.equals("null")) {
                int photoDefault = R.drawable.male;
                if (driver.has("gender")) {
                    try {
                        int gender = driver.getInt("gender");
                        // Gender code 2 selects the female default; any other value or a missing
                        // key keeps the male one.
                        if (gender == 2) {
                            photoDefault = R.drawable.female; /* femme */
                        }
                    } catch (JSONException e) {
                        // A non-integer gender only logs and keeps the male default.
                        e.printStackTrace();
                    }
                }
                ((ImageView) act.findViewById(R.id.driver_details_photo)).setImageResource(photoDefault);
            } else {
                ((ImageView) act.findViewById(R.id.driver_details_photo)).setImageBitmap(ImageHelper.stringToBitmap(driver_photo));
            }
        } catch (JSONException e) {
            // A missing photo key leaves the image view showing whatever it had before.
            e.printStackTrace();
        }


        try {
            String driver_full_name = driver.getString("full_name");
            ((TextView) act.findViewById(R.id.driver_details_full_name)).setText(driver_full_name);
        } catch (JSONException e) {
            e.printStackTrace();
            ((TextView) act.findViewById(R.id.driver_details_full_name)).setText(R.string.not_name);
        }

        LinearLayout linearLayoutRadio = (LinearLayout) act.findViewById(R.id.driver_details_radio);

        try {
            String favorite_radio = driver.getString("favorite_radio");
            // The first entry of R.array.radios counts as no choice, so that value hides the radio
            // row like a missing one.
            if ((favorite_radio == null) || favorite_radio.equals("null")
                    || act.getResources().getStringArray(R.array.radios)[0].equals(favorite_radio)) {
                linearLayoutRadio.setVisibility(View.GONE);
            } else {
                linearLayoutRadio.setVisibility(View.VISIBLE);
                ((TextView) act.findViewById(R.id.driver_favorite_radio_value)).setText(favorite_radio);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            linearLayoutRadio.setVisibility(View.GONE);
        }

        try {
            ImageView photo_community = ((ImageView) act.findViewById(R.id.driver_community_photo));
            TextView name_community = ((TextView) act.findViewById(R.id.driver_community_name));
            // Both community views start hidden and are shown only when data exists, so an empty
            // array leaves them hidden.
            photo_community.setVisibility(View.GONE);
            name_community.setVisibility(View.GONE);

            JSONArray jsonArray = driver.getJSONArray("common_communities");
            if (jsonArray.length() > 0) {
                // Only the first common community is displayed.
                JSONObject community = jsonArray.getJSONObject(0);

                if (!community.getString("photo").isEmpty() && !community.getString("photo").equals("null")) {
                    photo_community.setImageBitmap(ImageHelper.stringToBitmap(community.getString("photo")));
                    photo_community.setVisibility(View.VISIBLE);
                }

                if (community.has("small_name")) {
                    name_community.setText(community.getString("small_name"));
                    name_community.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            int rank = driver.getInt("rank");

            // Ranks 0 to 5 each map to a rating image; any other value leaves the current image
            // unchanged.
            switch (rank) {
                case 0:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_zero);
                    break;
                case 1:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_one);
                    break;
                case 2:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_two);
                    break;
                case 3:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_three);
                    break;
                case 4:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_four);
                    break;
                case 5:
                    ((ImageView) act.findViewById(R.id.driver_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_five);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout linearLayoutCarModel = (LinearLayout) act.findViewById(R.id.driver_details_car_model);
        LinearLayout linearLayoutCarColor = (LinearLayout) act.findViewById(R.id.driver_details_car_color);

        try {
            String car_model = car.getString("model");
            if (car_model == null || car_model.equals("null")) {
                linearLayoutCarModel.setVisibility(View.GONE);
            } else {
                linearLayoutCarModel.setVisibility(View.VISIBLE);
                ((TextView) act.findViewById(R.id.model_value)).setText(car_model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            linearLayoutCarModel.setVisibility(View.GONE);
        }
        try {
            String car_color = car.getString("color");
            if (car_color == null || car_color.equals("null")) {
                linearLayoutCarColor.setVisibility(View.GONE);
            } else {
                linearLayoutCarColor.setVisibility(View.VISIBLE);
                ((TextView) act.findViewById(R.id.color_value)).setText(car_color);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            linearLayoutCarColor.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the cancellation notice with the driver's name, which is null when the JSON has no
     * full_name, then steps the menu back one state if one exists.
     */
    public void cancelling_by_other(MapsActivity activity)
    {
        JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();

        String driver_full_name = null;
        try {
            driver_full_name = journeyManagerPedestrian.getDriverJSON().getString("full_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JourneyHelper.display_cancelled_journey(activity, driver_full_name, null);

        SubmenuAdapter.State previous_state = activity.arrayAdapter.getPreviousState();
        if (previous_state != null) {
            activity.arrayAdapter.revertState();
        }
    }

    /**
     * Does nothing while a timer exists, so repeated calls from initView and
     * onRestoreInstanceState start at most one timer.
     */
    public void startWaitingTimeTimer(final MapsActivity activity)
    {
        if (mTimer == null) {
            final JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();

            // The stop point address is fetched asynchronously, and the TextView is updated
            // through runOnUiThread because the callback may run off the UI thread.
            if (journeyManagerPedestrian.mStopPoint != null) {

                // display stop point address
                MapsHelper.getSimpleAddress(activity, journeyManagerPedestrian.mStopPoint.getPosition(), new JSONAnswerThread() {
                    @Override
                    public void run()
                    {
                        final JSONObject json = this.json_object;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                try {
                                    ((TextView) activity.findViewById(R.id.stop_point_address_text)).setText(json.getString("address"));
                                    activity.findViewById(R.id.navigation_stop_point_address).setVisibility(View.VISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                // Without a driver no timer is created, because both route requests start from the
                // driver's or the stop point's position.
                if (getJourneyManagerPedestrian().mDriver != null) {
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }
                    // First tick after 1 ms, then every 15000 ms at a fixed rate.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        private boolean prepared = false;

                        @Override
                        public synchronized void run()
                        {
                            // Looper.prepare throws if the thread already has a Looper, so the
                            // flag limits it to once and the catch absorbs a failure.
                            if (!prepared) {
                                try {
                                    Looper.prepare();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                prepared = true;
                            }
                            updatePedestrianWaitingTime(activity);
                        }

                    }, 1, 15000);
                }
            } else {
                cancelTimer();
            }
        }
    }

    /**
     * Called on the timer thread. Stops polling once the driver is gone or near the stop point,
     * and hides the waiting box on the UI thread.
     */
    private void updatePedestrianWaitingTime(final MapsActivity activity)
    {
        if (getJourneyManagerPedestrian().mDriver != null && !isNearStopPoint) {

            // request driver route
            requestDriverToStopPoint(activity);

            // request pedestrian route
            requestPedestrianToStopPoint(activity);

        } else {
            cancelTimer();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    activity.findViewById(R.id.waitingBox).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Driving route from the driver's current position to the stop point, passing through the
     * journey's earlier deviations as via points.
     */
    private void requestDriverToStopPoint(final MapsActivity activity)
    {
        final GetDirectionsTask requestDriver = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result)
            {
                // Results that arrive after the journey ended (id -1 or no manager) are dropped.
                if (result != null && mJourneyManager != null && mJourneyManager.id != -1) {
                    int driver_time = result.mTotalDuration;
                    double driver_distance = result.mTotalDistance;
                    // Seconds are rounded up to whole minutes: 540 s gives 9, 541 s gives 10.
                    int driver_time_minutes = (int) Math.ceil((double) driver_time / 60.0);

                    Calendar cDeparture = mJourneyManager.getRealDepartureDate();
                    JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();

                    // The driver's tolerance defaults to 60 minutes when mApproximation is -1 or
                    // lower, and the driver's departure defaults to now when unset.
                    int approDriver = 60;
                    Calendar cDriverDeparture = Calendar.getInstance();
                    Calendar
                            cNow = Calendar.getInstance();

                    if (journeyManagerPedestrian.mDriver.mDateDeparture != null) {
                        // Cloned so the subtraction below does not alter the driver's stored
                        // departure date.
                        cDriverDeparture = (Calendar)journeyManagerPedestrian.mDriver.mDateDeparture.clone();
                    }

                    if (journeyManagerPedestrian.mDriver.mApproximation > -1) {
                        approDriver = journeyManagerPedestrian.mDriver.mApproximation;
                    }

                    cDeparture.add(Calendar.MINUTE, -mJourneyManager.getRealApproximation());
                    cDriverDeparture.add(Calendar.MINUTE, -approDriver);
                    // Earliest moment either party's tolerance window opens. Example: journey
                    // departure 08:30 with tolerance 15 gives 08:15; driver departure 08:40 with
                    // default 60 gives 07:40; cFirstStart is 07:40.
                    Calendar cFirstStart;
                    if (cDeparture.before(cDriverDeparture)) {
                        cFirstStart = cDeparture;
                    } else {
                        cFirstStart = cDriverDeparture;
                    }

                    if (mLastDriverPosition == null) {
                        mLastDriverPosition = journeyManagerPedestrian.mDriver.getPosition();
                    }

                    if (MapsHelper.getDistanceBetween(mLastDriverPosition, journeyManagerPedestrian.mDriver.getPosition()) > 10.0) {
                        mDriverMoving = true;
                    }

                    // The popin needs all four conditions at once: under 10 minutes away, not
                    // shown yet, past cFirstStart and moving. With 9 minutes at 07:50 in the
                    // example above it shows, and at 10 minutes it does not.
                    if (driver_time_minutes < 10 && !mAlreadyDisplayedDriverNearPopin && cNow.after(cFirstStart) && mDriverMoving) {
                        ActivityHelper.display_popin(activity, R.layout.popin_driver_is_near, null);
                        mAlreadyDisplayedDriverNearPopin = true;
                    }

                    // Within 100 m after cFirstStart, the flag is set and the next tick stops the
                    // timer. Otherwise the driver's minutes are shown.
                    if (driver_distance < 100.0 && cNow.after(cFirstStart)) {
                        isNearStopPoint = true;
                    } else {
                        ((TextView) activity.findViewById(R.id.driver_time_remaining)).setText(String.format(activity.getString(R.string.min), driver_time_minutes));
                        activity.findViewById(R.id.waitingBox).setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        final JourneyManagerPedestrian journeyManagerPedestrian = getJourneyManagerPedestrian();
        requestDriver.mMap = activity.getMap();
        requestDriver.master = activity;
        requestDriver.mViasParam = journeyManagerPedestrian.mDeviationsBefore;
        requestDriver.mMode = GetDirectionsTask.TravelMode.DRIVING;
        requestDriver.execute(journeyManagerPedestrian.mDriver.getPosition(), journeyManagerPedestrian.mStopPoint.getPosition());
    }

    /**
     * Walking route from the user's current position to the stop point, for the pedestrian's own
     * remaining time.
     */
    private void requestPedestrianToStopPoint(final MapsActivity activity)
    {
        final GetDirectionsTask requestPedestrian = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result)
            {
                if (result != null) {
                    int pedestrian_time = 0;
                    // pedestrian_time is 0, so the result is the walk duration rounded up to
                    // minutes: 61 s shows 2.
                    int pedestrian_time_minutes = (int) Math.ceil((double) (pedestrian_time + result.mTotalDuration) / 60.0);

                    ((TextView) activity.findViewById(R.id.pedestrian_time_remaining)).setText(String.format(activity.getString(R.string.min), pedestrian_time_minutes));
                    // Once the driver is near the stop point, the pedestrian result no longer
                    // reopens the waiting box hidden by updatePedestrianWaitingTime.
                    if (!isNearStopPoint) {
                        activity.findViewById(R.id.waitingBox).setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        requestPedestrian.mMap = activity.getMap();
        requestPedestrian.master = activity;
        requestPedestrian.mMode = GetDirectionsTask.TravelMode.WALKING;
        requestPedestrian.execute(User.getInstance().getPosition(), getJourneyManagerPedestrian().mStopPoint.getPosition());
    }

}
