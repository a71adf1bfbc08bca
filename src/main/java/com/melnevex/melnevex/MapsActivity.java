/*
 * Runs the main map screen: it builds the map fragment, keeps the user's marker in step with
 * location broadcasts, and drives a submenu state machine (SubmenuAdapter and its context
 * handlers) for the pedestrian and driver modes. Startup runs in a fixed chain: onCreate picks or
 * restores the state, onResume posts setUpMapIfNeeded after 500 ms, checkFragmentTransactionDone
 * waits for the fragment and calls getMapAsync, and onMapReady then runs setUpClustererIfNeeded
 * and setUpMap. Toggle buttons fetch map overlays from the server, some cached in APIHelper
 * storage: transport lines, stations, users, waiting pedestrians, drivers and a heatmap. Camera
 * moves refresh the near-me journeys for pedestrians and the LHF entries for drivers. The screen
 * also handles favorites, stop points, text-to-speech and simulated bot travelers, most of it
 * through shared fields that later callbacks read.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.melnevex.melnevex.marker.ManagerMarker;
import com.melnevex.melnevex.marker.cluster.ClusterHelper;
import com.melnevex.melnevex.marker.cluster.ClusterManagerCustom;
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererBotNearMe;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererCustom;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;
import com.melnevex.melnevex.place.autocomplete.PlaceAutocompleteAdapter;
import com.melnevex.melnevex.services.LocationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the text-to-speech init listener, the map-ready callback, a
 * traveler movement listener, a camera listener and a GoogleApiClient callback. All of those
 * callbacks therefore arrive on this one instance and share its fields. Many fields are public and
 * are read or changed directly from other code, so their meaning (for example what a null map
 * means) is part of the contract.
 */
