// Replacement for the app's backend (not the real server): journeys (single, regular, bot), matching, proposals, planned lists, near-me, LHF.
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static stubs.backend.Backend.J;
import static stubs.backend.Backend.Req;
import static stubs.backend.Backend.Res;
import static stubs.backend.Backend.err;

final class Journeys {

    /** How far a pedestrian walks to a stop point, and from the drop point (also GET /constants RADIUS_START_POINT). */
    static final double WALK_RADIUS_M = 500;
    /** How far from the driver's route a stored stop point may be. */
    static final double CORRIDOR_M = 300;
    /** Near-me radius around the map centre. */
    static final double NEARME_M = 2000;

    private Journeys() { }

    static void routes(Backend b) {
        Store s = b.store;

        b.on("POST", "pedestrian/journeys", r -> single(s, r, false));
        b.on("POST", "driver/journeys", r -> single(s, r, true));
        b.on("POST", "pedestrian/regular_journeys", r -> regular(s, r, false));
        b.on("POST", "driver/regular_journeys", r -> regular(s, r, true));
        b.on("POST", "bot/journeys", r -> {
            Store.User me = r.me();
            Store.User bot = null;
            for (Store.User u : s.users.values()) if (u.botOf == me.id) bot = u;
            if (bot == null) {
                bot = new Store.User();
                bot.id = s.next(); bot.botOf = me.id; bot.created = s.now(); bot.validated = true;
                bot.firstName = "Conducteur"; bot.lastName = "Démo";
                s.users.put(bot.id, bot);
            }
            for (Store.Journey j : s.journeys.values()) if (j.userId == bot.id) s.cancel(j);
            Store.Journey j = create(s, bot, true, r.req("way_points"), 0, s.now(), 15, r.integer("available_seats", 3), new ArrayList<>(), 0);
            driverMatchPush(s, List.of(j));
            return J.o("id", j.id);
        });

        b.on("GET", "pedestrian/journeys/nearme", r -> nearMe(s, r));
        b.on("GET", "pedestrian/journeys/*", r -> proposals(s, r.me(), s.journeys.get(r.id(2))));
        b.on("GET", "pedestrian/regular_journeys/*", r -> {
            Store.Regular reg = s.regulars.get(r.id(2));
            Store.Journey first = null;
            if (reg != null && reg.userId == r.me().id) for (int id : reg.occurrences) if (first == null && s.journeys.get(id).active()) first = s.journeys.get(id);
            return proposals(s, r.me(), first);
        });
        b.on("PUT", "pedestrian/journeys/*", r -> {
            Store.Journey j = own(s, r, 2);
            j.remainingMin = r.integer("waiting_time_in_minute", 0);
            j.remainingAt = s.now();
            return J.o("id", j.id, "waiting_time_in_minute", j.remainingMin);
        });

        b.on("GET", "journeys/planned", r -> {
            Store.User me = r.me();
            List<Store.Journey> list = new ArrayList<>();
            Set<Integer> regularsSeen = new HashSet<>();
            for (Store.Journey j : s.journeys.values())
                if (j.userId == me.id && j.active() && (j.regularId == 0 || regularsSeen.add(j.regularId))) list.add(j);
            list.sort((x, y) -> Long.compare(x.dep, y.dep));
            JSONArray out = new JSONArray();
            for (Store.Journey j : list) out.put(planned(s, j));
            return out;
        });
        b.on("GET", "journeys/*", r -> {
            r.me();
            Store.Journey j = s.journeys.get(r.id(1));
            if (j == null) throw err(404, "Trajet introuvable");
            return J.o("id", j.id, "type", j.type(), "workflow_state", j.state, "departure_time", Store.fmt(j.dep), "approximation", j.approx,
                    "waiting_time_in_minute", j.remainingMin);
        });
        b.on("DELETE", "journeys/*", r -> {
            Store.Journey j = own(s, r, 1);
            s.cancel(j);
            return J.o("id", j.id, "workflow_state", j.state);
        });
        b.on("GET", "journeys/*/planned", r -> planned(s, own(s, r, 1)));
        b.on("DELETE", "regular_journeys/*", r -> {
            Store.Regular reg = ownRegular(s, r);
            reg.cancelled = true;
            for (int id : reg.occurrences) s.cancel(s.journeys.get(id));
            return J.o("id", reg.id, "cancelled", true);
        });
        b.on("GET", "regular_journeys/*/calendar", r -> {
            Store.Regular reg = ownRegular(s, r);
            JSONArray out = new JSONArray();
            for (int id : reg.occurrences) {
                Store.Journey j = s.journeys.get(id);
                out.put(J.o("id_journey", j.id, "enabled", !j.state.equals("cancelled"), "date", Store.fmt(j.dep),
                        "nb_invitations", invitationsOn(s, reg, j)));
            }
            return out;
        });

        b.on("GET", "users/*/journeys_info", r -> {
            Store.User me = Accounts.self(r, 1);
            List<Store.Journey> ended = new ArrayList<>();
            for (Store.Journey j : s.journeys.values()) if (j.userId == me.id && j.state.equals("ended")) ended.add(0, j);
            JSONArray out = new JSONArray();
            java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
            for (Store.Journey j : ended) {
                String driver = null;
                JSONArray peds = new JSONArray();
                for (Store.Invitation inv : s.invitations.values()) {
                    if (!inv.state.equals("ended")) continue;
                    if (!j.driver && inv.pedJourney == j.id) driver = s.users.get(inv.drvUser).shortName();
                    if (j.driver && inv.drvJourney == j.id) peds.put(s.users.get(inv.pedUser).shortName());
                }
                out.put(J.o("id", j.id, "type", j.type(), "date", day.format(Instant.ofEpochMilli(j.dep).atZone(ZoneId.systemDefault())),
                        "distance", Math.round(j.distance), "start", J.o("lat", j.start()[0], "lng", j.start()[1]),
                        "end", J.o("lat", j.end()[0], "lng", j.end()[1]), "start_zipcode", Store.zipcode(j.start()), "end_zipcode", Store.zipcode(j.end()),
                        "driver", driver, "pedestrians", peds));
            }
            return J.o("credits", me.credits, "journeys", out);
        });

        b.on("GET", "driver/journeys_lhf", r -> {
            Store.User me = r.me();
            if (!s.hasAmbassadorBit(me, 2)) throw err(403, "Réservé aux conducteurs LHF");
            JSONArray out = new JSONArray();
            Set<Integer> regularsSeen = new HashSet<>();
            for (Store.Journey p : s.journeys.values()) {
                Store.User pu = s.users.get(p.userId);
                if (p.driver || !p.active() || pu.id == me.id || riding(s, p) || (p.regularId != 0 && !regularsSeen.add(p.regularId))) continue;
                boolean shared = false;
                for (int cid : pu.communities) shared |= me.communities.contains(cid) && (s.communities.get(cid).ambassadorType & 2) != 0;
                if (!shared) continue;
                JSONArray sps = new JSONArray();
                for (Store.StopPoint sp : s.stopPoints.values())
                    if (Store.Geo.dist(sp.lat, sp.lng, p.start()[0], p.start()[1]) <= WALK_RADIUS_M) sps.put(s.stopPointJson(sp));
                out.put(J.o("id", p.id, "polyline", p.polyline, "stop_points", sps));
            }
            return out;
        });
    }

