// Replacement for the app's backend (not the real server): invitations (send, read, accept, refuse) and ratings.
package stubs.backend;

import org.json.JSONObject;

import java.util.List;

import static stubs.backend.Backend.J;
import static stubs.backend.Backend.Req;
import static stubs.backend.Backend.Res;
import static stubs.backend.Backend.err;

final class Rides {

    private Rides() { }

    static void routes(Backend b) {
        Store s = b.store;

        b.on("POST", "pedestrian/invitations", r -> invite(s, r, false));
        b.on("POST", "pedestrian/invitations/regular_journeys", r -> invite(s, r, true));
        b.on("GET", "pedestrian/invitations/*", r -> {
            Store.Invitation inv = invitation(s, r, 2);
            if (inv.pedUser != r.me().id) throw err(403, "Cette invitation n'est pas la vôtre");
            return pedestrianView(s, inv);
        });
        b.on("GET", "driver/invitations/*", r -> {
            Store.Invitation inv = invitation(s, r, 2);
            if (inv.drvUser != r.me().id) throw err(403, "Cette invitation n'est pas la vôtre");
            return driverView(s, inv);
        });
        b.on("PUT", "driver/invitations/*", r -> answer(s, r));
        b.on("PUT", "driver/invitations/*/regular_journeys", r -> answer(s, r));
        b.on("POST", "pedestrian/rates", r -> rate(s, r, false));
        b.on("POST", "driver/rates", r -> rate(s, r, true));
    }

    private static Store.Invitation invitation(Store s, Req r, int i) {
        Store.Invitation inv = s.invitations.get(r.id(i));
        if (inv == null) throw err(404, "Invitation introuvable");
        return inv;
    }

    /** A pedestrian asks a driver to take them from stop point S to drop point R on the driver's journey. */
    private static Object invite(Store s, Req r, boolean regular) {
        Store.User me = r.me();
        Store.Journey p = s.journeys.get(r.integer("pedestrian_journey_id", 0));
        if (p == null || p.driver || !p.active()) throw err(404, "Trajet introuvable ou expiré");
        if (p.userId != me.id) throw err(403, "Ce trajet n'est pas le vôtre");
        Store.Journey d = s.journeys.get(r.integer("driver_journey_id", 0));
        if (d == null || !d.driver || !d.active()) throw err(404, "Le trajet du conducteur n'est plus disponible");
        if (d.userId == me.id || (r.has("driver_id") && r.integer("driver_id", 0) != d.userId)) throw err(422, "Conducteur incorrect");
        Store.StopPoint sp = s.stopPoints.get(r.integer("stop_point_id", 0)), dp = s.stopPoints.get(r.integer("drop_point_id", 0));
        if (sp == null || dp == null) throw err(404, "Point d'arrêt introuvable");
        int seats = r.integer("seats_required", p.seats);
        for (Store.Invitation inv : s.invitations.values())
            if (inv.pedJourney == p.id && inv.drvJourney == d.id && inv.state.equals("new")) return new Res(200, pedestrianView(s, inv));
        if (seats < 1 || s.freeSeats(d) < seats) throw err(422, "Plus assez de places dans ce véhicule");
        double[] qs = Store.Geo.project(d.pts, d.cum, new double[]{sp.lat, sp.lng}), qd = Store.Geo.project(d.pts, d.cum, new double[]{dp.lat, dp.lng});
        if (qs[0] > Journeys.CORRIDOR_M || qd[0] > Journeys.CORRIDOR_M || qd[1] <= qs[1]) throw err(422, "Ces points ne sont pas sur le trajet du conducteur");

        Store.Invitation inv = new Store.Invitation();
        if (regular) {
            Store.Regular pr = s.regulars.get(r.integer("pedestrian_regular_journey_id", 0)), dr = s.regulars.get(r.integer("driver_regular_journey_id", 0));
            if (pr == null || dr == null || pr.id != p.regularId || dr.id != d.regularId) throw err(422, "Trajets réguliers incorrects");
            inv.commonRegular = Journeys.commonRegular(pr, dr);
            if (inv.commonRegular == null) throw err(422, "Aucun jour commun");
            inv.pedRegular = pr.id; inv.drvRegular = dr.id;
        }
        Journeys.Match m = Journeys.match(s, p, d);
        inv.id = s.next(); inv.pedJourney = p.id; inv.drvJourney = d.id; inv.pedUser = me.id; inv.drvUser = d.userId;
        inv.stopPoint = sp.id; inv.dropPoint = dp.id; inv.seats = seats; inv.created = s.now();
        inv.originLat = r.has("origin_lat") ? r.dbl("origin_lat") : p.start()[0];
        inv.originLng = r.has("origin_lng") ? r.dbl("origin_lng") : p.start()[1];
        inv.recommended = r.has("pedestrian_recommended_departure_time")
                ? Store.parseTime(r.str("pedestrian_recommended_departure_time"), "pedestrian_recommended_departure_time").toInstant().toEpochMilli()
                : m != null ? m.eta - m.walkToS : d.dep + Math.round(qs[1] / Store.DRIVE_M_PER_MIN * 60000);
        inv.recommendedApprox = r.integer("pedestrian_recommended_departure_approximation", d.approx);
        s.invitations.put(inv.id, inv);
        s.push(s.users.get(d.userId), "invitation_rec", J.o("id", inv.id), "Nouvelle demande", me.firstName + " souhaite monter à bord");
        return pedestrianView(s, inv);
    }

