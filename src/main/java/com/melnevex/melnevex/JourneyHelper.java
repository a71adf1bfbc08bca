/*
 * Static helpers for the journey lifecycle on the map screen. They rebuild a route from an encoded
 * polyline, show alert dialogs for rejections, cancellations, confirmations and expiry, and delete
 * journeys on the server while wiping the journey keys stored locally. They also turn server JSON
 * into pedestrian or driver journey managers. Dialog helpers hand control back only through the
 * JSONAnswerThread callback on the positive button, and the cancel helpers send an asynchronous
 * DELETE, then clean local data at once without waiting for the reply.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyHelper {

    /**
     * Stores both the encoded string and its decoded points on a new Journey. When activity is
     * non-null it also makes that Journey the shared User's mGoTo and draws it on the activity's
     * map. Passing null, as buildJourneyManagerDriver does, builds the Journey without touching
     * the User singleton or the map.
     */
    public static Journey restore_journey_polyline(MapsActivity activity, String polyline) {
        Journey journey = new Journey();

        journey.savePolyline(polyline);
        // The cast needs the List returned by decode to be an ArrayList at runtime; otherwise a
        // ClassCastException is thrown here.
        ArrayList<LatLng> decoded = (ArrayList<LatLng>) PolyUtil.decode(polyline);
        journey.forcePath(decoded);

        if (activity != null) {
            User u = User.getInstance();
            u.mGoTo = journey;
            u.createPath(activity.getMap());
        }

        return journey;
    }

    /**
     * Shows a one-button notice that the named party turned down the invitation. A null name, or
     * the literal text "null" that a JSON null gives through getString, becomes an empty string so
     * the formatted message never prints "null".
     */
    public static void display_reject_journey(MapsActivity activity, String name, final JSONAnswerThread callback) {
        if (name == null || "null".equals(name))
            name = "";

        new AlertDialog.Builder(activity)
                .setTitle(R.string.invit_reject)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(String.format(activity.getString(R.string.driver_reject_invit), name))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The callback runs only when OK is tapped; closing the dialog with the back
                    // key dismisses it without running the callback.
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.run();
                    }

                })
                .show();
    }

    /**
     * The message depends on the current User mode. In PEDESTRIAN mode it uses driver_cancelling
     * with no name. In any other mode it formats the name into pedestrian_cancelling, so the name
     * is only shown to a non-pedestrian.
     */
    public static void display_cancelled_journey(MapsActivity activity, String name, final JSONAnswerThread callback) {
        User user = User.getInstance();
        if (name == null || "null".equals(name))
            name = "";

        String msg;
        if (user.getMode() == User.Mode.PEDESTRIAN) {
            msg = activity.getString(R.string.driver_cancelling);
        } else {
            msg = String.format(activity.getString(R.string.pedestrian_cancelling), name);
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.cancelling)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.run();
                    }

                })
                .show();
    }

    /**
     * Uses the default cancel_journey_confirm text as the question.
     */
    public static void ask_for_journey_cancelling(MapsActivity activity, final JSONAnswerThread callback) {
        ask_for_journey_cancelling(activity, R.string.cancel_journey_confirm, callback);
    }

    /**
     * Yes/no confirmation; resMessage is a string resource id, not literal text. Only Yes runs the
     * callback, so the caller puts the real cancellation inside it.
     */
    public static void ask_for_journey_cancelling(MapsActivity activity, int resMessage, final JSONAnswerThread callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirmation)
                .setMessage(resMessage)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.run();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No action is needed here because AlertDialog buttons dismiss the dialog on
                    // click.
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();
    }

    /**
     * Informational only: the dialog has no callback, so nothing else happens after OK.
     */
    public static void my_journey_is_expired(MapsActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.expire_title)
                .setMessage(R.string.expire_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();
    }

    /**
     * Same as my_journey_is_expired except for the driver-specific message resource.
     */
    public static void driver_journey_is_expired(MapsActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.expire_title)
                .setMessage(R.string.expire_message_driver)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .show();
    }

    //Cancel a regular journey
    public static void cancel_regular_journey(Activity activity, int idRegularJourney) {
        //Now delete journey
        if (idRegularJourney != -1) {
            // -1 marks a regular journey with no server id, so no request is sent. For example, id
            // 42 gives domain + "/regular_journeys/42".
            final String url = APIHelper.domain + "/regular_journeys/" + String.valueOf(idRegularJourney);
            // The result is ignored, so a failed DELETE is not reported and local cleanup below
            // still runs.
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(String result) {
                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.DELETE);
            objAsyncTask.setShowDialog(false);
            // THREAD_POOL_EXECUTOR lets the request run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        //Delete journey details locally
        clean_journey(activity);
    }

    //Cancel a journey = delete from api + clean
    public static void cancel_journey(Activity activity, int idJourney) {
        // Defaults noback to false, so the server delete and the local cleanup both happen.
        cancel_journey(activity, idJourney, false);
    }

    public static void cancel_journey(Activity activity, int idJourney, boolean noback) {
        // With noback true nothing at all happens: no DELETE and no local cleanup. The
        // clean_journey call at the end is therefore only reached with noback false.
        if (noback)
            return;

        //Now delete journey
        if (idJourney != -1) {
            // Same id rule as for regular journeys: -1 skips the server call but still cleans
            // locally.
            final String url = APIHelper.domain + "/journeys/" + String.valueOf(idJourney);
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(String result) {
                }
            });
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.DELETE);
            objAsyncTask.setShowDialog(false);
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        //Delete journey details locally
        clean_journey(activity, noback);
    }

    public static void clean_journey(Activity activity) {
        clean_journey(activity, false);
    }
    /**
     * Removes every locally saved journey, invitation, navigation and list entry, then resets the
     * saved screen state. It must run after the User mode is final, because that mode picks the
     * default state.
     */
    public static void clean_journey(Activity activity, boolean noback) {
        Log.d("MSTOP", "Cleaning journey");
        APIHelper.deleteData(activity, "current_journey");
        APIHelper.deleteData(activity, "my_driver_id");
        APIHelper.deleteData(activity, "journey");
        APIHelper.deleteData(activity, "journey_info");
        APIHelper.deleteData(activity, "saved_addressable");
        APIHelper.deleteData(activity, "journey_infos");
        APIHelper.deleteData(activity, "journey_markers_infos");
        APIHelper.deleteData(activity, "pedestrian_invit");
        APIHelper.deleteData(activity, "pedestrian_invit_content");
        APIHelper.deleteData(activity, "driver_invit");
        APIHelper.deleteData(activity, "pedestrian_journey_nav");
        APIHelper.deleteData(activity, "journeys_list");
        APIHelper.deleteData(activity, "list_pedestrian_invit");
        APIHelper.deleteData(activity, "list_microstopers");
        APIHelper.deleteData(activity, "intentAlarmNav");

        // DRIVER mode gives DRIVER_DEFAULT and any other mode gives PEDESTRIAN_DEFAULT. The enum's
        // name() is stored so it can be read back with valueOf.
        SubmenuAdapter.State st = SubmenuAdapter.State.PEDESTRIAN_DEFAULT;
        if (User.getInstance().getMode() == User.Mode.DRIVER)
            st = SubmenuAdapter.State.DRIVER_DEFAULT;
        APIHelper.saveData(activity, "current_state", st.name());
    }

    /**
     * Fetches planned journeys asynchronously and opens the journeys display when something needs
     * the user's attention. That means a pedestrian journey flagged as matching, or a driver
     * journey with at least one invitation still in the "new" state.
     */
    public static void checkJourneyPlanned(final MapsActivity activity) {
        APIReader.getJourneyPlanned(activity, new JSONAnswerThread() {
            @Override
            public void run() {
                // Copied into a final local so the Runnable below can use the array received in
                // this answer.
                final JSONArray jsonArray = json_array;

                //Then check if toggle on last launched
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject journey = jsonArray.getJSONObject(i);
                                // has("matching") guards only the boolean read. A journey without
                                // that key falls through to the Driver check. A matching
                                // pedestrian journey toggles the display and ends the whole scan.
                                if (journey.has("matching") && journey.getString("type").equals("Pedestrian") && journey.getBoolean("matching") == true) {
                                    MapsHelper.toggleDisplayJourneys(true, activity, true, jsonArray);
                                    break;
                                } else if (journey.getString("type").equals("Driver")) {
                                    JSONArray jsonInvitations = journey.getJSONArray("invitations");
                                    for (int j = 0; j < jsonInvitations.length(); j++) {
                                        if (jsonInvitations.getJSONObject(j).getString("workflow_state").equals("new")) {
                                            MapsHelper.toggleDisplayJourneys(true, activity, true, jsonArray);
                                            // This break leaves only the invitation loop, so the
                                            // outer scan continues. For example, two driver
                                            // journeys that each have a new invitation make two
                                            // toggle calls.
                                            break;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed entry is logged and skipped; the scan continues with
                                // the next journey.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    public static JourneyManagerPedestrian buildJourneyManagerPedestrian(JSONObject journey, JSONObject invit, MapsActivity activity) {
        // Defaults waitingContext to false, so the invitation is applied with the flag set to
        // true.
        return buildJourneyManagerPedestrian(journey, invit, activity, false);
    }

    /**
     * Fills a new pedestrian manager from the journey JSON and, if given, an invitation. A missing
     * required key jumps to the outer catch, and the manager is still returned with whatever
     * fields were set before the failure.
     */
    public static JourneyManagerPedestrian buildJourneyManagerPedestrian(JSONObject journey, JSONObject invit, MapsActivity activity, boolean waitingContext) {
        JourneyManagerPedestrian journeyManagerPedestrian = new JourneyManagerPedestrian(activity);

        try {
            journeyManagerPedestrian.id = journey.getInt("id");

            if (journey.has("matching"))
                journeyManagerPedestrian.matching = journey.getBoolean("matching");

            journeyManagerPedestrian.mStartAddress = new LatLng(journey.getDouble("start_lat"), journey.getDouble("start_lng"));
            journeyManagerPedestrian.mEndAddress = new LatLng(journey.getDouble("end_lat"), journey.getDouble("end_lng"));
            journeyManagerPedestrian.mDepartureDate = FormatHelper.formatStringToCal(journey.getString("departure_time"));
            journeyManagerPedestrian.mApproximation = journey.getInt("approximation");
            // A JSON null duration reads as the string "null" and leaves mDuration unset.
            // Otherwise minutes become seconds, so 25 becomes 1500.
            if (!"null".equals(journey.getString("duration_in_minutes")))
                journeyManagerPedestrian.mDuration = journey.getInt("duration_in_minutes") * 60;
            // Same null check for distance, which is stored as given with no unit change.
            if (!"null".equals(journey.getString("distance")))
                journeyManagerPedestrian.mDist = journey.getInt("distance");
            journeyManagerPedestrian.start_zipcode = journey.getString("start_zipcode");
            journeyManagerPedestrian.end_zipcode = journey.getString("end_zipcode");

            if (journey.has("regular_journey")) {
                // The nested try keeps a bad regular_journey block from stopping the rest of the
                // parsing. isRegular is set last, so it becomes true only when all four fields
                // parsed.
                try {
                    JSONObject regular_journey = journey.getJSONObject("regular_journey");

                    journeyManagerPedestrian.mRegularJourney.id = regular_journey.getInt("id");
                    journeyManagerPedestrian.mRegularJourney.mStartPeriod = FormatHelper.formatDateStringToCal(regular_journey.getString("start_period"));
                    journeyManagerPedestrian.mRegularJourney.mEndPeriod = FormatHelper.formatDateStringToCal(regular_journey.getString("end_period"));
                    journeyManagerPedestrian.mRegularJourney.mDaysSelected = regular_journey.getInt("days_selected");
                    journeyManagerPedestrian.mRegularJourney.isRegular = true;
                } catch (JSONException e) {
                }
            }

            if (invit != null) {
                // The flag passed is the inverse of waitingContext: true normally, false when
                // building for a waiting context.
                journeyManagerPedestrian.setPathAndInvitJSON(invit, waitingContext ? false : true);
                journeyManagerPedestrian.setRecommendedDepartureDate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return journeyManagerPedestrian;
    }

    /**
     * Same basic fields as the pedestrian builder, without "matching". It also restores the route
     * polyline, the via points and the invitations. Parse errors leave a partly filled manager
     * that is still returned.
     */
    public static JourneyManagerDriver buildJourneyManagerDriver(JSONObject journey, MapsActivity activity) {
        JourneyManagerDriver journeyManagerDriver = new JourneyManagerDriver(activity);

        try {
            journeyManagerDriver.id = journey.getInt("id");
            journeyManagerDriver.mStartAddress = new LatLng(journey.getDouble("start_lat"), journey.getDouble("start_lng"));
            journeyManagerDriver.mEndAddress = new LatLng(journey.getDouble("end_lat"), journey.getDouble("end_lng"));
            journeyManagerDriver.mDepartureDate = FormatHelper.formatStringToCal(journey.getString("departure_time"));
            journeyManagerDriver.mApproximation = journey.getInt("approximation");
            if (!"null".equals(journey.getString("duration_in_minutes")))
                journeyManagerDriver.mDuration = journey.getInt("duration_in_minutes") * 60;
            if (!"null".equals(journey.getString("distance")))
                journeyManagerDriver.mDist = journey.getInt("distance");
            journeyManagerDriver.start_zipcode = journey.getString("start_zipcode");
            journeyManagerDriver.end_zipcode = journey.getString("end_zipcode");

            if (journey.has("regular_journey")) {
                try {
                    JSONObject regular_journey = journey.getJSONObject("regular_journey");

                    journeyManagerDriver.mRegularJourney.id = regular_journey.getInt("id");
                    journeyManagerDriver.mRegularJourney.mStartPeriod = FormatHelper.formatDateStringToCal(regular_journey.getString("start_period"));
                    journeyManagerDriver.mRegularJourney.mEndPeriod = FormatHelper.formatDateStringToCal(regular_journey.getString("end_period"));
                    journeyManagerDriver.mRegularJourney.mDaysSelected = regular_journey.getInt("days_selected");
                    journeyManagerDriver.mRegularJourney.isRegular = true;
                } catch (JSONException e) {
                }
            }

            // A null activity keeps the shared User and the map untouched while restoring the
            // driver's route.
            Journey j = restore_journey_polyline(null, journey.getString("polyline"));
            journeyManagerDriver.setJourney(j);

            JSONArray jsonDeviations = journey.getJSONArray("deviations");
            // Each deviation becomes a via point, added in array order.
            for (int i = 0; i < jsonDeviations.length(); i++) {
                journeyManagerDriver.addVia(new LatLng(jsonDeviations.getJSONObject(i).getDouble("lat"), jsonDeviations.getJSONObject(i).getDouble("lng")));
            }

            JSONArray jsonInvitations = journey.getJSONArray("invitations");
            for (int i = 0; i < jsonInvitations.length(); i++) {
                JSONObject invit = jsonInvitations.getJSONObject(i);
                // Invitations still in the "new" state are added as pending invitations; every
                // other state is treated as an accepted micro-stopper. A null first argument is
                // passed in both cases.
                if (invit.getString("workflow_state").equals("new"))
                    journeyManagerDriver.add_pedestrian_invit(null, invit);
                else
                    journeyManagerDriver.add_microstoper(null, invit);
            }

        } catch (JSONException e) {
            // A failure inside the deviation or invitation loops stops at that entry, so later
            // entries are not added.
            e.printStackTrace();
        }

        return journeyManagerDriver;
    }

}
