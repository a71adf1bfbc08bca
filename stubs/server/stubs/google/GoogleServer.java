// Replacement for Google's Directions, Geocoding and Place Autocomplete web services (not the real services):
// straight legs between the points asked for, and a small address file (addresses.csv) for geocoding.
package stubs.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves Directions, Geocoding and Place Autocomplete requests on a local HttpServer: serve maps
 * each path to a method that turns the decoded query into a JSON reply, and every reply is sent
 * with HTTP 200. Geocoding and autocomplete search the address list that the constructor loads
 * once, and directions are measured with great-circle distances. No API key is read or checked,
 * whereas the real services refuse requests that lack one.
 */
public class GoogleServer {

    /** Speeds in m/s for each travel mode. */
    static final Map<String, Double> SPEEDS = Map.of("driving", 30 / 3.6, "walking", 5 / 3.6, "bicycling", 15 / 3.6);
    /** Reverse geocoding answers the nearest address within this distance, in metres. */
    static final double REVERSE_RADIUS = 500;

    static class Address {
        final String text;
        final double lat, lng;
        final List<String> words;

        Address(String text, double lat, double lng) {
            this.text = text;
            this.lat = lat;
            this.lng = lng;
            this.words = words(text);
        }
    }

    final List<Address> addresses = new ArrayList<>();
    final HttpServer server;

