package com.melnevex.melnevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a route from the Directions web service and turns its first route into a Journey.
 */
class GetDirectionsTask extends AsyncTask<LatLng, Integer, Journey> {

    enum TravelMode{
        DRIVING,
        WALKING,
        BICYCLING
    }
    public GoogleMap mMap;
    public TravelMode mMode;
    public String mStatus;
    public ArrayList<LatLng> mViasParam;
    public int mError;
    public MapsActivity master;
    public LatLng botVia;// it's an attribute that allows you to create a waypoint necessary for the bot
    private ProgressDialog dialog = null;// the loading dialog that block the user interactions
    private Context activity = null;// the activity that own this asynctask
    private Handler mHandler = null;// creates a delay for the display of the loading dialog
    private Runnable runnable = null;// to fill the handler and show the loading dialog
    private boolean must_show_dialog;// indicate if the asynctask has to prevent the interaction with the user

    /**
     * Defaults are driving, no vias and no dialog. setShowDialog must be called before execute,
     * because onPreExecute reads the flag.
     */
    public GetDirectionsTask(Context a){
        mMode = TravelMode.DRIVING;
        mError = 0;
        dialog = null;
        activity = a;
        must_show_dialog = false;
        mViasParam = new ArrayList<>();
    }

    /**
     * The method that update must_show_dialog attribute
     *
     * @param b
     */
    public void setShowDialog(boolean b){
        must_show_dialog = b;
    }

