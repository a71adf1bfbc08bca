/*
 * Fills the journey manager list with the user's planned journeys, taken from a JSON array passed
 * in or fetched through APIReader when none is given. A fetched result arrives on a worker thread
 * and is handed to the UI thread before onRequestFinish touches any view. onRequestFinish hides
 * the loading layout and sorts each pedestrian or driver journey into accepted,
 * waiting-for-answer, has-matching and looking-for lists. It then flattens those lists into header
 * and cell items for JourneyManagerListAdapter, reading every view from the MapsActivity given to
 * the constructor.
 */
package com.melnevex.melnevex;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyManagerView {

    private MapsActivity activity;
    /**
     * Looked up once in the constructor; onRequestFinish returns early when it is null.
     */
    private ListView listViewJourneyManager;

    /**
     * A null array starts a request for planned journeys; a non-null array is shown at once
     * without any request.
     */
    public JourneyManagerView (MapsActivity _activity, JSONArray jsonArray) {
        activity = _activity;

        listViewJourneyManager = (ListView) activity.findViewById(R.id.journey_manager_listview);

        if (jsonArray == null) {
            loadingRequest();
        } else {
            onRequestFinish(jsonArray);
        }

    }

    public void loadingRequest () {
        APIReader.getJourneyPlanned(activity, new JSONAnswerThread() {

            @Override
            public void run() {

                // json_array is copied into a final local so the inner Runnable can capture it;
                // runOnUiThread is needed because Android views may only be changed on the UI
                // thread.
                final JSONArray jsonArray = json_array;
                activity.runOnUiThread (new Runnable() {

                    @Override
                    public void run() {
                        onRequestFinish(jsonArray);
                    }
                });
            }
        });
    }


    public void onRequestFinish (JSONArray resultArray) {

        RelativeLayout layoutLoading = (RelativeLayout) activity.findViewById(R.id.journey_manager_layout_loading);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.journey_manager_progressbar);
        TextView nothingFound = (TextView) activity.findViewById(R.id.journey_manager_nothing);

        // Returns without changing anything when either view is absent from the activity's current
        // layout.
        if (layoutLoading == null || listViewJourneyManager == null)
            return;

        progressBar.setVisibility(View.GONE);
        // An empty array keeps the loading layout visible but swaps the spinner for the
        // nothing-found text, and no adapter is set.
        if (resultArray.length() == 0) {
            nothingFound.setVisibility(View.VISIBLE);
            return;
        }

        layoutLoading.setVisibility(View.GONE);
        listViewJourneyManager.setVisibility(View.VISIBLE);
        listViewJourneyManager.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_show_result));

        List<JourneyManager> listJourneyAcc = new ArrayList<>();
        List<JourneyManager> listJourneyWaitingInvit = new ArrayList<>();
        List<JourneyManager> listJourneyHasMatching = new ArrayList<>();
        List<JourneyManager> listJourneyWaitingMatch = new ArrayList<>();

        for (int i = 0; i < resultArray.length();i++) {

            try {

                JSONObject journey = resultArray.getJSONObject(i);

                // Journeys whose type is neither Pedestrian nor Driver add no cell.
                if (journey.getString("type").equals("Pedestrian")) {

                    JSONArray jsonInvitations = journey.getJSONArray("invitations");
                    boolean hasInvitAcc = false;
                    // Each invitation yields its own cell: state new goes to waiting-for-answer,
                    // any other state to accepted. For example, invitations [new, accepted] give
                    // one cell in each list and set hasInvitAcc, so no third cell is built.
                    for (int j = 0; j < jsonInvitations.length(); j++) {

                        if (jsonInvitations.getJSONObject(j).getString("workflow_state").equals("new")) {
                            JourneyManagerPedestrian journeyManagerPedestrian = JourneyHelper.buildJourneyManagerPedestrian(journey,jsonInvitations.getJSONObject(j), activity , true);
                            listJourneyWaitingInvit.add(journeyManagerPedestrian);
                        }
                        else {

                            JourneyManagerPedestrian journeyManagerPedestrian = JourneyHelper.buildJourneyManagerPedestrian(journey,jsonInvitations.getJSONObject(j), activity);
                            listJourneyAcc.add(journeyManagerPedestrian);
                            hasInvitAcc = true;
                        }
                    }

                    // A pedestrian journey with no non-new invitation also gets a cell without
                    // invitation, placed by its matching flag. With only new invitations it can
                    // therefore appear in both the waiting-for-answer list and a matching list.
                    if (!hasInvitAcc) {

                        JourneyManagerPedestrian journeyManagerPedestrian = JourneyHelper.buildJourneyManagerPedestrian(journey,null, activity);
                        if (journeyManagerPedestrian.matching)
                            listJourneyHasMatching.add(journeyManagerPedestrian);
                        else
                            listJourneyWaitingMatch.add(journeyManagerPedestrian);

                    }

                } else if (journey.getString("type").equals("Driver")) {

                    JourneyManagerDriver journeyManagerDriver = JourneyHelper.buildJourneyManagerDriver(journey, activity);

                    // A driver journey can land in several lists at once, each time as a
                    // separately built JourneyManagerDriver, so the mTypeList set per section
                    // later does not overwrite another section's value.
                    if (journeyManagerDriver.microstopersSize() > 0)
                        listJourneyAcc.add(JourneyHelper.buildJourneyManagerDriver(journey, activity));
                    if (journeyManagerDriver.pedestrianInvitsSize() > 0)
                        listJourneyWaitingInvit.add(JourneyHelper.buildJourneyManagerDriver(journey, activity));

                    // A driver with no invitations at all is listed as still looking for a match.
                    if (journeyManagerDriver.getNbInvits() == 0)
                        listJourneyWaitingMatch.add(JourneyHelper.buildJourneyManagerDriver(journey, activity));

                }

            } catch (JSONException e) {
                // A malformed journey is logged and skipped; cells already added from it before
                // the exception stay in their lists.
                e.printStackTrace();
            }
        }

        // Item type 1 is a section header, 0 a journey cell
        List<Item<String, JourneyManager>> listItem = new ArrayList<>();

        // Sections are appended in a fixed order (accepted, waiting answer, matching, looking
        // for), and an empty list adds no header.
        if (listJourneyAcc.size() > 0) {
            Item<String, JourneyManager> item = new Item<>(1, null, activity.getResources().getString(R.string.journey_manager_title_accepted));
            listItem.add(item);
            for (JourneyManager j : listJourneyAcc) {
                // Tags each cell with the section it is listed under.
                j.mTypeList = JourneyManager.TypeList.ACCEPTED;
                Item<String, JourneyManager> item1 = new Item<>(0, j, null);
                listItem.add(item1);
            }
        }

        if (listJourneyWaitingInvit.size() > 0) {
            // The extra true argument is passed only to the waiting-answer and matching headers.
            Item<String, JourneyManager> item = new Item<>(1, null, activity.getResources().getString(R.string.journey_manager_title_waiting_anwser),true);
            listItem.add(item);
            for (JourneyManager j : listJourneyWaitingInvit) {
                j.mTypeList = JourneyManager.TypeList.WAITING_INVIT;
                Item<String, JourneyManager> item1 = new Item<>(0, j, null);
                listItem.add(item1);
            }
        }

        if (listJourneyHasMatching.size() > 0) {
            Item<String, JourneyManager> item = new Item<>(1, null, activity.getResources().getString(R.string.journey_manager_title_matching),true);
            listItem.add(item);
            for (JourneyManager j : listJourneyHasMatching) {
                j.mTypeList = JourneyManager.TypeList.HAS_MATCHING;
                Item<String, JourneyManager> item1 = new Item<>(0, j, null);
                listItem.add(item1);
            }
        }

        if (listJourneyWaitingMatch.size() > 0) {
            Item<String, JourneyManager> item = new Item<>(1, null, activity.getResources().getString(R.string.journey_manager_title_lookingfor));
            listItem.add(item);
            for (JourneyManager j : listJourneyWaitingMatch) {
                j.mTypeList = JourneyManager.TypeList.WAITING_MATCH;
                Item<String, JourneyManager> item1 = new Item<>(0, j, null);
                listItem.add(item1);
            }
        }

        // A new adapter is set on each call, replacing whatever list was shown before.
        listViewJourneyManager.setAdapter(new JourneyManagerListAdapter(activity,R.layout.item_journey_manager, listItem));

        // The chat-after-matching showcase is requested whenever at least one journey has a
        // matching.
        if (listJourneyHasMatching.size() > 0)
            ShowcaseHandler.displayShowcase(activity,ShowcaseHandler.TypeSowCase.TCHAT_AFTER_MATCHING);

    }
}