    /** The driver validates or rejects a pending invitation. */
    private static Object answer(Store s, Req r) {
        Store.User me = r.me();
        Store.Invitation inv = invitation(s, r, 2);
        if (inv.drvUser != me.id) throw err(403, "Cette invitation n'est pas la vôtre");
        if (!inv.state.equals("new")) throw err(409, "Cette invitation a déjà une réponse");
        String resp = r.req("driver_response");
        Store.User ped = s.users.get(inv.pedUser);
        if (resp.equals("validate")) {
            if (s.freeSeats(s.journeys.get(inv.drvJourney)) < inv.seats) throw err(422, "Plus assez de places dans ce véhicule");
            inv.state = "accepted";
            for (Store.Invitation o : s.invitations.values()) {
                if (o == inv || o.pedJourney != inv.pedJourney || !o.state.equals("new")) continue;
                o.state = "cancelled";
                s.push(s.users.get(o.drvUser), "cancelled_journey", J.o("id", o.pedJourney, "id_pedestrian", o.pedUser,
                        "id_driver_journey", o.drvJourney, "id_pedestrian_journey", o.pedJourney), "Demande annulée", ped.firstName + " a trouvé un autre conducteur");
            }
            Messaging.discussion(s, inv.drvUser, inv.pedUser);
            s.push(ped, "invitation_acc", J.o("id", inv.id), "Demande acceptée", me.firstName + " a accepté votre demande");
        } else if (resp.equals("reject")) {
            inv.state = "rejected";
            s.push(ped, "invitation_reject", J.o("id", inv.drvJourney, "id_pedestrian_journey", inv.pedJourney), "Demande refusée", me.firstName + " a refusé votre demande");
        } else throw err(422, "driver_response doit valoir validate ou reject");
        return new Res(200, driverView(s, inv));
    }

