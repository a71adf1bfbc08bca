package com.melnevex.melnevex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for each server call. Each method builds a URL from APIHelper.domain,
 * configures one APIHelper.NetworkTask and runs it on AsyncTask.THREAD_POOL_EXECUTOR, so several
 * calls can be in flight at once and finish in any order. Responses are read as an object with a
 * "status" string and an "answer" string that is parsed again as JSON. Methods differ in whether
 * they check status, which threshold they use, and whether they call callback.start() or
 * callback.run().
 */
public class APIReader {

    public static void getConstants(final Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/constants";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // There is no status check here. The callback starts whenever answer parses,
                // whatever the status. A missing answer key is caught and the callback never runs.
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getProfile(final Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/users/" + User.getInstance().getId(activity);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    // A response without status keeps 5000, which fails the check below, so the
                    // callback only starts for a present status under 400. Only JSONException is
                    // caught; a status that is not an integer makes Integer.valueOf throw
                    // NumberFormatException out of the handler.
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void updateProfile(final Activity activity, Map<String, String> params, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/users/" + User.getInstance().getId(activity);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // There is no status check. Any response whose answer parses starts the callback,
                // and a missing answer silently skips it.
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);
        // Every map entry becomes one parameter, in the map's iteration order. An empty map sends
        // a PUT with no parameters.
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry) it.next();
            String value = pairs.getValue();
            String key = pairs.getKey();
            objAsyncTask.addParam(key, value);

        }
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void leaveCommunity(final Activity activity, int community_id, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/users/" + User.getInstance().getId(activity) + "/communities/" + community_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    // Same status rule as getProfile: an absent status stays 5000 and is treated
                    // as failure, so the callback is not started.
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.DELETE);
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void nearMe(Activity activity, LatLng center, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/pedestrian/journeys/nearme";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONArray json = APIHelper.parseArray(object.getString("answer"));
                    callback.setJSONArray(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        // ADD PARAMS
        objAsyncTask.addParam("lat", "" + center.latitude);
        objAsyncTask.addParam("lng", "" + center.longitude);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getStopPoints(Activity activity, LatLng center, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/stop_points";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONArray json = APIHelper.parseArray(object.getString("answer"));
                    callback.setJSONArray(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        // ADD PARAMS
        objAsyncTask.addParam("radius", "0.5");
        objAsyncTask.addParam("lat", "" + center.latitude);
        objAsyncTask.addParam("lng", "" + center.longitude);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void createFavorite(Activity activity, LatLng coordinates, String name, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        objAsyncTask.addParam("name", name);
        objAsyncTask.addParam("lat", "" + coordinates.latitude);
        objAsyncTask.addParam("lng", "" + coordinates.longitude);
        // loc_type 12 is the same code edit_location sends for an item marked as favorite.
        objAsyncTask.addParam("loc_type", "12");

        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
    public static void editFavorite(Activity activity, String id, LatLng coordinates, String name, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations/" + id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        // ADD PARAMS
        objAsyncTask.addParam("name", name);
        objAsyncTask.addParam("lat", "" + coordinates.latitude);
        objAsyncTask.addParam("lng", "" + coordinates.longitude);

        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void createStopPointPhoto(Activity activity, int id, String photo, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/stop_points/" + id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        // ADD PARAMS
        objAsyncTask.addParam("asset", photo);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void createStopPoint(Activity activity, LatLng coordinates, String name, String address, String comment, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/stop_points";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        objAsyncTask.addParam("lat", "" + coordinates.latitude);
        objAsyncTask.addParam("lng", "" + coordinates.longitude);
        objAsyncTask.addParam("name", name);
        objAsyncTask.addParam("address", address);
        objAsyncTask.addParam("comment", comment);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void registerJourney(Activity activity, int amount, ContextHandlerAddressable addressable, final JSONAnswerThread callback) {
        final User user = User.getInstance();

        // Without a current journey nothing is sent and the callback never runs.
        if (user.getJourney() == null) return;
        User.Mode mode = user.getMode();

        // Any mode other than PEDESTRIAN posts to the driver path, but the mode-specific
        // parameters below are only added for PEDESTRIAN or DRIVER.
        String url = APIHelper.domain + "/" + (mode == User.Mode.PEDESTRIAN ? "pedestrian" : "driver") + "/journeys";
        Log.d("MSTOP", "Requesting journeys from: " + url);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                    ((SidemenuActivity)activity).getHistory();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        if(mode == User.Mode.PEDESTRIAN) {
            objAsyncTask.addParam("pedestrians_amount", "" + amount);
        }
        else if(mode == User.Mode.DRIVER) {

            JSONArray jsonArray = new JSONArray();
            // Vias are only read when the caller is a MapsActivity. From any other activity,
            // deviations is sent as the empty array "[]".
            if(activity instanceof MapsActivity) {
                JourneyManagerDriver journeyManagerDriver = addressable.getJourneyManagerDriver();
                for(LatLng latLng : journeyManagerDriver.getVias()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lat", latLng.latitude);
                        jsonObject.put("lng", latLng.longitude);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // available_seats is omitted for zero or negative amounts, while pedestrians_amount
            // above is sent for any amount.
            if(amount > 0) objAsyncTask.addParam("available_seats", "" + amount);
            objAsyncTask.addParam("deviations", jsonArray.toString());
        }

        // OTHER PARAM COMMON FOR ALL DRIVER AND PEDESTRIAN
        Double dist = user.getJourney().mTotalDistance;
        objAsyncTask.addParam("way_points", user.getJourney().getPolyline());
        objAsyncTask.addParam("distance", String.valueOf(dist));
        int approximation = addressable.mJourneyManager.mApproximation;
        // cNow is read before the departure date is created or adjusted. The past-or-present test
        // below compares against this instant, not the moment the request is sent.
        Calendar cNow = Calendar.getInstance();
        // The departure date may be not set
        if(addressable.mJourneyManager.mDepartureDate == null) {
            addressable.mJourneyManager.mDepartureDate = Calendar.getInstance();
        }
        // This zeroes seconds and milliseconds on the shared mDepartureDate itself, so the change
        // stays on the addressable's journey manager after this call returns. For example,
        // 14:32:47.512 becomes 14:32:00.000.
        addressable.mJourneyManager.mDepartureDate.set(Calendar.SECOND, 0);
        addressable.mJourneyManager.mDepartureDate.set(Calendar.MILLISECOND, 0);
        // A time at or before cNow is replaced by a fresh Calendar, and the truncation above has
        // already run, so the replacement keeps its seconds and milliseconds. For example, a
        // chosen 14:32:00.000 with cNow at 14:32:47.512 sends a departure_time built from roughly
        // 14:32:47. A null date goes the same way: its truncated copy is normally not later than
        // cNow, so it too becomes the current moment with seconds intact.
        if(addressable.mJourneyManager.mDepartureDate.getTimeInMillis() <= cNow.getTimeInMillis()) {
            addressable.mJourneyManager.mDepartureDate = Calendar.getInstance();
        }
        Log.d("MSTOP registerJ appro", String.valueOf(approximation));
        Log.d("MSTOP registerJ Date", FormatHelper.formatCalToString(addressable.mJourneyManager.mDepartureDate));
        objAsyncTask.addParam("departure_time", FormatHelper.formatCalToString(addressable.mJourneyManager.mDepartureDate));
        objAsyncTask.addParam("approximation", String.valueOf(approximation));

        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void registerRegularJourney(Activity activity, int amount, ContextHandlerAddressable addressable, final JSONAnswerThread callback) {
        final User user = User.getInstance();

        if (user.getJourney() == null) return;

        User.Mode mode = user.getMode();


        String url = APIHelper.domain + "/" + (mode == User.Mode.PEDESTRIAN ? "pedestrian" : "driver") + "/regular_journeys";
        Log.d("MSTOP", "Requesting journeys from: " + url);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                    ((SidemenuActivity)activity).getHistory();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        if(mode == User.Mode.PEDESTRIAN) {
            objAsyncTask.addParam("pedestrians_amount", "" + amount);
        }
        else if(mode == User.Mode.DRIVER) {

            JSONArray jsonArray = new JSONArray();
            // Vias are only read from a MapsActivity. Elsewhere deviations is the empty array
            // "[]".
            if(activity instanceof MapsActivity) {
                JourneyManagerDriver journeyManagerDriver = addressable.getJourneyManagerDriver();
                for(LatLng latLng : journeyManagerDriver.getVias()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("lat", latLng.latitude);
                        jsonObject.put("lng", latLng.longitude);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // As in registerJourney, available_seats is left out when amount is zero or less.
            if(amount > 0) objAsyncTask.addParam("available_seats", "" + amount);
            objAsyncTask.addParam("deviations", jsonArray.toString());
        }

        // OTHER PARAM COMMON FOR ALL DRIVER AND PEDESTRIAN
        objAsyncTask.addParam("polyline", user.getJourney().getPolyline());
        int approximation = addressable.mJourneyManager.mApproximation;
        Calendar cNow = Calendar.getInstance();
        // The departure date may be not set
        if(addressable.mJourneyManager.mDepartureDate == null) {
            addressable.mJourneyManager.mDepartureDate = Calendar.getInstance();
        }
        // This applies the same rule as registerJourney. Seconds and milliseconds are zeroed on
        // the shared mDepartureDate, and if the result is not after cNow it is replaced by the
        // current time with its seconds kept.
        addressable.mJourneyManager.mDepartureDate.set(Calendar.SECOND, 0);
        addressable.mJourneyManager.mDepartureDate.set(Calendar.MILLISECOND, 0);
        if(addressable.mJourneyManager.mDepartureDate.getTimeInMillis() <= cNow.getTimeInMillis()) {
            addressable.mJourneyManager.mDepartureDate = Calendar.getInstance();
        }
        Log.d("MSTOP registerJ appro", String.valueOf(approximation));
        Log.d("MSTOP registerJ Date", FormatHelper.formatCalToString(addressable.mJourneyManager.mDepartureDate));
        objAsyncTask.addParam("departure_time", FormatHelper.formatCalToString(addressable.mJourneyManager.mDepartureDate));
        objAsyncTask.addParam("approximation", String.valueOf(approximation));
        // mRegularJourney and both period calendars must be set. The periods go through
        // formatCalToDateString, unlike departure_time, which uses formatCalToString.
        objAsyncTask.addParam("start_period", FormatHelper.formatCalToDateString(addressable.mJourneyManager.mRegularJourney.mStartPeriod));
        objAsyncTask.addParam("end_period", FormatHelper.formatCalToDateString(addressable.mJourneyManager.mRegularJourney.mEndPeriod));
        objAsyncTask.addParam("days_selected", String.valueOf(addressable.mJourneyManager.mRegularJourney.mDaysSelected));

        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void registerBotJourney(Activity activity, int amount, BotDriver bot, final JSONAnswerThread callback) {

        // This uses the bot's own journey, not the User singleton's, and nothing is sent when the
        // bot has none.
        Journey journey = bot.getJourney();
        if (journey == null) return;

        String url = APIHelper.domain + "/bot/journeys";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        objAsyncTask.addParam("path_mode", "2");
        // available_seats is always sent here, unlike registerJourney, which omits it for amounts
        // of zero or less.
        objAsyncTask.addParam("available_seats", "" + amount);
        objAsyncTask.addParam("way_points", journey.getPolyline());

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void checkCurrentJourney(Activity activity, final JSONAnswerThread callback) {
        // A request is sent only when an id was saved under "journey" and parses as an int.
        // Otherwise the method returns silently and the callback never runs.
        String current_journey = APIHelper.getData(activity, "journey");
        if (current_journey == null) return;
        int journey_id;
        try {
            journey_id = Integer.parseInt(current_journey);
        } catch ( NumberFormatException e ) {return;}
        String url = APIHelper.domain + "/journeys/" + journey_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {

                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void checkJointJourney(Activity activity, final JSONAnswerThread callback) {
        String current_journey = APIHelper.getData(activity, "driver_invit");
        if (current_journey == null) return;
        int journey_id = 0;
        try {
            JSONObject invite = APIHelper.parseHash(current_journey);
            // If parseHash yields null for the stored invitation, journey_id stays 0 and the
            // request still goes out for /journeys/0.
            if (invite != null) {
                journey_id = invite.getInt("driver_journey");
                Log.d("MSTOP", "My driver's journey is " + journey_id);
            }
        } catch ( NumberFormatException | JSONException e) {return;}
        String url = APIHelper.domain + "/journeys/" + journey_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {

                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void updateRemainingTime(Activity activity, int journey, int remaining, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/pedestrian/journeys/" + journey;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            // The response is ignored, and the callback passed in is never invoked.
            @Override
            public void onTaskComplete(String result) {
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        // ADD PARAMS
        objAsyncTask.addParam("waiting_time_in_minute", "" + remaining);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getWaitingTime(Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/pedestrian/waiting/";

        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                try {
                    // There is no status check. Any response whose answer parses starts the
                    // callback.
                    JSONObject json = APIHelper.parseHash(APIHelper.parseHash(result).getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    // INVITATIONS
    public static void sendInvite(Activity activity, int idPedestrianJourney, JourneyProposal proposal, int amount, final JSONAnswerThread callback) {
        User user = User.getInstance();
        String url = APIHelper.domain + "/pedestrian/invitations";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        objAsyncTask.addParam("driver_id", "" + proposal.mDriverId);
        objAsyncTask.addParam("driver_journey_id", "" + proposal.mId);
        objAsyncTask.addParam("stop_point_id", "" + proposal.mStopPointId);
        objAsyncTask.addParam("drop_point_id", "" + proposal.mDropPointId);
        objAsyncTask.addParam("seats_required", "" + amount);
        // user.getPosition() must be set before calling. The origin is the user's stored position
        // at the time of the call.
        objAsyncTask.addParam("origin_lat", "" + user.getPosition().latitude);
        objAsyncTask.addParam("origin_lng", "" + user.getPosition().longitude);
        objAsyncTask.addParam("pedestrian_journey_id", "" + idPedestrianJourney);

        // Departure time and its approximation are sent as a pair, and only when the proposal
        // carries a recommended time.
        if( proposal.mPedestrianRecommendedDepartureTime != null ) {
            objAsyncTask.addParam("pedestrian_recommended_departure_time", FormatHelper.formatCalToString(proposal.mPedestrianRecommendedDepartureTime));
            objAsyncTask.addParam("pedestrian_recommended_departure_approximation", String.valueOf(proposal.mPedestrianRecommendedDepartureApproximation));
        }
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void sendInviteRegularJourney(MapsActivity activity, int idPedestrianJourney, int pedestrianRegularJourneyId, JourneyProposal proposal, int amount, final JSONAnswerThread callback) {
        User user = User.getInstance();
        String url = APIHelper.domain + "/pedestrian/invitations/regular_journeys";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);

        // ADD PARAMS
        objAsyncTask.addParam("driver_id", "" + proposal.mDriverId);
        objAsyncTask.addParam("driver_journey_id", "" + proposal.mId);
        objAsyncTask.addParam("pedestrian_journey_id", "" + idPedestrianJourney);
        objAsyncTask.addParam("stop_point_id", "" + proposal.mStopPointId);
        objAsyncTask.addParam("drop_point_id", "" + proposal.mDropPointId);
        objAsyncTask.addParam("seats_required", "" + amount);
        objAsyncTask.addParam("origin_lat", "" + user.getPosition().latitude);
        objAsyncTask.addParam("origin_lng", "" + user.getPosition().longitude);
        // proposal.mCommonRegularJourney must be non-null, or building the parameters throws
        // before any request is sent.
        objAsyncTask.addParam("driver_regular_journey_id", "" + proposal.mCommonRegularJourney.mDriverRegularJourneyId);
        objAsyncTask.addParam("pedestrian_regular_journey_id", "" + pedestrianRegularJourneyId);

        // As in sendInvite, the recommended departure time and approximation are sent together or
        // not at all.
        if( proposal.mPedestrianRecommendedDepartureTime != null ) {
            objAsyncTask.addParam("pedestrian_recommended_departure_time", FormatHelper.formatCalToString(proposal.mPedestrianRecommendedDepartureTime));
            objAsyncTask.addParam("pedestrian_recommended_departure_approximation", String.valueOf(proposal.mPedestrianRecommendedDepartureApproximation));
        }
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getInvite(Context context, int invitation_id, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/invitations/" + invitation_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(context, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // The whole parsed response, status included, is handed over rather than its
                // answer field, and nothing checks the status. run() executes the callback body
                // directly inside onTaskComplete instead of going through start().
                JSONObject json = APIHelper.parseHash(result);
                callback.setJSONObject(json);
                callback.run();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getPedestrianInvite(Activity activity, int invitation_id, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/pedestrian/invitations/" + invitation_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // Same convention as getInvite: the full response object is passed without
                // unwrapping answer or checking status, and run() is called directly rather than
                // start().
                JSONObject json = APIHelper.parseHash(result);
                callback.setJSONObject(json);
                callback.run();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void acceptPedestrianInvite(final Activity activity, int invitation_id, boolean isCommonRegularJourney) {
        String url = APIHelper.domain + "/driver/invitations/" + invitation_id;
        // Invitations on a common regular journey are answered on the /regular_journeys sub-path
        // of the same invitation id.
        if(isCommonRegularJourney) {
            url = url + "/regular_journeys";
        }
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // The toast shows for every completed request, whatever status the server
                // returned.
                Toast.makeText(activity, "Vous avez accepté la demande", Toast.LENGTH_LONG).show();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        // ADD PARAMS
        objAsyncTask.addParam("driver_response", "validate");

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }


    public static void refusePedestrianInvite(final Activity activity, int invitation_id, boolean isCommonRegularJourney) {
        String url = APIHelper.domain + "/driver/invitations/" + invitation_id;
        // Invitations on a common regular journey use the /regular_journeys sub-path, as in
        // acceptPedestrianInvite.
        if(isCommonRegularJourney) {
            url = url + "/regular_journeys";
        }
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // The toast shows for every completed request, whatever status the server
                // returned.
                Toast.makeText(activity, "Vous avez refusé la demande", Toast.LENGTH_LONG).show();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        // ADD PARAMS
        objAsyncTask.addParam("driver_response", "reject");

        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void get_discussions(final Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/discussions/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONArray response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseArray(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback runs only when status is present and below 400. status is read
                // first, so response can still be null here when the answer field was missing or
                // did not parse. parseInt is outside the try, so a non-numeric status throws
                // NumberFormatException from the handler.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONArray(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        User user = User.getInstance();
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void get_messages(final Activity activity, int id_discussion, final JSONAnswerThread callback) {

        String url = APIHelper.domain + "/discussions/" + id_discussion;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same gate as get_discussions: status present and below 400. response may be null
                // if only answer failed to parse.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONObject(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        User user = User.getInstance();
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void send_message(final Activity activity, String text, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/messages/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback runs only for a status below 400. A failed answer parse after a
                // good status passes a null object.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONObject(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        // discussion_id is read from the static MessageListAdapter.discussion_id when this runs,
        // so it must already hold the target discussion.
        objAsyncTask.addParam("discussion_id", "" + MessageListAdapter.discussion_id);
        objAsyncTask.addParam("content", text);
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void get_locations(final Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONArray response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseArray(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback runs only for a status below 400. If answer failed to parse,
                // response is still null.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONArray(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        User u = User.getInstance();
        JSONArray history = u.getHistory(activity);
        // per_page is a float so the division below is not integer division. For example, 45
        // history entries give 45 / 20.0 = 2.25, floored to 2.0 and sent as the text "2.0", and
        // per_page goes out as "20.0". The page index comes from the length of the user's stored
        // history, not from any count of locations.
        float per_page = 20;
        objAsyncTask.addParam("page", "" + Math.floor(history.length()/per_page));
        objAsyncTask.addParam("per_page", "" + Math.floor(per_page));
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void location_destroy(final Activity activity, String location_id, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations/" + location_id;
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;

                JSONObject object = APIHelper.parseHash(result);
                try {
                    request_status = object.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the exact text "200" counts as success. Any other 2xx status, or a missing
                // status, shows the error toast and skips the callback.
                if(request_status != null && request_status.equals("200")) {
                    Toast.makeText(activity, "Adresse suprimée des favoris", Toast.LENGTH_LONG).show();
                    callback.run();
                }
                else{
                    Toast.makeText(activity, "Une erreur est survenue", Toast.LENGTH_LONG).show();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.DELETE);
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void location_send(final Activity activity, String name, int position, double lat, double lng, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                String id = null;
                JSONObject json = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    // answer is read before status, so when answer is missing the exception skips
                    // the status read. request_status then stays null and the flow always ends at
                    // the error toast.
                    json = APIHelper.parseHash(base.getString("answer"));
                    request_status = base.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = new JSONObject();
                }
                // Only "201" counts as success, and even then the callback runs only if the answer
                // carries location_id. A 201 without it shows the error toast.
                if(request_status != null && request_status.equals("201")) {
                    try {
                        id = json.getString("location_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(id != null) {
                        Toast.makeText(activity, "Adresse ajoutée aux favoris", Toast.LENGTH_LONG).show();
                        callback.setJSONObject(json);
                        callback.run();
                    }
                    else{
                        Toast.makeText(activity, "Une erreur est survenue", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(activity, "Une erreur est survenue", Toast.LENGTH_LONG).show();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        objAsyncTask.addParam("name", name);
        objAsyncTask.addParam("lat", Double.toString(lat));
        objAsyncTask.addParam("lng", Double.toString(lng));
        // location_send always stores with loc_type 4, while createFavorite uses 12. edit_location
        // switches an item between these two codes.
        objAsyncTask.addParam("loc_type", "4");
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void edit_location(Activity activity, Location item, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations/" + item.getId();
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                callback.run();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);
        // This toggles between the two codes used at creation: 12 as in createFavorite and 4 as in
        // location_send. The callback runs whatever the response, including errors.
        objAsyncTask.addParam("loc_type", Integer.toString(item.isFavorite() ? 12 : 4));
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void rate_driver(final Activity activity, int invitation_id, int rate, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/pedestrian/rates/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cut-off here is 404, not 400 as in the other handlers, so statuses 400 to
                // 403 still pass the answer to the callback. A non-numeric status makes parseInt
                // throw NumberFormatException, which is outside the try.
                if(request_status != null && Integer.parseInt(request_status) < 404) {
                    Log.d("MSTOP rate", request_status);
                    callback.setJSONObject(response);
                    callback.run();
                }
                else if(request_status != null) {
                    Log.d("MSTOP rate", request_status);
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        objAsyncTask.addParam("rate", Integer.toString(rate));
        objAsyncTask.addParam("invitation_id", Integer.toString(invitation_id));
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void rate_pedestrian(final Activity activity, int invitation_id, int rate, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/rates/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Same rule as rate_driver: statuses below 404 reach the callback, so 400 to 403
                // count as handled, and a non-numeric status throws outside the try.
                if(request_status != null && Integer.parseInt(request_status) < 404) {
                    Log.d("MSTOP rate", request_status);
                    callback.setJSONObject(response);
                    callback.run();
                }
                else if(request_status != null) {
                    Log.d("MSTOP rate", request_status);
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        objAsyncTask.addParam("rate", Integer.toString(rate));
        objAsyncTask.addParam("invitation_id", Integer.toString(invitation_id));
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void delete_favorite(Location item, Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/locations/" + item.getId();
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                // The callback runs for every completed request, error statuses included, and
                // receives no JSON from this call.
                callback.run();
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.DELETE);
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void reset_password(final Activity activity, String email, String phone_number, String country_iso, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/users/reset_password/";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback runs only for a status below 400. A missing answer after a good
                // status leaves response null.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONObject(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
        objAsyncTask.addParam("email", email);
        objAsyncTask.addParam("phone", phone_number);
        objAsyncTask.addParam("country_iso", country_iso);
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void get_user_position(final Activity activity, int user_id, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/users/" + user_id + "/position";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every outcome is logged: a status under 400, any other status, or an absent
                // status, which is logged as "NULL". Only the first of these runs the callback.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    Log.d("MSTOP request OK", request_status);
                    callback.setJSONObject(response);
                    callback.run();
                }
                else if(request_status != null){
                    Log.d("MSTOP request NOT OK", request_status);
                }
                else {
                    Log.d("MSTOP request NOT OK", "NULL");
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void get_car_info(final Activity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/cars/" + User.getInstance().getId(activity);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    // There is no status check. The callback starts whenever answer parses, and a
                    // missing answer skips it.
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void update_car(Activity activity, Map<String, String> params, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/cars/" + User.getInstance().getId(activity);
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject object = APIHelper.parseHash(result);
                try {
                    JSONObject json = APIHelper.parseHash(object.getString("answer"));
                    callback.setJSONObject(json);
                    callback.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.PUT);
        // Every entry of params becomes one parameter, in the map's iteration order. An empty map
        // sends a PUT with no parameters.
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = (Map.Entry) it.next();
            String value = pairs.getValue();
            String key = pairs.getKey();
            objAsyncTask.addParam(key, value);

        }
        objAsyncTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * This posts the first account name that looks like an email address to /downloaders. The
     * address is saved under "mail_user_unknow" only after a status below 400, so a failed or
     * unanswered attempt is repeated on the next call.
     */
    public static void registerUnknowUser(final Context ctx) {

        // Check if email has already been sent
        String data = APIHelper.getData(ctx, "mail_user_unknow");
        // A new attempt is made only when no value has been saved yet.
        if(data == null) {
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            AccountManager manager = AccountManager.get(ctx);
            Account[] accounts = manager.getAccounts();
            JSONObject json = new JSONObject();
            List<Account> accMatches = new ArrayList<Account>();
            // Accounts are filtered with Patterns.EMAIL_ADDRESS. With no match, nothing is sent
            // and nothing is saved.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    accMatches.add(account);
                }
            }
            if (accMatches.size() > 0) {
                try {
                    // Only the first match is used, in the order getAccounts returns them.
                    final String user_mail = accMatches.get(0).name;
                    // json is only used for the log line below. The request carries the address as
                    // the mail parameter.
                    json.put("mail", user_mail);
                    Log.d("MSTOP Accounts choose", json.toString());

                    String url = APIHelper.domain + "/downloaders";
                    APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(ctx, new APIHelper.AsyncListener() {
                        @Override
                        public void onTaskComplete(String result) {
                            JSONObject object = APIHelper.parseHash(result);
                            try {
                                String request_status  = object.getString("status");
                                if(request_status != null && Integer.parseInt(request_status) < 400) {
                                    Log.d("MSTOP Mail status", request_status);
                                    // The plain address is saved, not a JSON object, so the check
                                    // at the top of the method only tests that a value is present.
                                    APIHelper.saveData(ctx, "mail_user_unknow", user_mail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // PREPARE REQUEST
                    objAsyncTask.setMethod(APIHelper.NetworkTask.Method.POST);
                    objAsyncTask.addParam("mail", user_mail);

                    objAsyncTask.setShowDialog(false);

                    // EXECUTE REQUEST
                    objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public static void getJourneyPlanned(final Activity activity, final JSONAnswerThread callback) {
        // This overload uses the -1 sentinel, so it lists all planned journeys without a dialog.
        getJourneyPlanned(activity, -1, false, callback);
    }

    public static void getJourneyPlanned(final Activity activity, final int idJourney, boolean showDialog, final JSONAnswerThread callback) {

        String url;
        // -1 is a sentinel. It selects /journeys/planned and an array answer, while any other id
        // selects a single journey and an object answer. The handler below must make the same
        // choice.
        if(idJourney == -1) {
            url = APIHelper.domain + "/journeys/planned";
        }
        else {
            url = APIHelper.domain + "/journeys/"+idJourney+"/planned";
        }
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    // An absent status stays 5000 and counts as failure. Only statuses below 400
                    // reach the parsing branch.
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    if(status < 400) {
                        // The answer shape follows the same -1 test as the URL, so callers get
                        // either setJSONArray or setJSONObject, never both.
                        if(idJourney == -1) {
                            JSONArray json = APIHelper.parseArray(base.getString("answer"));
                            callback.setJSONArray(json);
                        }
                        else {
                            JSONObject json = APIHelper.parseHash(base.getString("answer"));
                            callback.setJSONObject(json);
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(showDialog);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getCalendarForRegularJourney(final Activity activity, int idRegularJ, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/regular_journeys/" + idRegularJ + "/calendar";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    if(status < 400) {
                        JSONArray json = APIHelper.parseArray(base.getString("answer"));
                        callback.setJSONArray(json);
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsynTask.setShowDialog(true);

        // EXECUTE REQUEST
        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void checkUpdate(Activity activity, final JSONAnswerThread callback) {
        // The build number and package name are literals in the query string. Nothing here reads
        // them from the installed package.
        String url = APIHelper.domain + "/versions?build=" + String.valueOf(41) + "&device=android&package=com.melnevex.melnevex";
        APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                String request_status  = null;
                JSONObject response = null;
                JSONObject base = APIHelper.parseHash(result);
                try {
                    request_status = base.getString("status");
                    response = APIHelper.parseHash(base.getString("answer"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback runs only for a status below 400, and the answer object may be null
                // if it did not parse.
                if(request_status != null && Integer.parseInt(request_status) < 400) {
                    callback.setJSONObject(response);
                    callback.run();
                }
            }
        });

        // PREPARE REQUEST
        objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);
        objAsyncTask.setShowDialog(false);

        // EXECUTE REQUEST
        objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getAmbassadorDriverJourneyHistoriesLifted(final SidemenuActivity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // status is stored on the callback before branching, and the callback is
                    // started at the end in every case: success, 4xx, 5xx, a missing status (5000)
                    // or a parse failure. The JSON is only set below 400, so the receiver has to
                    // read callback.status before trusting the JSON.
                    callback.status = status;
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                    }
                    else if(status >= 400 && status < 500) {
                        // A 4xx answer is read as an object holding an errors array, and each
                        // entry becomes its own short toast. For example, a 422 with two messages
                        // shows "422 : first" and then "422 : second". If errors is missing, the
                        // JSONException ends the loop early, but the callback is still started
                        // below.
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.start();

            }
        });

        // PREPARE REQUEST
        objAsynTask.setShowDialog(false);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void ambassadorDriverJourneyHistoriesLift(final SidemenuActivity activity, final AmbassadorJourneyHistory ambassadorJourneyHistory, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories/";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // Unlike the list call above, callback.status is not set here, and the
                    // callback is started only for statuses below 500. A 5xx, a missing status
                    // (5000) or a parse failure leaves it unstarted.
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                    else if(status >= 400 && status < 500) {
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.addParam("ordinal_pedestrian", String.valueOf(ambassadorJourneyHistory.ordinalPedestrian));
        objAsynTask.addParam("lift_lat", String.valueOf(ambassadorJourneyHistory.liftLatLng.latitude));
        objAsynTask.addParam("lift_lng", String.valueOf(ambassadorJourneyHistory.liftLatLng.longitude));
        objAsynTask.addParam("lift_datetime", FormatHelper.formatCalToString(ambassadorJourneyHistory.liftDatetime));

        objAsynTask.setShowDialog(true);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.POST);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void ambassadorDriverJourneyHistoriesDrop(final SidemenuActivity activity, final AmbassadorJourneyHistory ambassadorJourneyHistory, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories/"+ambassadorJourneyHistory.id;
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // The callback is started only below 500, after any error toasts, and
                    // callback.status is not set. A 5xx, an absent status or a parse error never
                    // reaches the callback.
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                    else if(status >= 400 && status < 500) {
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.addParam("drop_lat", String.valueOf(ambassadorJourneyHistory.dropLatLng.latitude));
        objAsynTask.addParam("drop_lng", String.valueOf(ambassadorJourneyHistory.dropLatLng.longitude));
        objAsynTask.addParam("drop_datetime", FormatHelper.formatCalToString(ambassadorJourneyHistory.dropDatetime));
        objAsynTask.addParam("change_state", "drop");

        objAsynTask.setShowDialog(true);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.PUT);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void ambassadorDriverJourneyHistoriesCancel(final SidemenuActivity activity, final AmbassadorJourneyHistory ambassadorJourneyHistory, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories/"+ambassadorJourneyHistory.id;
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // The callback is started only below 500, and any 4xx errors are toasted
                    // first. A 5xx, an absent status or a parse error never reaches the callback.
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                    else if(status >= 400 && status < 500) {
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.setShowDialog(true);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.DELETE);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void ambassadorDriverJourneyHistoriesStart(final SidemenuActivity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories/start";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // The callback is started only below 500. In the 4xx case each entry of the
                    // errors array is toasted before the start.
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                    else if(status >= 400 && status < 500) {
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.setShowDialog(true);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.POST);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void ambassadorDriverJourneyHistoriesStop(final SidemenuActivity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/ambassador_journey_histories/stop";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    // The callback is started only below 500. In the 4xx case each entry of the
                    // errors array is toasted before the start.
                    if(status < 400) {
                        JSONObject json = APIHelper.parseHash(base.getString("answer"));
                        callback.setJSONObject(json);
                        callback.start();
                    }
                    else if(status >= 400 && status < 500) {
                        JSONArray errors = APIHelper.parseArray(APIHelper.parseHash(base.getString("answer")).getString("errors"));
                        for(int i = 0; i < errors.length(); i++) {
                            Toast.makeText(activity, status+" : " + errors.getString(i), Toast.LENGTH_SHORT).show();
                        }
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.setShowDialog(true);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.POST);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void getLHFFromDriver(final MapsActivity activity, final JSONAnswerThread callback) {
        String url = APIHelper.domain + "/driver/journeys_lhf";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                JSONObject base = APIHelper.parseHash(result);
                try {
                    int status = 5000; // Accidental values
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    if(status < 400) {
                        JSONArray json = APIHelper.parseArray(base.getString("answer"));
                        callback.setJSONArray(json);
                        callback.start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // PREPARE REQUEST
        objAsynTask.setShowDialog(false);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.GET);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public static void syncUserActions(final Context context, JSONArray listSync, String current_mode, final JSONAnswerThread callback) {
        // A null or empty list sends nothing, and the callback is never started.
        if(listSync == null || listSync.length() == 0) return;
        String url = APIHelper.domain + "/synchronizations/";
        APIHelper.NetworkTask objAsynTask = new APIHelper.NetworkTask(context, new APIHelper.AsyncListener() {
            @Override
            public void onTaskComplete(String result) {
                int status = 5000; // Accidental values
                JSONObject base = APIHelper.parseHash(result);
                try {
                    // status is read before answer, so a response with a status but no parseable
                    // answer still reports its real status. The callback is then started with no
                    // JSON set by this call.
                    if(base.has("status")) status = Integer.valueOf(base.getString("status"));
                    JSONObject answer = APIHelper.parseHash(base.getString("answer"));
                    callback.setJSONObject(answer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback is started for every completed request. callback.status holds 5000
                // when the response has no status field.
                callback.status = status;
                callback.start();
            }
        });

        // ADD PARAMS
        objAsynTask.addParam("list_sync_actions", listSync.toString());
        // The package name is a literal and does not follow the installed package.
        objAsynTask.addParam("package_name", "com.melnevex.melnevex");
        // current_mode is sent only when it is non-null and non-empty.
        if(current_mode != null && !current_mode.isEmpty()) {
            objAsynTask.addParam("current_mode", current_mode);
        }
        // PREPARE REQUEST
        objAsynTask.setShowDialog(false);
        objAsynTask.setMethod(APIHelper.NetworkTask.Method.POST);

        objAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * This checks an email against the external community API. check_validate_mail asks for
     * consent, and launch_check queries the server. On a negative answer, temp_email_to_check asks
     * for another address and loops back into launch_check, until an address is validated or the
     * user cancels. The callback passed in runs only for a validated address.
     */
    static class APICheckValidateMail {

        public static final String CODE_GENS_DE_CONFIANCE = "gensdeconfiance";

        public static void check_validate_mail(final Activity activity, final String email, final JSONAnswerThread callback)
        {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permit_check_email_title)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.permit_check_email_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            APICheckValidateMail.launch_check(activity, email, callback);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
        }

        private static void checkAPIGensDeConfiance(final Activity activity, final String email, final JSONAnswerThread callback) {
            // The community code is a literal with the same text as CODE_GENS_DE_CONFIANCE, so
            // keep the two in step. The email is passed through Uri.encode because it sits in the
            // query string, where characters such as + or & would otherwise change the parameters.
            String url = APIHelper.domain + "/external_apis/check_validate_mail?code_community=gensdeconfiance&email=" + Uri.encode(email);
            APIHelper.NetworkTask objAsyncTask = new APIHelper.NetworkTask(activity, new APIHelper.AsyncListener() {
                @Override
                public void onTaskComplete(String result) {
                    String request_status  = null;
                    JSONObject response = null;
                    JSONObject base = APIHelper.parseHash(result);
                    try {
                        request_status = base.getString("status");
                        response = APIHelper.parseHash(base.getString("answer"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a status below 400 runs the callback, and run() is called directly
                    // within onTaskComplete.
                    if(request_status != null && Integer.parseInt(request_status) < 400) {
                        callback.setJSONObject(response);
                        callback.run();
                    }
                }
            });

            // PREPARE REQUEST
            objAsyncTask.setMethod(APIHelper.NetworkTask.Method.GET);

            objAsyncTask.setShowDialog(true);

            // EXECUTE REQUEST
            objAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        private static void temp_email_to_check(final Activity activity, final JSONAnswerThread callback)
        {
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setHint(R.string.email);
            input.setGravity(Gravity.CENTER);
            new AlertDialog.Builder(activity)
                    .setView(input)
                    .setTitle(R.string.permit_check_email_title_2)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.permit_check_email_msg_2)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String email = input.getText().toString().trim();
                            // A blank entry closes the dialog without a new check and without
                            // calling the callback.
                            if(email.length() > 0) {
                                APICheckValidateMail.launch_check(activity, email, callback);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .show();
        }

        private static void launch_check(final Activity activity, final String email, final JSONAnswerThread callback)
        {
            APICheckValidateMail.checkAPIGensDeConfiance(activity, email, new JSONAnswerThread() {
                @Override
                public void run() {
                    JSONObject json_object = this.json_object;
                    try {

                        // getBoolean throws if email_validated is missing. That is caught here and
                        // ends the flow without a toast or callback.
                        if(json_object.getBoolean("email_validated")) {
                            Toast.makeText(activity, R.string.email_validated, Toast.LENGTH_LONG).show();
                            callback.run();
                        }
                        else {
                            // If the address is not validated, the user is asked for another one.
                            // The same callback is passed along so a later success still reaches
                            // it.
                            APICheckValidateMail.temp_email_to_check(activity, callback);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
