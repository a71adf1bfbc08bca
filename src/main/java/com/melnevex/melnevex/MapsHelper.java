/*
 * Static helpers that drive the map screen's bottom drawer, chat panels, address lookups and
 * markers for simulated and real drivers. The toggle methods share one container,
 * bottom_drawer_fullscreen. Showing a panel clears it, inflates that panel's own layout and slides
 * it up, so only one panel is shown at a time; drawer_overlay sits behind some panels. The static
 * flags messageMode, mJourneyManagerOpen and journeyComposerVisible are shared by all callers and
 * decide which toggles act; for example, the journey composer opens only while the journey manager
 * is closed. Address work runs through GetLatLngTask and GetAddressTask, whose results go into the
 * current ContextHandlerAddressable and the compose fields. Persistent lists, such as unread
 * discussion ids and stop points, are read and written as JSON strings through APIHelper.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;
import com.melnevex.melnevex.place.autocomplete.PlaceAutocompleteAdapter;
import com.melnevex.melnevex.services.LocationService;
import com.melnevex.melnevex.services.SyncService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class to interface the map and some views with the user
 */
public class MapsHelper {

    /**
     * Which chat view fills the bottom drawer: none, the discussion list, or the messages of one
     * discussion. It is held in messageMode and switched by toggleDiscussions and toggleMessage.
     */
    enum MessageMode {
        NO,
        DISCUSSIONS,
        MESSAGES
    }

    /**
     * Shared by every caller in the process. It falls back to NO only when the discussion list is
     * hidden while DISCUSSIONS is the active mode.
     */
    static public MessageMode messageMode = MessageMode.NO;

    /**
     * Returns the great-circle distance in whole metres, using the haversine formula on a sphere
     * of radius 6371 km. The int result is widened back to double. Example: two points on one
     * meridian 0.009 degrees of latitude apart give dLat ≈ 0.000157 rad and c ≈ 0.000157, so 6371
     * × c ≈ 1.00075 km, and 1001 is returned.
     */
    static public double getDistanceBetween(LatLng start, LatLng dest) {
        double radius = 6371;
        double lat1 = start.latitude;
        double lat2 = dest.latitude;
        double lon1 = start.longitude;
        double lon2 = dest.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // a is the haversine term sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2). It lies in
        // 0..1, and c = 2·asin(√a) is the central angle in radians.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = radius * c;
        double km = valueResult / 1;
        // The pattern "####" has no decimals and no grouping, so formatting rounds the metre value
        // to an integer string (half-even by default) that Integer.valueOf parses back. Half the
        // Earth's circumference, about 20,015 km, is far inside the int range.
        DecimalFormat newFormat = new DecimalFormat("####");
        double meter = valueResult * 1000;
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        return meterInDec;
    }

    /**
     * Mode of the map's centre marker button. changePointerButtonMaps stores the lower-cased name
     * as the tag of marker_center_rectangle, so VALID_FAV becomes the tag "valid_fav".
     */
    enum PointerMode {
        CLICK_GO,
        VALID_FIND_ON_MAP,
        VALID_FAV,
        VALID_VIA,
        VALID_STOP_POINT
    }

