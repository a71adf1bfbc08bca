// Replacement for the app's backend (not the real server): discussions, messages, notifications, the push queue, sync items, ambassador runs.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stubs.backend.Backend.ApiError;
import static stubs.backend.Backend.J;
import static stubs.backend.Backend.Req;
import static stubs.backend.Backend.Res;
import static stubs.backend.Backend.err;

final class Messaging {

    private Messaging() { }

    static void routes(Backend b) {
        Store s = b.store;

        // --- discussions between matched users
        b.on("GET", "discussions", r -> {
            Store.User me = r.me();
            List<Store.Discussion> mine = new ArrayList<>();
            for (Store.Discussion d : s.discussions.values()) if (d.driverId == me.id || d.pedestrianId == me.id) mine.add(d);
            mine.sort((x, y) -> Long.compare(last(y), last(x)));
            JSONArray out = new JSONArray();
            for (Store.Discussion d : mine) {
                Store.User other = other(s, d, me);
                Store.Msg m = d.msgs.isEmpty() ? null : d.msgs.get(d.msgs.size() - 1);
                out.put(J.o("id", d.id, "user_name", other.fullName(), "current_mode", other.id == d.driverId ? "Driver" : "Pedestrian",
                        "avatar", other.photo, "gender", other.gender,
                        "last_message", J.o("content", m == null ? "" : m.content, "date", Store.fmt(last(d))),
                        "communities", s.commonCommunities(other, me)));
            }
            return out;
        });
        b.on("GET", "discussions/*", r -> {
            Store.User me = r.me();
            Store.Discussion d = participant(s, me, r.id(1));
            Store.User other = other(s, d, me);
            JSONArray msgs = new JSONArray();
            for (Store.Msg m : d.msgs) msgs.put(msgJson(m, me));
            return J.o("discussion_id", d.id, "full_name", other.fullName(), "avatar", other.photo, "gender", other.gender,
                    "current_mode", other.id == d.driverId ? "Driver" : "Pedestrian",
                    "common_communities", s.commonCommunities(other, me), "messages", msgs);
        });
        b.on("POST", "messages", r -> {
            Store.User me = r.me();
            Store.Discussion d = participant(s, me, r.integer("discussion_id", 0));
            Store.Msg m = new Store.Msg();
            m.from = me.id; m.content = r.req("content"); m.at = s.now();
            d.msgs.add(m);
            s.push(other(s, d, me), "message_rec", J.o("id", d.id), me.firstName, m.content);
            return msgJson(m, me);
        });
        b.on("GET", "notifications/*", r -> {
            Store.Notif n = s.notifications.get(r.id(1));
            if (n == null || n.userId != r.me().id) throw err(404, "Notification introuvable");
            return J.o("id", n.id, "content", n.content);
        });

        // --- the GCM stand-in's side of the push queue (replacement-only paths)
        b.on("POST", "_push/register", r -> {
            String id = "reg-" + UUID.randomUUID();
            s.pushQueues.put(id, new ArrayList<>());
            return new Res(200, J.o("registration_id", id, "sender_id", r.str("sender_id")));
        });
        b.on("GET", "_push/poll", r -> {
            List<JSONObject> q = s.pushQueues.get(r.req("registration_id"));
            JSONArray out = q == null ? new JSONArray() : J.list(q);
            if (q != null) q.clear();
            return out;
        });

        // --- sync items
        b.on("POST", "synchronizations", r -> {
            Store.User me = r.user;
            if (me == null) throw new ApiError(401, J.o("error", true, "messages_error", J.a("Authentification requise")));
            JSONArray items;
            try { items = new JSONArray(r.req("list_sync_actions")); }
            catch (JSONException e) { throw new ApiError(422, J.o("error", true, "messages_error", J.a("list_sync_actions illisible"))); }
            List<String> errors = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                try { sync(s, me, items.getJSONObject(i)); }
                catch (ApiError e) { errors.add(i + ": " + ((JSONObject) e.body).optJSONArray("errors").optString(0)); }
                catch (JSONException e) { errors.add(i + ": " + e.getMessage()); }
            }
            if (!errors.isEmpty()) throw new ApiError(422, J.o("error", true, "messages_error", J.list(errors)));
            return new Res(200, J.o("error", false, "datas", J.o("user", J.o("id", me.id, "credits", me.credits))));
        });
        b.on("GET", "driver/ambassador_journey_histories", r -> {
            Store.User me = r.me();
            if (!s.hasAmbassadorBit(me, 4)) throw err(403, "Réservé aux ambassadeurs");
            Store.Run run = openRun(s, me);
            JSONArray out = new JSONArray();
            if (run != null) for (Store.Ajh a : run.ajhs) if (a.state.equals("lifted")) out.put(ajhJson(a));
            return J.o("journey", J.o("id", run == null ? null : run.id, "created_at", run == null ? null : Store.fmt(run.createdAt)),
                    "ambassador_journey_histories", out);
        });
    }

    /** The discussion between a driver and a pedestrian, created at their first accepted invitation. */
    static Store.Discussion discussion(Store s, int driverId, int pedestrianId) {
        for (Store.Discussion d : s.discussions.values())
            if ((d.driverId == driverId && d.pedestrianId == pedestrianId) || (d.driverId == pedestrianId && d.pedestrianId == driverId)) return d;
        Store.Discussion d = new Store.Discussion();
        d.id = s.next(); d.driverId = driverId; d.pedestrianId = pedestrianId; d.created = s.now();
        s.discussions.put(d.id, d);
        return d;
    }

    private static long last(Store.Discussion d) { return d.msgs.isEmpty() ? d.created : d.msgs.get(d.msgs.size() - 1).at; }

    private static Store.User other(Store s, Store.Discussion d, Store.User me) { return s.users.get(d.driverId == me.id ? d.pedestrianId : d.driverId); }

    private static Store.Discussion participant(Store s, Store.User me, int id) {
        Store.Discussion d = s.discussions.get(id);
        if (d == null) throw err(404, "Discussion introuvable");
        if (d.driverId != me.id && d.pedestrianId != me.id) throw err(403, "Vous ne participez pas à cette discussion");
        return d;
    }

    private static JSONObject msgJson(Store.Msg m, Store.User me) {
        return J.o("from_me", m.from == me.id ? 1 : 0, "date", Store.fmt(m.at), "content", m.content);
    }

    private static Store.Run openRun(Store s, Store.User u) {
        for (Store.Run run : s.runs.values()) if (run.userId == u.id && run.open) return run;
        return null;
    }

    private static JSONObject ajhJson(Store.Ajh a) {
        JSONObject o = J.o("id", a.id, "ordinal_pedestrian", a.ordinal, "lift_lat", a.liftLat, "lift_lng", a.liftLng, "lift_datetime", Store.fmt(a.liftAt),
                "workflow_state", a.state);
        // The drop fields are optional: left out until the pedestrian is dropped.
        if (a.dropAt != null) { J.put(o, "drop_lat", a.dropLat); J.put(o, "drop_lng", a.dropLng); J.put(o, "drop_datetime", Store.fmt(a.dropAt)); }
        return o;
    }

    private static long time(JSONObject o, String k, long def) {
        return o.has(k) && !o.isNull(k) ? Store.parseTime(o.optString(k), k).toInstant().toEpochMilli() : def;
    }

    /** Applies one sync item; replays of an item already applied are accepted without effect. */
    private static void sync(Store s, Store.User me, JSONObject it) throws JSONException {
        String type = it.getString("type_data_sync");
        if (type.equals("POSITION")) {
            double[] p = {it.getDouble("lat"), it.getDouble("lng")};
            long at = time(it, "created_at", s.now());
            for (double[] t : me.track) if (t[2] == at && t[0] == p[0] && t[1] == p[1]) return;
            me.track.add(new double[]{p[0], p[1], at});
            if (me.track.size() > 1000) me.track.remove(0);
            if (me.pos == null || at >= me.posAt) { me.pos = p; me.posAt = at; s.positionReached(me); }
            return;
        }
        if (!type.startsWith("AMBASSADOR_JOURNEY_HISTORY")) throw err(422, "Type inconnu : " + type);
        if (!s.hasAmbassadorBit(me, 4)) throw err(403, "Réservé aux ambassadeurs");
        Store.Run run = openRun(s, me);
        if (type.equals("AMBASSADOR_JOURNEY_HISTORY_START")) {
            if (run != null) return;
            run = new Store.Run();
            run.id = s.next(); run.userId = me.id; run.createdAt = time(it, "created_at", s.now());
            s.runs.put(run.id, run);
        } else if (type.equals("AMBASSADOR_JOURNEY_HISTORY_END")) {
            if (run != null) run.open = false;
        } else if (type.equals("AMBASSADOR_JOURNEY_HISTORY")) {
            int ordinal = it.optInt("ordinal_pedestrian", 0), id = it.optInt("id", 0);
            long lift = time(it, "lift_datetime", 0);
            String change = it.optString("change_state", "");
            Store.Ajh found = null;
            for (Store.Run x : s.runs.values()) {
                if (x.userId != me.id || (id == 0 && x != run)) continue;
                for (Store.Ajh a : x.ajhs) {
                    boolean same = id != 0 ? a.id == id : a.ordinal == ordinal && (lift == 0 || a.liftAt == lift);
                    if (same && (found == null || a.state.equals("lifted"))) found = a;
                }
            }
            if (change.isEmpty()) {
                if (lift != 0 && found != null && found.liftAt == lift) return;
                if (run == null) throw err(422, "Aucune tournée en cours");
                if (ordinal < 1 || ordinal > 3) throw err(422, "ordinal_pedestrian doit être entre 1 et 3");
                for (Store.Ajh a : run.ajhs) if (a.ordinal == ordinal && a.state.equals("lifted")) throw err(422, "Place " + ordinal + " déjà occupée");
                Store.Ajh a = new Store.Ajh();
                a.id = s.next(); a.ordinal = ordinal; a.liftLat = it.getDouble("lift_lat"); a.liftLng = it.getDouble("lift_lng"); a.liftAt = lift == 0 ? s.now() : lift;
                run.ajhs.add(a);
            } else if (change.equals("drop") || change.equals("cancel")) {
                if (found == null) throw err(404, "Passager introuvable");
                if (!found.state.equals("lifted")) return;
                if (change.equals("drop")) {
                    found.state = "dropped";
                    found.dropLat = it.has("drop_lat") ? it.getDouble("drop_lat") : null;
                    found.dropLng = it.has("drop_lng") ? it.getDouble("drop_lng") : null;
                    found.dropAt = time(it, "drop_datetime", s.now());
                    me.credits += 1;
                } else found.state = "cancelled";
            } else throw err(422, "change_state inconnu : " + change);
        } else throw err(422, "Type inconnu : " + type);
    }
}
