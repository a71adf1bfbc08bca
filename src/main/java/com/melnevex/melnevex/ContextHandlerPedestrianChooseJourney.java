/*
 * Drives the pedestrian's screen for browsing the journey proposals returned by the server.
 * Proposals are parsed from a JSON array into JourneyProposal objects and shown one at a time in a
 * swipeable panel with a row of indicator bulbs, while their stop points go on the map through a
 * cluster manager. The pedestrian can open the shown driver's details or send an invitation, which
 * posts to the API and stores the returned invite id. When a driver rejects or cancels, that
 * proposal is removed and the first remaining one is selected, or the handler falls back to the
 * waiting state once none are left. Leaving the state through forth, back or go_back clears
 * proposals, map items and panel views, and saving instance state writes the proposals back as
 * JSON.
 */
package com.melnevex.melnevex;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.melnevex.melnevex.marker.cluster.ClusterManagerCustom;
import com.melnevex.melnevex.marker.cluster.renderer.ClusterRendererStopPointMatching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextHandlerPedestrianChooseJourney extends ContextHandlerAddressable {

    /**
     * Built lazily once the activity has a marker manager, then kept across later arrivals.
     */
    public ClusterManagerCustom<StopPoint> mClusterManagerStopPoint;
    /**
     * Bound to mClusterManagerStopPoint and registered as each of its click listeners.
     */
    public ClusterRendererStopPointMatching mClusterRendererStopPointMatching;
    /**
     * Kept in server order. The panel, the bulbs and mCurrentProposal use list positions, while
     * getProposal searches by each proposal's mId.
     */
    private ArrayList<JourneyProposal> mProposals;
    /**
     * Position in mProposals of the proposal on screen; loadJourneyProposals resets it to 0.
     */
    private int mCurrentProposal;

    @Override
    public Collection<SubmenuAdapter.State> getBreadcrumb() {
        return Arrays.asList(SubmenuAdapter.State.PEDESTRIAN_DEFAULT,
                SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY,
                SubmenuAdapter.State.PEDESTRIAN_WAITING);
    }

    @Override
    public void arrive(MapsActivity activity) {
        this.arrive(activity, false);
        // The flag is reset after the full arrival so that the next showProposals attaches the
        // swipe and click listeners again.
        mSlingListenerInitialized = false;
    }

    @Override
    public void arrive(MapsActivity activity, boolean from_back) {
        super.arrive(activity, from_back);
        // The list is only created on the first arrival, so a later arrival keeps any proposals
        // that were not cleaned.
        if (mProposals == null) {
            mProposals = new ArrayList<>();
        }
        // Each part of the cluster setup is built only while its field is null, so repeated
        // arrivals reuse it.
        initClusterStopPoint(activity);
        initView(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act){
        super.onSaveInstanceState(savedInstanceState, act);
        // Proposals are persisted through APIHelper.saveData, not into the Bundle.
        saveProposals(act);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, MapsActivity act) {
        super.onRestoreInstanceState(savedInstanceState, act);
    }

    @Override
    public void restore_after_map_ready(MapsActivity act){
        // Cluster setup is retried here because initClusterStopPoint does nothing while the
        // activity has no marker manager.
        initClusterStopPoint(act);
        super.restore_after_map_ready(act);

        // Without a pending "invitation_acc" notification, return to the waiting state
        if (!NotifCenter.hasPN(act.context, "invitation_acc")) {
            go_back(act);
        }
    }

    @Override
    public void initView(MapsActivity act){
        super.initView(act);
        // While choosing, cancelling the journey is offered and modifying it is hidden.
        act.findViewById(R.id.ui_cancel_journey).setVisibility(View.VISIBLE);
        act.findViewById(R.id.ui_modify_journey).setVisibility(View.GONE);
    }

    @Override
    public void forth(MapsActivity activity, SubmenuAdapter.State new_state) {
        super.forth(activity, new_state);
        // Proposals are cleaned after the superclass switch here, but before it in back.
        cleanProposals(activity);

    }

    @Override
    public void back(MapsActivity activity, SubmenuAdapter.State previous_sate) {
        cleanProposals(activity);
        super.back(activity, previous_sate);
    }

    public void go_back(MapsActivity activity) {
        cleanProposals(activity);
        Log.d("MSTOP go back", "Go back to Pedestrian Waiting");
        // The waiting handler is given the same journey manager before the state switch, so
        // startRequesting works on this journey.
        ContextHandlerPedestrianWaiting ctx_handler = (ContextHandlerPedestrianWaiting) activity.arrayAdapter.getContextHandlerForState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
        ctx_handler.mJourneyManager = this.mJourneyManager;
        activity.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
        ctx_handler.startRequesting(activity);
    }

    public void initClusterStopPoint(MapsActivity activity) {
        // Without a marker manager nothing is built; a later call, such as from
        // restore_after_map_ready, builds it.
        if( activity.mMarkerManager != null) {
            // Initialize the manager with the activity and the map.
            if(mClusterManagerStopPoint == null) {
                mClusterManagerStopPoint = new ClusterManagerCustom<>(activity, activity.getMap(), activity.mMarkerManager);
                // Distance-based clustering, wrapped so its clusters are pre-cached.
                mClusterManagerStopPoint.setAlgorithm(new PreCachingAlgorithmDecorator<StopPoint>(new NonHierarchicalDistanceBasedAlgorithm<StopPoint>()));
            }

            if (mClusterRendererStopPointMatching == null) {
                mClusterRendererStopPointMatching = new ClusterRendererStopPointMatching(activity, activity.getMap(), mClusterManagerStopPoint, 1.75f);
                // The renderer also handles the cluster manager's click listeners.
                mClusterManagerStopPoint.setRenderer(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterItemClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterInfoWindowClickListener(mClusterRendererStopPointMatching);
                mClusterManagerStopPoint.setOnClusterItemInfoWindowClickListener(mClusterRendererStopPointMatching);

                // Cluster markers and single markers each get their own matching info window
                // adapter.
                mClusterManagerStopPoint.getClusterMarkerCollection().setOnInfoWindowAdapter(new InfoStopPointMatchingAdapter(activity));
                mClusterManagerStopPoint.getMarkerCollection().setOnInfoWindowAdapter(new InfoStopPointMatchingAdapter(activity));
                }
        }
    }

    public void loadJourneyProposals(MapsActivity activity, JSONArray journey_list) {
        // Proposals are appended, not replaced, so earlier ones remain unless cleanProposals ran.
        // Each gets its index i as id; an entry that fails to parse is logged and skipped while
        // later ones keep their index, so if entry 1 fails, positions 0 and 1 hold ids 0 and 2.
        mCurrentProposal = 0;
        Log.d("MSTOP displayProposals", journey_list.toString() );
        for(int i=0; i<journey_list.length(); i++){
            try {
                JSONObject journey=journey_list.getJSONObject(i);
                mProposals.add(new JourneyProposal(activity, journey, i, mJourneyManager.mStartAddress, mJourneyManager.mEndAddress));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JourneyProposal getProposal(int id) {
        JourneyProposal jp = null;

        // No early exit: with duplicate ids the last match wins, and null comes back when none
        // match.
        for (JourneyProposal j : mProposals) {
            if (j.mId == id) {
                jp = j;
            }
        }

        return jp;

    }

    public void selectProposal(MapsActivity activity, int ordinal) {
        LinearLayout waiting = (LinearLayout) activity.findViewById(R.id.waiting);
        // The waiting lookup panel is hidden first if it is still showing.
        if (waiting != null && waiting.getVisibility() == View.VISIBLE) {
            ContextHandlerPedestrianWaiting ctx = (ContextHandlerPedestrianWaiting) activity.arrayAdapter.getContextHandlerForState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
            ctx.hideLookup(activity);
        }

        // An out-of-range ordinal is ignored. This method does not hide the previous proposal;
        // changeProposal does that before calling it.
        if (mProposals.size() > ordinal) {
            JourneyProposal proposal = mProposals.get(ordinal);
            proposal.setVisibility(activity, true);
            proposal.mWholeJourney.enlargeMapToBounds(activity.getMap());
            mCurrentProposal = ordinal;
            // The invite button follows the new proposal's own sent flag.
            changeButtonInvit(activity, proposal.invit_sent);
            showProposals(activity);
        }
    }

    public void changeProposal(MapsActivity activity, int new_position) {
        if (mProposals.size() > new_position) {
            // For an out-of-range position nothing changes, and the current proposal stays
            // visible.
            mProposals.get(mCurrentProposal).setVisibility(activity, false);
            selectProposal(activity, new_position);
        }
    }

    /**
     * Keeps repeated showProposals calls from stacking listeners on the panel; arrive resets it.
     */
    private boolean mSlingListenerInitialized = false;

    public void showProposals(final MapsActivity activity) {
        LinearLayout choose_journey = (LinearLayout) activity.findViewById(R.id.choose_journey).
                findViewById(R.id.choose_journey);
        choose_journey.setVisibility(View.VISIBLE);

        ((FrameLayout) choose_journey.getParent()).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        choose_journey.invalidate();

        LinearLayout bulbs_container = ((LinearLayout) activity.findViewById(R.id.bulbs_container));
        // Bulbs are built only into an empty container, one per proposal with the current one lit;
        // hideProposalsView empties it, so a fresh load gets a new row.
        if (bulbs_container.getChildCount() == 0) {
            for (int i = 0; i < mProposals.size(); i++) {

                ImageView bulb = new ImageView(activity);
                bulb.setImageDrawable(activity.getResources().getDrawable(i == mCurrentProposal ? R.drawable.tutorial_bulb_on : R.drawable.tutorial_bulb_off));

                bulbs_container.addView(bulb);

            }
        }
        activity.arrayAdapter.notifyDataSetInvalidated();


        if (!mSlingListenerInitialized) {
            choose_journey.setOnTouchListener(new OnSwipeTouchListener(activity) {

                public void onSwipeTop() {
                }

                public void onSwipeRight() {
                    // A right swipe steps back, never below position 0. changeProposal updates
                    // mCurrentProposal first, so lightHelper lights the new position.
                    if (mCurrentProposal > 0) {
                        changeProposal(activity, mCurrentProposal - 1);

                        ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
                        view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_right);
                        view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_left);
                        view_flipper.showPrevious();

                        lightHelper(activity, mCurrentProposal);
                    }
                }




                public void onSwipeLeft() {
                    // A left swipe moves on only while a next proposal exists; with 3 proposals at
                    // position 2 it does nothing.
                    if (mCurrentProposal+1 <= mProposals.size()-1) {

                        changeProposal(activity, mCurrentProposal + 1);

                        ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
                        view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_left);
                        view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_right);
                        view_flipper.showNext();

                        lightHelper(activity, mCurrentProposal);
                    }

                }
                public void onSwipeBottom() {

                }

            });


            choose_journey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });

            // The panel is made clickable, with a no-op click handler, next to the swipe listener.
            choose_journey.setClickable(true);

            mSlingListenerInitialized = true;

        }
    }

    private void lightHelper(MapsActivity activity, int position) {

        ViewGroup vg = ((ViewGroup) activity.findViewById(R.id.bulbs_container));
        Drawable on = activity.getResources().getDrawable(R.drawable.tutorial_bulb_on);
        Drawable off = activity.getResources().getDrawable(R.drawable.tutorial_bulb_off);

        for (int i = 0; i < vg.getChildCount(); i++) {
            ImageView bulb = (ImageView) vg.getChildAt(i);
            // Lights the bulb at (size + position) % size. For positions inside the list this is
            // the position itself, e.g. 3 proposals at position 2 give (3+2)%3 = 2; position -1
            // would wrap to 2.
            bulb.setImageDrawable(i == (mProposals.size() + position) % mProposals.size() ? on : off);
        }
    }

    public void hideProposalsView(MapsActivity activity) {
        // The panel is found inside choose_journey_container.
        LinearLayout choose_journey = (LinearLayout) activity.findViewById(R.id.choose_journey_container)
                .findViewById(R.id.choose_journey);
        choose_journey.setVisibility(View.GONE);
        choose_journey.invalidate();
        activity.arrayAdapter.notifyDataSetChanged();
        LinearLayout bulbs_container = ((LinearLayout) activity.findViewById(R.id.bulbs_container));
        // Emptying the bulbs lets the next showProposals rebuild them, and the flipper loses its
        // proposal views.
        bulbs_container.removeAllViews();
        ViewFlipper proposals_container = ((ViewFlipper) activity.findViewById(R.id.viewFlipper));
        proposals_container.removeAllViews();
    }

    public void cleanProposals(MapsActivity activity) {
        // Before the list exists nothing happens, not even the view reset. Otherwise each proposal
        // removes its own drawing, the cluster items and list are cleared, and the panel is
        // hidden.
        if (mProposals != null) {
            for (JourneyProposal p : mProposals) {
                p.delete(activity);
            }
            if (mClusterManagerStopPoint != null) {
                mClusterManagerStopPoint.clearItems();
            }
            mProposals.clear();
            hideProposalsView(activity);
        }

    }

    public void display_driver_infos(final MapsActivity activity) {
        // Details come from the proposal at mCurrentProposal. Numeric and other fields go through
        // String.valueOf, and the smoker flag maps to the yes or not string.
        JourneyProposal proposal = mProposals.get(mCurrentProposal);
        LinearLayout driver_infos_title = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.driver_infos_title, null);
        ((TextView) driver_infos_title.findViewById(R.id.driver_info_title_str)).setText(proposal.mDriverName);
        LinearLayout driver_infos = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.driver_infos, null);

        ((TextView) driver_infos.findViewById(R.id.driver_rank)).setText(String.valueOf(proposal.mDriverRank));
        ((TextView) driver_infos.findViewById(R.id.driver_smoker)).setText(proposal.mDriverSmoker ? R.string.yes : R.string.not);
        ((TextView) driver_infos.findViewById(R.id.driver_radio)).setText(proposal.mFavoriteRadio);
        ((TextView) driver_infos.findViewById(R.id.driver_mood)).setText(proposal.mMood);
        ((TextView) driver_infos.findViewById(R.id.driver_journey_as_driver)).setText(String.valueOf(proposal.mDriverJourneyAsDriver));
        ((TextView) driver_infos.findViewById(R.id.driver_journey_as_pedestrian)).setText(String.valueOf(proposal.mDriverJourneyAsPedestrian));
        ((TextView) driver_infos.findViewById(R.id.driver_car_registration_plate)).setText(String.valueOf(proposal.mDriverCarRegistrationPlate));
        ((TextView) driver_infos.findViewById(R.id.driver_car_color)).setText(String.valueOf(proposal.mDriverCarColor));
        ((TextView) driver_infos.findViewById(R.id.driver_car_model)).setText(String.valueOf(proposal.mDriverCarModel));
        ((TextView) driver_infos.findViewById(R.id.driver_creation_date)).setText(String.valueOf(proposal.mDriverCreationDate));
        ((ImageView) driver_infos.findViewById(R.id.driver_picture)).setImageBitmap(proposal.mDriverPhoto);
        // The dialog is built from two inflated layouts, a title holding the driver name and close
        // button and a body with the details.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(driver_infos)
                .setCustomTitle(driver_infos_title);
        final AlertDialog alert = builder.create();

        final Button close_button = (Button) driver_infos_title.findViewById(R.id.close_button);

        alert.show();
        // The close listener is attached after show and only dismisses the dialog.
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }

    public void changeButtonInvit(MapsActivity activity, boolean isInviteSent) {
        ImageView button_invite = (ImageView) activity.findViewById(R.id.icon_choose_send_invitation);
        TextView txt_invite = (TextView) activity.findViewById(R.id.journey_proposal_invitation_sent);
        // If either view is missing from the current layout, nothing changes.
        if (button_invite != null && txt_invite != null) {
            if (isInviteSent) {
                // A sent invite swaps the invite icon for the sent text; otherwise the icon shows.
                button_invite.setVisibility(View.GONE);
                txt_invite.setVisibility(View.VISIBLE);
            } else {
                button_invite.setVisibility(View.VISIBLE);
                txt_invite.setVisibility(View.GONE);
            }
        }
    }

    public void send_invite(final MapsActivity activity) {
        // Invites the proposal currently on screen.
        this.chooseProposal(activity, mCurrentProposal);

    }

    public void chooseProposal(final MapsActivity activity, int position) {

        // Execute the query if the journey is part of database
        if (mJourneyManager.id != -1) {

            // The toast, the sent flag and the button change all happen before any reply arrives.
            Toast.makeText(activity, "Invitation envoyée", Toast.LENGTH_LONG).show();

            JourneyProposal proposal = mProposals.get(position);
            // One pedestrian is always requested.
            int pedestrian_amount = 1;
            proposal.invit_sent = true;
            changeButtonInvit(activity, true);

            // Regular journeys also send the regular journey's id; others use the plain invite
            // call.
            if (proposal.mCommonRegularJourney.isRegular()) {
                APIReader.sendInviteRegularJourney(activity, mJourneyManager.id, mJourneyManager.mRegularJourney.id, proposal, pedestrian_amount, new JSONAnswerThread() {
                    public void run() {
                        JSONObject invite = json_object;
                        try {
                            // The returned invite id is stored under "pending_invite"; a reply
                            // without an id is logged and not stored.
                            APIHelper.saveData(activity, "pending_invite", invite.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                APIReader.sendInvite(activity, mJourneyManager.id, proposal, pedestrian_amount, new JSONAnswerThread() {
                    public void run() {
                        JSONObject invite = json_object;
                        try {
                            APIHelper.saveData(activity, "pending_invite", invite.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        postExecute(new Runnable() {
                            public void run() {
                            }
                        });
                    }
                });
            }

        }
    }

    public void reject_by_other(MapsActivity activity, int id) {
        // An id of -1, or one not in the list, does nothing.
        if (id != -1) {
            JourneyProposal proposal = getProposal(id);

            if (proposal != null) {
                String driver_name = activity.getString(R.string.not_name);
                // Falls back to the not_name string when the driver name is null or empty.
                if(proposal.mDriverName != null && !proposal.mDriverName.isEmpty()){
                    driver_name = proposal.mDriverName;
                }

                JourneyHelper.display_reject_journey(activity, driver_name, null);

                // The proposal on screen is hidden, which may differ from the rejected one, then
                // the rejected one is deleted and removed. The flipper rewinds to its first child
                // and proposal 0 is selected, or with none left the handler returns to waiting.
                mProposals.get(mCurrentProposal).setVisibility(activity, false);
                proposal.delete(activity);
                mProposals.remove(proposal);
                if (mProposals.size() > 0) {
                    ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).setDisplayedChild(0);
                    selectProposal(activity, 0);
                } else {
                    go_back(activity);
                }
            }

        }
    }

    public void cancelling_by_other(MapsActivity activity, int id) {

        // Same flow as reject_by_other, but it shows the cancellation dialog.
        if (id != -1) {
            JourneyProposal proposal = getProposal(id);

            if (proposal != null) {

                String driver_name = activity.getString(R.string.not_name);
                if(proposal.mDriverName != null && !proposal.mDriverName.isEmpty()){
                    driver_name = proposal.mDriverName;
                }

                JourneyHelper.display_cancelled_journey(activity, driver_name, null);

                // Hides the shown proposal, drops the cancelled one, then reselects position 0 or
                // goes back when the list is empty.
                mProposals.get(mCurrentProposal).setVisibility(activity, false);
                proposal.delete(activity);
                mProposals.remove(proposal);
                if (mProposals.size() > 0) {
                    ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).setDisplayedChild(0);
                    selectProposal(activity, 0);
                } else {
                    go_back(activity);
                }
            }
        }
    }

    public void saveProposals(MapsActivity activity) {

        JSONArray journeys_list = new JSONArray();
        JSONObject journey;
        for (JourneyProposal jp : mProposals) {
            journey = jp.mJourney;
            try {
                // The put adds "steps" to each proposal's own mJourney object as well as to the
                // saved array; an entry that fails is skipped.
                journey.put("steps", jp.save());
                journeys_list.put(journey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // An empty list is saved as "[]" under "journey_proposal_list".
        APIHelper.saveData(activity, "journey_proposal_list", journeys_list.toString());
    }
}