    // ------------------------------------------------------------------ creation

    private static Store.Journey create(Store s, Store.User u, boolean driver, String poly, double distance, long dep, int approx,
                                        int seats, List<double[]> dev, int regularId) {
        Store.Journey j = new Store.Journey();
        j.pts = Store.Geo.decode(poly);
        j.cum = Store.Geo.cumulative(j.pts);
        j.id = s.next(); j.userId = u.id; j.driver = driver; j.polyline = poly;
        j.distance = distance > 0 ? distance : j.length();
        j.dep = dep; j.approx = approx; j.seats = seats; j.deviations = dev; j.regularId = regularId;
        s.journeys.put(j.id, j);
        return j;
    }

    private static int seats(Store.User u, Req r, boolean driver) {
        int n = driver ? r.integer("available_seats", u.car != null ? u.car.places : 3) : r.integer("pedestrians_amount", 1);
        if (n < 1) throw err(422, "Nombre de places invalide");
        return n;
    }

    private static Object single(Store s, Req r, boolean driver) {
        Store.User me = r.me();
        double distance = 0;
        try { distance = r.has("distance") ? Double.parseDouble(r.str("distance")) : 0; } catch (NumberFormatException e) { /* computed from the route */ }
        long dep = r.has("departure_time") ? Store.parseTime(r.str("departure_time"), "departure_time").toInstant().toEpochMilli() : s.now();
        Store.Journey j = create(s, me, driver, r.req("way_points"), distance, dep, r.integer("approximation", driver ? 15 : 60),
                seats(me, r, driver), driver ? Backend.J.readPoints(r.str("deviations")) : new ArrayList<>(), 0);
        MapData.addHistory(s, me, j.end());
        if (driver) driverMatchPush(s, List.of(j));
        return J.o("id", j.id, "type", j.type(), "workflow_state", j.state, "departure_time", Store.fmt(j.dep), "approximation", j.approx);
    }

