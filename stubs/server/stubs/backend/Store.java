// Replacement for the app's backend (not the real server): the in-memory data, its shared JSON views, time and geometry.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.backend.Backend.J;
import static stubs.backend.Backend.err;

/** All state of the replacement; every access happens under the lock on this object. */
final class Store {

    static final double WALK_M_PER_MIN = 5000.0 / 60;   // 5 km/h
    static final double DRIVE_M_PER_MIN = 30000.0 / 60; // 30 km/h in town
    static final int MARGIN_MIN = 60;                   // a journey ends this long after its expected arrival

    final SecureRandom random = new SecureRandom();
    private int seq = 0;
    int latestBuild = 41, minimumBuild = 0;
    /** START_POINT_CONSTRAINT_ENABLED of GET /constants. */
    boolean startPointConstraint;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, Community> communities = new LinkedHashMap<>();
    final Map<Integer, Journey> journeys = new LinkedHashMap<>();
    final Map<Integer, Regular> regulars = new LinkedHashMap<>();
    final Map<Integer, StopPoint> stopPoints = new LinkedHashMap<>();
    final Map<Integer, Loc> locations = new LinkedHashMap<>();
    final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    final Map<Integer, Discussion> discussions = new LinkedHashMap<>();
    final Map<Integer, Notif> notifications = new LinkedHashMap<>();
    final Map<Integer, Run> runs = new LinkedHashMap<>();
    final List<JSONObject> feedbacks = new ArrayList<>();
    final Set<String> downloaders = new LinkedHashSet<>();
    final Map<String, List<JSONObject>> pushQueues = new HashMap<>();

    Store() {
        community("Gens de confiance", "GDC", "gensdeconfiance", "Les membres se portent garants les uns des autres.", 0, "confiance.example");
        community("Ambassadeurs", "AMB", "ambassadeurs", "Conducteurs et piétons ambassadeurs du quartier.", 7, null);
    }

    int next() { return ++seq; }

    /** Wall-clock time (through java.time, so that a Robolectric sandbox does not swap in its own clock). */
    long now() { return Instant.now().toEpochMilli(); }

    private void community(String name, String small, String code, String desc, int type, String domain) {
        Community c = new Community();
        c.id = next(); c.name = name; c.smallName = small; c.code = code; c.description = desc; c.ambassadorType = type; c.mailDomain = domain;
        communities.put(c.id, c);
    }

    // ------------------------------------------------------------------ entities

    static final class User {
        int id; String email, pwSalt, pwHash, facebookUid, firstName, lastName, phone, countryIso, address, city, zipcode;
        String favoriteRadio, mood, photo, smsToken, lastSms, regId; int gender = 1, credits;
        boolean smoker, newsletter, detectFavorite, womenOnly, acceptsDetours = true, validated, blocked;
        int botOf;
        long created; double[] pos; long posAt; final List<double[]> track = new ArrayList<>();
        final List<Integer> communities = new ArrayList<>(); final List<Integer> ratesReceived = new ArrayList<>();
        Car car;
        String fullName() { return (nz(firstName) + " " + nz(lastName)).trim(); }
        String shortName() { return (nz(firstName) + (lastName == null || lastName.isEmpty() ? "" : " " + lastName.charAt(0) + ".")).trim(); }
    }

    static final class Community { int id, ambassadorType; String name, smallName, code, description, mailDomain; }

    static final class Car { int id; String color, model, plate; int places = 3; }

    static final class Journey {
        int id, userId, approx, seats, regularId; boolean driver; String polyline; List<double[]> pts; double[] cum;
        double distance; long dep; List<double[]> deviations = new ArrayList<>(); String state = "pending";
        Integer remainingMin; long remainingAt;
        double length() { return cum[cum.length - 1]; }
        double[] start() { return pts.get(0); }
        double[] end() { return pts.get(pts.size() - 1); }
        boolean active() { return state.equals("pending") || state.equals("in_progress"); }
        String type() { return driver ? "Driver" : "Pedestrian"; }
        int durationMin() { return (int) Math.ceil(Math.max(distance, length()) / (driver ? DRIVE_M_PER_MIN : WALK_M_PER_MIN)); }
    }

    static final class Regular {
        int id, userId, approx, seats, days; boolean driver, cancelled; String polyline; java.time.LocalDate start, end;
        final List<Integer> occurrences = new ArrayList<>();
    }

    static final class StopPoint { int id, type = 2; Integer ownerId; double lat, lng; String name, address, comment; final List<String> photos = new ArrayList<>(); }

