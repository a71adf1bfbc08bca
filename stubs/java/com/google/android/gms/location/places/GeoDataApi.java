// Stand-in for Google Play services' GeoDataApi: place autocomplete asked of the Google web-service replacement (melnevex.google).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * The query is sent when the result is awaited: GET {melnevex.google}/maps/api/place/autocomplete/json
     * with input, types=geocode for a geocode filter and locationbias=rectangle:south,west|north,east
     * for bounds. The answer is read as {"status": "OK" or "ZERO_RESULTS", "predictions": [{"description",
     * "place_id", "structured_formatting": {"main_text", "secondary_text"}}]}. Any other answer, or a
     * failed call, gives an empty buffer with a failed Status.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        // Nothing is sent when this method is called; the HTTP request runs only inside await, on
        // the thread that calls it.
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer await(long time, TimeUnit units) {
                // The same limit is set for connecting and for reading, so a call can take up to
                // twice the time. A time of 0 gives a timeout of 0, which HttpURLConnection treats
                // as no limit. Play services' await instead returns a timed-out Status once the
                // time has passed.
                int timeout = (int) Math.min(Integer.MAX_VALUE, units.toMillis(time));
                try {
                    return parse(get(url(query, bounds, filter), timeout));
                } catch (IOException | JSONException e) {
                    return failed(Status.NETWORK_ERROR, e.toString());
                }
            }
        };
    }

    private static String url(String query, LatLngBounds bounds, AutocompleteFilter filter) throws IOException {
        StringBuilder url = new StringBuilder(System.getProperty("melnevex.google", "https://maps.googleapis.com"))
                .append("/maps/api/place/autocomplete/json?input=").append(URLEncoder.encode(query, "UTF-8"));
        if (filter != null && filter.getTypeFilter() == AutocompleteFilter.TYPE_FILTER_GEOCODE) {
            url.append("&types=geocode");
        }
        if (bounds != null) {
            String rectangle = "rectangle:" + bounds.southwest.latitude + "," + bounds.southwest.longitude
                    + "|" + bounds.northeast.latitude + "," + bounds.northeast.longitude;
            url.append("&locationbias=").append(URLEncoder.encode(rectangle, "UTF-8"));
        }
        return url.toString();
    }

    private static String get(String url, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static AutocompletePredictionBuffer parse(String body) throws JSONException {
        JSONObject answer = new JSONObject(body);
        String status = answer.optString("status");
        List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
        if ("ZERO_RESULTS".equals(status)) {
            return new AutocompletePredictionBuffer(new Status(Status.SUCCESS, status), predictions);
        }
        if (!"OK".equals(status)) {
            return failed(Status.ERROR, status);
        }
        JSONArray items = answer.getJSONArray("predictions");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String description = item.getString("description");
            // Without structured texts, the primary text is the description up to its first comma.
            int comma = description.indexOf(", ");
            String primary = comma < 0 ? description : description.substring(0, comma);
            String secondary = comma < 0 ? "" : description.substring(comma + 2);
            JSONObject structured = item.optJSONObject("structured_formatting");
            if (structured != null) {
                primary = structured.optString("main_text", primary);
                secondary = structured.optString("secondary_text", secondary);
            }
            predictions.add(new AutocompletePrediction(description, primary, secondary, item.optString("place_id")));
        }
        return new AutocompletePredictionBuffer(new Status(Status.SUCCESS, status), predictions);
    }

    private static AutocompletePredictionBuffer failed(int code, String message) {
        return new AutocompletePredictionBuffer(new Status(code, message), new ArrayList<AutocompletePrediction>());
    }
}