public class MapsActivity extends SidemenuActivity implements TextToSpeech.OnInitListener, OnMapReadyCallback,
        OnTravelerChangePositionListener, GoogleMap.OnCameraChangeListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Default position used when no certified position is stored. pingAround ignores a camera
     * centre exactly equal to this point, and displayUserPositions drops users within 200 of it.
     */
    public static final double PARIS_LAT = 48.858859;
    public static final double PARIS_LNG = 2.3470599;
    /**
     * Zoom threshold for near-me traffic. pingAround requests it at zoom >= 8.5, but
     * onCameraChange hides near-me paths and driver LHF at zoom <= 8.5 and shows them only above
     * it. At exactly 8.5, a manual ping still fetches while camera moves count as hidden.
     */
    public static final float ZOOM_MIN_NEAR_ME = 8.5f;
    /**
     * Action of the location broadcast. mIntentFilterLoc matches it so locationReceiver calls
     * updatePosition, between registration in onResume and unregistration in onPause.
     */
    public static final String INTENT_LOC_RECEIVER = "com.melnevex.melnevex.mapsactivity.NEW_LOC";
    /**
     * Request code checked in onActivityResult; for this code the returned bitmap is read from the
     * extras and nothing more is done with it.
     */
    static final int REQUEST_IMAGE_CAPTURE = 44;
    /**
     * Text To Speech
     **/
    private final int MY_DATA_CHECK_CODE = 1;
    /**
     * Set to true by handlePhotoResult and by the fallback branch of onActivityResult; nothing in
     * this class reads it.
     */
    public boolean take_photo = false;
    public ClusterManagerCustom<BotDriver> mBotNavManager;
    public ClusterMarkerRenderer mBotsRenderer;
    public ClusterMarkerRenderer mStopPointsRenderer;
    public ManagerMarker mMarkerManager;
    /**
     * Waypoints of the route currently drawn. setUpMap resets the list to empty, and
     * updatePosition redraws the route from it whenever mCurrentPath is non-null.
     */
    public ArrayList<LatLng> mCurrentWaypoints;
    /**
     * Polyline of the current route, or null when none is drawn. setUpMap sets it back to null,
     * which stops updatePosition from redrawing.
     */
    public Polyline mCurrentPath;
    public JourneyManagerView mJourneyManagerView;
    /**
     * LHF entries for the driver map. getLHFFromDriver creates the list on first use, reuses it as
     * a cache, and onPause empties it so the next load goes to the server.
     */
    public List<LHF> mLHF;
    protected View confirm_journey_btn;
    /**
     * State given to initSubmenu. onCreate sets DRIVER_DEFAULT when the stored current_mode is
     * "Driver" and PEDESTRIAN_DEFAULT otherwise, and restoreInstanceState replaces it with the
     * saved state name.
     */
    protected SubmenuAdapter.State mStartState;
    protected View preview_journey_btn;
    FragmentTransaction mCurrentFragmentTransaction;
    public SubmenuAdapter arrayAdapter;
    /**
     * While true, onCameraChange leaves the centre marker alone so moving the map during favorite
     * creation does not show or hide it.
     */
    public boolean createFavoriteMode = false;
    /**
     * The user's own marker, created once in setUpMap with zIndex 25 so it draws above the
     * pedestrian markers at zIndex 0.
     */
    public Marker mMarkerCurrentUserPosition;
    public ClusterRendererCustom<BotDriver> mClusterRendererBotNav;
    public ClusterRendererCustom<ClusterMarkerItem> mClusterRendererSubscribers;
    public ClusterRendererBotNearMe mClusterRendererBotNearMe;
    /**
     * When true, every call to updatePosition re-centres the camera on the user at zoom 14.
     * setLockOnMe turns it back on.
     */
    public boolean mAutoLockLocation = true;
    /**
     * Records whether near-me paths are currently shown. onCameraChange acts only when the zoom
     * crosses ZOOM_MIN_NEAR_ME against this flag, so paths are not re-hidden on every camera move.
     */
    public boolean mNearMeVisible = true;
    /**
     * True while one near-me bot is highlighted. In that state pingAround makes no requests and
     * onCameraChange stops toggling near-me visibility; resetHightLightNearMe clears it.
     */
    public boolean mNearMeExplorer = false;
    /**
     * Tracks whether driver LHF markers are shown. It is set by getLHFFromDriver and cleared by
     * hideLHFFromDriver, so onCameraChange reloads or hides them only on a zoom crossing.
     */
    public boolean mLHFDriverVisible = true;
    public TaggedClusterManager<ClusterMarkerItem> mBotsManager;
    public TaggedClusterManager<ClusterMarkerItem> mStopPointsManager;
    public ClusterManagerCustom<BotNearMe> mBotNearMeManager;
    public ClusterManagerCustom<ClusterMarkerItem> mSubscribersManager;
    private final boolean MODE_DEMO = false;
    /**
     * Flipped by toggleDebugMode. When on, a 500 ms loop fills the debug window.
     */
    private boolean debug_mode = false;
    /**
     * Flipped by toggleBotsMode; set_driver_mode calls toggleBotsMode when this is true.
     */
    private boolean bots_mode = false;
    /**
     * Flipped by toggleUserBotMode, which passes it to User.setIsBot.
     */
    private boolean user_bot_mode = false;
    /**
     * Self-rescheduling runnable of the debug loop. toggleDebugMode keeps it here so it can remove
     * it from mDebugHandler.
     */
    private Runnable mUpdateDebugTask = null;
    private Handler mDebugHandler = new Handler();
    private boolean star_empty = true;
    private TextToSpeech myTTS;
    /**
     * One dialog shared by every overlay load. start_loading_filters reuses it and
     * stop_loading_filters dismisses it, so when two loads overlap the first one to finish closes
     * it for both.
     */
    private ProgressDialog mDialogLoading = null;
    /**
     * Polylines drawn by show_metros. toggle_transports fetches only when the list is empty and
     * otherwise just changes visibility.
     */
    private ArrayList<Polyline> mMetro_lines = new ArrayList<Polyline>();
    /**
     * Station markers drawn by show_rers; toggle_transports uses them the same way as
     * mMetro_lines.
     */
    private List<Marker> mRER_lines = new ArrayList<Marker>();
    /**
     * User positions from the last /users fetch, kept so toggle_owners can re-add them to
     * mSubscribersManager without another request.
     */
    private List<LatLng> mUserPositions = new ArrayList<LatLng>();
    /**
     * Driver markers added straight to the map, kept so toggle_drivers can remove each of them
     * when the filter is turned off.
     */
    private List<Marker> mDriverPositions = new ArrayList<Marker>();
    /**
     * Heatmap input. treatTemperaturePoint appends to it and nothing in this class clears it.
     */
    private List<LatLng> mTemperature = new ArrayList<LatLng>();
    /**
     * Current heatmap tile overlay. It is removed before a new one is added and when the heatmap
     * toggle is turned off.
     */
    private TileOverlay mTemperatureOverlay = null;
    private int mRate = 0;
    /**
     * Whether the centre "go" marker is shown. displayMarkerCenter checks it so the show and hide
     * animations play only on a real change.
     */
    private boolean markerCenterVisibility = false;
    /**
     * When true, onCameraChange always hides the centre marker instead of applying its state
     * checks.
     */
    public boolean mFirstLoadMap = false;
    private RelativeLayout mLayoutMarkerCenter = null;
    /**
     * Built once from INTENT_LOC_RECEIVER and passed to registerReceiver in each onResume.
     */
    private IntentFilter mIntentFilterLoc = new IntentFilter(INTENT_LOC_RECEIVER);
    /**
     * Registered in onResume and unregistered in onPause. Location broadcasts therefore move the
     * user's marker only while the screen is in the foreground.
     */
    private LocationReceiver locationReceiver = new LocationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MapsActivity.this.updatePosition();
        }
    };

    /**
     * Google Maps API.
     **/
    private GoogleMap mMap;
    /**
     * Near-me refresh bar. The show, hide, start-loading and end-loading methods switch it between
     * a spinner and the refresh button.
     */
    private RelativeLayout layoutNearMe;
    private ImageView buttonRefreshNearMe;
    private ProgressBar loadingNearMe;
    /**
     * Marker collection named COLLECTION_PEDESTRIAN_POS in mMarkerManager. It is created on first
     * display and cleared to hide pedestrians.
     */
    private MarkerManager.Collection mPedestrianPositions;
    /**
     * Set to true in onSaveInstanceState; this class does not read it.
     */
    private boolean mSavedInstance;
    /**
     * Speech Recognizer
     **/
    public SpeechRecognizer mSpeechRecognizer;
    /**
     * Returns null until onActivityResult has created the engine after a successful voice data
     * check.
     */
    public TextToSpeech getMyTTS() {
        return myTTS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run before setContentView and before initMenu from the parent
        // activity.
        super.onCreate(savedInstanceState);

        // Registers an unknown user before any stored token is checked.
        APIReader.registerUnknowUser(this);

        // When the stored token_sent flag is exactly the string "true", the user is sent to
        // AccountValidationActivity before the map is built.
        String token_sent = APIHelper.getData(this, "token_sent");
        if (token_sent != null && token_sent.equals("true")) {
            ActivityHelper.redirect(this, AccountValidationActivity.class, true, null);
        }

        // A static handle to the running map screen. onDestroy sets it back to null.
        ActivityHelper.runningMapActivity = this;

        // The layout must be set before any findViewById below; every lookup before this would
        // return null.
        this.setContentView(R.layout.activity_maps);
        // A new screen has no composer yet, whatever an earlier map screen left in the static flag.
        MapsHelper.journeyComposerVisible = false;

        initMenu(this);

        // Near-me bar views are cached here; the near-me show/hide methods dereference them
        // without null checks.
        layoutNearMe = (RelativeLayout) findViewById(R.id.layout_refresh_nearme);
        loadingNearMe = (ProgressBar) findViewById(R.id.loading_nearme);
        buttonRefreshNearMe = (ImageView) findViewById(R.id.button_refresh_nearme);


        // The stored mode picks only the initial submenu state; restoreInstanceState can overwrite
        // it below.
        String current_mode = APIHelper.getData(this, "current_mode");
        Log.d("MSTOP current MODE", String.valueOf(current_mode));
        if (current_mode != null && current_mode.equals("Driver")) {
            this.mStartState = SubmenuAdapter.State.DRIVER_DEFAULT;
        } else {
            this.mStartState = SubmenuAdapter.State.PEDESTRIAN_DEFAULT;
        }

        // setLastCertifiedPosition(this) runs before the position is read, so the read below sees
        // its result.
        User user = User.getInstance();
        user.setLastCertifiedPosition(this);

        // Fall back to a default position when no certified one is stored
        if (user.getLastCertifiedPosition(this) != null) {
            Log.d("MSTOP", "Rendering from last certified position");
            user.setPosition(user.getLastCertifiedPosition(this));
        } else {
            Log.d("MSTOP", "No certified position found, rendering default position");
            APIHelper.saveData(this, "last_certified_position", String.valueOf(PARIS_LAT) + "," + String.valueOf(PARIS_LNG));
            user.setLastCertifiedPosition(this);
            user.setPosition(new LatLng(PARIS_LAT, PARIS_LNG));
        }

        // Three start paths: a saved bundle, an intent that carries a "state" extra (restored the
        // same way, so it must also carry "mode", "user_lat" and "user_lng"), or a fresh start.
        // Only the fresh start calls initCurrentMode and starts the services; the two restore
        // paths build the submenu inside restoreInstanceState.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("state") != null) {
            restoreInstanceState(this.getIntent().getExtras());
        } else {
            this.initSubmenu();
            this.initCurrentMode();

            MapsHelper.start_services(this);
        }

        // Fetches server constants asynchronously; the callback stores them under "constants".
        this.getConstants();

        // The welcome popin shows once. The flag is saved before the popin opens, so a crash while
        // showing it does not repeat it.
        if (APIHelper.getData(this, "welcome_message") == null || !APIHelper.getData(this, "welcome_message").equals("true")) {
            APIHelper.saveData(this, "welcome_message", "true");
            ActivityHelper.display_popin(this, R.layout.popin_touch_to_mark, null);
        }

        // Kept for setAlphaMarkerCenter, which only changes its alpha.
        this.mLayoutMarkerCenter = (RelativeLayout) findViewById(R.id.marker_center_and_go);

        ActivityHelper.launchCheckUpdate(this);

        // A planned journey is checked only for logged-in users.
        if (User.getInstance().logged()) {
            JourneyHelper.checkJourneyPlanned(this);
        }

        /** Google Places API Autocomplete **/
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Must run after mGoogleApiClient is built, because the autocomplete adapter is created
        // with that client.
        this.initFastDestination();

        // Starts the voice data check. The answer arrives in onActivityResult with
        // MY_DATA_CHECK_CODE, and the TextToSpeech engine is created only there.
        startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), MY_DATA_CHECK_CODE);

        // A new screen, opened from another screen's side menu, opens what it asks for as a running one does.
        if (savedInstanceState == null)
            this.onNewIntent(this.getIntent());
    }

    /**
     * Places API client used by the autocomplete adapter. It connects in onStart and disconnects
     * in onStop.
     */
    public GoogleApiClient mGoogleApiClient;


    /**
     * Wires the quick-destination field: place suggestions, a clear button, and two ways to
     * confirm (picking a suggestion or the Done key). Both confirmations end in
     * preview_journey(null), which geocodes whatever text is in the field.
     */
    public void initFastDestination() {
        final ImageView placeAutocompleteClear = (ImageView) findViewById(R.id.fast_destination_clear);
        final DelayAutoCompleteTextView delayAutoCompleteTextView =
                (DelayAutoCompleteTextView) findViewById(R.id.fast_destination_autocomplete_place);

        // The progress bar is handed to the field so it can show while suggestions load.
        delayAutoCompleteTextView.setLoadingIndicator(
                (android.widget.ProgressBar) findViewById(R.id.fast_destination_place_autocomplete_loading));
        PlaceAutocompleteAdapter placeAutocompleteAdapter =
                new PlaceAutocompleteAdapter(this, R.layout.item_place_autocomplete,
                        mGoogleApiClient);
        delayAutoCompleteTextView.setAdapter(placeAutocompleteAdapter);
        // Tapping the field asks for the soft keyboard only while the field is enabled.
        delayAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(delayAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Only afterTextChanged matters: the clear icon is visible for any non-empty text and gone
        // when the field is empty.
        delayAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    placeAutocompleteClear.setVisibility(View.VISIBLE);
                } else {
                    placeAutocompleteClear.setVisibility(View.GONE);
                }
            }
        });

        // Picking a suggestion drops focus, toggles the keyboard, then previews the journey from
        // the field text (the coords argument is null, so the text is geocoded).
        delayAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                delayAutoCompleteTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager) MapsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                MapsActivity.this.preview_journey(null);

            }
        });

        // Returns true only for IME_ACTION_DONE, which is then treated like picking a suggestion;
        // any other action returns false so the editor's default handling runs.
        delayAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    delayAutoCompleteTextView.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) MapsActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    MapsActivity.this.preview_journey(null);
                    handled = true;
                }
                return handled;
            }
        });

        // Emptying the text also hides this icon through the TextWatcher above.
        placeAutocompleteClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delayAutoCompleteTextView.setText("");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // When the map already exists (for example when returning to the screen), onMapReady runs
        // again to redo clustering, map setup and the position update.
        if (this.mMap != null) {
            this.onMapReady(this.mMap);
        }

        //Load profile
        if (User.getInstance().logged()) {
            this.get_profile();
            this.getHistory();
        }

        // Each start shows at most one stored notification and removes it from the queue.
        this.populate_banner();

        // Matches the disconnect in onStop.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onSideMenuItemSelected(int pos) {
        super.onSideMenuItemSelected(pos);
        // Side menu item 6 opens stop point creation, after the parent class has handled the
        // selection.
        if (pos == 6) {
            MapsHelper.toggleCreateStopPoint(true, this, true);
        }
    }


    /**
     * Treats the stored "notifications" array as a queue. The first item's content goes into the
     * banner and the rest are written back. For example, [A,B,C] shows A and stores [B,C], while
     * [A] shows A and deletes the key.
     */
    public void populate_banner() {
        String notifications = APIHelper.getData(this, "notifications");
        if (notifications != null) {
            Log.d("MSTOP notification", "Already have some notifications stored");
            JSONArray notificationsArray = APIHelper.parseArray(notifications);
            Log.d("MSTOP notification", "Notif Array : " + notificationsArray.toString());
            JSONObject notif;
            try {
                // With an empty array, getJSONObject(0) throws; notif becomes an empty object,
                // getString("content") then throws too, so the banner stays as it was.
                notif = notificationsArray.getJSONObject(0);
                Log.d("MSTOP notification", "Notif : " + notif.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                notif = new JSONObject();
            }

            try {
                ((TextView) findViewById(R.id.notif_text)).setText(notif.getString("content"));
                // The visibility is read before the banner is shown, so the fast journey bar moves
                // down only on a hidden-to-visible change.
                boolean banner_shown = findViewById(R.id.notif_zone).getVisibility() == View.VISIBLE;
                findViewById(R.id.notif_zone).setVisibility(View.VISIBLE);
                // Showing the hidden banner moves the fast journey bar down 100 px to make room;
                // close_banner moves it back by the same amount.
                if (!banner_shown)
                    findViewById(R.id.fast_journey).animate().y(findViewById(R.id.fast_journey).getY() + 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Copies items 1..n-1, which drops the notification just shown.
            JSONArray notifications_new = new JSONArray();

            for (int i = 1; i < notificationsArray.length(); i++) {
                try {
                    notifications_new.put(notificationsArray.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (notifications_new.length() == 0)
                APIHelper.deleteData(this, "notifications");
            else
                APIHelper.saveData(this, "notifications", notifications_new.toString());
        }
    }

    /**
     * Hides the banner and moves the fast journey bar back up the 100 px that populate_banner
     * added.
     */
    public void close_banner(View v) {
        findViewById(R.id.notif_zone).setVisibility(View.GONE);
        findViewById(R.id.fast_journey).animate().y(findViewById(R.id.fast_journey).getY() - 100);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here (mode, state, user_lat, user_lng) must match those read by
        // restoreInstanceState. The current context handler then adds its own keys.
        this.mSavedInstance = true;
        savedInstanceState.putString("mode", User.getInstance().getMode().name());
        savedInstanceState.putString("state", this.arrayAdapter.getCurrentState().name());
        savedInstanceState.putDouble("user_lat", User.getInstance().getPosition().latitude);
        savedInstanceState.putDouble("user_lng", User.getInstance().getPosition().longitude);

        this.arrayAdapter.getCurrentContextHandler().onSaveInstanceState(savedInstanceState, this);
    }

    /**
     * Order matters here. The mode is set first, mStartState is set before initSubmenu builds a
     * new adapter, and only then can the adapter's current context handler restore its keys.
     * Enum.valueOf throws when "mode" or "state" is missing or unknown.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        User user = User.getInstance();
        user.setMode(User.Mode.valueOf(savedInstanceState.getString("mode")), this);
        Log.d("MSTOP restore", "State was: " + savedInstanceState.getString("state"));
        this.mStartState = SubmenuAdapter.State.valueOf(savedInstanceState.getString("state"));
        this.initSubmenu();
        double lat = savedInstanceState.getDouble("user_lat");
        double lng = savedInstanceState.getDouble("user_lng");
        user.setPosition(new LatLng(lat, lng));
        this.arrayAdapter.getCurrentContextHandler().onRestoreInstanceState(savedInstanceState, this);
    }

    /**
     * Stores the camera thumbnail in the "data" extra as a base64 JPEG (quality 100) under
     * stop_point_photo. It then reopens the stop point form and refills it from the stored draft
     * name, address and comment.
     */
    protected void handlePhotoResult(Bundle extras) {
        take_photo = true;

        BitmapDrawable bd = new BitmapDrawable((Bitmap) extras.get("data"));
        Bitmap bmp = (Bitmap) extras.get("data");

        // With no bitmap, any previously stored photo is left in place.
        if (bmp != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            APIHelper.saveData(this, "stop_point_photo", encodedImage);
        }

        String stop_point_comment = APIHelper.getData(this, "stop_point_comment");
        String stop_point_name = APIHelper.getData(this, "stop_point_name");
        String stop_point_address = APIHelper.getData(this, "stop_point_address");

        MapsHelper.toggleCreateStopPoint(true, this, true);

        ((EditText) findViewById(R.id.stop_point_name)).setText(stop_point_name);
        ((EditText) findViewById(R.id.stop_point_address)).setText(stop_point_address);
        ((EditText) findViewById(R.id.stop_point_comment)).setText(stop_point_comment);
    }

    /**
     * Each line is hidden before removal. The list is cleared so toggle_transports sees size 0 and
     * fetches again.
     */
    private void removeAllMetrosLines() {
        if (this.mMetro_lines != null) {
            for (Polyline line : this.mMetro_lines) {
                line.setVisible(false);
                line.remove();
            }
            this.mMetro_lines.clear();
        }
    }

    /**
     * Each entry carries "color" as hex without '#' and "geojson"."coordinates", an array of
     * lines, each an array of [lng, lat] pairs. Every line becomes its own polyline of width 5.
     * For example the pair [2.35, 48.85] becomes LatLng(48.85, 2.35), latitude from index 1 and
     * longitude from index 0.
     */
    private void show_metros(GoogleMap map, JSONArray ratp_metro_lines) {
        for (int i = 0; i < ratp_metro_lines.length(); i++) {
            JSONObject metro_line = null;
            String line_color = null;
            JSONArray metro_lines = null;

            try {
                metro_line = ratp_metro_lines.getJSONObject(i);
                line_color = metro_line.getString("color");
                JSONObject geojson = metro_line.getJSONObject("geojson");
                metro_lines = APIHelper.parseArray(geojson.getString("coordinates"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (metro_lines != null) {
                JSONArray metro_points = null;
                for (int metro_line_counter = 0; metro_line_counter < metro_lines.length(); metro_line_counter++) {
                    try {
                        metro_points = APIHelper.parseArray(metro_lines.getString(metro_line_counter));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A line is drawn only when its entry, its colour and its point list all
                    // parsed.
                    if (metro_line != null && line_color != null && metro_points != null) {
                        final String line_color_final = line_color;
                        final JSONArray metro_points_final = metro_points;

                        PolylineOptions options = new PolylineOptions();
                        options.color(Color.parseColor("#" + line_color_final));
                        int i1 = (int) map.getCameraPosition().zoom;
                        options.width(5f);
                        options.visible(true);
                        for (int counter = 0; counter < metro_points_final.length(); counter++) {
                            Double lat = null, lng = null;
                            try {
                                JSONArray coord = APIHelper.parseArray(metro_points_final.getString(counter));
                                lat = coord.getDouble(1);
                                lng = coord.getDouble(0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A point whose pair fails to parse is skipped, and the line joins its
                            // neighbours directly.
                            if (lat != null && lng != null) {
                                options.add(new LatLng(lat, lng));
                            }
                        }
                        Polyline line = map.addPolyline(options);
                        line.setVisible(true);
                        line.setGeodesic(true);
                        this.mMetro_lines.add(line);
                    }
                }
            }
        }
    }

    /**
     * Draws cached lines from storage straight away, then refetches from the server when there is
     * no stored date, the cache is empty, or more than diff ms have passed since the last save.
     * The stored date is epoch milliseconds as text; text that is not a number makes Long.valueOf
     * throw.
     */
    private void displayMetroLines(final GoogleMap map) {
        String last_update = APIHelper.getData(this, "metros_update_date");

        long today = Calendar.getInstance().getTimeInMillis();

        // Cache lifetime in milliseconds.
        long diff = 1928261632L;

        long metro_last_update = -1;
        String string_data = APIHelper.getData(this, "metros_data");
        JSONArray metros_lines = new JSONArray();

        // Existing lines are removed first, so calling this again never stacks duplicates.
        removeAllMetrosLines();

        if (string_data != null) {
            metros_lines = APIHelper.parseArray(string_data);
            if (metros_lines != null) {
                show_metros(map, metros_lines);
            }
        }

        if (last_update != null) {
            metro_last_update = Long.valueOf(last_update);
            Log.d("MSTOP Time Metro", String.valueOf((today - metro_last_update) / 1000L));
        }

        // All three refetch conditions are checked on the same stored values read above.
        if (last_update == null || metros_lines.length() == 0 || today - Long.valueOf(last_update) > diff) {
            start_loading_filters();
            final MapsActivity activity = this;

            String url = APIHelper.domain + "/transport_lines/metro";
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(final String result) {
                    // The response is parsed here. Map changes go through runOnUiThread, because
                    // polylines may only be changed on the main thread.
                    Thread thr = new Thread() {
                        @Override
                        public void run() {
                            JSONObject object = APIHelper.parseHash(result);
                            JSONArray _ratp_metro_lines;

                            try {
                                _ratp_metro_lines = APIHelper.parseArray(object.getString("answer"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                _ratp_metro_lines = new JSONArray();
                            }

                            final JSONArray __ratp_metro_lines_final = _ratp_metro_lines;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cached lines drawn earlier are removed before the fresh
                                    // set is drawn. Date and data are saved together so the next
                                    // cache check sees both.
                                    removeAllMetrosLines();

                                    long today = Calendar.getInstance().getTimeInMillis();

                                    APIHelper.saveData(activity, "metros_update_date", String.valueOf(today));

                                    APIHelper.saveData(activity, "metros_data", __ratp_metro_lines_final.toString());

                                    stop_loading_filters();
                                    show_metros(map, __ratp_metro_lines_final);
                                }
                            });

                        }
                    };
                    thr.run();

                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
            objAsyncTask.setShowDialog(false);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Hides and removes every station marker and clears the list, so toggle_transports will fetch
     * again.
     */
    private void removeAllRERStations() {
        if (this.mRER_lines != null) {
            for (Marker m : this.mRER_lines) {
                m.setVisible(false);
                m.remove();
            }
            this.mRER_lines.clear();
        }
    }

    /**
     * Each entry needs a "coord" object whose "lat" and "lon" values are parsed from text. When
     * "name" is missing, the title falls back to the upper-cased not_name string. Markers are
     * drawn at alpha 0.75, anchored at the icon centre.
     */
    private void show_rers(GoogleMap map, JSONArray rers) {
        for (int i = 0; i < rers.length(); i++) {
            JSONObject coords = null;
            String name = null;

            try {
                JSONObject rer_station = rers.getJSONObject(i);
                coords = rer_station.getJSONObject("coord");
                name = rer_station.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An entry that failed to yield coord is skipped; a failed name alone does not skip
            // it.
            if (coords != null) {
                JSONObject coord = coords;
                Double lat = null, lng = null;
                try {
                    lat = Double.parseDouble(coord.getString("lat"));
                    lng = Double.parseDouble(coord.getString("lon"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (lat != null && lng != null) {
                    MarkerOptions markerOpt = new MarkerOptions()
                            .position(new LatLng(lat, lng))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_train))
                            .alpha(0.75f);
                    if (name != null) {
                        markerOpt.title(name);
                    } else {
                        markerOpt.title(this.getString(R.string.not_name).toUpperCase());
                    }
                    markerOpt.anchor(0.5f, 0.5f);
                    this.mRER_lines.add(map.addMarker(markerOpt));
                }
            }

        }
    }

    /**
     * Uses the same cache scheme as displayMetroLines (draw the cache, then refetch when the date
     * is missing, the data is empty or older than diff), with the rers_update_date and rers_data
     * keys.
     */
    private void displayRERStations(final GoogleMap map) {
        String last_update = APIHelper.getData(this, "rers_update_date");

        long today = Calendar.getInstance().getTimeInMillis();

        // Cache lifetime in milliseconds.
        long diff = 1928261632L;

        long rers_last_update = -1;
        JSONArray rers = new JSONArray();


        String string_data = APIHelper.getData(this, "rers_data");
        removeAllRERStations();

        if (string_data != null) {
            rers = APIHelper.parseArray(string_data);
            if (rers != null) {
                show_rers(map, rers);
            }
        }

        if (last_update != null) {
            rers_last_update = Long.valueOf(last_update);
            Log.d("MSTOP Time RER", String.valueOf((today - rers_last_update) / 1000L));

        }

        if (last_update == null || rers.length() == 0 || today - Long.valueOf(last_update) > diff) {
            start_loading_filters();
            final MapsActivity activity = this;

            String url = APIHelper.domain + "/transport_lines/rer";
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(final String result) {
                    Thread thr = new Thread() {
                        @Override
                        public void run() {
                            JSONObject object = APIHelper.parseHash(result);
                            JSONArray _rers;

                            try {
                                _rers = APIHelper.parseArray(object.getString("answer"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                _rers = new JSONArray();
                            }

                            final JSONArray _rers_final = _rers;

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The cached markers are removed before the fresh ones are
                                    // added, so a refetch after a cached draw leaves no
                                    // duplicates.
                                    removeAllRERStations();
                                    stop_loading_filters();

                                    long today = Calendar.getInstance().getTimeInMillis();

                                    APIHelper.saveData(activity, "rers_update_date", String.valueOf(today));

                                    APIHelper.saveData(activity, "rers_data", _rers_final.toString());

                                    show_rers(map, _rers_final);
                                }
                            });
                        }
                    };
                    thr.run();
                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
            objAsyncTask.setShowDialog(false);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Fetches every user's position, keeps those more than 200 (in getDistanceBetween's units)
     * from the PARIS_LAT/PARIS_LNG point, and feeds them to mSubscribersManager, clustering once
     * at the end. mUserPositions is cleared for each response, but items already in the cluster
     * manager are not.
     */
    private void displayUserPositions(final GoogleMap map) {

        String url = APIHelper.domain + "/users";
        this.start_loading_filters();
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(final String result) {
                JSONObject object = APIHelper.parseHash(result);
                JSONArray points;
                try {
                    points = APIHelper.parseArray(object.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    points = new JSONArray();
                }

                MapsActivity.this.mUserPositions.clear();
                MapsActivity.this.stop_loading_filters();

                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = null;
                    try {
                        point = points.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (point != null) {
                        // The "null" starting value covers a missing key, and org.json getString
                        // also returns "null" for a JSON null. Either way the point is skipped.
                        // For example {"lat":null,"lng":"2.3"} is not added.
                        String lat_string = "null", lng_string = "null";
                        try {
                            lat_string = point.getString("lat");
                            lng_string = point.getString("lng");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!lat_string.equals("null") && !lng_string.equals("null")) {
                            double lat = Double.parseDouble(lat_string);
                            double lng = Double.parseDouble(lng_string);
                            LatLng latlng = new LatLng(lat, lng);
                            // Points near the default position are left out, because that is where
                            // users without a certified position are placed.
                            if (MapsHelper.getDistanceBetween(new LatLng(PARIS_LAT, PARIS_LNG), latlng) > 200) {
                                MapsActivity.this.mUserPositions.add(latlng);
                                mSubscribersManager.addItem(new ClusterMarkerItem(latlng.latitude, latlng.longitude, R.mipmap.ic_launcher));
                            }
                        }
                    }
                }
                mSubscribersManager.cluster();
            }
        });
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Does nothing when mMarkerManager is null. Otherwise it reuses or creates the
     * COLLECTION_PEDESTRIAN_POS collection, with the default marker click listener set only at
     * creation. It clears the collection before the request, so old markers disappear even when
     * the request fails.
     */
    public void displayPedestrianPositions(final GoogleMap map) {

        final String url = APIHelper.domain + "/pedestrian/waiting";

        if (this.mMarkerManager != null) {
            this.mPedestrianPositions = this.mMarkerManager.getCollection("COLLECTION_PEDESTRIAN_POS");
            if (this.mPedestrianPositions == null) {
                this.mPedestrianPositions = this.mMarkerManager.newCollection("COLLECTION_PEDESTRIAN_POS");
                this.mPedestrianPositions.setOnMarkerClickListener(ManagerMarker.defaultOnClickMarker());
            }
            this.mPedestrianPositions.clear();
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(String result) {
                    JSONObject object = APIHelper.parseHash(result);
                    JSONArray points;
                    try {
                        points = APIHelper.parseArray(object.getString("answer"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        points = new JSONArray();
                    }

                    for (int i = 0; i < points.length(); i++) {
                        JSONObject point = null;
                        try {
                            point = points.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (point != null) {
                            String lat_string = "null", lng_string = "null";
                            try {
                                lat_string = point.getString("lat");
                                lng_string = point.getString("lng");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (!lat_string.equals("null") && !lng_string.equals("null")) {
                                double lat = Double.parseDouble(lat_string);
                                double lng = Double.parseDouble(lng_string);
                                LatLng latlng = new LatLng(lat, lng);
                                // The collection and map are checked again because the response
                                // can arrive after they have changed.
                                if (mPedestrianPositions != null && map != null) {
                                    mPedestrianPositions.addMarker(
                                            new MarkerOptions()
                                                    .position(latlng)
                                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.filter_pieton_map))
                                                    .zIndex(0)
                                    );
                                }
                            }
                        }
                    }
                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
            objAsyncTask.setShowDialog(false);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Clears only the markers; the collection stays for the next display.
     */
    public void hidePedestrianPositions() {
        if (this.mPedestrianPositions != null)
            this.mPedestrianPositions.clear();
    }

    /**
     * Adds a car marker straight to the map for each driver with a usable lat/lng. Markers are
     * appended to mDriverPositions without clearing it, and toggle_drivers removes them all when
     * the filter is turned off.
     */
    private void displayDriverPositions(final GoogleMap map) {

        String url = APIHelper.domain + "/driver/users";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                JSONArray points;
                try {
                    points = APIHelper.parseArray(object.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    points = new JSONArray();
                }

                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = null;
                    try {
                        point = points.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (point != null) {
                        String lat_string = "null", lng_string = "null";
                        try {
                            lat_string = point.getString("lat");
                            lng_string = point.getString("lng");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!lat_string.equals("null") && !lng_string.equals("null")) {
                            double lat = Double.parseDouble(lat_string);
                            double lng = Double.parseDouble(lng_string);
                            LatLng latlng = new LatLng(lat, lng);
                            // Ajouter sprite voiture
                            MapsActivity.this.mDriverPositions.add(map.addMarker(new MarkerOptions().position(latlng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_2))
                            ));
                        }
                    }
                }
            }
        });
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

    }

    /**
     * Removes the previous overlay, appends the new points to mTemperature and builds a heatmap
     * from the whole list. The size check matters because HeatmapTileProvider.Builder rejects an
     * empty data set.
     */
    private void treatTemperaturePoint(GoogleMap map, JSONArray points) {
        if (mTemperatureOverlay != null) {
            mTemperatureOverlay.remove();
        }
        for (int i = 0; i < points.length(); i++) {
            try {
                JSONObject point = points.getJSONObject(i);
                double lat = point.getDouble("lat");
                double lng = point.getDouble("lng");
                LatLng latlng = new LatLng(lat, lng);
                // A point missing lat or lng is skipped and the others are still added.
                mTemperature.add(latlng);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mTemperature.size() > 0) {

            HeatmapTileProvider provider = new HeatmapTileProvider.Builder()

                    .data(mTemperature)
                    .build();

            mTemperatureOverlay = map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(provider));

            // Opacity is changed after the overlay exists, so cached tiles are cleared to redraw
            // them at full opacity.
            provider.setOpacity(1.0);

            mTemperatureOverlay.clearTileCache();
        }
    }

    /**
     * Caches heatmap points per calendar day. The stored date uses the dd-MM-yyyy form, so data
     * saved earlier the same day is reused and any other day fetches /way_points again. On a
     * fetch, the date and data are saved only when "answer" parses.
     */
    private void displayTemperature(final GoogleMap map) {

        String last_update = APIHelper.getData(this, "temperature_update_date");
        // Get date for today.
        final String DATE_FORMAT_NOW = "dd-MM-yyyy";
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        final String today = sdf.format(date);

        if (last_update != null && last_update.equals(today)) {
            JSONArray points = APIHelper.parseArray(APIHelper.getData(this, "temperature_data"));
            if (points != null) {
                treatTemperaturePoint(map, points);
            }

        } else {
            start_loading_filters();

            String url = APIHelper.domain + "/way_points";
            final MapsActivity activity = this;

            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(this, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(final String result) {
                    JSONObject answer = APIHelper.parseHash(result);
                    // The loading dialog is stopped before parsing, so a parse failure still
                    // closes it.
                    stop_loading_filters();
                    try {
                        JSONArray points = APIHelper.parseArray(answer.getString("answer"));
                        APIHelper.saveData(activity, "temperature_update_date", today);
                        APIHelper.saveData(activity, "temperature_data", points.toString());
                        treatTemperaturePoint(map, points);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
            objAsyncTask.setShowDialog(false);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Only the first map is kept; repeat calls from onStart pass the same map.
        if (mMap == null) {
            mMap = map;
        }
        // Clustering and map setup must come before updatePosition, which moves the user's marker
        // created by setUpMap.
        setUpClustererIfNeeded();
        updatePosition();

        if(this.mStopPointsManager != null){
            User user = User.getInstance();
        }

        // Hides the progress bar that onResume showed before starting map setup.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    public void enableGPS() {
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // Asks only when the GPS provider is off. The dialog cannot be cancelled, so the user must
        // pick a button: enable opens the system location settings, and the other button just
        // closes it.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.gps_disabled_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            MapsActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.do_not_enable_gps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Moves the user's marker to the last certified position and picks its style. The driver
     * style, given the old and new positions, applies only in driver mode with DRIVER_NAVIGATION
     * as the current state; every other case uses the non-driver style. It then re-centres when
     * auto-lock is on and redraws the current route.
     */
    public void updatePosition() {
        User user = User.getInstance();
        LatLng new_position = user.getLastCertifiedPosition(this);

        // Handle user's position
        if (this.mMarkerCurrentUserPosition != null) {
            LatLng lastPosition = this.mMarkerCurrentUserPosition.getPosition();
            if (lastPosition != null)
            {
                if (user.getMode() == User.Mode.DRIVER && this.arrayAdapter != null) {
                    if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION) {
                        User.markerDriver(this.mMarkerCurrentUserPosition, lastPosition, new_position);
                    } else {
                        User.markerNotDriver(this.mMarkerCurrentUserPosition);
                    }
                } else {
                    User.markerNotDriver(this.mMarkerCurrentUserPosition);
                }
            } else {
                User.markerNotDriver(this.mMarkerCurrentUserPosition);
            }

            User.animateMarker(this.mMap, this.mMarkerCurrentUserPosition, new_position);
        }

        // Re-centres on every location broadcast while auto-lock is on, at a fixed zoom of 14.
        if (this.mAutoLockLocation && this.mMap != null) {
            user.centerOn(this, this.mMap, 14f);
        }

        // The route is redrawn from mCurrentWaypoints only while a path exists.
        if (this.mCurrentPath != null) {
            GetDirectionsTask.drawPrimaryLinePath(getMap(), this.mCurrentWaypoints, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Maps SDK is initialised before any BitmapDescriptorFactory use in this screen, since
        // marker icons can be built before the map is ready.
        MapsInitializer.initialize(getApplicationContext());

        // Paired with unregisterReceiver in onPause; registering twice without that call would
        // fail.
        registerReceiver(locationReceiver, mIntentFilterLoc);

        MapsHelper.launchLocationService(this);

        // while we are on this activity, be aggressive to find the user first
        // position
        LocationService.setPingFastest();

        User u = User.getInstance();

        // A pending mode change is validated once and the flag is then cleared, so later resumes
        // do not validate it again.
        if (u.isModeChanged()) {
            if (u.getMode() == User.Mode.DRIVER) {
                this.validate_driver_mode();
            } else if (u.getMode() == User.Mode.PEDESTRIAN) {
                this.validate_pedestrian_mode();
            }
            u.setModeChanged(false);
        }

        regid = getRegistrationId(this);

        // An empty registration id starts registerBackground; any other id is sent to the server
        // again with pushRegid.
        if (regid.length() == 0) {
            Log.d("MSTOP", "Requiring a new regID");
            registerBackground();
        } else {
            Log.d("MSTOP", "Reusing the last known regID");
            pushRegid(regid);
        }

        gcm = GoogleCloudMessaging.getInstance(this);

        // The progress bar is shown now and hidden by onMapReady or by setUpMapIfNeeded when the
        // map already exists. Map setup starts 500 ms later.
        this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        final MapsActivity activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.setUpMapIfNeeded();
            }
        }, 500);
    }

    /**
     * Opens the screen section that the intent's extras ask for. create_stop_point_menu reverts
     * the submenu state, stores PEDESTRIAN_CREATE_STOPPOINT as the saved state and opens the stop
     * point form; journey_menu opens the journeys list. onCreate also calls this with the first
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (intent.hasExtra("create_stop_point_menu")) {
                this.arrayAdapter.revertState();
                APIHelper.saveData(this, "current_state", SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT.name());
                MapsHelper.toggleCreateStopPoint(true, this, true);
            } else if (intent.hasExtra("journey_menu")) {
                MapsHelper.toggleDisplayJourneys(true, this, true);
            }
        }
    }

    /**
     * With null coords, the text in the quick-destination field is geocoded in the background.
     * Both a null result and (0,0) are treated as an address not found and show a toast. Given
     * coords skip the geocoding.
     */
    public void preview_journey(final LatLng coords) {
        final DelayAutoCompleteTextView delayAutoCompleteTextView =
                (DelayAutoCompleteTextView) findViewById(R.id.fast_destination_autocomplete_place);
        if (coords == null) {
            final MapsActivity activity = this;
            GetLatLngTask task = new GetLatLngTask() {
                @Override
                protected void onPostExecute(LatLng result) {
                    if (result != null) {
                        // Addresse des 2 Lats et Lngs = 0 = invalide
                        if (result.longitude == 0 && result.latitude == 0) {
                            Toast.makeText(activity, "Votre adresse n'a pas pu être trouvée", Toast.LENGTH_LONG).show();
                        } else {
                            display_preview(result);
                        }
                    } else {
                        Toast.makeText(activity, "Votre adresse n'a pas pu être trouvée", Toast.LENGTH_LONG).show();
                    }
                }
            };
            task.execute(delayAutoCompleteTextView.getText().toString());
        } else {
            display_preview(coords);
        }

    }

    /**
     * Hides the quick bar and switches to the compose state for the current mode. The current
     * handler is then used as a ContextHandlerAddressable: the end address is reverse-geocoded
     * into end_address_text, and the handler gets the end point only if it is still addressable
     * when the lookup finishes.
     */
    public void display_preview(final LatLng result) {
        User u = User.getInstance();
        findViewById(R.id.fast_journey).setVisibility(View.GONE);
        this.compose_journey();

        ContextHandlerAddressable handler = (ContextHandlerAddressable) this.arrayAdapter.getCurrentContextHandler();
        // The handler is captured before the asynchronous lookup, so the callback updates the
        // handler that started it.
        final ContextHandlerAddressable h = handler;
        final MapsActivity activity = this;
        MapsHelper.getAddressForLatLng(result, this, this.mMap, R.id.end_address_text, MapsHelper.Endpoint.END, handler, new JSONAnswerThread() {
            @Override
            public void run() {
                if (MapsActivity.this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) {
                    h.setEndAddress(result, activity);
                }
            }
        });
    }

    /**
     * Only the PEDESTRIAN and DRIVER modes change the state; any other mode leaves it unchanged.
     */
    public void compose_journey() {
        User u = User.getInstance();
        if (u.getMode() == User.Mode.PEDESTRIAN) {
            this.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY);
        } else if (u.getMode() == User.Mode.DRIVER) {
            this.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Driver LHF markers are hidden and the cache emptied, so the next getLHFFromDriver
        // fetches fresh data.
        this.hideLHFFromDriver();
        if (this.mLHF != null) {
            this.mLHF.clear();
        }

        // Matches registerReceiver in onResume.
        unregisterReceiver(locationReceiver);

        LocationService.setPingFastest();
        // With no stored user id, the location and sync services stop when the screen leaves the
        // foreground.
        if (User.getInstance().getId(this) == null) {
            MapsHelper.stopLocationService(this);
            MapsHelper.stopSyncService(this);
        }

        User user = User.getInstance();
        LatLng certified = user.getLastCertifiedPosition(this);
        // Saved as "lat,lng" text, the form onCreate reads back on the next start.
        if (certified != null) {
            Log.d("MSTOP", "Saving last certified position");
            APIHelper.saveData(this, "last_certified_position", certified.latitude + "," + certified.longitude);
        }

        // set_pedestrian_mode and set_driver_mode check whether this key exists before forcing a
        // default state.
        String current_state = this.arrayAdapter.getCurrentState().name();
        Log.d("MSTOP", "Saving current state (" + current_state + ")");
        APIHelper.saveData(this, "current_state", current_state);
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop, matching the connect in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle set in onCreate, then stops and shuts down the speech engine if
        // one was created.
        ActivityHelper.runningMapActivity = null;
        if (this.myTTS != null) {
            this.myTTS.stop();
            this.myTTS.shutdown();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Voice data check: on a pass, the engine is created once with this activity as init
        // listener, which leads to onInit. Any other result opens the voice data installer.
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                //the user has the necessary data - create the TTS
                if (this.myTTS == null) {
                    this.myTTS = new TextToSpeech(this, this);
                }
            } else {
                //no data - install it now
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                this.startActivity(installTTSIntent);
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
        } else if (resultCode == RESULT_OK && requestCode == Camera.CAMERA_PIC_REQUEST) {
            MapsActivity.this.handlePhotoResult(data.getExtras());
        } else if (resultCode == RESULT_OK && requestCode == Camera.PIC_CROP) {
            try {
                Camera.getInstance().handleSmallCameraPhoto(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Every other case lands here, including a cancelled camera or crop (resultCode other
            // than RESULT_OK). If any stop point draft field is stored, the form is reopened and
            // refilled from it.
            this.take_photo = true;

            String stop_point_comment = APIHelper.getData(this, "stop_point_comment");
            String stop_point_name = APIHelper.getData(this, "stop_point_name");
            String stop_point_address = APIHelper.getData(this, "stop_point_address");

            if (stop_point_name != null || stop_point_address != null || stop_point_comment != null) {
                MapsHelper.toggleCreateStopPoint(true, this, false);

                ((EditText) findViewById(R.id.stop_point_comment)).setText(stop_point_comment);
                ((EditText) findViewById(R.id.stop_point_name)).setText(stop_point_name);
                ((EditText) findViewById(R.id.stop_point_address)).setText(stop_point_address);
            }
        }

    }


    /**
     * Builds a new adapter on every call and sets it to mStartState. restoreInstanceState relies
     * on this happening before handler state is restored.
     */
    public void initSubmenu() {
        ListView submenu = (ListView) findViewById(R.id.submenu);

        this.arrayAdapter = new SubmenuAdapter(this,
                this.mStartState);
        this.arrayAdapter.changeState(this.mStartState);

        submenu.setAdapter(this.arrayAdapter);
    }

    /**
     * Null until onMapReady has stored the map.
     */
    public GoogleMap getMap() {
        return this.mMap;
    }

    public void displayJourneyManagerView(JSONArray jsonArray) {
        // Each call replaces the previous manager view.
        this.mJourneyManagerView = new JourneyManagerView(this, jsonArray);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The Places client callbacks only log.
        Log.d("MSTOP Google API MAPS", "Connection Failed : " + connectionResult.getErrorMessage());
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("MSTOP Google API MAPS", "Connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("MSTOP Google API MAPS", "Connection suspended");
    }

    /**
     * Loads near-me journeys around center except in PEDESTRIAN_NAVIGATION. It shows the loading
     * state and the centre marker, then clears the previous near-me layer in the callback.
     * Journeys are turned into BotNearMe items only when the current handler is the pedestrian
     * default or compose handler; otherwise the loading state simply ends.
     */
    public void getNearTraffic(final LatLng center) {
        if (this.arrayAdapter != null && this.arrayAdapter.getCurrentState() != SubmenuAdapter.State.PEDESTRIAN_NAVIGATION) {
            startInfoLoadingNearme();
            this.displayMarkerCenter(true);
            final MapsActivity activity = this;
            APIReader.nearMe(this, center, new JSONAnswerThread() {
                @Override
                public void run() {

                    MapsHelper.removeNearMe(MapsActivity.this);

                    if ((MapsActivity.this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianDefault)
                            ||
                            (MapsActivity.this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianCompose)) {

                        // The near-me tip popin shows once, on the first non-empty answer, and its
                        // flag is saved first.
                        if (this.json_array.length() > 0) {
                            if (APIHelper.getData(activity, "near_me_tip") == null ||
                                    !APIHelper.getData(activity, "near_me_tip").equals("true")) {
                                APIHelper.saveData(activity, "near_me_tip", "true");
                                //showcase
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityHelper.display_popin(activity, R.layout.popin_near_me_tip, null);
                                    }
                                });

                            }
                        }

                        ArrayList<Integer> presents = new ArrayList<>();
                        ArrayList<TabNearMe> tabNearMe = new ArrayList<>();

                        // A journey without way_points or driver, or with an empty way_points
                        // (index 0 throws), is skipped whole by the outer catch.
                        for (int i = 0; i < this.json_array.length(); i++) {
                            try {
                                JSONObject journey = this.json_array.getJSONObject(i);
                                JSONArray waypoints = journey.getJSONArray("way_points");
                                JSONObject driver = journey.getJSONObject("driver");
                                Calendar departure = null;
                                // The optional fields default to approximation 5 and null text. A
                                // missing departure_time leaves departure as the current time,
                                // because the Calendar is created before the parse.
                                int approximation = 5;
                                String start_zipcode = null;
                                String end_zipcode = null;
                                String start_city = null;
                                String end_city = null;
                                String driver_name = null;
                                try {
                                    departure = Calendar.getInstance();
                                    departure.setTime(FormatHelper.formatDate(journey.getString("departure_time")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    approximation = journey.getInt("approximation");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    start_zipcode = journey.getString("start_zipcode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    end_zipcode = journey.getString("end_zipcode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    start_city = journey.getString("start_city");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    end_city = journey.getString("end_city");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    driver_name = driver.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                RegularJourneyManager regularJourneyManager = new RegularJourneyManager();
                                try {
                                    // regular_journey is used only when the key exists and its
                                    // text is not "null"; a parse failure leaves the journey
                                    // non-regular.
                                    if (journey.has("regular_journey") && !"null".equals(journey.getString("regular_journey"))) {
                                        regularJourneyManager.populate(journey.getJSONObject("regular_journey"));
                                        regularJourneyManager.isRegular = true;
                                    }
                                } catch (JSONException e) {
                                }

                                // The first waypoint is the bot's start position, and the last one
                                // becomes its destination in the UI step below.
                                Double current_lat = waypoints.getJSONObject(0).getDouble("lat");
                                Double current_lng = waypoints.getJSONObject(0).getDouble("lng");
                                LatLng start = new LatLng(current_lat, current_lng);
                                BotNearMe bot = new BotNearMe(MapsActivity.this, start);
                                bot.setRealDriver(driver.getInt("id"));
                                bot.setLargePath(true);
                                bot.mDisplayPath = false;

                                presents.add(driver.getInt("id"));

                                Log.d("MSTOP", "Adding bot " + bot.tag());

                                ArrayList<LatLng> points = new ArrayList<>();
                                for (int j = 0; j < waypoints.length(); j++) {
                                    JSONObject wp = waypoints.getJSONObject(j);
                                    points.add(new LatLng(wp.getDouble("lat"), wp.getDouble("lng")));
                                }

                                ArrayList<JSONObject> listCommunities = new ArrayList<>();

                                try {
                                    JSONArray communities = driver.getJSONArray("common_communities");
                                    for (int j = 0; j < communities.length(); j++) {
                                        JSONObject community = communities.getJSONObject(j);
                                        listCommunities.add(community);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                if (points.size() > 0) {
                                    bot.setmRegularJourneyManager(regularJourneyManager);
                                    bot.setDateDeparture(departure);
                                    bot.setApproximation(approximation);
                                    bot.setCommunities(listCommunities);
                                    bot.setStartZipcode(start_zipcode);
                                    bot.setEndZipcode(end_zipcode);
                                    bot.setStartCity(start_city);
                                    bot.setEndCity(end_city);
                                    bot.setDriverName(driver_name);

                                    tabNearMe.add(new TabNearMe(bot, points));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        final ArrayList<TabNearMe> f_tabNearMe = tabNearMe;

                        // Map objects are created on the main thread. Each journey gets a colour
                        // index in response order (0, 1, 2, …), its forced path is drawn at speed
                        // 0, and the manager is clustered once after all items are added.
                        MapsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                int i = 0;
                                for (TabNearMe t : f_tabNearMe) {
                                    BotNearMe f_bot = t.f_bot;
                                    ArrayList<LatLng> f_points = t.f_points;

                                    LatLng lng = f_points.get(0);
                                    f_bot.setVisible(true);
                                    f_bot.mCurrentDestination = f_points.get(f_points.size() - 1);
                                    Journey j = new Journey();
                                    j.setColorNearMe(i);
                                    i++;
                                    j.forcePath(f_points);

                                    f_bot.mGoTo = j;

                                    f_bot.createPath(MapsActivity.this.mMap);
                                    f_bot.setSpeed(0);
                                    f_bot.setVisible(true);
                                    MapsActivity.this.mBotNearMeManager.addItem(f_bot);
                                }

                                MapsActivity.this.mBotNearMeManager.cluster();
                                endInfoLoadingNearme();
                            }
                        });

                    } else {
                        MapsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                endInfoLoadingNearme();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows the refresh showcase, then pings around the current camera centre.
     */
    public void clickPingAround(View v) {
        ShowcaseHandler.displayShowcase(this, ShowcaseHandler.TypeSowCase.REFRESHING_NEAR_ME);
        if (this.getMap() != null) {
            this.pingAround(this.getMap().getCameraPosition().target);
        }
    }

    /**
     * Does nothing for a null centre, a missing map, while a near-me bot is highlighted, or for a
     * centre exactly on the default point. Stop points load from zoom 15 and near traffic from
     * zoom 8.5. For example zoom 16 loads both, zoom 12 only traffic and zoom 8 neither.
     */
    public void pingAround(LatLng center) {
        if (center != null && this.getMap() != null && !this.mNearMeExplorer
                && (center.latitude != PARIS_LAT || center.longitude != PARIS_LNG)) {
            if(this.mMap.getCameraPosition().zoom >= 15)
                this.getStopPoints(center);
            if (this.mMap.getCameraPosition().zoom >= ZOOM_MIN_NEAR_ME) {
                Log.d("MSTOP nearMe", "ping_around (" + String.valueOf(center.latitude) + ", " + String.valueOf(center.longitude) + ")");
                this.getNearTraffic(center);
            }
        }
    }

    /**
     * Displays or hides the polylines of the near-me bots.
     */
    public void setNearMeVisible(boolean visible) {
        // Paths are reached through both single markers and cluster markers, since a bot may be
        // drawn either way. The flag is updated even during pedestrian navigation, when the paths
        // are left unchanged.
        if (!(this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation)) {
            for (final Marker m : this.mBotNearMeManager.getMarkerCollection().getMarkers()) {
                BotNearMe bot = mClusterRendererBotNearMe.getClusterItem(m);
                if (bot.mCurrentPath != null) {
                    bot.mCurrentPath.setVisible(visible);
                }
            }
            for (final Marker m : this.mBotNearMeManager.getClusterMarkerCollection().getMarkers()) {
                Cluster<BotNearMe> botNearMeCluster = mClusterRendererBotNearMe.getCluster(m);
                for (BotNearMe bot : botNearMeCluster.getItems()) {
                    if (bot.mCurrentPath != null) {
                        bot.mCurrentPath.setVisible(visible);
                    }
                }
            }
        }
        this.mNearMeVisible = visible;
    }

    /**
     * Highlights the selected near-me bot and greys out the others.
     */
    public void hightLightOneNearMe(Marker marker) {
        // Hides every near-me marker and cluster and paints every path a fixed grey. It then shows
        // only the chosen marker and its info window, and gives the selected bot its own colour
        // back after fitting the camera to its journey bounds. mNearMeExplorer stays true until
        // resetHightLightNearMe, which stops pings and zoom toggles.
        if (!(this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation)) {
            this.hideLayoutRefreshingNearMe();
            // Hide all markers and grey out their paths
            for (final Marker m : this.mBotNearMeManager.getMarkerCollection().getMarkers()) {
                BotNearMe bot = mClusterRendererBotNearMe.getClusterItem(m);
                m.setVisible(false);
                bot.mCurrentPath.setColor(Color.parseColor("#CCBEBEBE"));
            }
            for (final Marker m : this.mBotNearMeManager.getClusterMarkerCollection().getMarkers()) {
                Cluster<BotNearMe> botNearMeCluster = mClusterRendererBotNearMe.getCluster(m);
                m.setVisible(false);
                for (BotNearMe bot : botNearMeCluster.getItems()) {
                    bot.mCurrentPath.setColor(Color.parseColor("#CCBEBEBE"));
                }
            }
            this.mNearMeExplorer = true;
            // Display selected bot
            marker.setVisible(true);
            // Show info window
            if (!marker.isInfoWindowShown())
                marker.showInfoWindow();

            // The selected bot comes from the renderer's mClusterItemSelected, not from the marker
            // argument.
            BotNearMe botNearMe = this.mClusterRendererBotNearMe.mClusterItemSelected;
            if (botNearMe != null) {
                botNearMe.getJourney().autoInitBounds();
                botNearMe.getJourney().enlargeMapToBounds(this.mMap);
                botNearMe.mCurrentPath.setColor(Color.parseColor(botNearMe.getJourney().getColor()));
            }

            this.displayMarkerCenter(false);
        }
    }

    /**
     * Restores the path colors and markers of all near-me bots.
     */
    public void resetHightLightNearMe() {
        // The explorer flag is cleared before the navigation check, so pings resume even when
        // markers are left unchanged.
        this.mNearMeExplorer = false;
        if (!(this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation)) {
            showLayoutRefreshingNearMe();
            for (final Marker m : this.mBotNearMeManager.getMarkerCollection().getMarkers()) {
                BotNearMe bot = mClusterRendererBotNearMe.getClusterItem(m);
                m.setVisible(true);
                bot.mCurrentPath.setColor(Color.parseColor(bot.getJourney().getColor()));
            }
            for (final Marker m : this.mBotNearMeManager.getClusterMarkerCollection().getMarkers()) {
                Cluster<BotNearMe> botNearMeCluster = mClusterRendererBotNearMe.getCluster(m);
                m.setVisible(true);
                for (BotNearMe bot : botNearMeCluster.getItems()) {
                    // In clusters, a colour that Color.parseColor rejects is logged and that bot's
                    // path keeps its current colour.
                    try {
                        bot.mCurrentPath.setColor(Color.parseColor(bot.getJourney().getColor()));
                    } catch (IllegalArgumentException e) {
                        Log.w("MSTOP COLOR BUG", bot.getJourney().getColor());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hides the info window, clears the renderer's selection, restores every bot's look and shows
     * the centre marker again.
     */
    public void resetDefaultNearMe(Marker marker) {
        // Hide InfoWindow
        if (marker != null && marker.isInfoWindowShown())
            marker.hideInfoWindow();
        // Reset selected BotNearMe
        this.mClusterRendererBotNearMe.mClusterItemSelected = null;

        this.resetHightLightNearMe();
        this.displayMarkerCenter(true);


    }

    public void showLayoutRefreshingNearMe() {
        // Reset loading nearMe
        this.loadingNearMe.setVisibility(View.GONE);
        this.buttonRefreshNearMe.setVisibility(View.VISIBLE);
        // Display layout
        layoutNearMe.setVisibility(View.VISIBLE);
        layoutNearMe.setBackgroundColor(getResources().getColor(R.color.MSTOP_menublue));
        // Below ZOOM_MIN_NEAR_ME the bar is hidden again at once, so it appears only where a
        // refresh would request data.
        if (this.getMap() != null && this.getMap().getCameraPosition().zoom < ZOOM_MIN_NEAR_ME) {
            this.hideLayoutRefreshingNearMe();
        }
    }

    public void hideLayoutRefreshingNearMe() {
        this.loadingNearMe.setVisibility(View.GONE);
        this.buttonRefreshNearMe.setVisibility(View.VISIBLE);
        layoutNearMe.setVisibility(View.GONE);
    }

    /**
     * Spinner in place of the button, on a white background, until endInfoLoadingNearme.
     */
    public void startInfoLoadingNearme() {
        this.loadingNearMe.setVisibility(View.VISIBLE);
        this.buttonRefreshNearMe.setVisibility(View.GONE);
        layoutNearMe.setBackgroundColor(getResources().getColor(R.color.white));
    }

    public void endInfoLoadingNearme() {
        this.loadingNearMe.setVisibility(View.GONE);
        this.buttonRefreshNearMe.setVisibility(View.VISIBLE);
        layoutNearMe.setBackgroundColor(getResources().getColor(R.color.MSTOP_menublue));

    }

    /**
     * Uses the cached LHF entries when there are any.
     */
    public void getLHFFromDriver() {
        this.getLHFFromDriver(false);
    }


    /**
     * Hides existing LHF markers, and with refreshData also drops the cache. It then reloads only
     * when the user may see LHF and is in driver mode on the driver default handler. A non-empty
     * cache is reloaded locally with indexes 0..n-1 (three cached entries load as 0, 1, 2 with no
     * request); otherwise the list is fetched from the server.
     */
    public void getLHFFromDriver(boolean refreshData) {
        if (this.mLHF != null) {
            // clear Passagers info
            this.hideLHFFromDriver();
            if (refreshData) {
                // data refresh required
                this.mLHF.clear();
            }
        } else {
            this.mLHF = new ArrayList<LHF>();
        }

        if (User.getInstance().canSeeLHFFromDriver(this)) {

            Log.d("MSTOP getLHFFrom", "Driver (force: " + String.valueOf(refreshData) + ")");

            // Marked visible before the mode check, so onCameraChange treats LHF as shown even
            // outside the driver default state.
            this.mLHFDriverVisible = true;

            if (User.getInstance().getMode() == User.Mode.DRIVER &&
                    this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverDefault) {

                if (!refreshData && this.mLHF.size() > 0) {
                    int i = 0;
                    for (LHF lhf : this.mLHF) {
                        lhf.load(this, i);
                        i++;
                    }
                } else {
                    APIReader.getLHFFromDriver(this, new JSONAnswerThread() {
                        @Override
                        public void run() {
                            // The state is checked again when the answer arrives, since the user
                            // may have left the driver default state meanwhile.
                            if (MapsActivity.this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverDefault) {
                                final JSONArray jsonArray = this.json_array;
                                MapsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            try {
                                                JSONObject json = jsonArray.getJSONObject(i);
                                                LHF lhf = new LHF(MapsActivity.this);
                                                lhf.load(MapsActivity.this, json, i);
                                                MapsActivity.this.mLHF.add(lhf);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears each entry's markers but keeps the list as a cache.
     */
    public void hideLHFFromDriver() {
        this.mLHFDriverVisible = false;
        if (this.mLHF != null) {
            for (LHF lhf : this.mLHF) {
                lhf.clear();
            }
        }
    }

    /**
     * Returns the stop point from the first LHF whose renderer knows this marker, or null. Later
     * entries are not consulted once one matches.
     */
    public StopPoint getStopPointLHF(Marker marker) {
        StopPoint stopPoint = null;
        for (LHF lhf : this.mLHF) {
            if (stopPoint == null)
                stopPoint = lhf.mClusterRendererStopPoint.getClusterItem(marker);
        }
        return stopPoint;
    }

    public void getConstants() {
        final MapsActivity activity = this;
        APIReader.getConstants(this, new JSONAnswerThread() {
            @Override
            public void run() {
                // Overwrites the stored constants with each answer.
                APIHelper.saveData(activity, "constants", this.json_object.toString());
            }
        });
    }

    /**
     * Loads stop points saved on the phone first, then asks the server around center. Each answer
     * entry goes through addStopPoint, which skips tags already present, and an entry missing any
     * field is skipped. The whole answer array is then stored under stop_points.
     */
    public void getStopPoints(LatLng center) {
        Log.d("MSTOP", "Updating stop points");

        MapsHelper.getStopPointsFromPhone(this);
        final MapsActivity activity = this;
        APIReader.getStopPoints(this, center, new JSONAnswerThread() {
            @Override
            public void run() {
                for (int i = 0; i < this.json_array.length(); i++) {
                    try {
                        JSONObject stop_point = this.json_array.getJSONObject(i);
                        activity.addStopPoint(stop_point.getDouble("lat"), stop_point.getDouble("lng"), stop_point.getString("name"), stop_point.getString("address"), stop_point.getString("comment"), stop_point.getInt("id"), stop_point.getInt("point_type"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                APIHelper.saveData(activity, "stop_points", this.json_array.toString());
            }
        });
    }

    /**
     * Stores the fetched profile. A profile with blocked=true loses its auth_token, user_id and
     * token_sent, and the screen redirects to a new map screen. A missing "blocked" key changes
     * nothing.
     */
    public void get_profile() {
        final MapsActivity activity = this;
        APIReader.getProfile(this, new JSONAnswerThread() {
            @Override
            public void run() {
                final JSONObject profile = this.json_object;
                MapsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        APIHelper.saveData(activity, "profile", profile.toString());

                        try {
                            if (profile.getBoolean("blocked")) {
                                APIHelper.deleteData(activity, "auth_token");
                                APIHelper.deleteData(activity, "user_id");
                                APIHelper.deleteData(activity, "token_sent");

                                ActivityHelper.redirect(activity, MapsActivity.class, true, null);
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Vocal Instructions
     **/

    public void speakWords(String speech) {
        // QUEUE_FLUSH drops any speech still queued, so only the latest instruction is heard.
        // Before the engine exists this does nothing.
        if (this.myTTS != null) {
            this.myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onInit(int initStatus) {
        // French is set only when isLanguageAvailable returns exactly LANG_AVAILABLE; otherwise
        // the engine keeps its default language.
        if (initStatus == TextToSpeech.SUCCESS) {
            if (this.myTTS.isLanguageAvailable(Locale.FRENCH) == TextToSpeech.LANG_AVAILABLE) {
                this.myTTS.setLanguage(Locale.FRENCH);
            }
        } else if (initStatus == TextToSpeech.ERROR) {
            Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The quick-destination bar is shown only when Play services report SUCCESS. If the fragment
     * exists but no map does, getMapAsync(this) leads to onMapReady. If the fragment is still
     * missing, this method checks again every 500 ms until it appears; once the map exists it does
     * nothing.
     */
    private void checkFragmentTransactionDone() {
        SupportMapFragment frg = (SupportMapFragment) this.getSupportFragmentManager().findFragmentByTag("map_fragment");
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            this.showFastDestination();
        } else {
            this.hideFastDestination();
        }

        if (frg != null && mMap == null) {
            ((SupportMapFragment) this.getSupportFragmentManager().findFragmentByTag("map_fragment")).getMapAsync(this);
        } else {
            if (frg == null) {
                final MapsActivity activity = this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.checkFragmentTransactionDone();
                    }
                }, 500);
            }

        }
    }

    private void hideFastDestination() {
        findViewById(R.id.fast_journey).setVisibility(View.GONE);
    }

    private void showFastDestination() {
        findViewById(R.id.fast_journey).setVisibility(View.VISIBLE);
    }

    /**
     * Adds a SupportMapFragment tagged map_fragment into mapholder when none exists.
     * executePendingTransactions runs the commit now, so checkFragmentTransactionDone can find the
     * fragment by tag. An IllegalStateException from the commit still leads to the check, which
     * then keeps polling.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            SupportMapFragment frg = (SupportMapFragment) this.getSupportFragmentManager().findFragmentByTag("map_fragment");
            if (frg == null) {
                Log.d("MSTOP", "Loading map fragment");
                try {
                    SupportMapFragment fragment = SupportMapFragment.newInstance();
                    final FragmentManager fragmentManager = this.getSupportFragmentManager();
                    mCurrentFragmentTransaction = fragmentManager.beginTransaction();

                    mCurrentFragmentTransaction.replace(R.id.mapholder, fragment, "map_fragment");
                    mCurrentFragmentTransaction.commit();
                    fragmentManager.executePendingTransactions();
                    checkFragmentTransactionDone();
                    this.displayMarkerCenter(true);
                } catch (IllegalStateException e) {
                    checkFragmentTransactionDone();
                }

            } else {
                checkFragmentTransactionDone();
            }

        } else {
            // With the map already set up, only the progress bar and centre marker need updating.
            this.findViewById(R.id.progressBar).setVisibility(View.GONE);
            this.displayMarkerCenter(true);
        }
    }

    /**
     * Re-centres at zoom 14 and turns auto-lock on again, so later location broadcasts keep
     * following the user.
     */
    public void setLockOnMe() {
        User.getInstance().centerOn(this, this.mMap, 14f);
        this.mAutoLockLocation = true;
    }

    /**
     * Locks on the user, asks for GPS if it is off, starts the location service and shows a
     * waiting message.
     */
    public void locate_me(View v) {
        this.setLockOnMe();
        this.enableGPS();
        MapsHelper.launchLocationService(this);
        this.open_cartouche(this.getString(R.string.location_waiting), null);
    }

    /**
     * Configures the map (normal type, no buildings, no built-in location dot, most UI controls
     * off) and starts the camera at the user's position at zoom 14. It resets the route fields,
     * creates the user's marker once, then re-applies the mode and lets the current handler react
     * to the ready map. mMarkerManager and arrayAdapter are dereferenced without checks, so both
     * must be set before this runs.
     */
    private void setUpMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setBuildingsEnabled(false);
        // Replace by custom marker.
        mMap.setMyLocationEnabled(false);

        UiSettings settings = mMap.getUiSettings();
        settings.setIndoorLevelPickerEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setCompassEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);

        User.getInstance().centerOn(this, mMap);

        this.mCurrentPath = null;

        this.mCurrentWaypoints = new ArrayList<LatLng>();

        MapLayout mapLayout = (MapLayout) findViewById(R.id.mapholder);
        mapLayout.setMapsActivity(this);

        // Setting the initial camera position
        User user = User.getInstance();
        LatLng initial_position = user.getPosition();
        CameraPosition cameraPosition = new CameraPosition(initial_position, 14f, 0f, 0f);
        this.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The collection is looked up first, so a repeat setUpMap reuses it; the marker is created
        // only when none exists yet.
        MarkerManager.Collection collection = this.mMarkerManager.getCollection("COLLECTION_CURRENT_USER_POS");
        if (collection == null)
            collection = this.mMarkerManager.newCollection("COLLECTION_CURRENT_USER_POS");
        collection.setOnMarkerClickListener(ManagerMarker.defaultOnClickMarker());
        if (this.mMarkerCurrentUserPosition == null)
            this.mMarkerCurrentUserPosition = collection.addMarker(new MarkerOptions()
                    .position(user.getPosition())
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.filter_pieton_map))
                    .zIndex(25));

        // Setting the mode to its current value re-applies the mode's effects now that the map
        // exists.
        user.setMode(user.getMode(), this);

        this.arrayAdapter.getCurrentContextHandler().onMapReady(this);

        this.displayNotification();

    }

    @Override
    public void displayNotification() {
        // The parent's notification display runs only once the map exists.
        if(this.mMap != null)
            super.displayNotification();
    }

    public void select_fav_histo(View v) {
        // Closes the favorites drawer when the full-screen drawer with its list is visible, and
        // opens it otherwise.
        if (findViewById(R.id.bottom_drawer_fullscreen) != null &&
                findViewById(R.id.fav_histo_list) != null &&
                findViewById(R.id.bottom_drawer_fullscreen).getVisibility() == View.VISIBLE) {
            MapsHelper.toggleFastFavorites(false, this);
        } else {
            MapsHelper.toggleFastFavorites(true, this);
        }
    }

    public void toggle_favorites(View v) {
        findViewById(R.id.fast_favorite_btn).setBackgroundColor(this.getResources().getColor(R.color.MSTOP_menuyellow));
        findViewById(R.id.fast_history_btn).setBackgroundColor(this.getResources().getColor(R.color.MSTOP_menugrey));
        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);

        // true asks populateHistory for favorites; toggle_whole_history passes false for the full
        // history.
        MapsHelper.populateHistory(this, findViewById(R.id.bottom_drawer_fullscreen), true);
    }

    /**
     * Dispatches on the button's tag. "favorite" and "stoppoint" save the open form as a JSON
     * draft (current_favorite or current_stoppoint), close the form and switch the map pointer to
     * a validation mode. Any other tag returns the pointer to CLICK_GO and hides the centre
     * marker.
     */
    public void point_on_map(View v) {
        if (v.getTag().equals("favorite")) {
            JSONObject fav = new JSONObject();

            try {
                fav.put("name", ((EditText) this.findViewById(R.id.favorite_name)).getText().toString());
                fav.put("address", ((EditText) this.findViewById(R.id.favorite_address)).getText().toString());
                // The identifier text tells an edit of an existing favorite apart from a new one.
                fav.put("id", ((TextView) this.findViewById(R.id.identifier)).getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            APIHelper.saveData(this, "current_favorite", fav.toString());
            MapsHelper.toggleFastFavorites(false, this);

            MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.VALID_FAV, R.string.marker_button_choice);
        } else if (v.getTag().equals("stoppoint")) {
            JSONObject stoppoint = new JSONObject();

            try {
                stoppoint.put("name", ((EditText) this.findViewById(R.id.stop_point_name)).getText().toString());
                stoppoint.put("address", ((EditText) this.findViewById(R.id.stop_point_address)).getText().toString());
                stoppoint.put("comment", ((EditText) this.findViewById(R.id.stop_point_comment)).getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            APIHelper.saveData(this, "current_stoppoint", stoppoint.toString());
            MapsHelper.toggleCreateStopPoint(false, this, true);
            MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.VALID_STOP_POINT, R.string.marker_button_choice);

        } else {
            MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.CLICK_GO, R.string.marker_button_go);
            this.displayMarkerCenter(false);
        }
    }

    public void thanks_stop_point() {
        ActivityHelper.display_popin(this, R.layout.popin_stoppoint_thanks, null);
    }

    public void toggle_whole_history(View v) {
        findViewById(R.id.fast_history_btn).setBackgroundColor(this.getResources().getColor(R.color.MSTOP_menuyellow));
        findViewById(R.id.fast_favorite_btn).setBackgroundColor(this.getResources().getColor(R.color.MSTOP_menugrey));
        findViewById(R.id.empty_view).setVisibility(View.GONE);

        MapsHelper.populateHistory(this, findViewById(R.id.bottom_drawer_fullscreen), false);
    }

    @Override
    public void use_favorite_history_item(Location item) {
        // Resetting the open drawer to 0 is what lets displayMarkerCenter show the centre marker
        // again.
        this.mOpenedDrawer = 0;

        // From a default state, the item starts a preview to its coordinates. In a compose state,
        // it fills the field of the current tab instead.
        if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_DEFAULT ||
                this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_DEFAULT) {
            MapsHelper.toggleFastFavorites(false, this);
            this.preview_journey(item.getCoords());

        } else if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY ||
                this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY) {

            ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) this.arrayAdapter.getCurrentContextHandler();

            // Tab 1 fills the start address and tab 2 the end; other tabs change nothing.
            // A start that setStartAddress refuses (too far) is not kept.
            if (ctx_handler.getCurrentTab() == 1) {
                if (ctx_handler.setStartAddress(item.getCoords(), this))
                    ctx_handler.mJourneyManager.departure = item.getName();
            } else if (ctx_handler.getCurrentTab() == 2) {
                ctx_handler.mJourneyManager.arrival = item.getName();
                ctx_handler.mJourneyManager.mEndAddress = item.getCoords();
                ctx_handler.setEndAddress(ctx_handler.mJourneyManager.mEndAddress, this);
            }
            MapsHelper.journeyComposerVisible = false;
            MapsHelper.toggleJourneyComposer(true, this);

            // Once both ends are set, the final button appears: preview_journey for drivers and
            // confirm_journey for pedestrians.
            if (ctx_handler.mJourneyManager.mStartAddress != null && ctx_handler.mJourneyManager.mEndAddress != null) {
                if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY) {
                    findViewById(R.id.preview_journey).setVisibility(View.VISIBLE);
                } else if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY) {
                    findViewById(R.id.confirm_journey).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void add_favorite(View v) {
        // Favorite create, delete, close and edit all go through MapsHelper; the close path also
        // leaves favorite mode.
        MapsHelper.create_favorite(this);
    }

    public void remove_favorite(Location item) {
        MapsHelper.delete_favorite(this, item);
    }

    public void close_favorite(View v) {
        this.createFavoriteMode = false;
        MapsHelper.close_favorite(this);
    }

    @Override
    public void edit_favorite(Location item) {
        Log.d("MSTOP edit fav", item.getCoords().toString());
        MapsHelper.edit_favorite(this, item);
    }

    /****** Google Maps Utils *******/

    private void setUpClustererIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (this.mMap != null) {
            // ClusterHelper.initialize runs before setUpMap, which reads the marker collections.
            ClusterHelper.initialize(this, this.mMap);
            this.enableGPS();
            this.setUpMap();
        }
    }

    /**
     * Geocodes the typed address. An empty identifier creates a favorite and any other identifier
     * edits that one. The change counts as saved only when location_id > 0; the history is then
     * refreshed and the local entry updated with the name and coordinates. For example identifier
     * "" with an answer of location_id 42 sets id[0] to "42" and updates history entry 42.
     */
    public void send_favorite(View v) {
        this.createFavoriteMode = false;
        final String address = ((EditText) this.findViewById(R.id.favorite_address)).getText().toString();
        final String name = ((EditText) this.findViewById(R.id.favorite_name)).getText().toString();
        // A one-element array so the callbacks below can replace the id with the server's
        // location_id.
        final String[] id = new String[1];

        id[0] = ((TextView) this.findViewById(R.id.identifier)).getText().toString();

        // The pointer goes back to CLICK_GO at once, before the save finishes or even if it fails.
        MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.CLICK_GO, R.string.marker_button_go);

        final MapsActivity activity1 = this;
        MapsHelper.getSimpleLatLng(address, new JSONAnswerThread() {
            @Override
            public void run() {
                JSONObject result = this.json_object;

                Double lat = null, lng = null;
                try {
                    lat = result.getDouble("lat");
                    lng = result.getDouble("lng");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Without lat and lng in the geocoding answer, nothing is saved and the form stays
                // open.
                if (lat != null && lng != null) {
                    final Double final_lat = lat;
                    final Double final_lng = lng;
                    activity1.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            JSONAnswerThread callback = new JSONAnswerThread() {
                                @Override
                                public void run() {
                                    JSONObject result = this.json_object;

                                    boolean created = false;
                                    try {
                                        if (result.getInt("location_id") > 0) {
                                            created = true;
                                            id[0] = result.getString("location_id");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (created) {
                                        MapsActivity.this.getHistory(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity1.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Location hist = activity1.getLocalHistory(Integer.parseInt(id[0]));
                                                        hist.setName(name);
                                                        hist.setCoords(new LatLng(final_lat, final_lng));

                                                        activity1.updateLocalHistory(hist);
                                                        MapsHelper.close_favorite(activity1);
                                                        Toast.makeText(activity1, "Votre favori a bien été enregistré", Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                            }
                                        });
                                    }
                                }
                            };
                            // If its an id, it's a favorite modification
                            if (id[0].equals(""))
                                APIReader.createFavorite(activity1, new LatLng(final_lat, final_lng), name, callback);
                            else
                                APIReader.editFavorite(activity1, id[0], new LatLng(final_lat, final_lng), name, callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Closes the popin. For a regular journey, the planned journey is fetched, a pedestrian
     * manager is built from its first invitation, and the submenu is reset into
     * PEDESTRIAN_NAVIGATION with that manager. Otherwise it just makes sure the navigation state
     * is current, then shows driver details and starts the waiting timer. journeyId is used only
     * in the regular branch.
     */
    public void pedestrianStartNavigation(int journeyId, View v) {
        this.close_popin(v);
        if (((ContextHandlerAddressable) this.arrayAdapter.getCurrentContextHandler()).mJourneyManager.mRegularJourney.isRegular) {
            APIReader.getJourneyPlanned(this, journeyId, true, new JSONAnswerThread() {
                @Override
                public void run() {
                    final JSONObject journey = this.json_object;
                    MapsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JourneyManagerPedestrian journeyManagerPedestrian = JourneyHelper.buildJourneyManagerPedestrian(journey, journey.getJSONArray("invitations").getJSONObject(0), MapsActivity.this);
                                MapsActivity.this.arrayAdapter.revertState();
                                MapsActivity.this.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION);
                                ((ContextHandlerAddressable) MapsActivity.this.arrayAdapter.getCurrentContextHandler()).loadJourneyManager(MapsActivity.this, journeyManagerPedestrian);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            if (!(this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianNavigation)) {
                this.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION);
            }

            ((ContextHandlerPedestrianNavigation) this.arrayAdapter.getCurrentContextHandler()).display_driver_details(this);
            ((ContextHandlerPedestrianNavigation) this.arrayAdapter.getCurrentContextHandler()).startWaitingTimeTimer(this);
        }
    }

    /**
     * Acts only in driver navigation. regular_journey_id stays -1 when it is absent or the text
     * "null". An invitation for the handler's journey either rebuilds the regular journey from the
     * server or is added to the current one; a missing journey_id skips it through the outer
     * catch.
     */
    public void display_pedestrian_invit(JSONObject json_pedestrian_invit) {
        if (this.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDriverNavigation) {
            final ContextHandlerDriverNavigation handler = (ContextHandlerDriverNavigation) this.arrayAdapter.getCurrentContextHandler();
            try {
                int myIdRegular = -1;
                if (json_pedestrian_invit.has("regular_journey_id")) {
                    try {
                        if (!"null".equals(json_pedestrian_invit.getString("regular_journey_id"))) {
                            myIdRegular = json_pedestrian_invit.getInt("regular_journey_id");
                        }
                    } catch (JSONException e1) {
                    }
                }

                if (handler.checkSameForJourney(json_pedestrian_invit.getInt("journey_id"), myIdRegular)) {
                    if (handler.mJourneyManager.mRegularJourney.isRegular) {
                        APIReader.getJourneyPlanned(this, json_pedestrian_invit.getInt("journey_id"), true, new JSONAnswerThread() {
                            @Override
                            public void run() {
                                final JSONObject journey = this.json_object;
                                MapsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JourneyManagerDriver journeyManagerDriver = JourneyHelper.buildJourneyManagerDriver(journey, MapsActivity.this);
                                        MapsActivity.this.arrayAdapter.revertState();
                                        MapsActivity.this.arrayAdapter.changeState(SubmenuAdapter.State.DRIVER_NAVIGATION);
                                        handler.loadJourneyManager(MapsActivity.this, journeyManagerDriver);
                                    }
                                });
                            }
                        });
                    } else {
                        handler.add_pedestrian_invit(this, json_pedestrian_invit);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Returns true for every marker, which consumes the click in the Maps API; only a log line is
     * written.
     */
    public boolean onMarkerClick(Marker marker) {
        Log.d("MSTOP onMarkerClick", "Clicked");
        return true;
    }

    /**
     * Forwards the camera change to all five cluster managers, which must all exist, then updates
     * the centre marker and the zoom-based layers. Pedestrians: going from zoom 10 to 8 hides
     * near-me paths, and from 8 to 9 shows them and pings at the new centre. Drivers: the same
     * crossings hide or reload LHF.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        this.mBotsManager.onCameraChange(cameraPosition);

        this.mStopPointsManager.onCameraChange(cameraPosition);

        this.mBotNearMeManager.onCameraChange(cameraPosition);

        this.mSubscribersManager.onCameraChange(cameraPosition);

        this.mBotNavManager.onCameraChange(cameraPosition);

        if(!this.mFirstLoadMap) {
            if (this.arrayAdapter != null && !this.createFavoriteMode &&
                    (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_DEFAULT ||
                            this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_DEFAULT)) {

                LatLng latLng = this.getMap().getCameraPosition().target;
                // markerCenterDistMin returns true for any input, so in the default states the
                // centre marker is shown unless favorite mode is on.
                if (markerCenterDistMin(User.getInstance().getLastCertifiedPosition(this), latLng)) {
                    this.displayMarkerCenter(true);
                } else {
                    this.displayMarkerCenter(false);
                }
            }
        }else{
            this.displayMarkerCenter(false);
        }


        Log.d("MSTOP Zoom", String.valueOf(this.mMap.getCameraPosition().zoom));

        if (User.getInstance().getMode() == User.Mode.PEDESTRIAN) {
            if (this.arrayAdapter != null) {

                if (this.mMap.getCameraPosition().zoom <= ZOOM_MIN_NEAR_ME && this.mNearMeVisible && !this.mNearMeExplorer) {
                    this.setNearMeVisible(false);
                    this.hideLayoutRefreshingNearMe();
                } else if (this.mMap.getCameraPosition().zoom > ZOOM_MIN_NEAR_ME && !this.mNearMeVisible && !this.mNearMeExplorer) {
                    this.setNearMeVisible(true);
                    this.showLayoutRefreshingNearMe();
                    this.pingAround(cameraPosition.target);
                }
            }
        } else if (User.getInstance().getMode() == User.Mode.DRIVER) {
            if (this.arrayAdapter != null) {
                if (this.mMap.getCameraPosition().zoom <= ZOOM_MIN_NEAR_ME && this.mLHFDriverVisible) {
                    this.hideLHFFromDriver();
                } else if (this.mMap.getCameraPosition().zoom > ZOOM_MIN_NEAR_ME && !this.mLHFDriverVisible) {
                    this.getLHFFromDriver();
                }

            }
        }
    }

    /**
     * Both managers get every info window click and each handles its own markers.
     */
    public void onInfoWindowClick(Marker marker) {
        this.mBotsManager.onInfoWindowClick(marker);
        this.mStopPointsManager.onInfoWindowClick(marker);
    }

    public void ui_cancel_btn(View v) {
        this.arrayAdapter.uiCancel();
    }

    public void ui_cancel_address_btn(View v) {
        this.arrayAdapter.uiCancelAddress();
    }

    public void ui_accept_btn(View v) {
        this.arrayAdapter.uiAccept();
    }

    public void ui_dispatcher(View v) {
        // The button's tag text is the action name passed to the adapter.
        this.arrayAdapter.dispatchAction(v.getTag().toString());
    }

    @Override
    public void close_popin(View v) {
        ((RelativeLayout) this.findViewById(R.id.global_container)).removeView(this.findViewById(R.id.popin_overlay));
    }

    /**
     * Leaves via selection: the add-via button gets its label and handler back, the confirm button
     * is re-enabled and reset_vias made opaque. The destination is registered again from the
     * current start and end so the route is recomputed. The current handler must be a
     * ContextHandlerDriverGoto, since it is cast without a check.
     */
    public void exit_via_mode(View v) {
        Button add_via_button = ((Button) findViewById(R.id.add_via));
        add_via_button.setText(R.string.driver_add_via);

        Button validate_button = (Button) findViewById(R.id.confirm_journey);
        validate_button.setEnabled(true);
        validate_button.setAlpha(1.0f);

        add_via_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsActivity.this.add_via(v);
            }
        });

        View v2 = findViewById(R.id.reset_vias);
        v2.setAlpha(1.0f);

        ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) this.arrayAdapter.getCurrentContextHandler();

        User.getInstance().registerDestination(
                ctx_handler.mJourneyManager.mStartAddress,
                ctx_handler.mJourneyManager.mEndAddress,
                this.getMap(),
                this,
                (ContextHandlerAddressable) this.arrayAdapter.getCurrentContextHandler());

        ((ContextHandlerDriverGoto) this.arrayAdapter.getCurrentContextHandler()).mViaMode = false;
        MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.CLICK_GO, R.string.marker_button_go);
        this.displayMarkerCenter(false);
    }

    /**
     * Active only in DRIVER_GO_TO. It turns on via mode, disables the confirm button at half
     * alpha, and turns the same button into a leave-via button that calls exit_via_mode.
     */
    public void add_via(View v) {
        if (this.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_GO_TO) {
            MapsHelper.changePointerButtonMaps(this, MapsHelper.PointerMode.VALID_VIA, R.string.marker_button_via);
            ((ContextHandlerDriverGoto) this.arrayAdapter.getCurrentContextHandler()).mViaMode = true;
            Button validate_button = (Button) findViewById(R.id.confirm_journey);
            validate_button.setEnabled(false);
            validate_button.setAlpha(0.5f);

            Button add_via_button = ((Button) findViewById(R.id.add_via));
            add_via_button.setText(R.string.driver_leave_via);
            add_via_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapsActivity.this.exit_via_mode(v);
                }
            });
        }
    }

    /**
     * Both buttons are dereferenced without checks, unlike display_end_compose_button, so both
     * must be set before this is called.
     */
    public void hide_end_compose_button() {
        this.confirm_journey_btn.setVisibility(View.GONE);
        this.preview_journey_btn.setVisibility(View.GONE);
    }

    public void display_end_compose_button() {
        // Shows the pedestrian confirm button or the driver preview button. invalidate and
        // requestLayout force a redraw after the visibility change.
        if (this.confirm_journey_btn != null && this.preview_journey_btn != null) {
            if (User.getInstance().getMode() == User.Mode.PEDESTRIAN) {
                this.confirm_journey_btn.setVisibility(View.VISIBLE);
                this.confirm_journey_btn.invalidate();
                this.confirm_journey_btn.requestLayout();

            } else if (User.getInstance().getMode() == User.Mode.DRIVER) {
                this.preview_journey_btn.setVisibility(View.VISIBLE);
                this.preview_journey_btn.invalidate();
                this.preview_journey_btn.requestLayout();
            }
        }
    }

    public void addStopPoint(double lat, double lng, String name, String address, String comment, int id, int point_type) {
        // Builds the stop point before the lookup because its tag, used for duplicate detection,
        // comes from the point itself.
        StopPoint stop_point = new StopPoint(lat, lng, name, id, point_type);
        stop_point.setmAddress(address);
        stop_point.setmComment(comment);

        StopPoint finded = this.mStopPointsManager.findByTag(stop_point.tag());

        // Only a stop point whose tag is not yet known is added to the map's stop points.
        if (finded == null) {
            this.mStopPointsManager.addItem(stop_point);
            // Re-clusters after each added point so it appears at once.
            this.mStopPointsManager.cluster();
            Log.d("MSTOP", "StopPoint " + name + " added");
        }
    }

    @Override
    public void set_pedestrian_mode(View v) {
        super.set_pedestrian_mode(v);
        ListView submenu = (ListView) findViewById(R.id.submenu);
        SubmenuAdapter sa = (SubmenuAdapter) submenu.getAdapter();
        // The default state is forced only when no submenu state has been saved under
        // current_state.
        if (APIHelper.getData(this, "current_state") == null) {
            sa.changeState(SubmenuAdapter.State.PEDESTRIAN_DEFAULT);
        }
    }

    @Override
    public void set_driver_mode(View v) {
        super.set_driver_mode(v);
        ListView submenu = (ListView) findViewById(R.id.submenu);
        SubmenuAdapter sa = (SubmenuAdapter) submenu.getAdapter();
        if (APIHelper.getData(this, "current_state") == null) {
            sa.changeState(SubmenuAdapter.State.DRIVER_DEFAULT);
        }

        // Calls toggleBotsMode when bots are on; that method itself acts only for a logged-in user
        // whose mode is not DRIVER.
        if (this.bots_mode) {
            this.toggleBotsMode();
        }
    }

    /* ******** Filters ******** */

    public void start_loading_filters() {

        // Creates the dialog once and shows it only when it is not already showing, so overlapping
        // loads share one dialog.
        if (this.mDialogLoading == null || !this.mDialogLoading.isShowing()) {
            if (this.mDialogLoading == null) {
                this.mDialogLoading = new ProgressDialog(this);
            }
            this.mDialogLoading.show();
            this.mDialogLoading.setMessage(this.getString(R.string.reception_serveur));
        }
    }

    public void stop_loading_filters() {
        // Dismisses only a dialog that is showing; calling it again changes nothing.
        if (this.mDialogLoading != null && this.mDialogLoading.isShowing()) {
            this.mDialogLoading.dismiss();
        }
    }

    /**
     * The button's alpha holds the toggle state: below 1.0 means off, so a tap sets 1.0 and shows;
     * 1.0 means on, so a tap sets 0.6 and hides. Lines and stations are fetched only when their
     * lists are empty; later toggles just change visibility. Without a map, the tap is ignored.
     */
    public void toggle_transports(View v) {
        if (this.mMap != null) {
            if (v.getAlpha() < 1.0f) {
                v.setAlpha(1.0f);
                // display transports
                if (this.mMetro_lines.size() == 0) {
                    displayMetroLines(this.mMap);
                } else {
                    for (Polyline line : this.mMetro_lines) {
                        line.setVisible(true);
                    }
                }
                if (this.mRER_lines.size() == 0) {
                    displayRERStations(this.mMap);
                } else {
                    for (int i = 0; i < this.mRER_lines.size(); i++) {
                        this.mRER_lines.get(i).setVisible(true);
                    }
                }
                this.open_cartouche("TRANSPORTS EN COMMUN", "ACTIVÉ");
            } else {
                v.setAlpha(0.6f);
                // hide transports
                if (this.mMetro_lines.size() > 0) {
                    for (Polyline line : this.mMetro_lines) {
                        line.setVisible(false);
                    }
                }
                if (this.mRER_lines.size() > 0) {
                    for (int i = 0; i < this.mRER_lines.size(); i++) {
                        this.mRER_lines.get(i).setVisible(false);
                    }
                }
                this.open_cartouche("TRANSPORTS EN COMMUN", "DÉSACTIVÉ");
            }
        }
    }

    /**
     * Same alpha toggle: turning on reloads waiting pedestrians from the server each time, and
     * turning off clears their collection.
     */
    public void toggle_pedestrians(View v) {
        if (v.getAlpha() < 1.0f) {
            v.setAlpha(1.0f);
            // display soon passengers
            this.open_cartouche("PASSAGERS ACTIFS", "ACTIVÉ");
            displayPedestrianPositions(this.mMap);

        } else {
            v.setAlpha(0.6f);
            // hide soon passengers
            this.hidePedestrianPositions();
            this.open_cartouche("PASSAGERS ACTIFS", "DÉSACTIVÉ");
        }
    }

    /**
     * Turning on shows the current HH:mm in the title and fetches drivers again; turning off
     * removes every driver marker and empties the list.
     */
    public void toggle_drivers(View v) {
        if (v.getAlpha() < 1.0f) {
            v.setAlpha(1.0f);
            // display drivers
            final String DATE_FORMAT_NOW = "HH:mm";
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
            String now = sdf.format(date);
            this.open_cartouche("CONDUCTEURS CONNECTÉS à " + now, "ACTIVÉ");
            displayDriverPositions(this.mMap);
        } else {
            v.setAlpha(0.6f);
            // hide drivers
            for (int i = 0; i < this.mDriverPositions.size(); i++) {
                this.mDriverPositions.get(i).remove();
            }
            this.mDriverPositions.clear();
            this.open_cartouche("CONDUCTEURS CONNECTÉS", "DÉSACTIVÉ");
        }
    }

    public void toggle_owners(View v) {
        if (v.getAlpha() < 1.0f) {
            v.setAlpha(1.0f);
            // display subscribers
            this.open_cartouche("INSCRITS", "ACTIVÉ");

            // Positions from an earlier fetch are re-added from mUserPositions without a request;
            // only an empty list triggers displayUserPositions.
            if (this.mUserPositions.size() == 0) {
                displayUserPositions(this.mMap);
            } else {
                for (LatLng latLng : this.mUserPositions) {
                    mSubscribersManager.addItem(new ClusterMarkerItem(latLng.latitude, latLng.longitude, R.mipmap.ic_launcher));
                }
                mSubscribersManager.cluster();
            }
        } else {
            v.setAlpha(0.6f);
            // hide subscribers
            mSubscribersManager.clearItems();
            this.open_cartouche("INSCRITS", "DÉSACTIVÉ");
        }
    }

    public void toggle_heatmap(View v) {
        if (v.getAlpha() < 1.0f) {
            v.setAlpha(1.0f);
            // display heatmap
            this.open_cartouche(getString(R.string.open_heatmap_title), getString(R.string.heatmap_enabled));
            displayTemperature(this.mMap);
        } else {
            v.setAlpha(0.6f);
            // hide heatmap
            if (this.mTemperature.size() > 0) {
                this.mTemperatureOverlay.remove();
            }
            this.open_cartouche(getString(R.string.open_heatmap_title), getString(R.string.heatmap_disabled));
        }
    }

    /**
     * Shows a status banner. The first call inflates the cartouche layout into global_container,
     * and inflate with a root returns that root, which is why the result is cast to
     * RelativeLayout. Later calls reuse the view, a null status hides the status line, and the
     * banner fades out over 500 ms after a 2000 ms delay and is then set to GONE.
     */
    private void open_cartouche(String s, String status) {
        View cartouche_container = this.findViewById(R.id.cartouche_container);
        if (cartouche_container == null) {
            RelativeLayout screen = (RelativeLayout) this.findViewById(R.id.global_container);
            RelativeLayout cartouche_parent = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.cartouche, screen);
            ((TextView) cartouche_parent.findViewById(R.id.cartouche_content)).setText(s);
            cartouche_container = this.findViewById(R.id.cartouche_container);
        } else {
            ((TextView) cartouche_container.findViewById(R.id.cartouche_content)).setText(s);
        }

        if (status != null) {
            ((TextView) cartouche_container.findViewById(R.id.filter_status)).setVisibility(View.VISIBLE);
            ((TextView) cartouche_container.findViewById(R.id.filter_status)).setText(status);
        } else {
            ((TextView) cartouche_container.findViewById(R.id.filter_status)).setVisibility(View.GONE);
        }

        cartouche_container.setVisibility(View.VISIBLE);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                MapsActivity.this.findViewById(R.id.cartouche_container).setVisibility(View.GONE);
            }
        });
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(2000);
        fadeOut.setDuration(500);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);
        cartouche_container.setAnimation(animation);
    }

    /**
     * Only for a logged-in user whose mode is not DRIVER: turning on adds three random bots to
     * mBotsManager, and turning off clears them through mBotsRenderer.
     */
    public void toggleBotsMode() {
        if (User.getInstance().logged() && User.getInstance().getMode() != User.Mode.DRIVER) {
            this.bots_mode = !this.bots_mode;
            if (this.bots_mode) {
                Log.d("MSTOP bots", "Mode bot ON");

                Random generator = new Random();

                int journey_amount = 3;
                for (int i = 0; i < journey_amount; i++) {
                    MapsHelper.addRandomBot(this.mBotsManager, this, this.getMap());
                }
            } else {
                this.mBotsManager.clearItems(this.mBotsRenderer);
            }
        }
    }

    /**
     * Turns the user into a simulated traveler. Turning on creates a main-looper handler once,
     * which calls user.forward and reschedules itself with the delay that call returns (first tick
     * after 500 ms), and sets speed 35. Turning off sets speed 0, removes the callback and clears
     * both fields, so the next turn-on starts a new loop.
     */
    public void toggleUserBotMode() {
        this.user_bot_mode = !this.user_bot_mode;

        final User user = User.getInstance();
        user.setIsBot(this.user_bot_mode);

        if (this.user_bot_mode) {
            user.setOnTravelerChangePositionListener(this);
            // If a loop is already running, only the listener and speed change; no second loop is
            // started.
            if (user.mHandler == null) {
                user.mHandler = new Handler(Looper.getMainLooper());
                final Handler h = user.mHandler;
                user.mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int next_delay = user.forward(MapsActivity.this);
                        h.postDelayed(this, next_delay);
                    }
                };
                h.postDelayed(user.mRunnable, 500);
            }
            user.setSpeed(35);
        } else {
            user.setSpeed(0);
            if (user.mHandler != null && user.mRunnable != null) {
                user.mHandler.removeCallbacks(user.mRunnable);
                user.mRunnable = null;
                user.mHandler = null;
            }
        }

    }

    public void toggleDebugMode() {
        this.debug_mode = !this.debug_mode;
        // 8 and 0 are View.GONE and View.VISIBLE.
        int visibility = 8;

        if (this.debug_mode) {
            visibility = 0;
        }

        this.findViewById(R.id.debug_window).setVisibility(visibility);

        if (this.debug_mode) {
            // The runnable schedules its next run before updating, so the loop keeps running every
            // 500 ms until it is removed in the off branch.
            this.mUpdateDebugTask = new Runnable() {
                @Override
                public void run() {
                    MapsActivity.this.mDebugHandler.postDelayed(MapsActivity.this.mUpdateDebugTask, 500);
                    MapsActivity.this.updateDebugInfos();
                }
            };
            this.mDebugHandler.removeCallbacks(this.mUpdateDebugTask);
            this.mDebugHandler.postDelayed(this.mUpdateDebugTask, 500);
        } else {
            this.mDebugHandler.removeCallbacks(this.mUpdateDebugTask);
        }
    }

    /**
     * Shows the user's position and the map centre. mMap is dereferenced without a check, so the
     * debug loop must only run after the map is ready.
     */
    public void updateDebugInfos() {
        User user = User.getInstance();
        String debug_string = "";

        debug_string += "Current lat: " + user.getPosition().latitude + "\n";
        debug_string += "Current lng: " + user.getPosition().longitude + "\n";
        debug_string += "Map center lat: " + this.mMap.getCameraPosition().target.latitude + "\n";
        debug_string += "Map center lng: " + this.mMap.getCameraPosition().target.longitude;

        ((TextView) this.findViewById(R.id.debug_window)).setText(debug_string);
    }

    /**
     * Shorthand for a simulated (not real), non-near-me driver bot.
     */
    public BotDriver addDriverBot(LatLng start_pos) {
        return this.addDriverBot(start_pos, false);
    }

    public BotDriver addDriverBot(LatLng start_pos, boolean real) {
        return this.addDriverBot(start_pos, real, false);
    }

    /**
     * Picks the car icon by name: real gives car_3, simulated gives car_4, and nearMe always
     * forces car_3. For example (pos, false, true) uses drawable/car_3. getIdentifier returns 0
     * when no drawable has that name.
     */
    public BotDriver addDriverBot(LatLng start_pos, boolean real, boolean nearMe) {
        int car_id;
        if (real) {
            car_id = 3;
        } else {
            car_id = 4;
        }

        if (nearMe) {
            car_id = 3;
        }

        String uri = "drawable/car_" + car_id;

        int imageResource = this.getResources().getIdentifier(uri, null, "com.melnevex.melnevex");

        BotDriver bot = new BotDriver(this, start_pos.latitude, start_pos.longitude, imageResource);
        bot.mIsNearMe = nearMe;
        bot.setOnTravelerChangePositionListener(this);
        return bot;
    }

    /**
     * Pedestrian bots report their moves to this activity like driver bots do.
     */
    private BotPedestrian addPedestrianBot(LatLng start_pos) {
        BotPedestrian bot = new BotPedestrian(this, start_pos.latitude, start_pos.longitude, R.drawable.pedestriancrossing);
        bot.setOnTravelerChangePositionListener(this);
        return bot;
    }

    /**
     * Moves the marker of the traveler that moved: driver bots are found through
     * mClusterRendererBotNav, the user uses its own marker, and other travelers have none. It
     * points the marker toward the first point of the traveler's path, then updates the path and
     * the spoken guidance for every traveler.
     */
    @Override
    public void onTravelerChangePosition(Context ctx, Traveler bot, LatLng new_position) {
        Marker m = null;

        if (bot instanceof BotDriver) {
            m = this.mClusterRendererBotNav.getMarker((BotDriver) bot);

        } else if (bot instanceof User) {
            m = this.mMarkerCurrentUserPosition;
        }

        // A simulated user's position is also stored as a certified Location, so everything that
        // reads certified positions follows the bot.
        if (bot instanceof User && User.getInstance().isBot()) {
            android.location.Location targetLocation = new android.location.Location("");
            targetLocation.setLatitude(new_position.latitude);
            targetLocation.setLongitude(new_position.longitude);
            ((User) bot).setLastCertifiedPosition(targetLocation);
        }

        if (m != null) {
            m.setPosition(new_position);

            Polyline path = bot.mCurrentPath;

            if (path.getPoints().size() > 0) {
                LatLng p1 = new_position;
                LatLng p2 = path.getPoints().get(0);

                double deltaY = p2.longitude - p1.longitude;
                double deltaX = p2.latitude - p1.latitude;

                // The bearing is atan2(Δlng, Δlat) in degrees, plus 180, mod 360. For example a
                // next point due north gives atan2(0, +) = 0, so 180; a point due east gives 90 +
                // 180 = 270.
                float angleInDegrees = ((float) Math.toDegrees(Math.atan2(deltaY, deltaX)) + 180) % 360;

                m.setRotation(angleInDegrees);
            }
        }

        bot.updatePath(this, this.mMap);

        MapsHelper.vocal_guide(bot, this);
    }

    @Override
    public void onTravelerReachedWaypoint(Traveler bot, Activity activity) {
        // The first waypoint only advances the counter. From the second on, and while the path has
        // at least two points, the point at index 1 is removed, so [A,B,C] becomes [A,C].
        bot.stepCounter++;
        if (bot.stepCounter > 1 && bot.mCurrentPath != null && bot.mCurrentPath.getPoints().size() >= 2) {
            List<LatLng> points = bot.mCurrentPath.getPoints();

            points.remove(1);
            bot.mCurrentPath.setPoints(points);

            if (bot instanceof User && User.getInstance().mGoTo != null) {
                String journey = APIHelper.getData(this, "journey");

                if (journey != null) {
                    // Requires a stored journey id; Integer.parseInt throws if that text is not a
                    // number.
                    int journey_id = Integer.parseInt(journey);

                    User u = User.getInstance();
                    if (u.mGoTo != null) {
                        u.mGoTo.setCurrentStep(u.mGoTo.getCurrentStep() + 1);

                        // Remaining duration is in seconds and is sent to the server in whole
                        // minutes.
                        int duration = u.mGoTo.getRemainingDuration();

                        APIReader.updateRemainingTime(this, journey_id, duration / 60, null);

                        String stringified_duration = String.format(activity.getString(R.string.min), duration / 60);
                        // Under 5 minutes, the seconds rounded down to tens are appended to the
                        // text. For example 250 s gives 4 minutes plus "10" (250 % 60 = 10), and
                        // 187 s gives 3 minutes plus "0" (7 / 10 * 10 = 0).
                        if (duration / 60 < 5) {
                            stringified_duration += (duration % 60) / 10 * 10;
                        }

                        TextView text = (TextView) this.findViewById(R.id.remainingTime);

                        if (text != null) {
                            text.setText(stringified_duration);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTravelerReachedDestination(Traveler traveler, Activity activity) {

    }

    /**
     * Returns true for any pair of positions, so every distance check that calls it passes.
     */
    public boolean markerCenterDistMin(LatLng latLngUser, LatLng latLngMarker) {
        return true;
    }

    /**
     * A started ambassador journey forces hiding. Showing requires a map, no open drawer
     * (mOpenedDrawer 0) and a marker not already shown; hiding happens only when it is shown. The
     * flag keeps each animation to real changes.
     */
    public void displayMarkerCenter(boolean display) {
        if (this.mAmbassadorJourneyHistoryView != null && this.mAmbassadorJourneyHistoryView.mAmbassadorJourneyStarted) {
            display = false;
        }
        if (display && this.getMap() != null &&
                markerCenterDistMin(User.getInstance().getLastCertifiedPosition(this), this.getMap().getCameraPosition().target) &&
                !markerCenterVisibility && this.mOpenedDrawer == 0) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.marker_center_and_go);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_go_show);
            relativeLayout.startAnimation(animation);
            relativeLayout.setVisibility(View.VISIBLE);
            markerCenterVisibility = true;
        } else if (!display && this.markerCenterVisibility) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.marker_center_and_go);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_go_hidden);
            relativeLayout.startAnimation(animation);
            relativeLayout.setVisibility(View.GONE);
            markerCenterVisibility = false;
        }
    }

    /**
     * false dims the centre layout to 0.3 and true restores 1.0, but only from exactly 0.3. Other
     * alpha values are left alone when true is passed.
     */
    public void setAlphaMarkerCenter(boolean bool) {
        if (this.mLayoutMarkerCenter != null) {
            if (this.mLayoutMarkerCenter.getAlpha() != 0.3f && !bool) {
                this.mLayoutMarkerCenter.setAlpha(0.3f);
            } else if (this.mLayoutMarkerCenter.getAlpha() == 0.3f && bool) {
                this.mLayoutMarkerCenter.setAlpha(1.0f);
            }
        }
    }

    /**
     * Pairs a near-me bot with its waypoints, so the parse step in getNearTraffic can hand both to
     * the UI loop.
     */
    public class TabNearMe {
        public BotNearMe f_bot;
        public ArrayList<LatLng> f_points;

        public TabNearMe(BotNearMe bot, ArrayList<LatLng> points) {
            this.f_bot = bot;
            this.f_points = points;
        }
    }
}
