/*
 * Turns one address into a LatLng by calling the geocoding JSON web service with the server key
 * from the map screen's resources, then reading the location of the first result. doInBackground
 * chooses which activity supplies the key and hands off to the static getLatLng. Other code can
 * also call getLatLng directly from a worker thread. Any failure, bad status or empty result ends
 * in null, so callers only have to test for null.
 */
package com.melnevex.melnevex;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geocodes one address into a LatLng using the Geocoding web service. The counterpart of
 * GetAddressTask. null means that no location was found.
 */
class GetLatLngTask extends AsyncTask<String, Integer, LatLng> {
    public GoogleMap mMap;
    public MapsActivity master;

    @Override
    protected LatLng doInBackground(String... addresses) {
        // Some callers set no master; the running map screen then gives the key.
        MapsActivity act = (master != null ? master : ActivityHelper.runningMapActivity);
        // Only the first address is used.
        return getLatLng(act, addresses[0]);
    }

    /**
     * Blocks on network I/O, so it must run off the main thread. act supplies the key through its
     * resources, and its use sits inside the try. A null act therefore throws an exception that
     * the catch below absorbs, and the method returns null.
     */
    public static LatLng getLatLng(MapsActivity act, String address){
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The base URL comes from the melnevex.google system property when it is set, and from
            // the public host otherwise. The address is URL-encoded so that spaces and commas
            // survive: "5 rue X" becomes "5+rue+X".
            String url = System.getProperty("melnevex.google", "https://maps.googleapis.com") +
                    "/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&key=" +
                    act.getResources().getString(R.string.google_maps_server_key);

            Log.d("MSTOP getLatLng", url);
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
                // Closing the reader also closes the response stream. If a read fails, the text
                // read so far is kept, and the JSON parse below may then reject it and land in the
                // outer catch.
                reader.close();
            }
            JSONObject object = new JSONObject(str.toString());

            final JSONArray results = object.getJSONArray("results");
            // results is read before status is checked. An answer with no results array therefore
            // throws and returns null through the outer catch, not through the log line below.
            if ("OK".equals(object.getString("status")) && results.length() > 0){
                // The first result is taken as the best match.
                JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
            }
            Log.d("MSTOP", "No location found for address " + address + ", status: " + object.getString("status"));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            // Shutting down the connection manager releases the client's connections on every
            // path, including the early return of a found location and any exception.
            httpClient.getConnectionManager().shutdown();
        }
        // null means not found, whatever the cause.
        return null;
    }

}
