// Replacement for the app's backend (not the real server): accounts, sessions, profile, communities, car, versions, constants.
package stubs.backend;

import org.json.JSONObject;

import static stubs.backend.Backend.ApiError;
import static stubs.backend.Backend.J;
import static stubs.backend.Backend.Req;
import static stubs.backend.Backend.Res;
import static stubs.backend.Backend.err;

final class Accounts {

    private Accounts() { }

    static void routes(Backend b) {
        Store s = b.store;

        b.on("POST", "sessions", r -> login(s, r));
        b.on("POST", "users", r -> subscribe(s, r));
        b.on("POST", "users/reset_password", r -> resetPassword(s, r));
        b.on("GET", "users/*/send_token", r -> {
            Store.User u = byId(s, r, 1);
            sendToken(s, u);
            return J.o("sent", true);
        });
        b.on("POST", "users/*/validate", r -> {
            Store.User u = byId(s, r, 1);
            if (u.smsToken == null || !u.smsToken.equals(r.req("token"))) throw err(406, "Code de validation incorrect");
            u.validated = true;
            u.smsToken = null;
            return new Res(200, J.o("user", s.profile(u)));
        });
        b.on("GET", "users/*", r -> s.profile(self(r, 1)));
        b.on("PUT", "users/*", r -> update(s, r, self(r, 1)));
        b.on("DELETE", "users/*/communities/*", r -> {
            Store.User u = self(r, 1);
            if (!u.communities.remove(Integer.valueOf(r.id(3)))) throw err(404, "Vous n'êtes pas membre de cette communauté");
            return J.o("user", s.profile(u));
        });
        b.on("GET", "_sms/*", r -> {
            Store.User u = byId(s, r, 1);
            return J.o("token", u.smsToken, "message", u.lastSms);
        });

        b.on("GET", "external_apis/check_validate_mail", r -> {
            Store.Community c = s.communityByCode(r.req("code_community"));
            String email = r.req("email").toLowerCase();
            boolean ok = c != null && c.mailDomain != null && email.endsWith("@" + c.mailDomain);
            return J.o("email_validated", ok);
        });
        b.on("POST", "downloaders", r -> {
            boolean added = s.downloaders.add(r.req("mail").toLowerCase());
            return new Res(added ? 201 : 200, J.o("mail", r.req("mail")));
        });
        b.on("GET", "versions", r -> {
            int build = r.integer("build", 0);
            return J.o("update_available", build < s.latestBuild, "force_update", build < s.minimumBuild, "latest_build", s.latestBuild);
        });
        b.on("POST", "feedbacks", r -> {
            JSONObject f = J.o("id", s.next(), "user_id", r.user == null ? null : r.user.id, "bug", r.str("bug"),
                    "improvements", r.str("improvements"), "liked", r.str("liked"), "discovery", r.str("discovery"),
                    "contact", "true".equals(r.str("contact")), "created_at", Store.fmt(s.now()));
            s.feedbacks.add(f);
            return f;
        });
        // RADIUS_START_POINT is also the walking radius of the matching (Journeys).
        b.on("GET", "constants", r -> J.o("RADIUS_START_POINT", Journeys.WALK_RADIUS_M / 1000.0, "START_POINT_CONSTRAINT_ENABLED", s.startPointConstraint ? 1 : 0));

        b.on("POST", "driver/cars", r -> car(s, r, r.me(), true));
        b.on("GET", "driver/cars/*", r -> s.carJson(self(r, 2)));
        b.on("PUT", "driver/cars/*", r -> new Res(200, car(s, r, self(r, 2), false)));
    }

    /** The caller, who must be the user named by segment {@code i}. */
    static Store.User self(Req r, int i) {
        Store.User me = r.me();
        if (r.id(i) != me.id) throw err(403, "Accès refusé");
        return me;
    }

    private static Store.User byId(Store s, Req r, int i) {
        Store.User u = s.users.get(r.id(i));
        if (u == null) throw err(404, "Utilisateur introuvable");
        return u;
    }