    GoogleServer(HttpServer server) throws IOException {
        this.server = server;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GoogleServer.class.getResourceAsStream("addresses.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(";");
                addresses.add(new Address(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2])));
            }
        }
    }

    /** Starts the replacement on the given port (0 = a free one). */
    public static GoogleServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        GoogleServer google = new GoogleServer(http);
        google.serve("/maps/api/directions/json", google::directions);
        google.serve("/maps/api/geocode/json", google::geocode);
        google.serve("/maps/api/place/autocomplete/json", google::autocomplete);
        http.start();
        return google;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the app's `melnevex.google` setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GoogleServer google = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Google web services replacement on " + google.baseUrl());
    }

    // --- directions

    JSONObject directions(Map<String, String> q) throws JSONException {
        // Origin, destination and waypoints are read only as "lat,lng" pairs, so addresses or
        // place IDs, which the real Directions service accepts, give NOT_FOUND here.
        double[] origin = point(q.get("origin"));
        double[] destination = point(q.get("destination"));
        JSONObject answer = new JSONObject().put("routes", new JSONArray());
        if (origin == null || destination == null) {
            return answer.put("status", "NOT_FOUND");
        }
        List<double[]> vias = new ArrayList<>();
        String waypoints = q.get("waypoints");
        if (waypoints != null) {
            boolean optimize = false;
            for (String part : waypoints.split("\\|")) {
                if (part.equals("optimize:true")) optimize = true;
                else {
                    double[] via = point(part);
                    if (via == null) return answer.put("status", "NOT_FOUND");
                    vias.add(via);
                }
            }
            // Optimised waypoints are ordered greedily, nearest first. The route carries no
            // waypoint_order, which the real service returns.
            if (optimize) vias = nearestFirst(origin, vias);
        }
        List<double[]> points = new ArrayList<>();
        points.add(origin);
        points.addAll(vias);
        points.add(destination);

        double speed = SPEEDS.getOrDefault(q.getOrDefault("mode", "driving"), SPEEDS.get("driving"));
        JSONArray legs = new JSONArray();
        double north = -90, south = 90, east = -180, west = 180;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            north = Math.max(north, p[0]); south = Math.min(south, p[0]);
            east = Math.max(east, p[1]); west = Math.min(west, p[1]);
            if (i == 0) continue;
            double[] from = points.get(i - 1);
            int metres = (int) Math.round(distance(from, p));
            int seconds = (int) Math.round(metres / speed);
            JSONObject step = new JSONObject()
                    .put("start_location", location(from))
                    .put("end_location", location(p))
                    .put("distance", new JSONObject().put("value", metres).put("text", distanceText(metres)))
                    .put("duration", new JSONObject().put("value", seconds).put("text", durationText(seconds)))
                    .put("html_instructions", "Continuer jusqu'à <b>" + nearestName(p) + "</b>")
                    .put("polyline", new JSONObject().put("points", encode(List.of(from, p))));
            // Each leg holds a single step and has no leg-level distance, duration or addresses,
            // unlike legs from the real service.
            legs.put(new JSONObject().put("steps", new JSONArray().put(step)));
        }
        JSONObject route = new JSONObject()
                .put("bounds", new JSONObject()
                        .put("northeast", location(new double[]{north, east}))
                        .put("southwest", location(new double[]{south, west})))
                .put("legs", legs)
                .put("overview_polyline", new JSONObject().put("points", encode(points)));
        answer.getJSONArray("routes").put(route);
        return answer.put("status", "OK");
    }

    static List<double[]> nearestFirst(double[] from, List<double[]> vias) {
        List<double[]> left = new ArrayList<>(vias), ordered = new ArrayList<>();
        double[] here = from;
        while (!left.isEmpty()) {
            double[] best = left.get(0);
            for (double[] v : left) if (distance(here, v) < distance(here, best)) best = v;
            left.remove(best);
            ordered.add(best);
            here = best;
        }
        return ordered;
    }

    // --- geocoding and autocomplete

    JSONObject geocode(Map<String, String> q) throws JSONException {
        List<Address> found = new ArrayList<>();
        if (q.containsKey("latlng")) {
            double[] p = point(q.get("latlng"));
            Address nearest = p == null ? null : nearest(p);
            if (nearest != null && distance(p, new double[]{nearest.lat, nearest.lng}) <= REVERSE_RADIUS) found.add(nearest);
        } else if (q.containsKey("address")) {
            Address best = bestMatch(q.get("address"));
            if (best != null) found.add(best);
        } else {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        JSONArray results = new JSONArray();
        for (Address a : found) {
            results.put(new JSONObject().put("formatted_address", a.text).put("place_id", placeId(a))
                    .put("geometry", new JSONObject().put("location", location(new double[]{a.lat, a.lng}))));
        }
        // There is at least one result only when the status is OK, and never more than one. No
        // result carries address_components or types.
        return new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("results", results);
    }

    JSONObject autocomplete(Map<String, String> q) throws JSONException {
        List<String> typed = words(q.getOrDefault("input", ""));
        JSONArray predictions = new JSONArray();
        for (Address a : addresses) {
            if (!typed.isEmpty() && typed.stream().allMatch(w -> a.words.stream().anyMatch(x -> x.startsWith(w)))) {
                predictions.put(new JSONObject().put("description", a.text).put("place_id", placeId(a)));
            }
        }
        // A missing or empty input gives ZERO_RESULTS here, while the real service answers
        // INVALID_REQUEST.
        return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
    }

    /** The address sharing the most words with the query, if it shares at least half of them. */
    Address bestMatch(String query) {
        List<String> typed = words(query);
        Address best = null;
        int bestScore = 0;
        for (Address a : addresses) {
            int score = 0;
            for (String w : typed) if (a.words.contains(w)) score++;
            if (score > bestScore) {
                best = a;
                bestScore = score;
            }
        }
        return bestScore > 0 && bestScore * 2 >= typed.size() ? best : null;
    }

    Address nearest(double[] p) {
        Address best = null;
        for (Address a : addresses) {
            if (best == null || distance(p, new double[]{a.lat, a.lng}) < distance(p, new double[]{best.lat, best.lng})) best = a;
        }
        return best;
    }

    String nearestName(double[] p) {
        Address a = nearest(p);
        return a == null ? p[0] + "," + p[1] : a.text;
    }

    static String placeId(Address a) {
        return "addr-" + Integer.toHexString(a.text.hashCode());
    }

    static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        for (String w : plain.split("[^a-z0-9]+")) if (!w.isEmpty()) words.add(w);
        return words;
    }

    // --- geometry

    static double[] point(String text) {
        if (text == null) return null;
        String[] f = text.split(",");
        try {
            return f.length == 2 ? new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static JSONObject location(double[] p) throws JSONException {
        return new JSONObject().put("lat", p[0]).put("lng", p[1]);
    }

    static String distanceText(int metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.FRANCE, "%.1f km", metres / 1000.0);
    }

    static String durationText(int seconds) {
        int minutes = Math.max(1, Math.round(seconds / 60f));
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
    }

    // --- HTTP

    interface Service {
        JSONObject answer(Map<String, String> query) throws JSONException;
    }

    void serve(String path, Service service) {
        server.createContext(path, ex -> {
            try {
                answer(ex, service.answer(query(ex)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    static void answer(HttpExchange ex, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