    /**
     * Rebuilds the activity's stop points from the JSON array saved under "stop_points"; nothing
     * happens when no data is stored. Each element needs lat, lng, name, address, comment and id.
     * An element missing any of these prints its stack trace and is skipped, and the loop moves on
     * to the next one.
     */
    static public void getStopPointsFromPhone(final MapsActivity activity) {
        String json =  APIHelper.getData(activity, "stop_points");
        if(json != null) {
            JSONArray stop_points = APIHelper.parseArray(json);
            for(int i = 0; i < stop_points.length(); i++) {
                // point_type is read in its own try, so an entry without it is still added, with 0
                // as its type.
                int reserved = 0;
                try {
                    reserved = stop_points.getJSONObject(i).getInt("point_type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The element is fetched again here; a failure at this point affects only this
                // entry.
                try {
                    JSONObject stop_point = stop_points.getJSONObject(i);
                    activity.addStopPoint(
                            stop_point.getDouble("lat"),
                            stop_point.getDouble("lng"),
                            stop_point.getString("name"),
                            stop_point.getString("address"),
                            stop_point.getString("comment"),
                            stop_point.getInt("id"),
                            reserved);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Action buttons that showUI can show or hide: accept, cancel, and the journey cancel button.
     */
    enum UI {
        ACCEPT,
        CANCEL,
        CANCEL_ADDRESS
    }

    /**
     * Maps the enum to a view id and sets that view VISIBLE or GONE; GONE also frees the view's
     * layout space.
     */
    public static void showUI(MapsActivity act, UI ui_part, boolean show) {
        int resource = -1;
        switch(ui_part) {
            case ACCEPT:
                resource = R.id.ui_accept;
                break;
            case CANCEL:
                resource = R.id.ui_cancel;
                break;
            case CANCEL_ADDRESS:
                resource = R.id.ui_cancel_journey;
                break;
        }
        // The -1 starting value and this check leave the screen untouched for any value that has
        // no case above.
        if(resource >= 0) {
            act.findViewById(resource).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Turns the map's compass and my-location button on or off, and does nothing until the map
     * exists. Showing the default UI also hides the accept and cancel buttons, because it passes
     * !visible. Hiding the default UI leaves those two buttons as they are.
     */
    public static void toggleDefaultUI(boolean visible, final MapsActivity act) {
        GoogleMap map = act.getMap();
        if(map != null) {
            if (visible) {
                showUI(act, UI.ACCEPT, !visible);
                showUI(act, UI.CANCEL, !visible);
            }
            UiSettings settings = map.getUiSettings();
            settings.setCompassEnabled(visible);
            settings.setMyLocationButtonEnabled(visible);
        }
    }

    /**
     * Turns off near-me exploring and clears its bot markers. The work is posted with
     * runOnUiThread, so it can be requested from a background thread. The change then lands on a
     * later pass of the UI loop, not before this method returns.
     */
    static public void removeNearMe(final MapsActivity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.mNearMeExplorer = false;
                if(activity.mBotNearMeManager != null) {
                    activity.mBotNearMeManager.clearItems();
                }
            }
        });
    }

    /**
     * True while the journey manager panel is open. toggleJourneyComposer does nothing while it is
     * set, and toggleDisplayJourneys sets and clears it.
     */
    static public boolean mJourneyManagerOpen = false;

    /**
     * The state the composer was last toggled to. toggleJourneyComposer animates only when the
     * requested state differs from this flag. Code that reopens the composer therefore first
     * resets it to false, or relies on toggleDisplayJourneys having done so.
     */
    static public boolean journeyComposerVisible = false;

    /**
     * Shows or hides the journey compose panel in the shared drawer and wires its two address
     * fields. Hiding slides the panel down and drops the activity's button references. Showing
     * inflates compose_journey and fills it from the current handler's journey manager. Once the
     * slide-up ends, it hooks up the approximation spinner and the time and colour buttons. The
     * whole call is skipped while the journey manager is open.
     */
    public static void toggleJourneyComposer(boolean visible, final MapsActivity activity) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!mJourneyManagerOpen) {
            if(!visible && journeyComposerVisible) {
                // The preview and confirm buttons belong to the layout that is about to leave, so
                // the activity's references to them are cleared.
                activity.preview_journey_btn  = null;
                activity.confirm_journey_btn = null;
                Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // The drawer goes GONE only when the slide-down ends, so it stays drawn
                        // during the animation.
                        full_page.setVisibility(View.GONE);
                    }
                });
                full_page.startAnimation(bottomDown);
            } else if (visible && !journeyComposerVisible) {
                // Inflated with the drawer as parent but not attached, so its layout params come
                // from the drawer. removeAllViews then replaces whatever panel was shown before.
                View child = activity.getLayoutInflater().inflate(R.layout.compose_journey, full_page, false);
                full_page.removeAllViews();
                full_page.addView(child);
                // The current handler is cast to ContextHandlerAddressable. A known departure or
                // arrival text goes into its field; otherwise the field shows a hint (current
                // position for the start, to-be-determined for the end).
                final ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler();
                if(ctx_handler.mJourneyManager.departure != null) {
                    ((DelayAutoCompleteTextView)child.findViewById(R.id.compose_place_autocomplete_from)).setText(ctx_handler.mJourneyManager.departure);
                } else {
                    ((DelayAutoCompleteTextView)child.findViewById(R.id.compose_place_autocomplete_from)).setHint(activity.getResources().getString(R.string.my_current_position));
                }
                if(ctx_handler.mJourneyManager.arrival != null) {
                    ((DelayAutoCompleteTextView)child.findViewById(R.id.compose_place_autocomplete_dest)).setText(ctx_handler.mJourneyManager.arrival);
                } else {
                    ((DelayAutoCompleteTextView)child.findViewById(R.id.compose_place_autocomplete_dest)).setHint(activity.getResources().getString(R.string.to_determine));
                }
                Spinner spinnerAppro = (Spinner)child.findViewById(R.id.spinner_approximation);
                // Selects the spinner row whose entry in values_approximation equals the stored
                // approximation, found with ActivityHelper.findKeyFromIntArray.
                spinnerAppro.setSelection(
                        ActivityHelper.findKeyFromIntArray(
                                activity.getResources().getIntArray(R.array.values_approximation),
                                ctx_handler.mJourneyManager.mApproximation)
                );
                // Buttons
                activity.preview_journey_btn = child.findViewById(R.id.preview_journey);
                activity.confirm_journey_btn = child.findViewById(R.id.confirm_journey);
                // The end-of-compose button starts hidden. Only when both a start and an end point
                // are set does the user's mode pick a button: pedestrians get confirm, drivers get
                // preview, and any other mode shows neither.
                activity.hide_end_compose_button();
                if(ctx_handler.mJourneyManager.mStartAddress != null && ctx_handler.mJourneyManager.mEndAddress != null) {
                    if(User.getInstance().getMode() == User.Mode.PEDESTRIAN) {
                        activity.findViewById(R.id.confirm_journey).setVisibility(View.VISIBLE);
                    } else if(User.getInstance().getMode() == User.Mode.DRIVER) {
                        activity.findViewById(R.id.preview_journey).setVisibility(View.VISIBLE);
                    }
                }
                Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
                bottomUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Here the handler is cast to ContextHandlerCompose, so the current
                        // context must be a compose context by the time the slide-up ends.
                        final ContextHandlerCompose ctx_handler = (ContextHandlerCompose) activity.arrayAdapter
                                .getCurrentContextHandler();
                        activity.display_end_compose_button();
                        ((Spinner) activity.findViewById(R.id.spinner_approximation)).setOnItemSelectedListener(
                                new Spinner.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view,
                                                               int position, long id) {
                                        ContextHandlerCompose ctx_handler = (ContextHandlerCompose) activity.arrayAdapter
                                                .getCurrentContextHandler();
                                        // Spinner row ids index values_approximation directly.
                                        // Picking the row with id 2 stores values_approximation[2]
                                        // as the journey's approximation, then updateApproximation
                                        // refreshes its display.
                                        ctx_handler.mJourneyManager.mApproximation = activity.getResources()
                                                .getIntArray(R.array.values_approximation)[(int)id];
                                        ctx_handler.updateApproximation(activity);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                }
                        );
                        // The time and colour controls are set up only after the panel has
                        // finished sliding up. A regular journey also switches the panel to its
                        // regular layout.
                        ctx_handler.initTimeBtn(activity);
                        ctx_handler.updateTimeBtn(activity);
                        ctx_handler.updateApproximation(activity);
                        ctx_handler.initColorBtn(activity);
                        if(ctx_handler.mJourneyManager.mRegularJourney.isRegular) {
                            ctx_handler.uiChangeToRegular(activity);
                        }
                    }
                });
                full_page.startAnimation(bottomUp);
                full_page.setVisibility(View.VISIBLE);
            }
            // Recorded at once, even while a hide animation is still running.
            journeyComposerVisible = visible;

            // The field wiring below runs on every call that gets past the guard, whether showing
            // or hiding, as long as the compose fields are found in the activity.
            final DelayAutoCompleteTextView place_autocomplete_from =
                    (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_from);
            final DelayAutoCompleteTextView place_autocomplete_dest =
                    (DelayAutoCompleteTextView) activity.findViewById(R.id.compose_place_autocomplete_dest);

            if(place_autocomplete_from != null) {
                // Each field gets a new PlaceAutocompleteAdapter backed by the activity's Google
                // API client, and its own progress bar as loading indicator.
                PlaceAutocompleteAdapter placeAutocompleteAdapterFrom = new PlaceAutocompleteAdapter(activity,
                        R.layout.item_place_autocomplete,
                        activity.mGoogleApiClient);
                place_autocomplete_from.setLoadingIndicator(
                        (ProgressBar) activity.findViewById(R.id.compose_place_autocomplete_from_loading));
                place_autocomplete_from.setAdapter(placeAutocompleteAdapterFrom);
                place_autocomplete_from.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an enabled field asks for the soft keyboard.
                        if (v.isEnabled()) {
                            InputMethodManager imm;
                            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(place_autocomplete_from, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                place_autocomplete_from.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a suggestion drops focus and toggles the keyboard. It does not
                        // geocode; that happens on the Done action below.
                        place_autocomplete_from.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
                place_autocomplete_from.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // On the keyboard's Done action, the typed text is geocoded as the start
                        // point and the result is shown in start_address_text. Other actions
                        // return false, so the system handles them.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            place_autocomplete_from.clearFocus();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            getLatLngForAddress(place_autocomplete_from.getText().toString(), activity,
                                    activity.getMap(), R.id.start_address_text,
                                    Endpoint.START, (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler());
                            handled = true;
                        }
                        return handled;
                    }
                });
                place_autocomplete_from.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    // Any edit clears the start point of a compose context, so changed text
                    // becomes a point again only after Done geocodes it. getAddressForLatLng sets
                    // this text before it sets the point, so this watcher does not clear the point
                    // that call is writing.
                    public void afterTextChanged(Editable s) {
                        if(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) {
                            ContextHandlerAddressable ctx_handler =
                                    (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler();
                            if(ctx_handler instanceof  ContextHandlerCompose) {
                                ctx_handler.setStartAddress(null, activity);
                            }
                        }
                    }
                });
            }

            // Same wiring for the destination field, which feeds Endpoint.END and
            // end_address_text.
            if(place_autocomplete_dest != null) {
                place_autocomplete_dest.setLoadingIndicator((ProgressBar) activity.findViewById(R.id.compose_place_autocomplete_dest_loading));
                PlaceAutocompleteAdapter placeAutocompleteAdapterDest = new PlaceAutocompleteAdapter(activity,
                        R.layout.item_place_autocomplete, activity.mGoogleApiClient);
                place_autocomplete_dest.setAdapter(placeAutocompleteAdapterDest);
                place_autocomplete_dest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isEnabled()) {
                            InputMethodManager imm;
                            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(place_autocomplete_dest, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
                place_autocomplete_dest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        place_autocomplete_dest.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                });
                place_autocomplete_dest.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            place_autocomplete_dest.clearFocus();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            getLatLngForAddress(place_autocomplete_dest.getText().toString(), activity,
                                    activity.getMap(), R.id.end_address_text,
                                    Endpoint.END, (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler());
                            handled = true;
                        }
                        return handled;
                    }
                });
                place_autocomplete_dest.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    // Editing the destination clears the end point of a compose context in the
                    // same way.
                    public void afterTextChanged(Editable s) {
                        if(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) {
                            ContextHandlerAddressable ctx_handler =
                                    (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler();
                            if(ctx_handler instanceof  ContextHandlerCompose) {
                                ctx_handler.setEndAddress(null, activity);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Same as the full overload, with no journeys array.
     */
    public static void toggleDisplayJourneys(boolean visible, final MapsActivity activity, boolean animate) {
        toggleDisplayJourneys(visible, activity, animate, null);
    }

    /**
     * Shows or hides the journey manager panel. Hiding slides the drawer down if asked, hides the
     * overlay, and clears mJourneyManagerOpen at once. Showing closes fast favourites, reverts the
     * current context and inflates journey_manager with the overlay behind it. It also marks the
     * manager open, the composer closed and favourite creation off.
     */
    public static void toggleDisplayJourneys(boolean visible, final MapsActivity activity, boolean animate, final JSONArray jsonArray) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!visible) {
            if(animate) {
                Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        full_page.setVisibility(View.GONE);
                        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                        overlay.setVisibility(View.GONE);
                        // When a compose context is current, the composer comes back after the
                        // manager closes. This works because mJourneyManagerOpen is already false
                        // by the time the animation ends, and opening the manager set
                        // journeyComposerVisible to false.
                        if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerCompose)
                            MapsHelper.toggleJourneyComposer(true, activity);
                    }
                });
                full_page.startAnimation(bottomDown);
            } else {
                full_page.setVisibility(View.GONE);
                LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                overlay.setVisibility(View.GONE);
            }
            mJourneyManagerOpen = false;
        } else { // visible
            // Fast favourites are dismissed first, because both panels use the same drawer.
            MapsHelper.toggleFastFavorites(false, activity);
            activity.arrayAdapter.getCurrentContextHandler().force_reverse(activity);
            //Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            overlay.setVisibility(View.VISIBLE);
            full_page.removeAllViews();
            View child = activity.getLayoutInflater().inflate(R.layout.journey_manager, null);
            full_page.addView(child);
            //Animations and opening
            if (animate) {
                Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
                bottomUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // Zeroing the margins as the slide starts lets the panel fill the drawer's
                        // parent; the other panels do the same.
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                        p.setMargins(0, 0, 0, 0);
                        full_page.setLayoutParams(p);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // The journey list is filled only when the slide-up ends, from jsonArray
                        // (null through the short overload). With animate false, this call is not
                        // made here.
                        activity.displayJourneyManagerView(jsonArray);
                    }
                });
                full_page.startAnimation(bottomUp);

            } else {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                full_page.setLayoutParams(p);
            }
            full_page.setVisibility(View.VISIBLE);
            mJourneyManagerOpen = true;
            journeyComposerVisible = false;
            activity.createFavoriteMode = false;
        }
    }

    /**
     * Same as the full overload, with cancel false.
     */
    public static void toggleCreateStopPoint(boolean visible, final MapsActivity activity, boolean animate) {
        toggleCreateStopPoint(visible, activity, animate, false);
    }

    /**
     * Shows or hides the stop point creation form. Showing first reverts any context that is not
     * stop point creation. It then restores a saved draft once and finally switches the submenu to
     * PEDESTRIAN_CREATE_STOPPOINT, unless it is already there.
     */
    public static void toggleCreateStopPoint(boolean visible, final MapsActivity activity, boolean animate, boolean cancel) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!visible) {
            if(animate) {
                Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
                bottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        full_page.setVisibility(View.GONE);
                        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                        overlay.setVisibility(View.GONE);
                    }
                });
                full_page.startAnimation(bottomDown);
            } else {
                full_page.setVisibility(View.GONE);
                LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                overlay.setVisibility(View.GONE);
            }
            // The four saved draft values are deleted on every hide, cancelled or not. Only a
            // cancel also reverts the submenu state.
            APIHelper.deleteData(activity, "stop_point_name");
            APIHelper.deleteData(activity, "stop_point_address");
            APIHelper.deleteData(activity, "stop_point_comment");
            APIHelper.deleteData(activity, "stop_point_photo");

            if(cancel) {
                activity.arrayAdapter.revertState();
            }
        } else { // visible
            if(!(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerCreateStopPoint)) {
                activity.arrayAdapter.revertState();
            }
            toggleFastFavorites(false, activity);
            //Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            overlay.setVisibility(View.VISIBLE);
            full_page.removeAllViews();
            View child = activity.getLayoutInflater().inflate(R.layout.create_stop_point, null);
            full_page.addView(child);

            // A draft saved under current_stoppoint refills name, address and comment, then is
            // deleted so it is restored only once. If a key is missing, the fields filled before
            // it keep their text.
            String save = APIHelper.getData(activity, "current_stoppoint");
            if(save != null) {
                JSONObject save_json = APIHelper.parseHash(save);
                try {
                    ((EditText) child.findViewById(R.id.stop_point_name)).setText(save_json.getString("name"));
                    ((EditText) child.findViewById(R.id.stop_point_address)).setText(save_json.getString("address"));
                    ((EditText) child.findViewById(R.id.stop_point_comment)).setText(save_json.getString("comment"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                APIHelper.deleteData(activity, "current_stoppoint");
            }

            //Animations and opening
            if (animate) {
                Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
                bottomUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                        p.setMargins(0, 0, 0, 0);
                        full_page.setLayoutParams(p);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {

                    }
                });
                full_page.startAnimation(bottomUp);

            } else {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                full_page.setLayoutParams(p);
            }
            full_page.setVisibility(View.VISIBLE);
            // Checked again after the layout is built; the context is switched only if it is still
            // not stop point creation.
            if(!(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerCreateStopPoint)) {
                activity.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT);
            }
        }
    }

    /**
     * Shows a stop point's name, address and comment in the drawer, or hides them. While shown,
     * the drawer background is transparent, the overlay is hidden and the fast_journey button is
     * gone. Hiding restores the white background and fast_journey once the slide-down ends.
     */
    public static void toggleViewMelneVex(boolean visible, final MapsActivity activity, StopPoint stopPoint) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!visible) {
            Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    full_page.setBackgroundResource(R.color.white);
                    full_page.setVisibility(View.GONE);
                    activity.findViewById(R.id.fast_journey).setVisibility(View.VISIBLE);
                    LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                    overlay.setVisibility(View.GONE);
                }
            });
            full_page.startAnimation(bottomDown);
        } else {
            //Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            overlay.setVisibility(View.GONE);
            full_page.removeAllViews();
            View child = activity.getLayoutInflater().inflate(R.layout.view_stop_point, null);
            full_page.addView(child);

            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                    p.setMargins(0, 0, 0, 0);
                    full_page.setLayoutParams(p);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            full_page.startAnimation(bottomUp);
            full_page.setBackgroundResource(R.color.transparent);
            full_page.setVisibility(View.VISIBLE);
            // Runs after addView, so the inflated fields can be found through the activity.
            showStopPointInfo(activity, stopPoint);
            activity.findViewById(R.id.fast_journey).setVisibility(View.GONE);
        }
    }

    /**
     * Opens or closes the discussion list in the drawer. Opening reverts a MapsActivity's current
     * context, shows the overlay and picks the empty-list text by login state. It then sets
     * messageMode to DISCUSSIONS and loads the list. Closing resets messageMode only if it was
     * DISCUSSIONS.
     */
    public static void toggleDiscussions(boolean visible, final SidemenuActivity activity) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!visible) {
            Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            if(messageMode == MessageMode.DISCUSSIONS) {
                messageMode = MessageMode.NO;
            }
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    full_page.setVisibility(View.GONE);
                    LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                    overlay.setVisibility(View.GONE);
                    // MapsActivity is handled here as a SidemenuActivity. In a compose context,
                    // journeyComposerVisible is cleared first so the composer toggle sees a change
                    // and slides the composer back in.
                    if (activity instanceof MapsActivity
                            && ((MapsActivity) activity).arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerCompose) {
                        journeyComposerVisible = false;
                        MapsHelper.toggleJourneyComposer(true, (MapsActivity) activity);
                    }
                }
            });
            full_page.startAnimation(bottomDown);
        } else {
            if(activity instanceof MapsActivity) {
                ((MapsActivity) activity).arrayAdapter.getCurrentContextHandler().force_reverse((MapsActivity) activity);
            }
            // Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            overlay.setVisibility(View.VISIBLE);
            full_page.removeAllViews();
            View child = activity.getLayoutInflater().inflate(R.layout.activity_chat_list, full_page, false);
            if(!User.getInstance().logged()) {
                ((TextView)child.findViewById(R.id.empty_discussions)).setText(R.string.not_logged);
            } else {
                ((TextView)child.findViewById(R.id.empty_discussions)).setText(R.string.not_messages);
            }
            full_page.addView(child);

            // The list content fades in with its own animation while the drawer slides up.
            child.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_show_result));
            messageMode = MessageMode.DISCUSSIONS;

            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                    p.setMargins(0, 0, 0, 0);
                    full_page.setLayoutParams(p);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            full_page.startAnimation(bottomUp);
            full_page.setVisibility(View.VISIBLE);
            loadDiscussions(activity);
        }
    }

    /**
     * Fetches the discussions and fills chat_list. Before the request, a stored user_id shows the
     * loading bar; otherwise the empty text is shown. The answer's json_array feeds a
     * ChatListAdapter. Tapping a row opens that discussion by its id, and the empty text follows
     * whether the array has entries.
     */
    public static void loadDiscussions(final SidemenuActivity activity) {
        if(APIHelper.getData(activity, "user_id") != null) {
            ((ProgressBar)activity.findViewById(R.id.loading_discussions)).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.empty_discussions).setVisibility(View.VISIBLE);
        }

        APIReader.get_discussions(activity, new JSONAnswerThread() {
            @Override
            public void run() {
                ((ProgressBar)activity.findViewById(R.id.loading_discussions)).setVisibility(View.GONE);
                final JSONArray json = json_array;
                final ListView lvChat = (ListView) activity.findViewById(R.id.chat_list);
                lvChat.setAdapter(new ChatListAdapter(activity, json));
                lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // then you will get the selected item in the listview
                        JSONObject itemAtPosition = (JSONObject) lvChat.getItemAtPosition(position);
                        try {
                            // A row without an integer id prints the error and opens nothing.
                            toggleMessage(true, itemAtPosition.getInt("id"), activity);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                lvChat.invalidate();
                if(json.length() == 0) {
                    activity.findViewById(R.id.empty_discussions).setVisibility(View.VISIBLE);
                } else {
                    activity.findViewById(R.id.empty_discussions).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks the id up in the unread discussion list stored under discussions_not_read.
     */
    static public boolean hasID(Activity activity, int id) {
        JSONArray discussion_not_read = APIHelper.parseArray(APIHelper.getData(activity, "discussions_not_read"));
        return hasID(id, discussion_not_read);
    }

    /**
     * A linear scan that keeps going after a match; entries that are not integers are skipped.
     * Example: id 5 in [3, 5, 7] gives true, and id 4 gives false.
     */
    static public boolean hasID(int id, JSONArray j) {
        boolean exist = false;
        for(int i = 0; i < j.length(); i++) {
            try {
                if(j.getInt(i) == id) {
                    exist = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return exist;
    }

    /**
     * Refreshes the badge with the current count of unread discussions.
     */
    static public void updateNbNotifMsg(Activity activity) {
        updateNbNotifMsg(activity, getNbDiscussionNotRead(activity));
    }

    /**
     * The badge is visible only in a SidemenuActivity with a logged-in user and nb above 0. Every
     * other case writes 0 and hides it. Example: nb 3 shows "3"; nb 0, or a logged-out user, hides
     * the badge.
     */
    static public void updateNbNotifMsg(Activity activity, int nb) {
        TextView nbNotRead = (TextView) activity.findViewById(R.id.tchat_nb_not_read);
        if(activity instanceof SidemenuActivity && User.getInstance().logged()) {
            if(nb > 0) {
                nbNotRead.setVisibility(View.VISIBLE);
                nbNotRead.setText(String.valueOf(nb));
            } else {
                nbNotRead.setText(String.valueOf(0));
                nbNotRead.setVisibility(View.GONE);
            }
        } else {
            nbNotRead.setText(String.valueOf(0));
            nbNotRead.setVisibility(View.GONE);
        }
    }

    static public void addDiscussionNotRead(Activity activity, int id) {
    // Add the discussion ID to the not-read list unless it is already there
        JSONArray discussion_not_read = APIHelper.parseArray(APIHelper.getData(activity, "discussions_not_read"));
        // Ids already present, and -1, are not added, and the list is saved back either way.
        // Example: stored [3, 5] plus 5 stays [3, 5]; plus 7 it becomes [3, 5, 7], and
        // getNbDiscussionNotRead then returns 3.
        if(!hasID(id, discussion_not_read) && id != -1)
            discussion_not_read.put(id);
        APIHelper.saveData(activity, "discussions_not_read", discussion_not_read.toString());
    }

    /**
     * The badge count is the stored array's length, so it relies on addDiscussionNotRead keeping
     * ids unique.
     */
    static public int getNbDiscussionNotRead(Activity activity) {
        JSONArray discussion_not_read = APIHelper.parseArray(APIHelper.getData(activity, "discussions_not_read"));
        return discussion_not_read.length();
    }

    static public void removeDiscussionNotRead(Activity activity, int id) {
    // Remove a discussion ID from the discussion_not_read
        JSONArray discussion_not_read = APIHelper.parseArray(APIHelper.getData(activity, "discussions_not_read"));
        // Rebuilds the list without every occurrence of id; entries that are not integers are
        // dropped too. Example: [3, 5, 7] with id 5 is saved as [3, 7].
        JSONArray jsonArray = new JSONArray();
        for(int i = 0; i < discussion_not_read.length(); i++) {
            try {
                if(discussion_not_read.getInt(i) != id) {
                    jsonArray.put(discussion_not_read.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        APIHelper.saveData(activity, "discussions_not_read", jsonArray.toString());
    }

    /**
     * Opens one discussion's messages in the drawer, or closes them. Closing sets messageMode back
     * to DISCUSSIONS, the list that lies underneath. Opening sets MESSAGES and loads the messages
     * of discussion_id. Both slides are shortened to 250 ms.
     */
    public static void toggleMessage(boolean visible, final int discussion_id, final SidemenuActivity activity) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if(!visible) {
            messageMode = MessageMode.DISCUSSIONS;
            Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            bottomDown.setDuration(250);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    full_page.setVisibility(View.GONE);
                    LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                    overlay.setVisibility(View.GONE);
                }
            });
            full_page.startAnimation(bottomDown);
        } else {
            // Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            overlay.setVisibility(View.VISIBLE);
            full_page.removeAllViews();
            final View child = activity.getLayoutInflater().inflate(R.layout.activity_chat_detail, full_page, false);
            ((EditText)child.findViewById(R.id.tchat_new_msg)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The send icon is dimmed to half opacity while the message box is empty, and
                    // becomes fully opaque once it has text.
                    if(s.length() == 0) {
                        ((ImageView)child.findViewById(R.id.tchat_img_send)).setAlpha(0.5f);
                    } else {
                        ((ImageView)child.findViewById(R.id.tchat_img_send)).setAlpha(1f);
                    }
                }
            });
            full_page.addView(child);
            messageMode = MessageMode.MESSAGES;

            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            bottomUp.setDuration(250);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                    p.setMargins(0, 0, 0, 0);
                    full_page.setLayoutParams(p);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            full_page.startAnimation(bottomUp);
            full_page.setVisibility(View.VISIBLE);
            loadMessages(activity, discussion_id);
        }
    }

    /**
     * Loads one discussion's messages into chat_list. Handling the answer first marks the
     * discussion read and refreshes the badge, then builds the list. A missing messages array
     * counts as empty. An empty list gets one local entry inviting the user to start a
     * conversation with the answer's full_name.
     */
    public static void loadMessages(final SidemenuActivity activity, final int discussion_id) {
        ((ProgressBar)activity.findViewById(R.id.loading_messages)).setVisibility(View.VISIBLE);
        APIReader.get_messages(activity, discussion_id, new JSONAnswerThread() {
            @Override
            public void run() {
                ((ProgressBar)activity.findViewById(R.id.loading_messages)).setVisibility(View.GONE);
                JSONObject json = json_object;
                JSONArray jsonMessages = new JSONArray();
                MapsHelper.removeDiscussionNotRead(activity, discussion_id);
                MapsHelper.updateNbNotifMsg(activity, MapsHelper.getNbDiscussionNotRead(activity));
                try {
                    jsonMessages = json.getJSONArray("messages");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<JSONObject> list = new ArrayList<>();
                Log.d("MSTOP messagesCount", String.valueOf(jsonMessages.length()));
                if(jsonMessages.length() == 0) {
                    JSONObject jsonAuto = new JSONObject();
                    try {
                        jsonAuto.put("content",
                                String.format(activity.getString(R.string.start_conversation_with),
                                        json.getString("full_name")));
                        list.add(jsonAuto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each message element is turned into its own JSONObject through its string form.
                for(int i = 0; i < jsonMessages.length(); i++) {
                    try {
                        list.add(APIHelper.parseHash(jsonMessages.getString(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // messages is removed so the object handed to the adapter carries only the
                // discussion's other fields.
                json.remove("messages");
                ListView mListView = (ListView) activity.findViewById(R.id.chat_list);
                mListView.setAdapter(new MessageListAdapter(activity, list, json));
            }
        });
    }

    /**
     * Needs the view_stop_point layout attached to the activity, because its fields are looked up
     * through the activity.
     */
    private static void showStopPointInfo(MapsActivity activity, StopPoint stopPoint) {
        ((TextView)activity.findViewById(R.id.stop_point_name)).setText(stopPoint.getmName());
        ((TextView)activity.findViewById(R.id.stop_point_address)).setText(stopPoint.getmAddress());
        ((TextView)activity.findViewById(R.id.stop_point_comment)).setText(stopPoint.getmComment());
    }

    /**
     * Replaces the drawer content with the favourite form, without animation, hides the overlay
     * and turns createFavoriteMode on. A favourite saved under current_favorite fills in name,
     * address and id once, then is deleted. Without one, the id label stays empty.
     */
    public static void create_favorite(final MapsActivity activity) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
        overlay.setVisibility(View.GONE);
        full_page.removeAllViews();
        View child = activity.getLayoutInflater().inflate(R.layout.activity_create_favorite, null);
        ((TextView) child.findViewById(R.id.identifier)).setText("");
        full_page.addView(child);

        if(APIHelper.getData(activity, "current_favorite") != null) {
            JSONObject fav = APIHelper.parseHash(APIHelper.getData(activity, "current_favorite"));
            try {
                ((EditText) full_page.findViewById(R.id.favorite_name)).setText(fav.getString("name"));
                ((EditText) full_page.findViewById(R.id.favorite_address)).setText(fav.getString("address"));
                ((TextView) full_page.findViewById(R.id.identifier)).setText(fav.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            APIHelper.deleteData(activity, "current_favorite");
        }
        full_page.setVisibility(View.VISIBLE);
        activity.createFavoriteMode = true;
    }

    /**
     * Removes the favourite from the visible list and from local history first, then asks the
     * server to delete it. The callback is empty, so the screen neither waits for the answer nor
     * reacts to it.
     */
    public static void delete_favorite(final MapsActivity activity, final Location item) {
        ListView list = (ListView) activity.findViewById(R.id.fav_histo_list);
        ((HistoryFavoritesAdapter) list.getAdapter()).remove(item);
        ((HistoryFavoritesAdapter) list.getAdapter()).notifyDataSetChanged();
        activity.removeLocalHistory(item);
        APIReader.delete_favorite(item, activity, new JSONAnswerThread() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * Reverse-geocodes the favourite's coordinates, then on the UI thread opens the favourite form
     * filled with that address, the stored name and the id. If no address comes back, the callback
     * is not started and no form appears.
     */
    public static void edit_favorite(final MapsActivity activity, final Location item) {
        getSimpleAddress(activity, item.getCoords(), new JSONAnswerThread() {
            @Override
            public void run() {
                final JSONObject json = json_object;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
                        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                        overlay.setVisibility(View.GONE);
                        full_page.removeAllViews();
                        View child = activity.getLayoutInflater().inflate(R.layout.activity_create_favorite, full_page, false);
                        // A missing address key leaves the address field empty, but name and id
                        // are still filled.
                        try {
                            ((EditText) child.findViewById(R.id.favorite_address)).setText(json.getString("address"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ((EditText) child.findViewById(R.id.favorite_name)).setText(item.getName());
                        ((TextView) child.findViewById(R.id.identifier)).setText("" + item.getId());
                        full_page.addView(child);
                        full_page.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Returns from the favourite form to the fast favourites list without animation. The centre
     * button goes back to CLICK_GO, the list is rebuilt with favourites only, the margins are
     * zeroed and the drawer is shown. fast_journey stays hidden in an addressable context unless a
     * favourite is being created.
     */
    public static void close_favorite(final MapsActivity activity) {
        changePointerButtonMaps(activity, PointerMode.CLICK_GO, R.string.marker_button_go);
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
        overlay.setVisibility(View.GONE);
        full_page.removeAllViews();
        View child = activity.getLayoutInflater().inflate(R.layout.fast_favorite, null);
        full_page.addView(child);
        populateHistory(activity, full_page, true);
        ListView list = (ListView) activity.findViewById(R.id.fav_histo_list);
        ((HistoryFavoritesAdapter) list.getAdapter()).notifyDataSetChanged();
        list.invalidate();
        list.postInvalidate();
        list.requestLayout();

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
        p.setMargins(0, 0, 0, 0);
        full_page.setLayoutParams(p);
        activity.toggle_favorites(null);
        full_page.setVisibility(View.VISIBLE);
        if(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable
                && !activity.createFavoriteMode) {
            activity.findViewById(R.id.fast_journey).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.fast_journey).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Slides the fast favourites list in or out and records this in mOpenedDrawer (1 open, 0
     * closed). Opening reverts the current context and rebuilds the list from history; when the
     * slide starts, it zeroes the margins and calls toggle_favorites. Closing restores the white
     * background, hides the overlay and sets fast_journey the same way close_favorite does.
     */
    public static void toggleFastFavorites(boolean visible, final MapsActivity activity) {
        final LinearLayout full_page = (LinearLayout) activity.findViewById(R.id.bottom_drawer_fullscreen);
        if (!visible) {
            Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
            bottomDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    full_page.setBackgroundResource(R.color.white);
                    full_page.setVisibility(View.GONE);
                    if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable
                            && !activity.createFavoriteMode) {
                        activity.findViewById(R.id.fast_journey).setVisibility(View.GONE);
                    } else {
                        activity.findViewById(R.id.fast_journey).setVisibility(View.VISIBLE);
                    }
                    LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
                    overlay.setVisibility(View.GONE);
                }
            });
            full_page.startAnimation(bottomDown);
            // Set at once, while the drawer is still sliding down.
            activity.mOpenedDrawer = 0;
        } else {
            activity.arrayAdapter.getCurrentContextHandler().force_reverse(activity);
            //Initialize Layout
            LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.drawer_overlay);
            // Unlike the journey panels, favourites are shown without the overlay behind them.
            overlay.setVisibility(View.GONE);
            full_page.removeAllViews();
            View child = activity.getLayoutInflater().inflate(R.layout.fast_favorite, null);
            full_page.addView(child);
            populateHistory(activity, full_page, true);
            ListView list = (ListView) activity.findViewById(R.id.fav_histo_list);
            ((HistoryFavoritesAdapter) list.getAdapter()).notifyDataSetChanged();
            list.invalidate();
            list.postInvalidate();
            list.requestLayout();
            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) full_page.getLayoutParams();
                    p.setMargins(0, 0, 0, 0);
                    full_page.setLayoutParams(p);
                    activity.toggle_favorites(null);
                }
                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {

                }
            });
            full_page.startAnimation(bottomUp);
            full_page.setVisibility(View.VISIBLE);
            activity.mOpenedDrawer = 1;
        }
    }

    /**
     * Rebuilds the history list from User.getHistory into fav_histo_list under parent. Each entry
     * needs name, lat, lng, id and is_favorite; an entry missing any of these is skipped, even
     * when onlyFavorites is false. With onlyFavorites, only entries flagged as favourites are
     * kept.
     */
    static public void populateHistory(SidemenuActivity activity, View parent, boolean onlyFavorites) {
        User u = User.getInstance();
        JSONArray history = u.getHistory(activity);
        ArrayList<Location> locations = new ArrayList<>();
        for(int i = 0; i < history.length(); i++) {
            try {
                JSONObject entry = history.getJSONObject(i);
                Location n = new Location(entry.getString("name"), new LatLng(entry.getDouble("lat"), entry.getDouble("lng")),
                        entry.getInt("id"));
                if (entry.getBoolean("is_favorite"))
                    n.setIsFavorite(true);
                if (!onlyFavorites || n.isFavorite()) {
                    locations.add(n);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HistoryFavoritesAdapter adapter;
        ListView list = (ListView) parent.findViewById(R.id.fav_histo_list);
        // The adapter also handles row clicks. It is created once per list, and that listener is
        // attached only then; later calls reuse it and replace its mode, activity and items.
        if (list.getAdapter() == null) {
            list.setAdapter(new HistoryFavoritesAdapter(activity, R.layout.address_item, locations));
            adapter = (HistoryFavoritesAdapter) list.getAdapter();
            list.setOnItemClickListener(adapter);
        } else {
            adapter = (HistoryFavoritesAdapter) list.getAdapter();
        }
        if (onlyFavorites) {
            adapter.mode = "favorites";
        } else {
            adapter.mode = "history";
        }
        adapter.activity = activity;
        // clear followed by addAll replaces the rows. Callers still call notifyDataSetChanged
        // afterwards.
        adapter.clear();
        adapter.addAll(locations);
    }

    /**
     * Animates the camera to point while keeping the current zoom.
     */
    public static void centerOn(LatLng point, GoogleMap map) {
        CameraPosition.Builder builder = CameraPosition.builder().zoom(map.getCameraPosition().zoom).target(point);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    /**
     * Which end of a journey an address lookup fills.
     */
    enum Endpoint {
        START,
        END
    }

    /**
     * Reverse-geocodes point with a GetAddressTask. In onPostExecute it writes the address into
     * the textview_id view, if that view exists. With a handler, it also updates the start or end
     * compose field, the journey manager's text and point, and the handler's endpoint. A callback,
     * if given, is then run directly on the same thread.
     */
    public static void getAddressForLatLng(final LatLng point, final MapsActivity act, GoogleMap map,
                                                                          final int textview_id,
                                           final Endpoint end_point,
                                                                    final ContextHandlerAddressable ctx_handler,
                                                                    final JSONAnswerThread callback) {
        GetAddressTask task = new GetAddressTask() {
            @Override
            protected void onPostExecute(String result) {
                TextView textView = (TextView)act.findViewById(textview_id);
                if(textView != null)
                    textView.setText(result);
                if(ctx_handler != null) {
                    if(end_point == Endpoint.START) {
                        try {
                            // The field text is set before the point because the field's
                            // TextWatcher clears the start point on each edit; the reverse order
                            // would undo the point just set. A NullPointerException in this branch
                            // is swallowed and skips the rest of it.
                            DelayAutoCompleteTextView editText = (DelayAutoCompleteTextView) act.findViewById(R.id.compose_place_autocomplete_from);
                            if (editText != null)
                                editText.setText(result);
                            ctx_handler.mJourneyManager.departure = result;
                            ctx_handler.mJourneyManager.mStartAddress = point;
                            ctx_handler.setStartAddress(point, act);
                        } catch(NullPointerException e) {}
                    } else if(end_point == Endpoint.END) {
                        try {
                            DelayAutoCompleteTextView editText = (DelayAutoCompleteTextView) act.findViewById(R.id.compose_place_autocomplete_dest);
                            if (editText != null)
                                editText.setText(result);
                            ctx_handler.mJourneyManager.arrival = result;
                            ctx_handler.mJourneyManager.mEndAddress = point;
                            ctx_handler.setEndAddress(point, act);
                        } catch(NullPointerException e) {}
                    }
                }
                if(callback != null)
                    callback.run();
            }
        };
        task.mMap = map;
        task.master = act;
        task.execute(point);
    }

    /**
     * Geocodes an address and hands {"lat", "lng"} to callback through setJSONObject, then
     * start(). With no result, the callback is never started.
     */
    public static void getSimpleLatLng(String address, final JSONAnswerThread callback) {
        GetLatLngTask task = new GetLatLngTask() {
            @Override
            protected void onPostExecute(LatLng result) {
                if (result != null) {
                    JSONObject point = new JSONObject();
                    try {
                        point.put("lat", result.latitude);
                        point.put("lng", result.longitude);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.setJSONObject(point);
                    callback.start();
                }
            }
        };
        task.execute(address);
    }

    /**
     * Reverse-geocodes coords and passes {"address": result} to callback through setJSONObject
     * before start(); a null result leaves the callback unstarted. The callback is started rather
     * than run, and edit_favorite posts its view work through runOnUiThread.
     */
    public static void getSimpleAddress(final MapsActivity act, LatLng coords, final JSONAnswerThread callback) {
        GetAddressTask task = new GetAddressTask() {
            @Override
            protected void onPostExecute(String result) {
                if(result != null) {
                    JSONObject res = new JSONObject();
                    try {
                        res.put("address", result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.setJSONObject(res);
                    callback.start();
                }
            }
        };
        task.master = act;
        task.execute(coords);
    }

    /**
     * Same as the full overload, without a follow-up callback.
     */
    public static void getLatLngForAddress(final String address, final MapsActivity act, final GoogleMap map,
                                           final int textview_id, Endpoint end_point,
                                           final ContextHandlerAddressable ctx_handler) {
        getLatLngForAddress(
                address,
                act,
                map,
                textview_id,
                end_point,
                ctx_handler,
                null);
    }

    /**
     * Geocodes address and applies the point to the start or end of ctx_handler. When no point is
     * found, the endpoint is cleared. A compose context then gets a toast that tells an empty
     * field apart from an unknown address, and the camera returns to the user's last certified
     * position.
     */
    public static void getLatLngForAddress(final String address,
                                           final MapsActivity act, final GoogleMap map,
                                           final int textview_id, final Endpoint end_point,
                                           final ContextHandlerAddressable ctx_handler,
                                           final JSONAnswerThread jsonAnswerThread) {
        GetLatLngTask task = new GetLatLngTask() {
            @Override
            protected void onPostExecute(LatLng result) {
                if (result != null) {
                    boolean address_not_far = false;
                    // setStartAddress and setEndAddress report whether the point is accepted. Only
                    // an accepted point moves the camera at the current zoom, shows the address
                    // text and runs jsonAnswerThread.
                    if(end_point == Endpoint.START) {
                        address_not_far = ctx_handler.setStartAddress(result, act);
                    } else if(end_point == Endpoint.END) {
                        address_not_far = ctx_handler.setEndAddress(result, act);
                    }
                    if(address_not_far) {
                        CameraPosition.Builder builder = CameraPosition.builder().zoom(map.getCameraPosition().zoom).target(result);
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                        ((TextView) act.findViewById(textview_id)).setText(address);
                        if(end_point == Endpoint.START) {
                            ctx_handler.setStartAddress(result, act);
                        } else if(end_point == Endpoint.END) {
                            ctx_handler.setEndAddress(result, act);
                        }
                        // Run synchronously on the current thread, not started.
                        if(jsonAnswerThread != null) {
                            jsonAnswerThread.run();
                        }
                    }
                    // Once both points are known, the end-of-compose button is shown, whether or
                    // not this point was accepted.
                    if(ctx_handler.mJourneyManager.mStartAddress != null && ctx_handler.mJourneyManager.mEndAddress != null) {
                        act.display_end_compose_button();
                    }
                } else {
                    if(end_point == Endpoint.START) {
                        // master is the activity assigned to task.master below.
                        ctx_handler.setStartAddress(null, master, true);
                        if(ctx_handler instanceof ContextHandlerCompose) {
                            if (address.length() > 0)
                                    Toast.makeText(master, "Addresse de départ introuvable.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(master, "Addresse de départ non remplie.", Toast.LENGTH_SHORT).show();
                        }
                    } else if(end_point == Endpoint.END) {
                        ctx_handler.setEndAddress(null, master);
                        if(ctx_handler instanceof ContextHandlerCompose) {
                            if (address.length() > 0)
                                    Toast.makeText(master, "Addresse de destination introuvable.", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(master, "Addresse de destination non remplie.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    CameraPosition.Builder builder = CameraPosition.builder().zoom(map.getCameraPosition().zoom).target(
                            User.getInstance().getLastCertifiedPosition(act));
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                }
            }
        };
        task.mMap = map;
        task.master = act;
        task.execute(address);
    }

    /**
     * Sets both journey endpoints on the handler, start first.
     */
    public static void lookForJourney(MapsActivity act, LatLng start, LatLng end, ContextHandlerAddressable ctx_handler) {
        ctx_handler.setStartAddress(start, act);
        ctx_handler.setEndAddress(end, act);
    }

    /**
     * Asks the server for the state of the user's own journey and of the journey joined with a
     * driver. Each answer is handled on the UI thread. A workflow_state of cancelled or ended
     * cleans the local journey, leaves a navigation context and reports the expiry through the
     * matching JourneyHelper method. An answer without workflow_state prints the error and changes
     * nothing.
     */
    public static void checkJourneyExpiration(final MapsActivity activity) {
        // Check if my journey is not cancelled
        APIReader.checkCurrentJourney(activity, new JSONAnswerThread() {
            @Override
            public void run() {
                final JSONObject json = json_object;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String state = json.getString("workflow_state");
                            // Any other state leaves everything as it is.
                            if(state != null && (state.equals("cancelled") || state.equals("ended"))) {
                                Log.d("MSTOP journey", "cancelled or ended");
                                JourneyHelper.clean_journey(activity);
                                if(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerNavigation) {
                                    activity.arrayAdapter.revertState();
                                }
                                JourneyHelper.my_journey_is_expired(activity);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        // The same check for the joined driver's journey; its expiry is reported through
        // driver_journey_is_expired.
        APIReader.checkJointJourney(activity, new JSONAnswerThread() {
            @Override
            public void run() {
                final JSONObject json = json_object;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String state = json.getString("workflow_state");
                            if(state != null) {
                                Log.d("MSTOP", "My driver's journey checked");
                                if (state.equals("cancelled") || state.equals("ended")) {
                                    Log.d("MSTOP", "My driver's journey is expired, cleaning");
                                    JourneyHelper.clean_journey(activity);
                                    if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerNavigation) {
                                        activity.arrayAdapter.revertState();
                                    }
                                    JourneyHelper.driver_journey_is_expired(activity);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds a simulated driver that crosses the user's area. It starts 2 to 5 km from the user's
     * last certified position and passes within 0.4 km of it. It then heads to a point
     * extrapolated beyond the via point, jittered by 0.2 km, moving at speed 20 and disappearing
     * at the end.
     */
    public static void addRandomBot(TaggedClusterManager<ClusterMarkerItem> manager, MapsActivity activity, GoogleMap map) {
        Random rand = new Random();
        User user = User.getInstance();
        // nextInt(4) gives 0..3, so the start circle's radius is 2, 3, 4 or 5 km.
        int random_dist_start = rand.nextInt(4) + 2;
        LatLng start = getRandomLatLngInCircle(user.getLastCertifiedPosition(activity), random_dist_start);
        LatLng via = getRandomLatLngInCircle(user.getLastCertifiedPosition(activity), 0.4);
        // The destination continues the start-to-via direction: latitude moves twice that offset
        // past via, and longitude three times. Example: start (48.00, 2.00) and via (48.02, 2.01)
        // give the circle centre (48.06, 2.04).
        LatLng dest = getRandomLatLngInCircle(
                new LatLng(via.latitude + (via.latitude - start.latitude) * 2, via.longitude + (via.longitude -
                        start.longitude) * 3), 0.2);

        BotDriver b = activity.addDriverBot(start);
        b.setSpeed(20);
        b.setBehavior(Bot.Behavior.DISAPPEAR);
        b.registerDestination(start, via, dest, map, activity, false);
        manager.addItem(b);
    }

    /**
     * Removes the marker of the driver stored under my_driver_id. A bot at (0, 0) is given that
     * real driver id to produce the matching tag, which is used to find and remove the item in
     * mBotsManager. The stored id is deleted only when mBotsManager exists. A non-numeric stored
     * id makes parseInt throw NumberFormatException.
     */
    public static void removeDriver(MapsActivity activity) {
        String my_driver_id = APIHelper.getData(activity, "my_driver_id");
        if(my_driver_id != null) {
            int id = Integer.parseInt(my_driver_id);
            BotDriver bot;
            bot = activity.addDriverBot(new LatLng(0, 0), true);
            bot.setRealDriver(id);
            if (activity.mBotsManager != null) {
                ClusterMarkerItem item = activity.mBotsManager.findByTag(bot.tag());
                if (item != null) {
                    item.setVisible(false);
                    activity.mBotsManager.removeItem(item);
                }
                APIHelper.deleteData(activity, "my_driver_id");
            }
        }
    }

    /**
     * Removes one driver from the navigation cluster manager and logs its tag.
     */
    public static void removeRealDriver(MapsActivity activity, BotDriver botDriver) {
        activity.mBotNavManager.removeOneItem(botDriver);
        Log.d("MSTOP real driver", "Removing bot " + botDriver.tag());
    }

    /**
     * Same as the full overload with an empty journey object, so the departure time and
     * approximation are not set.
     */
    public static BotDriver displayRealDriver(final MapsActivity activity, final JSONObject driver) {
        return displayRealDriver(activity, driver, new JSONObject());
    }

    /**
     * Places a real driver at its latest_lat and latest_lng and returns the bot, or null when
     * either coordinate is missing. If only the id is missing, it stays -1. The bot stands still
     * at speed 0, is visible, disappears at the end and uses a short path. It is clustered into
     * mBotNavManager and then pinged.
     */
    public static BotDriver displayRealDriver(final MapsActivity act, final JSONObject driver, final JSONObject driverJourney) {
        Double current_lat = null;
        Double current_lng = null;
        int id = -1;
        BotDriver bot = null;
        try {
            current_lat = driver.getDouble("latest_lat");
            current_lng = driver.getDouble("latest_lng");
            id = driver.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(current_lat != null && current_lng != null) {
            LatLng start = new LatLng(current_lat, current_lng);
            bot = act.addDriverBot(start, true);
            bot.setRealDriver(id);
            bot.setBehavior(Bot.Behavior.DISAPPEAR);
            bot.setLargePath(false);
            Log.d("MSTOP real driver", "Adding bot " + bot.tag());

            BotDriver finalBot = bot;
            // departure_time and approximaton come from driverJourney. If either is missing, the
            // error is printed and those bot fields are not written; the empty object from the
            // short overload makes getString throw here.
            try {
                Calendar dateDeparture = FormatHelper.formatStringToCal(driverJourney.getString("departure_time"));
                int approximation = driverJourney.getInt("approximaton");
                finalBot.mDateDeparture = (Calendar)dateDeparture.clone();
                finalBot.mApproximation = approximation;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finalBot.setSpeed(0);
            finalBot.setPosition(start);
            finalBot.setVisible(true);
            act.mBotNavManager.addItem(finalBot);
            act.mBotNavManager.cluster();
            finalBot.ping(act);
            finalBot.setOnTravelerChangePositionListener(null);
        }
        return bot;
    }

    /**
     * Returns a random point within radius_km of center, on a sphere of radius 6372.796924 km. The
     * cosine of the angular distance is drawn evenly between cos(maxdist) and 1, which spreads
     * points evenly over the spherical cap. The bearing is drawn evenly over a full turn, and both
     * draws use 1001 steps. Example: radius_km 0.4 gives maxdist ≈ 6.28e-5 rad.
     */
    public static LatLng getRandomLatLngInCircle(LatLng center, double radius_km) {
        Random rand = new Random();
        double startlat = Math.toRadians(center.latitude);
        double startlon = Math.toRadians(center. longitude);
        double radiusEarth = 6372.796924;
        double maxdist = radius_km / radiusEarth;

        double dif = Math.cos(maxdist) - 1.0;
        double sinstartlat = Math.sin(startlat);
        double cosstartlat = Math.cos(startlat);

        double lat, lon; double twopi = 2.0 * Math.PI;
        // With u = nextInt(1001)/1000 in 0..1 and dif = cos(maxdist) - 1 ≤ 0, cos(dist) = 1 +
        // u·dif. It runs from 1 at the centre (u = 0) down to cos(maxdist) at the edge (u = 1).
        double dist = Math.acos(rand.nextInt(1001)/1000.0 * dif + 1.0);
        double rnd = twopi*(rand.nextInt(1001)/1000.0);
        // Destination point from the start latitude, angular distance dist and bearing rnd, using
        // the standard spherical formulas.
        lat = Math.asin(Math.cos(dist)*sinstartlat + Math.sin(dist)*cosstartlat*Math.cos(rnd));
        lon = startlon + Math.atan2(Math.sin(rnd)*Math.sin(dist)*cosstartlat,
                Math.cos(dist) - Math.sin(lat) * sinstartlat);

        // Longitude is brought back into -π..π when the offset crosses the antimeridian.
        if (lon > Math.PI) lon = lon - (2 * Math.PI);
        else if  (lon < -Math.PI) lon = lon + (2 * Math.PI);

        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lon));
    }

    public static void vocal_guide(Traveler traveler, MapsActivity activity) {
        String current_mode = APIHelper.getData(activity, "current_mode");
        if (!(traveler instanceof Bot) && current_mode.equals("Driver")) {
            ContextHandlerDriverNavigation currentContextHandler = (ContextHandlerDriverNavigation) activity.arrayAdapter
                    .getCurrentContextHandler();
        }
    }

    /**
     * Starts the sync service, then the location service.
     */
    public static void start_services(Context ctx) {
        launchSyncService(ctx);
        launchLocationService(ctx);
    }

    public static void launchSyncService(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        ctx.startService(i);
    }

    public static void stopSyncService(Context ctx) {
        Intent i = new Intent(ctx, SyncService.class);
        ctx.stopService(i);
    }

    public static void launchLocationService(Context ctx) {
        Intent i = new Intent(ctx, LocationService.class);
        ctx.startService(i);
    }

    public static void stopLocationService(Context ctx) {
        Intent i = new Intent(ctx, LocationService.class);
        ctx.stopService(i);
    }

    /**
     * Parses the "lat;lng" form written by getStringFromLatLng. null, or a string without ';',
     * gives null; parts after the second are ignored. A non-numeric part makes parseDouble throw
     * NumberFormatException. Example: "48.85;2.35" becomes (48.85, 2.35).
     */
    public static LatLng getLatLngFromString(String str) {
        LatLng latLng = null;
        if(str != null) {
            String[] geo = str.split(";");
            if (geo.length >= 2) {
                latLng = new LatLng(Double.parseDouble(geo[0]), Double.parseDouble(geo[1]));
            }
        }
        return latLng;
    }

    /**
     * Joins latitude and longitude with ';', or returns an empty string for null, which
     * getLatLngFromString turns back into null.
     */
    public static String getStringFromLatLng(LatLng latLng) {
        String str = "";
        if(latLng != null)
            str += String.valueOf(latLng.latitude) + ";" + String.valueOf(latLng.longitude);
        return str;
    }

    /**
     * Builds a geodesic polyline of width 5 in the journey colour through the journey's path. It
     * is added to the map hidden and returned, so the caller has to make it visible. A null or
     * empty path, or a null map, logs an error and returns null.
     */
    public static Polyline preparePolyline(Journey journey, GoogleMap map) {
        Polyline line;

        if(journey.getPath() == null || journey.getPath().size() == 0 || map == null) {
            Log.e("MSTOP error", "No path received, maybe due to an overquery limit");
            line = null;
        } else {
            LatLng initial_position = journey.getPath().get(0);
            PolylineOptions options = new PolylineOptions();
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
            options.color(Color.parseColor(journey.getColor()));
            options.width(5);
            options.visible(true);

            LatLng previous = null;
            for (LatLng locRecorded : journey.getPath()) {
                if(previous == null) {
                    options.add(new LatLng(initial_position.latitude,
                            initial_position.longitude));
                } else {
                    options.add(new LatLng(locRecorded.latitude,
                            locRecorded.longitude));
                }
                previous = locRecorded;
            }
            LatLng locRecorded = journey.getPath().get(journey.getPath().size() - 1);
            options.add(new LatLng(locRecorded.latitude,
                    locRecorded.longitude));
            line = map.addPolyline(options);
            line.setVisible(false);
            line.setGeodesic(true);
        }
        return line;
    }

    /**
     * Sets the centre marker's label to the string resource res, tags its rectangle with the
     * lower-cased mode name, and shows the centre marker. Example: PointerMode.CLICK_GO gives the
     * tag "click_go".
     */
    public static void changePointerButtonMaps(MapsActivity activity, PointerMode pointerMode, int res) {
        TextView textView = (TextView) activity.findViewById(R.id.marker_center_text);
        textView.setText(res);
        RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.marker_center_rectangle);
        relativeLayout.setTag(pointerMode.name().toLowerCase());
        activity.displayMarkerCenter(true);
    }

    /**
     * Returns the square bounds whose sides lie radius metres from center. SphericalUtil works in
     * metres, and the corners are offset by radius·√2 along bearings 225 (south-west) and 45
     * (north-east). Example: radius 1000 puts each corner about 1414 m from center.
     */
    public static LatLngBounds getBoundsFromCenterWithRadius(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);

        return new LatLngBounds(southwest, northeast);
    }
}