    private static Object regular(Store s, Req r, boolean driver) {
        Store.User me = r.me();
        OffsetDateTime dep = Store.parseTime(r.str("departure_time"), "departure_time");
        LocalDate start, end;
        try { start = LocalDate.parse(r.req("start_period")); end = LocalDate.parse(r.req("end_period")); }
        catch (DateTimeParseException e) { throw err(422, "Période invalide"); }
        int days = r.integer("days_selected", 0);
        if (days <= 0 || days > 127 || end.isBefore(start)) throw err(422, "Jours ou période invalides");
        String poly = r.req("polyline");
        Store.Geo.decode(poly);
        int approx = r.integer("approximation", driver ? 15 : 60), seats = seats(me, r, driver);
        List<double[]> dev = driver ? Backend.J.readPoints(r.str("deviations")) : new ArrayList<>();

        Store.Regular reg = new Store.Regular();
        reg.id = s.next(); reg.userId = me.id; reg.driver = driver; reg.polyline = poly; reg.start = start; reg.end = end;
        reg.days = days; reg.approx = approx; reg.seats = seats;
        List<Store.Journey> made = new ArrayList<>();
        for (LocalDate d = start; !d.isAfter(end) && made.size() < 800; d = d.plusDays(1)) {
            long t = d.atTime(dep.toLocalTime()).atOffset(dep.getOffset()).toInstant().toEpochMilli();
            if ((days & dayBit(d.getDayOfWeek())) == 0 || t + approx * 60000L < s.now()) continue;
            Store.Journey j = create(s, me, driver, poly, 0, t, approx, seats, dev, reg.id);
            reg.occurrences.add(j.id);
            made.add(j);
        }
        if (made.isEmpty()) throw err(422, "Aucune date à venir ne correspond à ces jours et à cette période");
        s.regulars.put(reg.id, reg);
        MapData.addHistory(s, me, made.get(0).end());
        if (driver) driverMatchPush(s, made);
        return J.o("regular_journey", regularJson(reg), "first_journey", J.o("id", made.get(0).id, "departure_time", Store.fmt(made.get(0).dep)));
    }

    /** Sunday = 1, Monday = 2 … Saturday = 64. */
    static int dayBit(DayOfWeek d) { return 1 << (d.getValue() % 7); }

    static JSONObject regularJson(Store.Regular reg) {
        return J.o("id", reg.id, "start_period", reg.start.toString(), "end_period", reg.end.toString(), "days_selected", reg.days, "is_regular", true);
    }

    private static Store.Journey own(Store s, Req r, int i) {
        Store.Journey j = s.journeys.get(r.id(i));
        if (j == null) throw err(404, "Trajet introuvable");
        if (j.userId != r.me().id) throw err(403, "Ce trajet n'est pas le vôtre");
        return j;
    }

    private static Store.Regular ownRegular(Store s, Req r) {
        Store.Regular reg = s.regulars.get(r.id(1));
        if (reg == null) throw err(404, "Trajet régulier introuvable");
        if (reg.userId != r.me().id) throw err(403, "Ce trajet n'est pas le vôtre");
        return reg;
    }

    static boolean riding(Store s, Store.Journey p) {
        for (Store.Invitation inv : s.invitations.values()) if (inv.pedJourney == p.id && inv.riding()) return true;
        return false;
    }