    private static ApiError loginError(int status, String code, String message, Integer userId) {
        JSONObject o = J.o("error", code, "message", message);
        if (userId != null) J.put(o, "user_id", userId);
        return new ApiError(status, o);
    }

    private static Object login(Store s, Req r) {
        Store.User u = null;
        if (r.has("facebook_uid")) {
            for (Store.User x : s.users.values()) if (r.str("facebook_uid").equals(x.facebookUid)) u = x;
            if (u == null) throw loginError(404, "NO_ACCOUNT_FOUND", "Aucun compte n'est lié à ce profil Facebook", null);
        } else {
            u = s.findByEmail(r.req("email"));
            if (u == null) throw loginError(404, "NO_ACCOUNT_FOUND", "Aucun compte ne correspond à cet email", null);
            if (!s.checkPassword(u, r.str("password"))) throw loginError(401, "BAD_AUTHENT", "Email ou mot de passe incorrect", null);
        }
        if (u.blocked) throw loginError(401, "ACCOUNT_BLOCKED", "Ce compte est bloqué", null);
        if (!u.validated) throw loginError(401, "ACCOUNT_NOT_ACTIVATED", "Ce compte n'est pas encore validé", u.id);
        JSONObject p = s.profile(u);
        J.put(p, "auth_token", s.newSession(u));
        return p;
    }

    private static Object subscribe(Store s, Req r) {
        String fb = r.has("facebook_uid") ? r.str("facebook_uid") : null;
        String email = r.has("email") ? r.str("email").trim().toLowerCase() : null;
        java.util.List<String> errors = new java.util.ArrayList<>();
        if (email == null && fb == null) errors.add("L'email est obligatoire");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email invalide");
        if (email != null && s.findByEmail(email) != null) errors.add("Cet email est déjà utilisé");
        if (fb == null && !r.has("password")) errors.add("Le mot de passe est obligatoire");
        if (fb != null) for (Store.User x : s.users.values()) if (fb.equals(x.facebookUid)) errors.add("Ce compte Facebook est déjà inscrit");
        if (!r.has("first_name") || !r.has("last_name")) errors.add("Prénom et nom sont obligatoires");
        Store.Community c = r.has("community_code") ? s.communityByCode(r.str("community_code")) : null;
        if (r.has("community_code") && c == null) errors.add("Code de communauté inconnu");
        if (!errors.isEmpty()) throw new ApiError(422, J.o("errors", J.list(errors)));

        Store.User u = new Store.User();
        u.id = s.next();
        u.created = s.now();
        u.email = email;
        u.facebookUid = fb;
        if (fb == null) s.setPassword(u, r.str("password"));
        apply(u, r);
        if (c != null) u.communities.add(c.id);
        s.users.put(u.id, u);
        sendToken(s, u);
        JSONObject out = J.o("user_id", u.id, "auth_token", s.newSession(u), "user", s.profile(u));
        if (c != null) J.put(out, "community", s.communityJson(c));
        return out;
    }

    /** A new validation code, "sent by SMS" (see Store.sms). */
    private static void sendToken(Store s, Store.User u) {
        u.smsToken = String.format("%06d", s.random.nextInt(1000000));
        s.sms(u, "Votre code de validation : " + u.smsToken);
    }

    private static Object resetPassword(Store s, Req r) {
        Store.User u = s.findByEmail(r.req("email"));
        String phone = r.str("phone");
        if (u == null || (u.phone != null && phone != null && !digits(u.phone).endsWith(lastDigits(phone))))
            throw new ApiError(404, J.o("result", "NOT_FOUND", "errors", J.a("Aucun compte ne correspond à cet email et ce numéro")));
        String pw = Long.toString(Math.abs(s.random.nextLong()), 36).substring(0, 8);
        s.setPassword(u, pw);
        s.sms(u, "Votre nouveau mot de passe : " + pw);
        return new Res(200, J.o("result", "OK"));
    }

    private static String digits(String p) { return p.replaceAll("\\D", ""); }