    private static Object rate(Store s, Req r, boolean byDriver) {
        Store.User me = r.me();
        Store.Invitation inv = s.invitations.get(r.integer("invitation_id", 0));
        if (inv == null) throw err(404, "Invitation introuvable");
        if ((byDriver ? inv.drvUser : inv.pedUser) != me.id) throw err(403, "Cette invitation n'est pas la vôtre");
        if (!inv.riding()) throw err(422, "Ce trajet n'a pas eu lieu");
        if ((byDriver ? inv.rateDrv : inv.ratePed) != null) throw err(400, "Vous avez déjà noté ce trajet");
        int rate = r.integer("rate", 0);
        if (rate < 1 || rate > 5) throw err(422, "La note doit être entre 1 et 5");
        if (byDriver) inv.rateDrv = rate; else inv.ratePed = rate;
        Store.User other = s.users.get(byDriver ? inv.pedUser : inv.drvUser);
        other.ratesReceived.add(rate);
        return J.o("invitation_id", inv.id, "rate", rate, "rank", s.rank(other));
    }

    // ------------------------------------------------------------------ views

    private static JSONObject point(Store.StopPoint p) { return J.o("id", p.id, "lat", p.lat, "lng", p.lng); }

    private static JSONObject rateJson(Integer v) { return v == null ? J.o() : J.o("value", v); }

    /** The invitation as its pedestrian reads it (journey_id = the pedestrian's journey). */
    static JSONObject pedestrianView(Store s, Store.Invitation inv) {
        Store.Journey p = s.journeys.get(inv.pedJourney), d = s.journeys.get(inv.drvJourney);
        Store.StopPoint sp = s.stopPoints.get(inv.stopPoint), dp = s.stopPoints.get(inv.dropPoint);
        List<List<double[]>> vias = Journeys.vias(d, Store.Geo.project(d.pts, d.cum, new double[]{sp.lat, sp.lng})[1],
                Store.Geo.project(d.pts, d.cum, new double[]{dp.lat, dp.lng})[1]);
        Store.User drv = s.users.get(inv.drvUser);
        JSONObject o = J.o("id", inv.id, "workflow_state", inv.state, "journey_id", p.id, "regular_journey_id", p.regularId == 0 ? null : p.regularId,
                "driver_journey", d.id, "stop_point", s.stopPointJson(sp), "drop_point", point(dp),
                "common_deviations", J.points(vias.get(1)), "deviations_before", J.points(vias.get(0)),
                "pedestrian_recommended_departure_time", Store.fmt(inv.recommended),
                "pedestrian_recommended_departure_approximation", inv.recommendedApprox, "seats_required", inv.seats,
                "driver", s.card(drv, s.users.get(inv.pedUser)),
                "car", J.o("model", drv.car == null ? null : drv.car.model, "color", drv.car == null ? null : drv.car.color,
                        "registration_plate", drv.car == null ? null : drv.car.plate),
                "pushnotif_rate", inv.pushnotifRate, "rate", rateJson(inv.ratePed), "created_at", Store.fmt(inv.created));
        if (inv.commonRegular != null) J.put(o, "common_regular_journey", inv.commonRegular);
        return o;
    }

    /** The invitation as its driver reads it (journey_id = the driver's journey). */
    static JSONObject driverView(Store s, Store.Invitation inv) {
        Store.Journey d = s.journeys.get(inv.drvJourney);
        JSONObject o = J.o("id", inv.id, "journey_id", d.id, "regular_journey_id", d.regularId == 0 ? null : d.regularId,
                "stop_point", s.stopPointJson(s.stopPoints.get(inv.stopPoint)), "drop_point", point(s.stopPoints.get(inv.dropPoint)),
                "workflow_state", inv.state, "pedestrian", s.card(s.users.get(inv.pedUser), s.users.get(inv.drvUser)),
                "pedestrian_journey", inv.pedJourney, "seats_required", inv.seats, "origin_lat", inv.originLat, "origin_lng", inv.originLng,
                "pedestrian_recommended_departure_time", Store.fmt(inv.recommended),
                "pushnotif_rate", inv.pushnotifRate, "rate", rateJson(inv.rateDrv), "created_at", Store.fmt(inv.created));
        if (inv.commonRegular != null) J.put(o, "common_regular_journey", inv.commonRegular);
        return o;
    }
}
