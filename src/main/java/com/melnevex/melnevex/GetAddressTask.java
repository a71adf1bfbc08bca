/*
 * Reverse-geocodes one map point into a street address through the Google Geocoding web service
 * and returns the first result's formatted_address, or null. The host can be replaced with the
 * melnevex.google system property. Failures are reported to the user on the UI thread from
 * getAddress itself. They are also recorded in the static mError, which onPostExecute reads after
 * the background work finishes. The master activity must be set before the task is executed.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

class GetAddressTask extends AsyncTask<LatLng, Integer, String> {
    public GoogleMap mMap;
    /**
     * Static, so one value is shared by every instance: 0 means no error, 1 a general failure, 2
     * an unknown host. It is reset at the start of each background run.
     */
    public static int mError = 0;
    public MapsActivity master;

    @Override
    protected String doInBackground(LatLng... points) {
        mError = 0;
        // Only the first point is used; any extra points are ignored.
        return getAddress(master, points[0]);
    }

    @Override
    protected void onPostExecute(String lis_spots_ok) {
        // The returned address is not used here; only the error code set on the background thread
        // decides what is shown.
        if(mError == 1){
            APIHelper.error500(master);
        }
        else if (mError == 2){
            APIHelper.noInternetConnection(master);
        }
    }

    public static String getAddress(final MapsActivity act, LatLng p){
        // %7C is the URL-encoded pipe, so results are limited to street addresses or routes.
        String url = System.getProperty("melnevex.google", "https://maps.googleapis.com") + "/maps/api/geocode/json?result_type=street_address%7Croute&latlng=" +
                p.latitude + "," + p.longitude + "&key=" +
                act.getResources().getString(R.string.google_maps_server_key);

        Log.d("MSTOP getAddress", url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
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


            final JSONArray results = object.getJSONArray("results");
            // The first result is taken as the best match.
            if (results != null && results.length() > 0){
                String addresse = results.getJSONObject(0).getString("formatted_address");
                if (addresse != null){
                    return addresse;
                }
                Log.d("MSTOP 1", "No address found for LatLng " + p.toString());
                // APIHelper is called through runOnUiThread because this method runs on the
                // AsyncTask background thread.
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        APIHelper.addressNotFound(act);
                    }
                });
            } else {
                Log.d("MSTOP 2", "No address found for LatLng " + p.toString());
                // Logging any error message for debugging purposes
                if (!"OK".equals(object.getString("status"))) {
                    String status = object.getString("status");
                    if (status != null) {
                        Log.d("MSTOP", "Error: " + status);
                    }
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            APIHelper.addressNotFound(act);
                        }
                    });
                }
            }
        }
        catch(final UnknownHostException e) {
            final Activity a = act;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    APIHelper.noInternetConnection(a);
                }
            });
            mError = 2;
            e.printStackTrace();
        }
        catch(final Exception e) {
            final Activity a = act;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    APIHelper.error500(a);
                }
            });
            mError = 1;
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including the early return of an address, so the client's
            // connections are always released.
            httpClient.getConnectionManager().shutdown();
        }
        // Null covers both "no address found" and a failed request; callers tell them apart
        // through mError.
        return null;
    }


}