    private static String lastDigits(String p) { String d = digits(p); return d.length() > 8 ? d.substring(d.length() - 8) : d; }

    private static Object update(Store s, Req r, Store.User u) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        if (r.has("password")) {
            // The profile screen sends a new password alone (ProfileActivity.valid_update); ChangePassword sends old_password.
            if (u.pwHash != null && r.params.containsKey("old_password") && !s.checkPassword(u, r.str("old_password"))) errors.add("Ancien mot de passe incorrect");
            if (r.params.containsKey("password_confirmation") && !r.str("password").equals(r.str("password_confirmation")))
                errors.add("Les mots de passe ne correspondent pas");
        }
        if (r.has("email")) {
            Store.User other = s.findByEmail(r.str("email"));
            if (other != null && other != u) errors.add("Cet email est déjà utilisé");
            if (!r.str("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Email invalide");
        }
        Store.Community c = r.has("community_code") ? s.communityByCode(r.str("community_code")) : null;
        if (r.has("community_code") && c == null) errors.add("Code de communauté inconnu");
        if (!errors.isEmpty()) throw new ApiError(422, J.o("errors", J.list(errors)));

        if (r.has("password")) s.setPassword(u, r.str("password"));
        if (r.has("email")) u.email = r.str("email").trim().toLowerCase();
        if (r.has("asset")) u.photo = "null".equals(r.str("asset")) ? null : r.str("asset");
        if (r.has("android_registration_id")) {
            String reg = r.str("android_registration_id");
            for (Store.User x : s.users.values()) if (reg.equals(x.regId)) x.regId = null;
            u.regId = reg;
        }
        apply(u, r);
        JSONObject out = J.o();
        if (c != null && !u.communities.contains(c.id)) {
            u.communities.add(c.id);
            J.put(out, "new_community", s.communityJson(c));
        }
        J.put(out, "user", s.profile(u));
        return out;
    }

    /** Profile fields shared by sign-up and update. */
    private static void apply(Store.User u, Req r) {
        if (r.has("first_name")) u.firstName = r.str("first_name").trim();
        if (r.has("last_name")) u.lastName = r.str("last_name").trim();
        if (r.has("phone_number")) u.phone = r.str("phone_number").trim();
        if (r.has("country_iso")) u.countryIso = r.str("country_iso").trim();
        if (r.has("gender")) u.gender = r.integer("gender", 1) == 2 ? 2 : 1;
        if (r.params.containsKey("address")) u.address = r.str("address");
        if (r.params.containsKey("city")) u.city = r.str("city");
        if (r.params.containsKey("zipcode")) u.zipcode = r.str("zipcode");
        if (r.params.containsKey("favorite_radio")) u.favoriteRadio = r.str("favorite_radio");
        if (r.params.containsKey("mood")) u.mood = r.str("mood");
        if (r.has("smoker")) u.smoker = r.bool("smoker");
        if (r.has("newsletter")) u.newsletter = r.bool("newsletter");
        if (r.has("accepts_detours")) u.acceptsDetours = r.bool("accepts_detours");
        if (r.has("women_only")) u.womenOnly = r.bool("women_only");
        if (r.has("detect_favorite_journeys")) u.detectFavorite = r.bool("detect_favorite_journeys");
    }

    /** Creates (POST, or PUT without a car) or updates the caller's car. */
    private static JSONObject car(Store s, Req r, Store.User u, boolean replace) {
        int places = r.integer("passenger_places", u.car == null || replace ? 3 : u.car.places);
        if (places < 1 || places > 6) throw err(422, "Le nombre de places doit être entre 1 et 6");
        if (u.car == null || replace) { u.car = new Store.Car(); u.car.id = s.next(); }
        Store.Car c = u.car;
        c.places = places;
        if (r.params.containsKey("color")) c.color = r.str("color");
        if (r.params.containsKey("model")) c.model = r.str("model");
        if (r.params.containsKey("registration_plate")) c.plate = r.str("registration_plate");
        return s.carJson(u);
    }
}