    /**
     * Cancel the pending display of the loading dialog and hide it
     */
    protected void dismiss(){
        // The pending runnable is removed first, so a request finishing within the delay never
        // shows the dialog at all.
        if(mHandler != null && runnable != null) mHandler.removeCallbacks(runnable);

        if(must_show_dialog && dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Schedules the display of the loading dialog after a delay, if needed
     */
    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        // The Handler is created here on the UI thread, so the delayed runnable runs there too.
        // The 1500 ms delay keeps short requests free of a dialog.
        if(activity != null && must_show_dialog && (dialog == null || !dialog.isShowing())){
            mHandler = new Handler();
            runnable = new Runnable() {

                @Override
                public void run() {
                    // This code will always run on the UI thread, therefore is safe to modify UI elements.
                    dialog = new ProgressDialog(activity);
                    dialog.show();
                    dialog.setMessage(activity.getString(R.string.reception_serveur));
                }
            };
            mHandler.postDelayed(runnable, 1500);
        }
    }

    // the background process
    @Override
    protected Journey doInBackground(LatLng... locations) {
        // Reset so a status from a previous run is never read as this one.
        mStatus = null;

        // Sometime, the directions has to be define thanks to the vias gathered the with the journey manager
        // This code find an associate journey if possible
        ArrayList<LatLng> mVias = mViasParam;
        // In driver mode with a journey manager present, the manager's vias replace mViasParam.
        if(master.arrayAdapter != null && master.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable){
            ContextHandlerAddressable context_handler;
            context_handler = (ContextHandlerAddressable) master.arrayAdapter.getCurrentContextHandler();
            if(context_handler.mJourneyManager != null){
                if(User.getInstance().getMode() == User.Mode.DRIVER) mVias = context_handler.getJourneyManagerDriver().getVias();
            }
        }

        // botVia overrides every other via, and the route then passes through that single point.
        // locations[0] is the start and locations[1] the stop, and both are required.
        if(botVia != null){
            ArrayList<LatLng> arriveVias = new ArrayList<>();
            arriveVias.add(botVia);
            return getDirections(locations[0], locations[1], mMode, arriveVias, GetDirectionsTask.this);

        }else return getDirections(locations[0], locations[1], mMode, mVias, GetDirectionsTask.this);
    }

    protected void onPostExecute(ArrayList<LatLng> lis_spots_ok) {
        dismiss();
        if(mError == 1){
            APIHelper.error500(master);
        }
        else if (mError == 2){
            APIHelper.noInternetConnection(master);
        }
        else {
            master.mCurrentWaypoints = lis_spots_ok;
            drawPrimaryLinePath(mMap, lis_spots_ok, master);
        }
    }

    /**
     * Allows to get the directions from the start to the stop passed in parameters
     *
     * @param start [LatLng] departure point.
     * @param stop [LatLng] finish point.
     * @param mode [TravelMode] the transport mode that leads to do this journey.
     * @param vias [ArrayList<LatLng>] the list of points that can indicate driver's vias.
     * @param task [GetDirectionsTask] the caller/parent asyntask.
     * @return [Journey] the journey found, or null on error
     */
    public static Journey getDirections(LatLng start, LatLng stop, TravelMode mode, ArrayList<LatLng> vias, GetDirectionsTask task){

        String travel_mode;
        // Unknown modes fall back to driving, matching the constructor default.
        switch (mode){
            case DRIVING:
                travel_mode = "driving";
                break;
            case WALKING:
                travel_mode = "walking";
                break;
            case BICYCLING:
                travel_mode = "bicycling";
                break;
            default:
                travel_mode = "driving";
        }

        String url = System.getProperty("melnevex.google", "https://maps.googleapis.com") + "/maps/api/directions/json?key="+
                task.activity.getString(R.string.google_maps_server_key) +
                "&&origin=" +
                start.latitude + "," +
                start.longitude +
                "&destination=" +
                stop.latitude + "," +
                stop.longitude +
                "&sensor=false&units=metric&mode=" + travel_mode;

        // optimize:true lets the service reorder the vias. Each via follows an encoded "|", e.g.
        // two vias give "optimize:true%7Clat1,lng1%7Clat2,lng2".
        if(vias != null && vias.size() > 0){
            url += "&waypoints=optimize:true";
            for (LatLng via : vias) {
                url += "%7C" + via.latitude + "," + via.longitude;
            }
        }

        Log.d("MSTOP JP", "checking direction with " + url);

        Journey journey = new Journey();
        HttpClient httpClient = new DefaultHttpClient();
        try{
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse response = httpClient.execute(httpPost, localContext);
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            try {
                while((line = reader.readLine()) != null)
                {
                    str.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                reader.close();
            }

            JSONObject object = new JSONObject(str.toString());

            JSONArray routes, jarray_legs, jarray_steps;
            JSONObject route, leg, step;

            // The status is recorded even when no route follows, so the caller can still read it.
            task.mStatus = object.getString("status");

            routes = object.getJSONArray("routes");
            // Only the first route is used. An empty list is treated as error 1.
            if(routes.length() > 0){
                route = routes.getJSONObject(0);
                journey.setBounds(new LatLng(route.getJSONObject("bounds")
                                .getJSONObject("northeast").getDouble("lat"),
                        route.getJSONObject("bounds").getJSONObject("northeast")
                                .getDouble("lng")),
                        new LatLng(route.getJSONObject("bounds")
                                .getJSONObject("southwest").getDouble("lat"), route
                                .getJSONObject("bounds").getJSONObject("southwest")
                                .getDouble("lng")));

                jarray_legs = route.getJSONArray("legs");
                for (int leg_counter = 0; leg_counter < jarray_legs.length(); leg_counter++) {
                    leg = jarray_legs.getJSONObject(leg_counter);
                    jarray_steps = leg.getJSONArray("steps");
                    if(jarray_steps.length() > 0){
                        // The step index restarts at 0 for every leg, so addStep receives the
                        // position within its leg, not within the whole route.
                        for (int i = 0; i < jarray_steps.length(); i++) {
                            step = jarray_steps.getJSONObject(i);
                            journey.addStep(step, i);
                        }
                    }
                }
                // The overview polyline spans the whole route across all legs.
                journey.savePolyline(route.getJSONObject("overview_polyline").getString("points"));
            }else {
                Log.d("MSTOP", "no path found");
                task.mError = 1;
                // Shown from the UI thread: a dialog can't be made on this background thread.
                task.master.runOnUiThread(new Runnable() {
                    public void run() { APIHelper.error500(task.master); }
                });
                return null;
            }
        }
        catch(final UnknownHostException e) {
            e.printStackTrace();
            Log.d("MSTOP", "no path found");
            task.mError = 2;
            task.master.runOnUiThread(new Runnable() {
                public void run() { APIHelper.noInternetConnection(task.master); }
            });
            return null;
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d("MSTOP", "no path found");
            task.mError = 1;
            task.master.runOnUiThread(new Runnable() {
                public void run() { APIHelper.error500(task.master); }
            });
            return null;
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
        Log.d("MSTOP", "a path has been found");
        return journey;
    }

    /**
     * draw a line path through the given points, starting from the user's position
     *
     * @param mMap is the google map where the line path will be drawn
     * @param listLocsToDraw is the list of latitude and longitude that has to be joined
     */
    public static void drawPrimaryLinePath( GoogleMap mMap, ArrayList<LatLng> listLocsToDraw, MapsActivity master){
        // Without a map nothing changes, not even the old path.
        if(mMap != null){
            User user = User.getInstance();
            // The old path is removed even when the new list is too short to draw.
            if (master.mCurrentPath != null){
                master.mCurrentPath.remove();// destroy old path
            }

            if(listLocsToDraw.size() >= 2){
                PolylineOptions options = new PolylineOptions();
                // ARGB: alpha CC over pure blue, so the line is slightly see-through.
                options.color(Color.parseColor("#CC0000FF"));
                options.width(5);
                options.visible(true);

                LatLng previousLocRecorded = null;
                for (LatLng locRecorded : listLocsToDraw){
                    // The first listed point is replaced by the user's current position so the
                    // line starts at the user. Example: [A, B, C] draws user, B, C, C.
                    if(previousLocRecorded == null ) options.add(new LatLng(user.getPosition().latitude, user.getPosition().longitude));
                    else options.add(new LatLng(locRecorded.latitude, locRecorded.longitude));

                    previousLocRecorded = locRecorded;
                }

                // The last point is added again after the loop, so it appears twice at the end.
                LatLng locRecorded= listLocsToDraw.get(listLocsToDraw.size()-1);
                options.add(new LatLng(locRecorded.latitude, locRecorded.longitude));

                Polyline line = mMap.addPolyline(options);
                line.setGeodesic(true);
                // Kept so the next call can remove it.
                master.mCurrentPath = line;
            }
        }
    }
}
