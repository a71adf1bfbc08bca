/*
 * Drives the on-screen controls for one ambassador pedestrian slot, identified by an ordinal, and
 * turns taps into journey history records queued in the sync collection. A tap on the pedestrian
 * button lifts: it creates a record holding the current certified position and time. While a
 * record is held, the same button drops and the cancel area cancels. Each of these stamps a change
 * state, queues the record again and clears it. The held record mAmbassadorJH alone decides which
 * mode initView draws, and the listeners never touch the buttons themselves, so initView or
 * setVisible must run again for the screen to follow a change.
 */
package com.melnevex.melnevex.ambassador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melnevex.melnevex.R;
import com.melnevex.melnevex.SidemenuActivity;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistory;
import com.melnevex.melnevex.sync.CollectionSyncServer;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AmbassadorJourneyHistoryAdapter {

    /**
     * Journey in progress for this slot. It is non-null from a lift until a drop or cancel is
     * confirmed, and initView reads it to choose between lift and drop mode. Being public, other
     * code can read or replace it directly.
     */
    public AmbassadorJourneyHistory mAmbassadorJH;
    public AmbassadorJourneyHistoryView mAmbasadorJHView;

    private View.OnClickListener onClickLiftPedestrian;
    private View.OnClickListener onClickDropPedestrian;
    private View.OnClickListener onClickCancel;

    private SidemenuActivity mActivity;
    private int mOrdinalPedestrian;
    private Button buttonPedestrian;
    private LinearLayout mainLayout;
    private RelativeLayout layoutCancel;
    /**
     * Holds two minutes expressed in milliseconds, 120,000. A drop sooner than this after the lift
     * asks for confirmation.
     */
    private static final long MIN_MINUTES = TimeUnit.MINUTES.toMillis(2);

    /**
     * Listeners are built here so initView can attach them; the views themselves are resolved
     * lazily by initView.
     */
    public AmbassadorJourneyHistoryAdapter(SidemenuActivity activity,
                                           int ordinalPedestrian,
                                           AmbassadorJourneyHistoryView ambasadorJHView) {
        mActivity = activity;
        mOrdinalPedestrian = ordinalPedestrian;
        mAmbasadorJHView = ambasadorJHView;
        initOnClickListeners();
    }

    private void initOnClickListeners() {
        // The three listeners are created together, and only when at least one is missing, which
        // is always the case when called from the constructor.
        if (onClickLiftPedestrian == null || onClickDropPedestrian == null || onClickCancel == null) {
            onClickLiftPedestrian = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh record per lift, so fields from an earlier dropped or cancelled
                    // journey never carry over. change_state stays null, so the lift is serialized
                    // without a state.
                    mAmbassadorJH = new AmbassadorJourneyHistory();
                    mAmbassadorJH.ordinalPedestrian = mOrdinalPedestrian;
                    mAmbassadorJH.liftLatLng = User.getInstance().getLastCertifiedPosition(mActivity);
                    mAmbassadorJH.liftDatetime = Calendar.getInstance();

                    // The record is queued and persisted before the view is told to save and
                    // restart its refresh timer.
                    CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
                    collectionSyncServer.add(mAmbassadorJH);
                    collectionSyncServer.save();
                    mAmbasadorJHView.save();
                    mAmbasadorJHView.restartRefreshTime();
                }
            };
            onClickDropPedestrian = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calNow = Calendar.getInstance();
                    // Requires mAmbassadorJH and its liftDatetime to be set by an earlier lift.
                    // Example: lifted 90,000 ms ago gives 90,000 < 120,000, so the confirmation
                    // dialog shows; at 150,000 ms the else branch drops at once.
                    long millisBetweenLiftAndDrop = calNow.getTimeInMillis() - mAmbassadorJH.liftDatetime.getTimeInMillis();
                    if (millisBetweenLiftAndDrop < MIN_MINUTES) {
                        // Conducteur ambassadeur essaye de déposer un piéton en moins
                        // de {@see MIN_MINUTES} après la l'avoir pris en charge
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.ambassador_drop_title)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.ambassador_confirm_fast_drop)
                                .setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Same steps as the immediate drop below, but the
                                                // drop position and time are taken when the driver
                                                // confirms, not when the button was tapped.
                                                mAmbassadorJH.ordinalPedestrian = mOrdinalPedestrian;
                                                mAmbassadorJH.dropLatLng = User.getInstance().getLastCertifiedPosition(mActivity);
                                                mAmbassadorJH.dropDatetime = Calendar.getInstance();
                                                mAmbassadorJH.change_state = AmbassadorJourneyHistory.CHANGE_STATE_DROP;

                                                CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
                                                collectionSyncServer.add(mAmbassadorJH);
                                                collectionSyncServer.save();
                                                // Clearing the record after queuing it means that,
                                                // once initView reruns, the next tap starts a new
                                                // lift.
                                                mAmbassadorJH = null;
                                                mAmbasadorJHView.save();
                                                mAmbasadorJHView.restartRefreshTime();
                                            }
                                        })
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Declining leaves the record untouched, so the
                                                // journey stays in progress.
                                                return;
                                            }
                                        })
                                .show();
                    } else {
                        mAmbassadorJH.ordinalPedestrian = mOrdinalPedestrian;
                        mAmbassadorJH.dropLatLng = User.getInstance().getLastCertifiedPosition(mActivity);
                        mAmbassadorJH.dropDatetime = Calendar.getInstance();
                        mAmbassadorJH.change_state = AmbassadorJourneyHistory.CHANGE_STATE_DROP;

                        CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
                        collectionSyncServer.add(mAmbassadorJH);
                        collectionSyncServer.save();
                        mAmbassadorJH = null;
                        mAmbasadorJHView.save();
                        mAmbasadorJHView.restartRefreshTime();
                    }
                }
            };
            onClickCancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling always asks for confirmation, whatever the elapsed time.
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.cancelling)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.ambassador_cancelling_pedestrian)
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Only change_state is stamped, so a cancelled journey
                                            // carries no drop position or time.
                                            mAmbassadorJH.change_state = AmbassadorJourneyHistory.CHANGE_STATE_CANCEL;
                                            CollectionSyncServer collectionSyncServer = new CollectionSyncServer(mActivity);
                                            collectionSyncServer.add(mAmbassadorJH);
                                            collectionSyncServer.save();
                                            mAmbassadorJH = null;
                                            mAmbasadorJHView.save();
                                            mAmbasadorJHView.restartRefreshTime();
                                        }
                                    })
                            .setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            return;
                                        }
                                    })
                            .show();
                }
            };
        }
    }

    public void initView() {
        // Views are resolved and the cancel listener attached only once; a non-null mainLayout
        // marks that this was done.
        if (mainLayout == null) {
            // Ids are looked up by names built from the ordinal in the com.melnevex.melnevex
            // package. For example, ordinal 2 resolves ambassador_layout_buttons_2,
            // ambassador_button_pedestrian_2 and ambassador_layout_cancel_2, so the layout needs
            // one such set per slot.
            mainLayout = (LinearLayout) mActivity
                    .findViewById(
                            mActivity.getResources().getIdentifier(
                                    "ambassador_layout_buttons_"
                                            + mOrdinalPedestrian, "id",
                                    "com.melnevex.melnevex"));
            buttonPedestrian = (Button) mActivity
                    .findViewById(mActivity
                            .getResources()
                            .getIdentifier(
                                    "ambassador_button_pedestrian_"
                                            + mOrdinalPedestrian,
                                    "id", "com.melnevex.melnevex"));
            layoutCancel = (RelativeLayout) mActivity
                    .findViewById(mActivity
                            .getResources()
                            .getIdentifier(
                                    "ambassador_layout_cancel_"
                                            + mOrdinalPedestrian,
                                    "id", "com.melnevex.melnevex"));

            layoutCancel.setOnClickListener(onClickCancel);
        }
        // The view is first reset to the idle lift look and then overridden below if a journey is
        // held, so the result depends only on mAmbassadorJH and not on the previous look.
        buttonPedestrian.setText(mActivity.getString(R.string.ambassador_pedestrian, mOrdinalPedestrian));
        buttonPedestrian.setBackgroundResource(R.color.LightGrey);
        mainLayout.setVisibility(View.GONE);
        layoutCancel.setVisibility(View.GONE);
        buttonPedestrian.setOnClickListener(onClickLiftPedestrian);

        // Journey in progress: show the button row and cancel area, highlight the button and
        // switch it to drop.
        if (mAmbassadorJH != null) {
            mainLayout.setVisibility(View.VISIBLE);
            layoutCancel.setVisibility(View.VISIBLE);
            buttonPedestrian.setBackgroundResource(R.color.ambassador_buttons_background_selected);
            buttonPedestrian.setOnClickListener(onClickDropPedestrian);
            buttonPedestrian.setText(mActivity.getString(R.string.ambassador_pedestrian_here, mOrdinalPedestrian));
        }
    }

    public void setVisible(boolean visible) {
        // initView runs when showing, to refresh the mode, and also whenever the views are not yet
        // resolved, because mainLayout is used next. Hiding an already initialised slot only
        // changes its visibility. The last line overrides whatever visibility initView chose for
        // mainLayout.
        if (visible || mainLayout == null) {
            initView();
        }
        mainLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
