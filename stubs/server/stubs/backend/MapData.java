// Replacement for the app's backend (not the real server): locations (favourites, history), stop points, map layers, transport lines.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static stubs.backend.Backend.J;
import static stubs.backend.Backend.Req;
import static stubs.backend.Backend.err;

final class MapData {

    private MapData() { }

    /** A few metro lines (color, stations in order as [lng, lat]) the server starts with. */
    private static final Object[][] METRO = {
            {"FFCE00", new double[][]{{2.2380, 48.8918}, {2.2950, 48.8738}, {2.3212, 48.8656}, {2.3475, 48.8587}, {2.3691, 48.8532}, {2.3959, 48.8482}, {2.4405, 48.8443}}},
            {"BE418D", new double[][]{{2.3445, 48.8975}, {2.3553, 48.8809}, {2.3475, 48.8587}, {2.3390, 48.8530}, {2.3219, 48.8421}, {2.3197, 48.8184}}},
            {"6ECA97", new double[][]{{2.3768, 48.8442}, {2.3664, 48.8330}, {2.3580, 48.8270}, {2.3425, 48.8275}, {2.3221, 48.8395}, {2.2960, 48.8470}, {2.2876, 48.8583}, {2.2950, 48.8738}}},
    };

    /** A few RER stations the server starts with. */
    private static final Object[][] RER = {
            {"Châtelet - Les Halles", 48.8619, 2.3470}, {"Gare de Lyon", 48.8443, 2.3744}, {"Auber", 48.8722, 2.3292},
            {"Charles de Gaulle - Étoile", 48.8738, 2.2950}, {"Nanterre - Préfecture", 48.8957, 2.2144}, {"Gare du Nord", 48.8809, 2.3553},
    };