    /** Live invitations on one occurrence, plus the live regular invitations of its regular journey that cover its day. */
    private static int invitationsOn(Store s, Store.Regular reg, Store.Journey j) {
        int n = 0;
        LocalDate day = Instant.ofEpochMilli(j.dep).atZone(ZoneId.systemDefault()).toLocalDate();
        for (Store.Invitation inv : s.invitations.values()) {
            if (!inv.live()) continue;
            if (inv.pedJourney == j.id || inv.drvJourney == j.id) n++;
            else if (inv.commonRegular != null && (inv.pedRegular == reg.id || inv.drvRegular == reg.id)
                    && (inv.commonRegular.optInt("common_days_selected") & dayBit(day.getDayOfWeek())) != 0
                    && !day.isBefore(LocalDate.parse(inv.commonRegular.optString("common_start_period")))
                    && !day.isAfter(LocalDate.parse(inv.commonRegular.optString("common_end_period")))) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------ matching

    /** One driver journey D fitting a pedestrian journey P. */
    static final class Match {
        Store.Journey d; long effDep, eta, walkToS, arrival; JSONObject commonRegular;
        Store.StopPoint stop, drop; double[] stopAt, dropAt; double stopAlong, dropAlong;
    }

    /**
     * Matches P with D: D is another user's active driver journey with a free seat for P, no women-only conflict and
     * no earlier refusal; D's route passes within WALK_RADIUS_M of P's start and of P's end, the start before the end
     * along the route; the stop point S is the stored stop point nearest to P's start that lies within WALK_RADIUS_M of
     * it and within CORRIDOR_M of the route (else the foot of P's start on the route), the drop point R likewise near
     * P's end and after S along the route; the driver's ETA at S (departure + distance along the route at 30 km/h, or
     * the reported remaining time) ± its approximation overlaps P's window (departure ± approximation + walk to S).
     * Both regular: the common days and period must be non-empty, and D's occurrence on P's date is used (else D's
     * time of day is taken on P's date).
     */
    static Match match(Store s, Store.Journey p, Store.Journey d) {
        if (!d.driver || !d.active() || d.userId == p.userId) return null;
        Match m = new Match();
        long effDep = d.dep;
        if (p.regularId != 0 && d.regularId != 0) {
            m.commonRegular = commonRegular(s.regulars.get(p.regularId), s.regulars.get(d.regularId));
            if (m.commonRegular == null) return null;
            ZoneId z = ZoneId.systemDefault();
            LocalDate day = Instant.ofEpochMilli(p.dep).atZone(z).toLocalDate();
            effDep = day.atTime(Instant.ofEpochMilli(d.dep).atZone(z).toLocalTime()).atZone(z).toInstant().toEpochMilli();
            for (int id : s.regulars.get(d.regularId).occurrences) {
                Store.Journey o = s.journeys.get(id);
                if (o.active() && Instant.ofEpochMilli(o.dep).atZone(z).toLocalDate().equals(day)) { d = o; effDep = o.dep; break; }
            }
        }
        m.d = d;
        m.effDep = effDep;
        if (s.freeSeats(d) < p.seats) return null;
        Store.User pu = s.users.get(p.userId), du = s.users.get(d.userId);
        if ((pu.womenOnly || du.womenOnly) && (pu.gender != 2 || du.gender != 2)) return null;
        for (Store.Invitation inv : s.invitations.values())
            if (inv.pedJourney == p.id && inv.drvJourney == d.id && inv.state.equals("rejected")) return null;
        double[] ps = Store.Geo.project(d.pts, d.cum, p.start()), pe = Store.Geo.project(d.pts, d.cum, p.end());
        if (ps[0] > WALK_RADIUS_M || pe[0] > WALK_RADIUS_M || pe[1] <= ps[1]) return null;

        m.stopAt = new double[]{ps[2], ps[3]};
        m.stopAlong = ps[1];
        double best = ps[0];
        for (Store.StopPoint sp : s.stopPoints.values()) {
            double w = Store.Geo.dist(sp.lat, sp.lng, p.start()[0], p.start()[1]);
            double[] q = Store.Geo.project(d.pts, d.cum, new double[]{sp.lat, sp.lng});
            if (w <= WALK_RADIUS_M && q[0] <= CORRIDOR_M && q[1] < pe[1] && (m.stop == null || w < best)) {
                m.stop = sp; m.stopAt = new double[]{sp.lat, sp.lng}; m.stopAlong = q[1]; best = w;
            }
        }
        if (pe[1] <= m.stopAlong) return null;
        m.dropAt = new double[]{pe[2], pe[3]};
        m.dropAlong = pe[1];
        best = pe[0];
        for (Store.StopPoint sp : s.stopPoints.values()) {
            double w = Store.Geo.dist(sp.lat, sp.lng, p.end()[0], p.end()[1]);
            double[] q = Store.Geo.project(d.pts, d.cum, new double[]{sp.lat, sp.lng});
            if (w <= WALK_RADIUS_M && q[0] <= CORRIDOR_M && q[1] > m.stopAlong && sp != m.stop && (m.drop == null || w < best)) {
                m.drop = sp; m.dropAt = new double[]{sp.lat, sp.lng}; m.dropAlong = q[1]; best = w;
            }
        }

        m.eta = eta(d, m.stopAlong, m.effDep, m.commonRegular != null);
        m.walkToS = minutes(Store.Geo.dist(p.start(), m.stopAt) / Store.WALK_M_PER_MIN);
        long a = d.approx * 60000L, pa = p.approx * 60000L;
        if (m.eta + a < s.now()) return null;
        if (p.dep - pa + m.walkToS > m.eta + a || m.eta - a > p.dep + pa + m.walkToS) return null;
        m.arrival = eta(d, m.dropAlong, m.effDep, m.commonRegular != null) + minutes(Store.Geo.dist(m.dropAt, p.end()) / Store.WALK_M_PER_MIN);
        return m;
    }

    private static long minutes(double min) { return Math.round(min * 60000); }

    /** The driver's time at a distance along the route: from departure, or from the last reported remaining time. */
    private static long eta(Store.Journey d, double along, long effDep, boolean shifted) {
        if (!shifted && d.remainingMin != null && d.state.equals("in_progress"))
            return d.remainingAt + d.remainingMin * 60000L - minutes((d.length() - along) / Store.DRIVE_M_PER_MIN);
        return effDep + minutes(along / Store.DRIVE_M_PER_MIN);
    }

    static JSONObject commonRegular(Store.Regular pr, Store.Regular dr) {
        int days = pr.days & dr.days;
        LocalDate st = pr.start.isAfter(dr.start) ? pr.start : dr.start, en = pr.end.isBefore(dr.end) ? pr.end : dr.end;
        boolean any = false;
        for (LocalDate d = st; !d.isAfter(en) && !any; d = d.plusDays(1)) any = (days & dayBit(d.getDayOfWeek())) != 0;
        if (!any) return null;
        return J.o("driver_regular_journey_id", dr.id, "pedestrian_regular_journey_id", pr.id, "common_days_selected", days,
                "common_start_period", st.toString(), "common_end_period", en.toString());
    }

    /** All matches of P, one per regular driver journey, by arrival time at P's end. */
    static List<Match> matches(Store s, Store.Journey p) {
        List<Match> out = new ArrayList<>();
        Set<Integer> regularsSeen = new HashSet<>();
        for (Store.Journey d : s.journeys.values()) {
            if (p.regularId != 0 && d.regularId != 0 && regularsSeen.contains(d.regularId)) continue;
            Match m = match(s, p, d);
            if (m == null) continue;
            if (m.commonRegular != null) regularsSeen.add(d.regularId);
            out.add(m);
        }
        out.sort((x, y) -> Long.compare(x.arrival, y.arrival));
        return out;
    }

    /** Stores a stop point computed on the route, so that invitations can name it. */
    private static Store.StopPoint materialize(Store s, Store.StopPoint sp, double[] at, String name) {
        if (sp != null) return sp;
        sp = new Store.StopPoint();
        sp.id = s.next(); sp.lat = at[0]; sp.lng = at[1]; sp.name = name;
        s.stopPoints.put(sp.id, sp);
        return sp;
    }

    /** Splits D's vias by their position along the route: before S, and between S and R. */
    static List<List<double[]>> vias(Store.Journey d, double stopAlong, double dropAlong) {
        List<double[]> before = new ArrayList<>(), common = new ArrayList<>();
        for (double[] v : d.deviations) {
            double along = Store.Geo.project(d.pts, d.cum, v)[1];
            if (along < stopAlong) before.add(v);
            else if (along <= dropAlong) common.add(v);
        }
        return List.of(before, common);
    }

    private static Object proposals(Store s, Store.User me, Store.Journey p) {
        if (p == null || p.driver || !p.active() || p.userId != me.id)
            return new Res(404, J.o("errors", J.a("Trajet introuvable ou expiré")));
        JSONArray out = new JSONArray();
        for (Match m : matches(s, p)) {
            m.stop = materialize(s, m.stop, m.stopAt, "Point de rencontre");
            m.drop = materialize(s, m.drop, m.dropAt, "Point de dépose");
            boolean pending = false;
            for (Store.Invitation inv : s.invitations.values()) pending |= inv.pedJourney == p.id && inv.drvJourney == m.d.id && inv.state.equals("new");
            JSONObject j = J.o("id", m.d.id, "stop_point", s.stopPointJson(m.stop),
                    "drop_point", J.o("id", m.drop.id, "lat", m.drop.lat, "lng", m.drop.lng),
                    "min_waiting_time", 0, "max_waiting_time", m.d.approx,
                    "common_deviations", J.points(vias(m.d, m.stopAlong, m.dropAlong).get(1)),
                    "pedestrian_recommended_departure_time", Store.fmt(m.eta - m.walkToS),
                    "pedestrian_recommended_departure_approximation", m.d.approx,
                    "driver_departure_time", Store.fmt(m.effDep), "driver_departure_approximation", m.d.approx);
            JSONObject prop = J.o("has_pending_invit", pending, "journey", j, "driver", s.card(s.users.get(m.d.userId), me));
            if (m.commonRegular != null) J.put(prop, "common_regular_journey", m.commonRegular);
            out.put(prop);
        }
        return out;
    }

    /** Rule: a pedestrian whose active journey gets its first match from one of the new driver journeys is told so. */
    private static void driverMatchPush(Store s, List<Store.Journey> news) {
        Set<Integer> told = new HashSet<>();
        for (Store.Journey p : new ArrayList<>(s.journeys.values())) {
            if (p.driver || !p.active() || told.contains(p.userId) || riding(s, p)) continue;
            boolean before = false, now = false;
            for (Store.Journey d : s.journeys.values()) {
                Match m = match(s, p, d);
                if (m == null) continue;
                if (news.contains(m.d)) now = true; else before = true;
            }
            if (now && !before) {
                told.add(p.userId);
                s.push(s.users.get(p.userId), "driver_match", J.o("id", p.id), "Conducteur trouvé", "Un conducteur compatible passe près de votre départ");
            }
        }
    }

    // ------------------------------------------------------------------ views

    static JSONObject planned(Store s, Store.Journey j) {
        JSONArray invs = new JSONArray();
        List<Store.Invitation> list = new ArrayList<>();
        for (Store.Invitation inv : s.invitations.values())
            if ((j.driver ? inv.drvJourney : inv.pedJourney) == j.id && (inv.live() || inv.state.equals("ended"))) list.add(inv);
        list.sort((x, y) -> Boolean.compare(x.state.equals("new"), y.state.equals("new")));
        for (Store.Invitation inv : list) invs.put(j.driver ? Rides.driverView(s, inv) : Rides.pedestrianView(s, inv));
        JSONObject o = J.o("type", j.type(), "id", j.id, "start_lat", j.start()[0], "start_lng", j.start()[1],
                "end_lat", j.end()[0], "end_lng", j.end()[1], "departure_time", Store.fmt(j.dep), "approximation", j.approx,
                "duration_in_minutes", j.driver ? j.durationMin() : null, "distance", Math.round(j.distance),
                "start_zipcode", Store.zipcode(j.start()), "end_zipcode", Store.zipcode(j.end()), "workflow_state", j.state);
        if (j.regularId != 0) J.put(o, "regular_journey", regularJson(s.regulars.get(j.regularId)));
        if (!j.driver) J.put(o, "matching", j.active() && !riding(s, j) && !matches(s, j).isEmpty());
        J.put(o, "invitations", invs);
        if (j.driver) { J.put(o, "polyline", j.polyline); J.put(o, "deviations", J.points(j.deviations)); }
        return o;
    }

    private static Object nearMe(Store s, Req r) {
        double[] c = {r.dbl("lat"), r.dbl("lng")};
        JSONArray out = new JSONArray();
        Set<Integer> regularsSeen = new HashSet<>();
        for (Store.Journey d : s.journeys.values()) {
            if (!d.driver || !d.active() || (r.user != null && d.userId == r.user.id) || d.dep > s.now() + 3 * 3600_000L) continue;
            if (d.regularId != 0 && !regularsSeen.add(d.regularId)) continue;
            if (Store.Geo.project(d.pts, d.cum, c)[0] > NEARME_M) continue;
            Store.User du = s.users.get(d.userId);
            out.put(J.o("id", d.id, "way_points", J.points(d.pts),
                    "driver", J.o("id", du.id, "name", du.shortName(), "common_communities", s.commonCommunities(du, r.user)),
                    "departure_time", Store.fmt(d.dep), "approximation", d.approx, "start_zipcode", Store.zipcode(d.start()), "end_zipcode", Store.zipcode(d.end()),
                    "start_city", null, "end_city", null, "regular_journey", d.regularId == 0 ? null : regularJson(s.regulars.get(d.regularId))));
        }
        return out;
    }
}