    static final class Loc { int id, userId, type; String name; double lat, lng; long created; }

    static final class Invitation {
        int id, pedJourney, drvJourney, pedUser, drvUser, stopPoint, dropPoint, seats, pedRegular, drvRegular;
        String state = "new"; long recommended; int recommendedApprox; double originLat, originLng; long created;
        boolean pushnotifRate; Integer ratePed, rateDrv; JSONObject commonRegular;
        boolean live() { return state.equals("new") || state.equals("accepted"); }
        boolean riding() { return state.equals("accepted") || state.equals("ended"); }
    }

    static final class Discussion { int id, driverId, pedestrianId; long created; final List<Msg> msgs = new ArrayList<>(); }

    static final class Msg { int from; String content; long at; }

    static final class Notif { int id, userId; String content; }

    static final class Run { int id, userId; long createdAt; boolean open = true; final List<Ajh> ajhs = new ArrayList<>(); }

    static final class Ajh { int id, ordinal; double liftLat, liftLng; long liftAt; Double dropLat, dropLng; Long dropAt; String state = "lifted"; }

    // ------------------------------------------------------------------ users and sessions

    User userForToken(String token) {
        if (token == null || token.isEmpty() || token.equals("null")) return null;
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    String newSession(User u) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    User findByEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    void setPassword(User u, String pw) {
        byte[] s = new byte[8];
        random.nextBytes(s);
        u.pwSalt = hex(s);
        u.pwHash = hash(u.pwSalt, pw);
    }

    boolean checkPassword(User u, String pw) { return u.pwHash != null && pw != null && u.pwHash.equals(hash(u.pwSalt, pw)); }

    private static String hash(String salt, String pw) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The "SMS" of this replacement: printed on stdout and kept for GET /_sms/{user_id}. */
    void sms(User u, String text) {
        u.lastSms = text;
        System.out.println("[backend replacement] SMS to " + u.phone + " (user " + u.id + "): " + text);
    }

    Community communityByCode(String code) {
        for (Community c : communities.values()) if (c.code.equalsIgnoreCase(code.trim())) return c;
        return null;
    }

    int rank(User u) {
        if (u.ratesReceived.isEmpty()) return 0;
        double s = 0;
        for (int r : u.ratesReceived) s += r;
        return (int) Math.round(s / u.ratesReceived.size());
    }

    int endedCount(User u, boolean driver) {
        int n = 0;
        for (Journey j : journeys.values()) if (j.userId == u.id && j.driver == driver && j.state.equals("ended")) n++;
        return n;
    }

    boolean hasAmbassadorBit(User u, int bit) {
        for (int cid : u.communities) if ((communities.get(cid).ambassadorType & bit) != 0) return true;
        return false;
    }

    // ------------------------------------------------------------------ JSON views

    JSONObject communityJson(Community c) {
        return J.o("id", c.id, "name", c.name, "small_name", c.smallName, "code", c.code, "description", c.description,
                "ambassador_type", c.ambassadorType);
    }

    JSONObject profile(User u) {
        JSONArray cs = new JSONArray();
        for (int cid : u.communities) cs.put(communityJson(communities.get(cid)));
        return J.o("id", u.id, "email", u.email, "first_name", u.firstName, "last_name", u.lastName, "photo", u.photo,
                "phone_number", u.phone, "country_iso", u.countryIso, "gender", u.gender, "address", u.address, "city", u.city,
                "zipcode", u.zipcode, "smoker", u.smoker, "newsletter", u.newsletter, "detect_favorite_journeys", u.detectFavorite,
                "women_only", u.womenOnly, "accepts_detours", u.acceptsDetours, "favorite_radio", u.favoriteRadio, "mood", u.mood,
                "rank", rank(u), "credits", u.credits, "validated", u.validated, "blocked", u.blocked, "communities", cs,
                "facebook_uid", u.facebookUid, "creation_date", fmt(u.created));
    }

    JSONArray commonCommunities(User a, User b) {
        JSONArray out = new JSONArray();
        for (int cid : a.communities)
            if (b != null && b.communities.contains(cid)) {
                Community c = communities.get(cid);
                out.put(J.o("id", c.id, "name", c.name, "small_name", c.smallName, "photo", ""));
            }
        return out;
    }

    /** The public card of {@code u} as seen by {@code viewer} (driver / pedestrian / other_user). */
    JSONObject card(User u, User viewer) {
        double[] p = u.pos;
        if (p == null) for (Journey j : journeys.values()) if (j.userId == u.id && j.driver && j.active()) { p = j.start(); break; }
        JSONObject o = J.o("id", u.id, "full_name", u.fullName(), "first_name", u.firstName, "name", u.shortName(), "photo", u.photo,
                "gender", u.gender, "smoker", u.smoker, "mood", u.mood, "favorite_radio", u.favoriteRadio, "rank", rank(u),
                "latest_lat", p == null ? null : p[0], "latest_lng", p == null ? null : p[1],
                "journey_as_driver", endedCount(u, true), "journey_as_pedestrian", endedCount(u, false),
                "creation_date", fmt(u.created), "common_communities", commonCommunities(u, viewer));
        if (u.car != null) J.put(o, "car", J.o("registration_plate", u.car.plate, "color", u.car.color, "model", u.car.model));
        return o;
    }

    JSONObject carJson(User u) {
        Car c = u.car;
        return J.o("id", c == null ? null : c.id, "driveable_id", u.id, "color", c == null ? null : c.color,
                "model", c == null ? null : c.model, "registration_plate", c == null ? null : c.plate,
                "passenger_places", c == null ? null : c.places);
    }

    JSONObject stopPointJson(StopPoint s) {
        return J.o("id", s.id, "lat", s.lat, "lng", s.lng, "name", s.name, "address", s.address, "comment", s.comment,
                "point_type", s.type, "photos", J.list(s.photos));
    }

    // ------------------------------------------------------------------ push queue

    /** Queues a GCM-like data message for the user's registration id (dropped when it has none, as GCM would). */
    void push(User u, String type, JSONObject custom, String title, String text) {
        if (u == null || u.regId == null) return;
        pushQueues.computeIfAbsent(u.regId, k -> new ArrayList<>())
                .add(J.o("collapse_key", type, "custom", custom.toString(), "title", title, "message_text", text, "link", "0"));
    }

    Notif notify(User u, String content) {
        Notif n = new Notif();
        n.id = next(); n.userId = u.id; n.content = content;
        notifications.put(n.id, n);
        push(u, "ping_notif", J.o("id", n.id), "Melnevex", content);
        return n;
    }

    // ------------------------------------------------------------------ journey life cycle

    /** Moves journeys along with the clock: pending → in_progress once the window opens, → ended after the expected arrival. */
    void tick() {
        long now = now();
        for (Journey j : new ArrayList<>(journeys.values())) {
            if (!j.active()) continue;
            if (now > j.dep + (j.approx + j.durationMin() + MARGIN_MIN) * 60000L) end(j);
            else if (j.state.equals("pending") && now >= j.dep - j.approx * 60000L) j.state = "in_progress";
        }
    }

    /** A position arriving within 100 m of the end of a started journey ends it. */
    void positionReached(User u) {
        long now = now();
        for (Journey j : new ArrayList<>(journeys.values()))
            if (j.userId == u.id && j.active() && now >= j.dep - j.approx * 60000L && Geo.dist(u.pos, j.end()) <= 100) end(j);
    }

    void end(Journey j) {
        j.state = "ended";
        for (Invitation inv : invitations.values()) {
            if (inv.pedJourney != j.id && inv.drvJourney != j.id) continue;
            if (inv.state.equals("new")) inv.state = "cancelled";
            else if (inv.state.equals("accepted")) endRide(inv);
        }
    }

    /** End of a ride: rating becomes possible on both sides, the driver earns a credit. */
    private void endRide(Invitation inv) {
        inv.state = "ended";
        inv.pushnotifRate = true;
        User ped = users.get(inv.pedUser), drv = users.get(inv.drvUser);
        drv.credits += 1;
        push(ped, "notation", J.o("id", inv.id, "current_journey_id", inv.pedJourney, "other_user_id", drv.id), "Trajet terminé", "Notez votre conducteur");
        push(drv, "notation", J.o("id", inv.id, "current_journey_id", inv.drvJourney, "other_user_id", ped.id), "Trajet terminé", "Notez votre passager");
        notify(drv, "Trajet terminé avec " + ped.firstName + " : +1 crédit");
    }

    /** Cancels a journey, its live invitations, and tells the other party of each. */
    void cancel(Journey j) {
        if (!j.active()) return;
        j.state = "cancelled";
        for (Invitation inv : invitations.values()) {
            if ((inv.pedJourney != j.id && inv.drvJourney != j.id) || !inv.live()) continue;
            inv.state = "cancelled";
            User other = users.get(j.driver ? inv.pedUser : inv.drvUser);
            push(other, "cancelled_journey", J.o("id", j.id, "id_pedestrian", inv.pedUser, "id_driver_journey", inv.drvJourney,
                    "id_pedestrian_journey", inv.pedJourney), "Trajet annulé", users.get(j.userId).firstName + " a annulé son trajet");
        }
    }

    int freeSeats(Journey d) {
        int used = 0;
        for (Invitation inv : invitations.values()) if (inv.drvJourney == d.id && inv.riding()) used += inv.seats;
        return d.seats - used;
    }

    // ------------------------------------------------------------------ time

    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    static final DateTimeFormatter APP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");

    /** The one datetime form both of the app's parsers accept, e.g. 2016-05-01T14:32:00.000+0200. */
    static String fmt(long ms) { return OUT.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())); }

    /** Reads the app's {@code yyyy-MM-dd HH:mm:ss Z} (or the emitted form). */
    static OffsetDateTime parseTime(String s, String name) {
        if (s == null) throw err(422, "Paramètre manquant : " + name);
        try { return OffsetDateTime.parse(s.trim(), APP); } catch (DateTimeParseException e) { /* try the other form */ }
        try { return OffsetDateTime.parse(s.trim(), OUT); } catch (DateTimeParseException e) { throw err(422, "Date invalide : " + name); }
    }

    static String nz(String s) { return s == null ? "" : s; }

    /** The postcode of the nearest address within 500 m in the Google replacement's address file, or null. */
    static String zipcode(double[] p) {
        String zip = null;
        double best = 500;
        try (java.util.Scanner in = new java.util.Scanner(Store.class.getResourceAsStream("/stubs/google/addresses.csv"), "UTF-8")) {
            while (in.hasNextLine()) {
                String[] f = in.nextLine().split(";");
                if (f.length < 3 || f[0].startsWith("#")) continue;
                java.util.regex.Matcher code = java.util.regex.Pattern.compile(", (\\d{5}) ").matcher(f[0]);
                double d = Geo.dist(p, new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2])});
                if (d < best && code.find()) { best = d; zip = code.group(1); }
            }
        }
        return zip;
    }

    // ------------------------------------------------------------------ geometry

    static final class Geo {
        static final double R = 6371008.8;

        /** Great-circle distance in metres. */
        static double dist(double[] a, double[] b) { return dist(a[0], a[1], b[0], b[1]); }

        static double dist(double lat1, double lng1, double lat2, double lng2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
            double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
        }

        /** Google's encoded polyline format (what PolyUtil.encode writes), 1e-5 degrees. */
        static List<double[]> decode(String s) {
            List<double[]> out = new ArrayList<>();
            if (s == null) throw err(422, "Polyline manquante");
            int i = 0, lat = 0, lng = 0;
            try {
                while (i < s.length()) {
                    int[] v = new int[2];
                    for (int k = 0; k < 2; k++) {
                        int b, shift = 0, result = 0;
                        do { b = s.charAt(i++) - 63; result |= (b & 0x1f) << shift; shift += 5; } while (b >= 0x20);
                        v[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                    }
                    lat += v[0]; lng += v[1];
                    out.add(new double[]{lat / 1e5, lng / 1e5});
                }
            } catch (StringIndexOutOfBoundsException e) { throw err(422, "Polyline illisible"); }
            if (out.isEmpty()) throw err(422, "Polyline vide");
            return out;
        }

        /** Cumulative great-circle length at each vertex. */
        static double[] cumulative(List<double[]> pts) {
            double[] c = new double[pts.size()];
            for (int i = 1; i < pts.size(); i++) c[i] = c[i - 1] + dist(pts.get(i - 1), pts.get(i));
            return c;
        }

        /**
         * Nearest point of the polyline to p: {distance to it, distance along the route to it, lat, lng}.
         * The foot on each segment is found in a local flat frame; distances are great-circle.
         */
        static double[] project(List<double[]> pts, double[] cum, double[] p) {
            double[] best = {dist(p, pts.get(0)), 0, pts.get(0)[0], pts.get(0)[1]};
            double k = Math.cos(Math.toRadians(p[0]));
            for (int i = 1; i < pts.size(); i++) {
                double[] a = pts.get(i - 1), b = pts.get(i);
                double bx = (b[1] - a[1]) * k, by = b[0] - a[0], px = (p[1] - a[1]) * k, py = p[0] - a[0];
                double l2 = bx * bx + by * by, t = l2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / l2));
                double[] q = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
                double d = dist(p, q);
                if (d < best[0]) best = new double[]{d, cum[i - 1] + t * (cum[i] - cum[i - 1]), q[0], q[1]};
            }
            return best;
        }
    }
}
