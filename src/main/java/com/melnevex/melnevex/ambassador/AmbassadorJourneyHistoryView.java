/*
 * Drives an ambassador side panel that slides in from a strip and shows whether a journey is open,
 * together with up to three pedestrian slots. While polling is active, a Handler-driven Runnable
 * calls refresh about once a minute. refresh reads state from the server when the network is up
 * and no AJH entry waits in the sync collection, and otherwise falls back to refreshLocal, which
 * rebuilds the same view from the JSON kept under "ambass_history". Both paths swap the status
 * button between start and end listeners, toggle high-accuracy location, and fill the slots.
 * startAmbassadorJourney and stopAmbassadorJourney queue records in CollectionSyncServer, persist
 * with save, and let the next refresh update the button.
 */
package com.melnevex.melnevex.ambassador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevex.melnevex.APIHelper;
import com.melnevex.melnevex.APIReader;
import com.melnevex.melnevex.Community;
import com.melnevex.melnevex.ContextHandlerDefault;
import com.melnevex.melnevex.FormatHelper;
import com.melnevex.melnevex.JSONAnswerThread;
import com.melnevex.melnevex.MapsActivity;
import com.melnevex.melnevex.R;
import com.melnevex.melnevex.SidemenuActivity;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.ambassador.models.AJH;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistory;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistoryEnd;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistoryStart;
import com.melnevex.melnevex.services.LocationService;
import com.melnevex.melnevex.sync.CollectionSyncServer;
import com.melnevex.melnevex.utils.Network;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmbassadorJourneyHistoryView {

    /**
     * Number of pedestrian slots: init builds adapters with ordinals 1..3, stored at list indexes
     * 0..2, and the fill code maps ordinal n to index n - 1.
     */
    private final static int MAX_PEDESTRIAN = 3;

    /**
     * The Handler and Runnable form the polling chain; both are null while polling is stopped, and
     * startRefreshTime rebuilds them only when they are null.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private SidemenuActivity mActivity;
    private LinearLayout mLayoutAmbassadorJH;
    private LinearLayout mAmbassadorLayoutContentView;
    private LinearLayout mLayoutAmbassadorJHButtons;
    private LinearLayout mAmbassadorLayoutPedestrians;
    private RelativeLayout mLayoutStrip;
    private ProgressBar mProgressBarAmbassadorLoading;
    /**
     * True while the panel is slid in; flipped by each strip click and reset to false by init.
     */
    private boolean mOpened;
    private Button mButtonAmbassadorStatusJourney;
    /**
     * One adapter per pedestrian slot, index = ordinal - 1; built only in init when the user is an
     * ambassador of a community.
     */
    private List<AmbassadorJourneyHistoryAdapter> mListAdapter;
    /**
     * Set from server or saved state, not by startAmbassadorJourney itself; it guards
     * startAmbassadorJourney and stopAmbassadorJourney so each acts only in the matching state.
     */
    public boolean mAmbassadorJourneyStarted;
    /**
     * Non-null means a journey counts as open locally; save writes journey data only while it is
     * non-null, and stopAmbassadorJourney clears it.
     */
    private AmbassadorJourneyHistoryStart ambassadorJourneyHistoryStart;
    private TextView mTextCount;
    private final TextView mTextCommunityName;
    private TextView mTextUserID;

    /**
     * These two listeners are swapped onto the status button depending on whether a journey is
     * open.
     */
    private View.OnClickListener mOnClickListenerStartJourney;
    private View.OnClickListener mOnClickListenerEndJourney;

    public AmbassadorJourneyHistoryView(final SidemenuActivity activity) {
        mActivity = activity;
        mLayoutAmbassadorJH = (LinearLayout) mActivity.findViewById(R.id.ambassador_global_layout);
        mLayoutStrip = (RelativeLayout) mActivity.findViewById(R.id.ambassador_strip_layout);
        mTextCount = (TextView) mActivity.findViewById(R.id.ambassador_strip_count);
        mTextCommunityName = (TextView) mActivity.findViewById(R.id.ambassador_text_community_name);
        mLayoutAmbassadorJHButtons = (LinearLayout) mActivity.findViewById(R.id.ambassador_layout_buttons);
        mProgressBarAmbassadorLoading = (ProgressBar) mActivity.findViewById(R.id.ambassador_loading);
        mButtonAmbassadorStatusJourney = (Button) mActivity.findViewById(R.id.ambassador_button_status_journey);
        mAmbassadorLayoutContentView = (LinearLayout) mActivity.findViewById(R.id.ambassador_layout_content_view);
        mAmbassadorLayoutPedestrians = (LinearLayout) mActivity.findViewById(R.id.ambassador_layout_pedestrians);
        mTextUserID = (TextView) mActivity.findViewById(R.id.ambassador_text_user_id);
        String userID = User.getInstance().getId(mActivity);
        if (userID != null) {
            mTextUserID.setText(userID);
        }
        // Returning true consumes every touch on the content view, so touches on the open panel
        // are not handled by views behind it.
        mAmbassadorLayoutContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mOnClickListenerStartJourney = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAmbassadorJourney();
            }
        };
        mOnClickListenerEndJourney = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any filled slot means a pedestrian history is still attached, and in that case
                // the user must confirm before the journey is ended; with all slots empty it ends
                // at once.
                boolean pedestrian_here = false;
                for (AmbassadorJourneyHistoryAdapter adapter : mListAdapter) {
                    if (adapter.mAmbassadorJH != null) {
                        pedestrian_here = true;
                    }
                }
                if (pedestrian_here) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.ambasador_journey_ended_title)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.ambassador_journey_ended_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    stopAmbassadorJourney();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                } else {
                    stopAmbassadorJourney();
                }
            }
        };

        // Opening restarts polling, which refreshes immediately. A translation of 0 shows the
        // panel, and a translation equal to the content width pushes it right. For example, with a
        // content width of 600 px, closing animates to 600 and opening animates back to 0.
        mLayoutStrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mOpened) {
                    restartRefreshTime();
                }
                float deltaX = 0;
                if (mOpened) {
                    deltaX = mAmbassadorLayoutContentView.getMeasuredWidth();
                }
                mLayoutAmbassadorJH.animate().translationX(deltaX).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                // Flipped after starting the animation; the animation runs asynchronously, so the
                // flag already holds the new state while it plays.
                mOpened = ! mOpened;
            }
        });

        init();
    }

    /**
     * Resets the panel to a closed, no-journey state and rebuilds the slots and polling for an
     * ambassador, or hides the panel and stops polling otherwise. It can be called again later to
     * re-apply the user's current role.
     */
    public void init() {
        mOpened = false;
        mAmbassadorJourneyStarted = false;
        mButtonAmbassadorStatusJourney.setBackgroundResource(R.color.ambassador_buttons_background_default);
        mButtonAmbassadorStatusJourney.setText(R.string.ambassador_start_on_this_line);

        Community community = User.getInstance().isAmbassador(mActivity);
        ViewTreeObserver viewTreeObserver = mAmbassadorLayoutContentView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The width is only known after layout, so this one-shot listener first unregisters
            // itself and then offsets the panel by the measured width so it starts closed. Before
            // JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mAmbassadorLayoutContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mAmbassadorLayoutContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    mLayoutAmbassadorJH.setTranslationX(mAmbassadorLayoutContentView.getMeasuredWidth());
                }
            });
        }
        if (community != null) {
            if (community.mName != null) {
                mTextCommunityName.setText(mActivity.getString(R.string.ambassador_j_h_title, community.mName));
            }
            mLayoutAmbassadorJH.setVisibility(View.VISIBLE);
            mListAdapter = new ArrayList<>();
            // Ordinals passed to the adapters are 1-based: 1, 2, 3.
            for (int i = 1; i <= MAX_PEDESTRIAN; i++) {
                mListAdapter.add(new AmbassadorJourneyHistoryAdapter(mActivity, i, this));
            }
            // Starting polling here runs refresh right away, so the button reflects the real
            // journey state soon after init.
            restartRefreshTime();
        } else {
            mLayoutAmbassadorJH.setVisibility(View.GONE);
            removeRefreshTime();
        }
        // The button always starts with the start listener; refresh or refreshLocal swaps in the
        // end listener when a journey is found open.
        mButtonAmbassadorStatusJourney.setOnClickListener(mOnClickListenerStartJourney);
    }

    public void refresh() {
        CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);

        // When an AJH entry is still waiting in the sync collection, or there is no network, the
        // saved local copy is shown instead of the server answer.
        if (!collectionSyncServer.hasType(AJH.class) && Network.isConnected(mActivity)) {
            mProgressBarAmbassadorLoading.setVisibility(View.VISIBLE);
            mLayoutAmbassadorJHButtons.setVisibility(View.GONE);
            APIReader.getAmbassadorDriverJourneyHistoriesLifted(mActivity, new JSONAnswerThread() {
                @Override
                public void run() {
                    final JSONObject result = this.json_object;
                    final int status = this.status;
                    // The answer is handled through runOnUiThread so all view changes happen on
                    // the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any status of 400 or above, or an empty body, falls back to the
                            // saved local state.
                            if (status < 400 && result != null) {
                                try {
                                    JSONObject jsonJourney = json_object.getJSONObject("journey");
                                    JSONArray resultsAmb = json_object.getJSONArray("ambassador_journey_histories");
                                    // A null journey id means no journey is open. The code drops
                                    // high accuracy, resets the button to start, hides the count
                                    // and pedestrians, and stops polling; the centre marker is
                                    // shown again only when the map is in its default context.
                                    if (jsonJourney.isNull("id")) {
                                        LocationService.stopHighAccuracy();
                                        mAmbassadorJourneyStarted = false;
                                        mButtonAmbassadorStatusJourney.setBackgroundResource(R.color.ambassador_buttons_background_default);
                                        mButtonAmbassadorStatusJourney.setText(R.string.ambassador_start_on_this_line);
                                        mButtonAmbassadorStatusJourney.setOnClickListener(mOnClickListenerStartJourney);
                                        mLayoutStrip.setBackgroundResource(R.drawable.strip_no_journey);
                                        mTextCount.setVisibility(View.GONE);
                                        mAmbassadorLayoutPedestrians.setVisibility(View.GONE);
                                        // With polling stopped, the next refresh happens only when
                                        // the strip is opened or a journey is started.
                                        removeRefreshTime();
                                        if (mActivity instanceof MapsActivity) {
                                            MapsActivity mapsActivity = (MapsActivity) mActivity;
                                            if (mapsActivity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDefault) {
                                                ((MapsActivity) mActivity).displayMarkerCenter(true);
                                            }
                                        }
                                    } else {
                                        // The existing start object is kept. created_at comes from
                                        // the server when present, stays as it was if already set,
                                        // and is otherwise set to now.
                                        if (ambassadorJourneyHistoryStart == null) {
                                            ambassadorJourneyHistoryStart = new AmbassadorJourneyHistoryStart();
                                        }
                                        if (jsonJourney.has("created_at")) {
                                            ambassadorJourneyHistoryStart.created_at = FormatHelper.formatStringToCal(jsonJourney.getString("created_at"));
                                        } else if (ambassadorJourneyHistoryStart.created_at == null){
                                            ambassadorJourneyHistoryStart.created_at = Calendar.getInstance();
                                        }
                                        LocationService.startHighAccuracy();
                                        mAmbassadorJourneyStarted = true;
                                        if (mActivity instanceof MapsActivity) {
                                            ((MapsActivity) mActivity).displayMarkerCenter(false);
                                        }
                                        mButtonAmbassadorStatusJourney.setBackgroundResource(R.color.ambassador_buttons_background_selected);
                                        mButtonAmbassadorStatusJourney.setText(R.string.ambassador_end_on_this_line);
                                        mButtonAmbassadorStatusJourney.setOnClickListener(mOnClickListenerEndJourney);
                                        mLayoutStrip.setBackgroundResource(R.drawable.strip_journey);
                                        // The strip badge shows how many pedestrian histories came
                                        // back and is hidden when there are none.
                                        if (resultsAmb.length() > 0) {
                                            mTextCount.setText(String.valueOf(resultsAmb.length()));
                                            mTextCount.setVisibility(View.VISIBLE);
                                        } else {
                                            mTextCount.setVisibility(View.GONE);
                                        }
                                        mAmbassadorLayoutPedestrians.setVisibility(View.VISIBLE);
                                    }
                                    // Every slot is cleared first, so a pedestrian missing from
                                    // this answer does not keep stale data.
                                    for (AmbassadorJourneyHistoryAdapter a : mListAdapter) {
                                        a.mAmbassadorJH = null;
                                    }
                                    // Each entry goes into slot ordinalPedestrian - 1; for
                                    // example, ordinal 2 lands at index 1. Only the first
                                    // MAX_PEDESTRIAN entries are placed, ordinals are expected
                                    // within 1..MAX_PEDESTRIAN, and an entry that fails to parse
                                    // is logged and skipped.
                                    for (int i = 0; i < resultsAmb.length(); i++) {
                                        try {
                                            AmbassadorJourneyHistory ambJH = new AmbassadorJourneyHistory();
                                            ambJH.fromJSON(resultsAmb.getJSONObject(i));
                                            if (i < mListAdapter.size()) {
                                                mListAdapter.get(ambJH.ordinalPedestrian - 1).mAmbassadorJH = ambJH;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Highest filled ordinal, or 0 when no slot is filled.
                                    int maxOrdinalVisible = 0;
                                    for (AmbassadorJourneyHistoryAdapter a : mListAdapter) {
                                        if (a.mAmbassadorJH != null && a.mAmbassadorJH.ordinalPedestrian > maxOrdinalVisible) {
                                            maxOrdinalVisible = a.mAmbassadorJH.ordinalPedestrian;
                                        }
                                    }
                                    // Slots past the last filled one are hidden, except that one
                                    // empty slot right after it stays visible. With only ordinal 1
                                    // filled, max is 1: index 2 is hidden and indexes 1 and 0 are
                                    // shown. With none filled, indexes 2 and 1 are hidden and
                                    // index 0 is shown. With all three filled, max 3 is capped to
                                    // 2 and all are shown.
                                    for (int i = MAX_PEDESTRIAN - 1; i > maxOrdinalVisible; i--) {
                                        mListAdapter.get(i).setVisible(false);
                                    }
                                    if (maxOrdinalVisible == MAX_PEDESTRIAN) maxOrdinalVisible--;
                                    for (int i = maxOrdinalVisible; i >= 0; i--) {
                                        mListAdapter.get(i).setVisible(true);
                                    }
                                    mLayoutAmbassadorJHButtons.setVisibility(View.VISIBLE);
                                    // Writing the server state locally lets refreshLocal rebuild
                                    // the same view later when offline.
                                    save();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(mActivity, R.string.ambassador_error_loading, Toast.LENGTH_SHORT).show();
                                    refreshLocal();
                                }
                            } else {
                                refreshLocal();
                            }
                            // Runs after both the success and fallback branches, so the spinner
                            // always hides once the answer is handled.
                            mProgressBarAmbassadorLoading.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            refreshLocal();
        }
    }

    /**
     * Rebuilds the panel from the JSON that save stored. The presence of the START key alone
     * decides whether a journey counts as open, and the slot filling and visibility rules match
     * refresh. If this is called on the UI thread, runOnUiThread runs it immediately.
     */
    public void refreshLocal() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLayoutAmbassadorJHButtons.setVisibility(View.GONE);
                mProgressBarAmbassadorLoading.setVisibility(View.VISIBLE);
                // save stores an empty object when no journey is open, so both keys are absent and
                // the no-journey branch is taken.
                JSONObject jsonObject = APIHelper.parseHash(APIHelper.getData(mActivity, "ambass_history"));
                JSONArray resultsAmb = new JSONArray();
                try {
                    if (jsonObject.has("AMBASSADOR_JOURNEY_HISTORY")) {
                        resultsAmb = jsonObject.getJSONArray("AMBASSADOR_JOURNEY_HISTORY");
                    }
                    if (jsonObject.has("AMBASSADOR_JOURNEY_HISTORY_START")) {
                        if (ambassadorJourneyHistoryStart == null) {
                            ambassadorJourneyHistoryStart = new AmbassadorJourneyHistoryStart();
                        }
                        // Restores the saved start data, including its creation time, into the
                        // shared start object.
                        ambassadorJourneyHistoryStart.fromJSON(jsonObject.getJSONObject("AMBASSADOR_JOURNEY_HISTORY_START"));
                        LocationService.startHighAccuracy();
                        mAmbassadorJourneyStarted = true;
                        if (mActivity instanceof MapsActivity) {
                            ((MapsActivity) mActivity).displayMarkerCenter(false);
                        }
                        mButtonAmbassadorStatusJourney.setBackgroundResource(R.color.ambassador_buttons_background_selected);
                        mButtonAmbassadorStatusJourney.setText(R.string.ambassador_end_on_this_line);
                        mButtonAmbassadorStatusJourney.setOnClickListener(mOnClickListenerEndJourney);
                        mLayoutStrip.setBackgroundResource(R.drawable.strip_journey);
                        if (resultsAmb.length() > 0) {
                            mTextCount.setText(String.valueOf(resultsAmb.length()));
                            mTextCount.setVisibility(View.VISIBLE);
                        } else {
                            mTextCount.setVisibility(View.GONE);
                        }
                        mAmbassadorLayoutPedestrians.setVisibility(View.VISIBLE);
                    } else {
                        // Same reset as the no-journey case in refresh, including stopping the
                        // polling chain.
                        LocationService.stopHighAccuracy();
                        mAmbassadorJourneyStarted = false;
                        mButtonAmbassadorStatusJourney.setBackgroundResource(R.color.ambassador_buttons_background_default);
                        mButtonAmbassadorStatusJourney.setText(R.string.ambassador_start_on_this_line);
                        mButtonAmbassadorStatusJourney.setOnClickListener(mOnClickListenerStartJourney);
                        mLayoutStrip.setBackgroundResource(R.drawable.strip_no_journey);
                        mTextCount.setVisibility(View.GONE);
                        mAmbassadorLayoutPedestrians.setVisibility(View.GONE);
                        removeRefreshTime();
                        if (mActivity instanceof MapsActivity) {
                            MapsActivity mapsActivity = (MapsActivity) mActivity;
                            if (mapsActivity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerDefault) {
                                ((MapsActivity) mActivity).displayMarkerCenter(true);
                            }
                        }
                    }
                    // Clearing before filling keeps slots consistent with the saved array only.
                    for (AmbassadorJourneyHistoryAdapter a : mListAdapter) {
                        a.mAmbassadorJH = null;
                    }
                    for (int i = 0; i < resultsAmb.length(); i++) {
                        try {
                            AmbassadorJourneyHistory ambJH = new AmbassadorJourneyHistory();
                            ambJH.fromJSON(resultsAmb.getJSONObject(i));
                            if (i < mListAdapter.size()) {
                                mListAdapter.get(ambJH.ordinalPedestrian - 1).mAmbassadorJH = ambJH;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    int maxOrdinalVisible = 0;
                    for (AmbassadorJourneyHistoryAdapter a : mListAdapter) {
                        if (a.mAmbassadorJH != null && a.mAmbassadorJH.ordinalPedestrian > maxOrdinalVisible) {
                            maxOrdinalVisible = a.mAmbassadorJH.ordinalPedestrian;
                        }
                    }
                    for (int i = MAX_PEDESTRIAN - 1; i > maxOrdinalVisible; i--) {
                        mListAdapter.get(i).setVisible(false);
                    }
                    if (maxOrdinalVisible == MAX_PEDESTRIAN) maxOrdinalVisible--;
                    for (int i = maxOrdinalVisible; i >= 0; i--) {
                        mListAdapter.get(i).setVisible(true);
                    }
                    mLayoutAmbassadorJHButtons.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProgressBarAmbassadorLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing if a journey is already open. It records a start stamped now, queues it for
     * server sync, and persists it locally. The button and started flag are then updated by the
     * refresh that restartRefreshTime runs immediately, not here.
     */
    public void startAmbassadorJourney() {
        if (!mAmbassadorJourneyStarted) {
            ambassadorJourneyHistoryStart = new AmbassadorJourneyHistoryStart();
            ambassadorJourneyHistoryStart.created_at = Calendar.getInstance();
            CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
            collectionSyncServer.add(ambassadorJourneyHistoryStart);
            collectionSyncServer.save();
            save();
            restartRefreshTime();
        }
    }

    /**
     * Does nothing unless a journey is open. It queues an end record stamped now and clears the
     * start object, so save stores an empty object and a later local rebuild shows no journey;
     * refresh then updates the view.
     */
    public void stopAmbassadorJourney() {
        if (mAmbassadorJourneyStarted) {
            AmbassadorJourneyHistoryEnd ambassadorJourneyHistoryEnd = new AmbassadorJourneyHistoryEnd();
            ambassadorJourneyHistoryEnd.updated_at = Calendar.getInstance();
            CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
            collectionSyncServer.add(ambassadorJourneyHistoryEnd);
            collectionSyncServer.save();
            ambassadorJourneyHistoryStart = null;
            save();
            refresh();
        }
    }

    /**
     * Hides the panel and cancels polling; the slots and saved data are left as they are.
     */
    public void destroy() {
        mLayoutAmbassadorJH.setVisibility(View.GONE);
        removeRefreshTime();
    }

    /**
     * Removal comes first because startRefreshTime only builds a new chain when mRunnable is null;
     * without removal, an existing chain would make the start do nothing and no immediate refresh
     * would run.
     */
    public void restartRefreshTime() {
        removeRefreshTime();
        startRefreshTime();
    }

    public void startRefreshTime() {
        // The Handler is created inside the UI-thread runnable, so it is bound to the main looper
        // and posted refreshes run on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHandler == null) {
                    mHandler = new Handler();
                }

                // Only one polling chain exists at a time. The first refresh runs synchronously
                // here, and each run then posts itself again after 60 000 ms.
                if (mRunnable == null) {
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                            // refresh can stop polling synchronously, for example through
                            // refreshLocal's no-journey branch, which nulls mHandler. The
                            // resulting NullPointerException is swallowed, and that ends the
                            // chain.
                            try {
                                mHandler.postDelayed(mRunnable, TimeUnit.MINUTES.toMillis(1));
                            } catch (NullPointerException e) {}
                        }
                    };
                    mRunnable.run();
                }
            }
        });
    }

    /**
     * Cancels the pending post and nulls both fields, so the next startRefreshTime builds a fresh
     * chain and refreshes at once.
     */
    public void removeRefreshTime() {
        if (mHandler != null) {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
            }
            mRunnable = null;
        }
        mHandler = null;
    }

    /**
     * Builds the stored JSON with the START object plus an array of the filled slots, only while a
     * journey is open; otherwise "{}" is written. The same structure is read back by refreshLocal.
     */
    public void save() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (ambassadorJourneyHistoryStart != null) {
                jsonObject.put("AMBASSADOR_JOURNEY_HISTORY_START", ambassadorJourneyHistoryStart.toJSON());
                JSONArray resAmbass = new JSONArray();
                for (AmbassadorJourneyHistoryAdapter a : mListAdapter) {
                    if (a.mAmbassadorJH != null) {
                        resAmbass.put(a.mAmbassadorJH.toJSON());
                    }
                }
                jsonObject.put("AMBASSADOR_JOURNEY_HISTORY", resAmbass);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        APIHelper.saveData(mActivity, "ambass_history", jsonObject.toString());
        Log.d("MSTOP AMBASS_HISTORY", jsonObject.toString());
    }
}