    static void routes(Backend b) {
        Store s = b.store;

        // --- locations (history and favourites), owner only
        b.on("GET", "locations", r -> {
            Store.User me = r.me();
            List<Store.Loc> mine = new ArrayList<>();
            for (Store.Loc l : s.locations.values()) if (l.userId == me.id) mine.add(0, l);
            return J.list(mineJson(mine));
        });
        b.on("POST", "locations", r -> {
            Store.User me = r.me();
            Store.Loc l = new Store.Loc();
            l.id = s.next(); l.userId = me.id; l.created = s.now();
            l.name = r.req("name"); l.lat = r.dbl("lat"); l.lng = r.dbl("lng"); l.type = locType(r, 4);
            s.locations.put(l.id, l);
            return locJson(l);
        });
        b.on("PUT", "locations/*", r -> {
            Store.Loc l = ownLoc(s, r);
            if (r.has("name")) l.name = r.str("name");
            if (r.has("lat")) l.lat = r.dbl("lat");
            if (r.has("lng")) l.lng = r.dbl("lng");
            l.type = locType(r, l.type);
            return locJson(l);
        });
        b.on("DELETE", "locations/*", r -> {
            s.locations.remove(ownLoc(s, r).id);
            return J.o("deleted", true);
        });

        // --- stop points
        b.on("GET", "stop_points", r -> {
            double radius = r.has("radius") ? r.dbl("radius") * 1000 : 500;
            double[] c = {r.dbl("lat"), r.dbl("lng")};
            JSONArray out = new JSONArray();
            for (Store.StopPoint p : s.stopPoints.values())
                if (Store.Geo.dist(c[0], c[1], p.lat, p.lng) <= radius) out.put(s.stopPointJson(p));
            return out;
        });
        b.on("POST", "stop_points", r -> {
            Store.StopPoint p = new Store.StopPoint();
            p.id = s.next(); p.ownerId = r.me().id;
            p.lat = r.dbl("lat"); p.lng = r.dbl("lng"); p.name = r.req("name");
            p.address = r.str("address"); p.comment = r.str("comment");
            s.stopPoints.put(p.id, p);
            return s.stopPointJson(p);
        });
        b.on("PUT", "stop_points/*", r -> {
            r.me();
            Store.StopPoint p = s.stopPoints.get(r.id(1));
            if (p == null) throw err(404, "Point d'arrêt introuvable");
            if (r.has("asset") && !"null".equals(r.str("asset"))) p.photos.add(r.str("asset"));
            return s.stopPointJson(p);
        });

        // --- map layers, computed from stored positions and journeys
        b.on("GET", "users/*/position", r -> {
            r.me();
            Store.User u = s.users.get(r.id(1));
            if (u == null || u.pos == null) throw err(404, "Position inconnue");
            return J.o("lat", u.pos[0], "lng", u.pos[1], "updated_at", Store.fmt(u.posAt));
        });
        b.on("GET", "users", r -> {
            JSONArray out = new JSONArray();
            for (Store.User u : s.users.values()) if (u.pos != null) out.put(J.o("lat", u.pos[0], "lng", u.pos[1]));
            return out;
        });
        b.on("GET", "driver/users", r -> {
            JSONArray out = new JSONArray();
            for (Store.User u : s.users.values()) {
                if (u.pos == null) continue;
                for (Store.Journey j : s.journeys.values())
                    if (j.userId == u.id && j.driver && j.active()) { out.put(J.o("lat", u.pos[0], "lng", u.pos[1])); break; }
            }
            return out;
        });
        b.on("GET", "pedestrian/waiting", r -> {
            JSONArray out = new JSONArray();
            for (Store.Journey j : s.journeys.values()) {
                if (j.driver || !j.active() || j.dep > s.now() + 3 * 3600_000L) continue;
                boolean riding = false;
                for (Store.Invitation inv : s.invitations.values()) riding |= inv.pedJourney == j.id && inv.riding();
                if (!riding) out.put(J.o("lat", j.start()[0], "lng", j.start()[1]));
            }
            return out;
        });
        b.on("GET", "way_points", r -> {
            List<double[]> all = new ArrayList<>();
            for (Store.Journey j : s.journeys.values()) if (!j.state.equals("cancelled")) all.addAll(j.pts);
            int step = Math.max(1, all.size() / 500);
            JSONArray out = new JSONArray();
            for (int i = 0; i < all.size(); i += step) out.put(J.o("lat", all.get(i)[0], "lng", all.get(i)[1]));
            return out;
        });
        b.on("GET", "transport_lines/metro", r -> {
            JSONArray out = new JSONArray();
            for (Object[] line : METRO) {
                JSONArray coords = new JSONArray();
                for (double[] p : (double[][]) line[1]) coords.put(J.a(p[0], p[1]));
                out.put(J.o("color", line[0], "geojson", J.o("type", "MultiLineString", "coordinates", J.a(coords))));
            }
            return out;
        });
        b.on("GET", "transport_lines/rer", r -> {
            JSONArray out = new JSONArray();
            for (Object[] st : RER) out.put(J.o("name", st[0], "coord", J.o("lat", String.valueOf(st[1]), "lon", String.valueOf(st[2]))));
            return out;
        });
    }

    private static int locType(Req r, int def) {
        int t = r.integer("loc_type", def);
        if (t != 4 && t != 12) throw err(422, "loc_type doit valoir 4 ou 12");
        return t;
    }

    private static Store.Loc ownLoc(Store s, Req r) {
        Store.Loc l = s.locations.get(r.id(1));
        if (l == null || l.userId != r.me().id) throw err(404, "Lieu introuvable");
        return l;
    }

    static JSONObject locJson(Store.Loc l) {
        return J.o("id", l.id, "location_id", l.id, "name", l.name, "lat", l.lat, "lng", l.lng, "is_favorite", l.type == 12,
                "loc_type", l.type, "created_at", Store.fmt(l.created));
    }

    private static List<JSONObject> mineJson(List<Store.Loc> ls) {
        List<JSONObject> out = new ArrayList<>();
        for (Store.Loc l : ls) out.add(locJson(l));
        return out;
    }

    /** Adds the destination of a registered journey to the user's history, unless a stored place is within 50 m. */
    static void addHistory(Store s, Store.User u, double[] dest) {
        for (Store.Loc l : s.locations.values()) if (l.userId == u.id && Store.Geo.dist(l.lat, l.lng, dest[0], dest[1]) <= 50) return;
        Store.Loc l = new Store.Loc();
        l.id = s.next(); l.userId = u.id; l.type = 4; l.created = s.now(); l.lat = dest[0]; l.lng = dest[1];
        l.name = String.format(java.util.Locale.ROOT, "%.5f, %.5f", dest[0], dest[1]);
        s.locations.put(l.id, l);
    }
}
