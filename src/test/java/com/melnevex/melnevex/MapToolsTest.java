/*
 * End-to-end tests of MapsActivity's common tools, each starting the app the way a user does, plus
 * shared helpers that other test classes import. startLoggedOut goes through the splash and the
 * tutorial. startLoggedIn first stores a GPS location and a login in APIHelper's storage, then
 * runs the splash. Both end in shown, which waits for the map and closes the welcome popin. UI
 * helpers find views by visible text or tag and tap them, and backend helpers create accounts,
 * journeys and positions through Host.api as other users would. Tests then wait on Host and check
 * states, visibility, markers, polylines and stored keys.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.melnevex.melnevex.place.autocomplete.DelayAutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubs.Host;

/** The map screen's common tools, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    /** 1 Place du Châtelet, an address the Google replacement knows. */
    static final double[] HOME = {48.8577, 2.3471};

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    // the app's start, as a user gets there

    /** A new user: the splash, then "skip" in the tutorial. */
    static MapsActivity startLoggedOut() throws Exception {
        // The splash is built and set up. Host.follow(4000) then returns the next activity it
        // opens, here the tutorial.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity tutorial = Host.follow(4000);
        tapText(tutorial, tutorial.getString(R.string.tutorial_skip));
        // Skipping the tutorial opens MapsActivity, which Host.next returns. shown then makes it
        // ready for use.
        return shown((MapsActivity) Host.next());
    }

    /** A returning user (login stored by an earlier session) whose phone knows its GPS position. */
    static MapsActivity startLoggedIn(JSONObject login, double[] fix) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The last known GPS location is set before the splash starts, so the map can centre on it
        // from the first frame; goPreviewsTheJourneyToTheMapCentre checks the camera is on HOME.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(fix));
        // auth_token, user_id and profile are saved as a previous session would leave them.
        // profile holds the whole login answer as JSON text.
        APIHelper.saveData(app, "auth_token", login.getString("auth_token"));
        APIHelper.saveData(app, "user_id", login.getString("id"));
        APIHelper.saveData(app, "profile", login.toString());
        Robolectric.buildActivity(SplashActivity.class).setup();
        return shown((MapsActivity) Host.follow(8000));
    }

    static Location fix(double[] p) {
        // Converts a {latitude, longitude} array into a GPS-provider Location with an accuracy of
        // 10 m, the shape the shadow LocationManager accepts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(p[0]);
        fix.setLongitude(p[1]);
        fix.setAccuracy(10);
        return fix;
    }

    /** Waits for the map, then closes the one-time welcome popin. */
    static MapsActivity shown(MapsActivity map) {
        Host.later(600);
        // getMap() returns null until the map is ready, so this wait must come before any use of
        // the map.
        Host.waitFor(() -> map.getMap() != null);
        settle();
        // The welcome popin is shown only once, so it can be absent for a later MapsActivity.
        // Closing it only when present lets shown serve both first and later starts.
        if (map.findViewById(R.id.popin) != null) closePopin(map);
        return map;
    }

    /** Lets the app's pending work (main looper, network answers) run. */
    static void settle() {
        // A short Host.later followed by a waitFor whose condition is already true. Together they
        // run queued work without waiting on any particular condition.
        Host.later(100);
        Host.waitFor(() -> true);
    }

    static void tapText(Activity a, String text) {
        // Searches from the activity's decor view, so views in other windows, such as
        // AlertDialogs, are not reached.
        tapIn(a.getWindow().getDecorView(), text);
    }

    /** Taps the view showing that text inside the given part of the screen. */
    static void tapIn(View part, String text) {
        View v = find(part, text);
        // Fails with the missing text in the message instead of a NullPointerException on the next
        // line.
        assertNotNull("no \"" + text + "\" shown", v);
        while (!v.isClickable()) v = (View) v.getParent();
        // Climbs from the matched view to its first clickable ancestor, because a label often sits
        // inside the clickable container that owns the listener.
        v.performClick();
    }

    /** Taps OK in the popin on screen. */
    static void closePopin(Activity a) {
        // The search is limited to R.id.popin, so an OK label elsewhere on screen is not tapped.
        tapIn(a.findViewById(R.id.popin), a.getString(R.string.ok));
    }

    private static View find(View v, String text) {
        // isShown is false for a hidden view or one under a hidden parent, so only text that is
        // actually displayed can match.
        if (!v.isShown()) return null;
        // The text is trimmed and compared exactly, so padded labels match but partial text does
        // not.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            // Children are searched from last to first, so when the same text appears twice the
            // view drawn on top is found.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void tapTag(Activity a, String tag) {
        // findViewWithTag returns null when no view carries the tag, and the click then throws.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether the screen asked for an activity with that action (other requests are passed over). */
    static boolean started(Activity a, String action) {
        // Drains the queue of started intents up to the first match. Each intent is consumed, so a
        // second call won't see the same request again.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return true;
        return false;
    }

    static String toast() {
        // Gives the latest toast of the test as a String, or null if none was shown. It is not
        // cleared between steps, so a wait on toast() != null is met by any earlier toast.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    // the backend replacement, as other users use it

    static JSONObject api(String method, String path, String token, String... form) throws Exception {
        return Host.api(method, path, token, form);
    }

    /** A validated account; returns its login answer (profile and auth_token). */
    static JSONObject account(String email) throws Exception {
        // Registers with a fixed password and phone number, reads the SMS token from /_sms/{id} to
        // validate the account, then logs in. The session answer holds the id and auth_token that
        // startLoggedIn stores.
        JSONObject made = api("POST", "/users", null, "email", email, "password", "secret1", "first_name", "Map",
                "last_name", "Tools", "phone_number", "+33612345678", "country_iso", "FR");
        int id = made.getInt("user_id");
        api("POST", "/users/" + id + "/validate", null, "token", api("GET", "/_sms/" + id, null).getString("token"));
        return api("POST", "/sessions", null, "email", email, "password", "secret1");
    }

    /** Another user's journey leaving now along the given points (as the app sends it: an encoded polyline). */
    static int journey(JSONObject user, boolean driver, double[]... points) throws Exception {
        List<LatLng> line = new ArrayList<>();
        for (double[] p : points) line.add(new LatLng(p[0], p[1]));
        // The points are encoded with PolyUtil into the way_points string, and the journey is
        // posted as driver or pedestrian with an approximation of 15 and a departure of now.
        // Returns the new journey's id.
        return api("POST", driver ? "/driver/journeys" : "/pedestrian/journeys", user.getString("auth_token"),
                "way_points", PolyUtil.encode(line), "deviations", "[]", "approximation", "15",
                "departure_time", FormatHelper.formatCalToString(Calendar.getInstance())).getInt("id");
    }

    /** Another user's phone reports its position (the sync service's POSITION item). */
    static void position(JSONObject user, double[] p) throws Exception {
        // Builds a one-item list_sync_actions JSON array by concatenating the coordinates with
        // Java's default double formatting.
        api("POST", "/synchronizations", user.getString("auth_token"), "list_sync_actions",
                "[{\"type_data_sync\":\"POSITION\",\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}]");
    }

    static View button(Activity a, int text) {
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        // Returns the labelled view itself, not its clickable ancestor. Tests read its alpha and
        // call performClick on it directly.
        assertNotNull(v);
        return v;
    }

    static boolean markerAt(MapsActivity map, double[] p) {
        for (Marker m : map.getMap().getMarkers())
            if (m.isVisible() && m.getPosition().latitude == p[0] && m.getPosition().longitude == p[1]) return true;
        return false;
    }

    static String cartouche(Activity a) {
        // The cartouche as a test sees it: its content and the filter status joined by a space,
        // for example "TRANSPORTS EN COMMUN ACTIVÉ".
        return text(a, R.id.cartouche_content) + " " + text(a, R.id.filter_status);
    }

    // 1. modes

    @Test
    public void theModeDrawerSwitchesToDriverAndTheModeIsKept() throws Exception {
        MapsActivity map = startLoggedOut();
        // click_go first moves to PEDESTRIAN_COMPOSE_JOURNEY, so the switch to driver is checked
        // to leave that state for DRIVER_DEFAULT.
        tapTag(map, "click_go");
        Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY);

        map.findViewById(R.id.mode_toggler).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.modes_drawer).getVisibility());
        map.findViewById(R.id.mode_drawer_driver).performClick();
        settle();
        assertEquals(View.GONE, map.findViewById(R.id.modes_drawer).getVisibility());
        assertEquals(SubmenuAdapter.State.DRIVER_DEFAULT, map.arrayAdapter.getCurrentState());
        assertEquals(String.format(map.getString(R.string.mode), map.getString(R.string.driver_mode)), text(map, R.id.mode_name));
        assertEquals("Driver", APIHelper.getData(map, "current_mode"));

        map.finish();
        // A new MapsActivity reads current_mode back from storage, so User and the submenu state
        // both come up as driver.
        MapsActivity again = shown(Robolectric.buildActivity(MapsActivity.class).setup().get());
        assertEquals(User.Mode.DRIVER, User.getInstance().getMode());
        assertEquals(SubmenuAdapter.State.DRIVER_DEFAULT, again.arrayAdapter.getCurrentState());
        again.findViewById(R.id.mode_toggler).performClick();
        again.findViewById(R.id.mode_drawer_pedestrian).performClick();
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, again.arrayAdapter.getCurrentState());
        assertEquals("Pedestrian", APIHelper.getData(again, "current_mode"));

        // OK closes the drawer, keeping the mode
        again.findViewById(R.id.mode_toggler).performClick();
        tapIn(again.findViewById(R.id.modes_drawer), again.getString(R.string.ok));
        assertEquals(View.GONE, again.findViewById(R.id.modes_drawer).getVisibility());
        assertEquals("Pedestrian", APIHelper.getData(again, "current_mode"));
    }

    // 2. fast destination

    @Test
    public void aSuggestionOfTheFastDestinationPreviewsTheJourneyToIt() throws Exception {
        MapsActivity map = startLoggedOut();
        DelayAutoCompleteTextView field = map.findViewById(R.id.fast_destination_autocomplete_place);
        field.requestFocus();
        field.setText((CharSequence) "Rue de Rivoli");
        Host.later(800);
        // Waits out the field's input delay, then for exactly two suggestions for the typed
        // street, before the drop-down is shown.
        Host.waitFor(() -> field.getAdapter().getCount() == 2);
        field.showDropDown();
        // The drop-down is read from Robolectric's latest popup window, and position 0 picks its
        // first suggestion.
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(null, 0, 0);

        String chosen = field.getText().toString();
        // The pattern accepts any house number and a 7500x postcode. The chosen text must then
        // appear verbatim as the end address and in the compose destination field.
        assertTrue(chosen, chosen.matches("\\d+ Rue de Rivoli, 7500\\d Paris, France"));
        Host.waitFor(() -> text(map, R.id.end_address_text).equals(chosen));
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, map.arrayAdapter.getCurrentState());
        assertEquals(View.GONE, map.findViewById(R.id.fast_journey).getVisibility());
        assertEquals(chosen, text(map, R.id.compose_place_autocomplete_dest));
    }

    @Test
    public void anAddressNobodyKnowsIsNotFound() throws Exception {
        MapsActivity map = startLoggedOut();
        DelayAutoCompleteTextView field = map.findViewById(R.id.fast_destination_autocomplete_place);
        field.setText((CharSequence) "Nowhere Street");
        // Pressing done on an address nobody knows gives the not-found toast and leaves the
        // fast-journey bar visible in PEDESTRIAN_DEFAULT.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> toast() != null);
        assertEquals("Votre adresse n'a pas pu être trouvée", toast());
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());
        assertEquals(View.VISIBLE, map.findViewById(R.id.fast_journey).getVisibility());
    }

    // 3. the centre pointer

    @Test
    public void goPreviewsTheJourneyToTheMapCentre() throws Exception {
        MapsActivity map = startLoggedIn(account("go@example.com"), HOME);
        // The camera starts on the stored GPS location, and the centre marker carries the click_go
        // tag that tapTag looks up.
        assertEquals(HOME[0], map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals("click_go", map.findViewById(R.id.marker_center_rectangle).getTag());
        assertEquals(View.VISIBLE, map.findViewById(R.id.marker_center_and_go).getVisibility());

        tapTag(map, "click_go");
        Host.waitFor(() -> text(map, R.id.end_address_text).startsWith("1 Place du Châtelet"));
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, map.arrayAdapter.getCurrentState());
    }

    // 4. locate me

    @Test
    public void locateMeAsksForTheGpsWaitsThenFollowsTheFix() throws Exception {
        MapsActivity map = startLoggedOut();
        LatLng paris = new LatLng(MapsActivity.PARIS_LAT, MapsActivity.PARIS_LNG);
        assertEquals(paris, map.getMap().getCameraPosition().target);
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled first, so "locate me" must show the waiting cartouche and the
        // GPS-disabled dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        tapText(map, map.getString(R.string.map_lbl_locate_me));
        assertEquals(map.getString(R.string.location_waiting), text(map, R.id.cartouche_content));
        assertEquals(View.VISIBLE, map.findViewById(R.id.cartouche_container).getVisibility());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.gps_disabled_message), shadowOf(gps).getMessage().toString());
        // The dialog's positive button must ask for ACTION_LOCATION_SOURCE_SETTINGS. started
        // passes over any other intents queued before it.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(started(map, android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent service;
        // Robolectric only records started services, so the app's LocationService intent is picked
        // out of the queue and the service is created and started by hand.
        while (!(service = shadowOf(map).getNextStartedService()).getComponent().getClassName().endsWith("LocationService")) { }
        Robolectric.buildService(com.melnevex.melnevex.services.LocationService.class, service).create().startCommand(0, 1);
        settle();
        // A simulated location at HOME must move the camera there. Three seconds later the
        // cartouche is hidden again.
        shadowOf(locations).simulateLocation(fix(HOME));
        Host.waitFor(() -> map.getMap().getCameraPosition().target.latitude == HOME[0]);
        assertEquals(HOME[1], map.getMap().getCameraPosition().target.longitude, 1e-9);
        Host.later(3000);
        assertEquals(View.GONE, map.findViewById(R.id.cartouche_container).getVisibility());
    }

    // 5. map layers

    static long visibleLines(MapsActivity map) {
        // Counts only visible polylines, so a layer that is switched off counts 0 whether its
        // lines are hidden or removed.
        return map.getMap().getPolylines().stream().filter(l -> l.isVisible()).count();
    }

    @Test
    public void theTransportLayerShowsMetroLinesAndRerStationsAndHidesThem() throws Exception {
        MapsActivity map = startLoggedOut();
        View transports = button(map, R.string.map_lbl_filter_transports);
        transports.performClick();
        assertEquals("TRANSPORTS EN COMMUN ACTIVÉ", cartouche(map));
        // When on, the transport layer draws 3 visible lines and 6 visible titled markers, and its
        // button has full alpha. When off, it draws none and the button's alpha is 0.6.
        Host.waitFor(() -> visibleLines(map) == 3 && markerAt(map, new double[]{48.8619, 2.3470}));
        assertEquals(1.0f, transports.getAlpha(), 0);
        assertEquals(6, map.getMap().getMarkers().stream().filter(m -> m.getTitle() != null && m.isVisible()).count());

        transports.performClick();
        assertEquals("TRANSPORTS EN COMMUN DÉSACTIVÉ", cartouche(map));
        assertEquals(0, visibleLines(map));
        assertFalse(markerAt(map, new double[]{48.8619, 2.3470}));
        assertEquals(0.6f, transports.getAlpha(), 0);
    }

    @Test
    public void theTransportLinesAreKeptAboutThreeWeeksThenFetchedAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String oneLine = "[{\"color\":\"FFCE00\",\"geojson\":{\"coordinates\":[[[2.30,48.80],[2.31,48.81]]]}}]";
        String oneStation = "[{\"name\":\"Here\",\"coord\":{\"lat\":\"48.80\",\"lon\":\"2.30\"}}]";
        long day = 24 * 3600_000L;
        // Data that is 21 days old is drawn as stored and left unchanged. At 23 days the layer is
        // fetched again: 3 lines, and no marker at the stored station. The age limit therefore
        // lies between these two values.
        for (long age : new long[]{21 * day, 23 * day}) {
            Host.freshProcess();
            APIHelper.saveData(app, "metros_data", oneLine);
            APIHelper.saveData(app, "rers_data", oneStation);
            APIHelper.saveData(app, "metros_update_date", String.valueOf(System.currentTimeMillis() - age));
            APIHelper.saveData(app, "rers_update_date", String.valueOf(System.currentTimeMillis() - age));
            MapsActivity map = startLoggedOut();
            button(map, R.string.map_lbl_filter_transports).performClick();
            if (age == 21 * day) {
                // The sleep and settle leave room for a refetch. The unchanged metros_data
                // afterwards shows that none happened.
                Thread.sleep(500);
                settle();
                assertEquals(1, visibleLines(map));
                assertTrue(markerAt(map, new double[]{48.80, 2.30}));
                assertEquals(oneLine, APIHelper.getData(app, "metros_data"));
            } else {
                Host.waitFor(() -> visibleLines(map) == 3 && !markerAt(map, new double[]{48.80, 2.30}));
                assertTrue(markerAt(map, new double[]{48.8619, 2.3470}));
            }
            map.finish();
        }
    }

    @Test
    public void theLayersOfPedestriansDriversAndSubscribersShowWhereTheyAre() throws Exception {
        double[] walker = {45.7601, 4.8301}, car = {45.7702, 4.8402};
        JSONObject pedestrian = account("layer-walker@example.com"), driver = account("layer-driver@example.com");
        // A pedestrian and a driver each post a journey and a position before the map is opened
        // logged out, so each layer has one known point to show.
        journey(pedestrian, false, walker, new double[]{45.7501, 4.8501});
        position(pedestrian, walker);
        journey(driver, true, car, new double[]{45.7002, 4.8902});
        position(driver, car);
        MapsActivity map = startLoggedOut();

        View pedestrians = button(map, R.string.map_lbl_filter_pedestrians);
        pedestrians.performClick();
        assertEquals("PASSAGERS ACTIFS ACTIVÉ", cartouche(map));
        Host.waitFor(() -> markerAt(map, walker));
        pedestrians.performClick();
        assertFalse(markerAt(map, walker));

        View drivers = button(map, R.string.map_lbl_filter_drivers);
        drivers.performClick();
        Host.waitFor(() -> markerAt(map, car));
        // The pedestrians layer shows only the walker, and the drivers layer shows only the car.
        assertFalse(markerAt(map, walker));
        drivers.performClick();
        assertEquals("CONDUCTEURS CONNECTÉS DÉSACTIVÉ", cartouche(map));
        assertFalse(markerAt(map, car));

        View subscribers = button(map, R.string.map_lbl_filter_owners);
        subscribers.performClick();
        // The subscribers layer shows both users. Switching it off hides both, and switching it on
        // again must show them again.
        Host.waitFor(() -> markerAt(map, car) && markerAt(map, walker));
        subscribers.performClick();
        settle();
        assertFalse(markerAt(map, car) || markerAt(map, walker));
        subscribers.performClick();
        Host.waitFor(() -> markerAt(map, car) && markerAt(map, walker));
    }

    @Test
    public void theHeatMapIsFetchedOncePerDay() throws Exception {
        JSONObject someone = account("heat@example.com");
        journey(someone, false, new double[]{45.70, 4.80}, new double[]{45.71, 4.81});
        Context app = RuntimeEnvironment.getApplication();
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // The heat map's date is stored as today, in the dd-MM-yyyy format the app compares, with
        // an empty data array. Turning it on must then fetch nothing, and no tile overlay is
        // added.
        APIHelper.saveData(app, "temperature_update_date", today);
        APIHelper.saveData(app, "temperature_data", "[]");
        MapsActivity map = startLoggedOut();
        View heat = button(map, R.string.open_heatmap_title);
        heat.performClick();
        assertEquals(map.getString(R.string.open_heatmap_title) + " " + map.getString(R.string.heatmap_enabled), cartouche(map));
        Thread.sleep(500);
        settle();
        assertEquals(0, map.getMap().getTileOverlays().size());
        heat.performClick();
        map.finish();

        Host.freshProcess();
        // After a fresh process with an old date, turning it on fetches. It adds one overlay,
        // stores today's date, and stores a non-empty array built from the journey created above.
        APIHelper.saveData(app, "temperature_update_date", "01-01-2000");
        MapsActivity next = startLoggedOut();
        View heat2 = button(next, R.string.open_heatmap_title);
        heat2.performClick();
        Host.waitFor(() -> next.getMap().getTileOverlays().size() == 1);
        assertEquals(today, APIHelper.getData(app, "temperature_update_date"));
        assertTrue(APIHelper.parseArray(APIHelper.getData(app, "temperature_data")).length() > 0);
        heat2.performClick();
        assertEquals(next.getString(R.string.open_heatmap_title) + " " + next.getString(R.string.heatmap_disabled), cartouche(next));
        assertEquals(0, next.getMap().getTileOverlays().size());
    }

    // 6-10. banner, constants, profile, restore, expiry

    @Test
    public void theBannerShowsTheFirstStoredNotification() throws Exception {
        // Two notifications are stored. The banner shows the first, and storage keeps only the
        // second.
        APIHelper.saveData(RuntimeEnvironment.getApplication(), "notifications", "[{\"content\":\"First news\"},{\"content\":\"Second news\"}]");
        MapsActivity map = startLoggedOut();
        assertEquals(View.VISIBLE, map.findViewById(R.id.notif_zone).getVisibility());
        assertEquals("First news", text(map, R.id.notif_text));
        assertEquals("[{\"content\":\"Second news\"}]", APIHelper.getData(map, "notifications"));
        tapText(map, map.getString(R.string.map_lbl_close_banner));
        assertEquals(View.GONE, map.findViewById(R.id.notif_zone).getVisibility());
    }

    @Test
    public void theConstantsAreFetchedAtStart() throws Exception {
        MapsActivity map = startLoggedOut();
        // constants is saved only once the start request has answered, so the keys are checked
        // after waiting for it.
        Host.waitFor(() -> APIHelper.getData(map, "constants") != null);
        JSONObject constants = new JSONObject(APIHelper.getData(map, "constants"));
        assertTrue(constants.has("RADIUS_START_POINT") && constants.has("START_POINT_CONSTRAINT_ENABLED"));
    }

    @Test
    public void aBlockedProfileIsLoggedOutAtStart() throws Exception {
        JSONObject login = account("blocked@example.com");
        MapsActivity map = startLoggedIn(login, HOME);
        Host.waitFor(() -> APIHelper.getData(map, "history") != null);
        assertTrue(User.getInstance().logged());

        // The account is blocked on the backend. On the next MapsActivity start, auth_token and
        // user_id are cleared from storage.
        Host.backend.setBlocked(login.getInt("id"), true);
        map.finish();
        MapsActivity again = (MapsActivity) Robolectric.buildActivity(MapsActivity.class).setup().get();
        Host.waitFor(() -> APIHelper.getData(again, "auth_token") == null);
        assertEquals(null, APIHelper.getData(again, "user_id"));
        // Host.follow returns the MapsActivity opened after the logout, which is anonymous and in
        // PEDESTRIAN_DEFAULT.
        MapsActivity anonymous = shown((MapsActivity) Host.follow(1000));
        assertFalse(User.getInstance().logged());
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, anonymous.arrayAdapter.getCurrentState());
    }

    @Test
    public void theLastStateComesBackAfterARestart() throws Exception {
        MapsActivity map = startLoggedOut();
        tapTag(map, "click_go");
        // Waits until the end address no longer reads to_determine, meaning the reverse lookup
        // answered, before leaving the screen.
        Host.waitFor(() -> !text(map, R.id.end_address_text).equals(map.getString(R.string.to_determine)));
        Host.leave(map);
        // Leaving the screen stores current_state as the enum constant's name.
        assertEquals("PEDESTRIAN_COMPOSE_JOURNEY", APIHelper.getData(map, "current_state"));

        Host.freshProcess();
        MapsActivity again = startLoggedOut();
        // The sleep and settle give the restored state time to apply before the state and the
        // compose field are checked.
        Thread.sleep(1200);
        settle();
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, again.arrayAdapter.getCurrentState());
        assertTrue(again.findViewById(R.id.compose_place_autocomplete_dest).isShown());
    }

    @Test
    public void aJourneyCancelledWhileAwayIsCleanedWithADialog() throws Exception {
        JSONObject login = account("expired@example.com");
        // A journey is created and then deleted on the server while its id is still stored under
        // "journey", with PEDESTRIAN_DEFAULT as the saved state.
        int mine = journey(login, false, HOME, new double[]{48.8535, 2.3488});
        api("DELETE", "/journeys/" + mine, login.getString("auth_token"));
        APIHelper.saveData(RuntimeEnvironment.getApplication(), "current_state", "PEDESTRIAN_DEFAULT");
        APIHelper.saveData(RuntimeEnvironment.getApplication(), "journey", String.valueOf(mine));

        MapsActivity map = startLoggedIn(login, HOME);
        Host.later(1000);
        // At start the app drops the stored journey id and shows the expire dialog with its title
        // and message.
        Host.waitFor(() -> APIHelper.getData(map, "journey") == null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.expire_title), shadowOf(dialog).getTitle().toString());
        assertEquals(map.getString(R.string.expire_message), shadowOf(dialog).getMessage().toString());
    }

    // the state submenu

    /** Its rows have no action any more (the side menu and the panels carry them): no state shows any. */
    @Test
    public void theSubmenuShowsNoRowsGoingForthOrBack() throws Exception {
        MapsActivity map = startLoggedOut();
        ListView submenu = map.findViewById(R.id.submenu);
        // The submenu's adapter has no rows in PEDESTRIAN_DEFAULT, in PEDESTRIAN_COMPOSE_JOURNEY,
        // or after back returns to PEDESTRIAN_DEFAULT.
        assertEquals(0, submenu.getAdapter().getCount());
        tapTag(map, "click_go");
        Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY);
        assertEquals(0, submenu.getAdapter().getCount());
        map.onBackPressed();
        settle();
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());
        assertEquals(0, submenu.getAdapter().getCount());
        // Host.texts lists the screen's texts, and the look_for_journey label must not be among
        // them.
        assertFalse(Host.texts(map).contains(map.getString(R.string.look_for_journey)));
    }
}
