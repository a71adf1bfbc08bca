/*
 * End-to-end tests of a pedestrian's journey in Lyon: composing it, matching a driver,
 * invitations, navigation and cancelling. They go through the real screens and the backend's HTTP
 * API, with directions coming from Host.google. The helpers fall into two groups. The first plays
 * the other side over the API: validated accounts, and driver journeys recorded in driverJourneys
 * so @After deletes them. The second drives the app: start() launches it from the splash screen
 * with the phone at HOME, next() and until() run the app and network until a screen or condition
 * appears, and find/tap reach views by tag or exact text. maps keeps the map screen's controller,
 * so a test and @After can move it through Android's lifecycle.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.services.LocationService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** A pedestrian's journey, in Lyon, away from the other tests' journeys. */
@RunWith(RobolectricTestRunner.class)
public class PedestrianJourneyTest {

    /** Where the pedestrian's phone is: Place des Terreaux. */
    static final double[] HOME = {45.7676, 4.8345};
    /** A driver's route passing by Place des Terreaux, then by the Part-Dieu station (5 Place Charles Béraudier). */
    static final String EAST = "45.7690,4.8310|45.7600,4.8640";
    /**
     * The composer resolves this text to the station near EAST's second point, so journeys typed
     * with it match drivers on EAST.
     */
    static final String PART_DIEU = "5 Place Charles Béraudier Lyon";

    final List<String[]> driverJourneys = new ArrayList<>();
    ActivityController<MapsActivity> maps;

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    /**
     * The user lets the app's one-second timers run out, then the map screen is closed as Android closes it (its
     * timers stop); the drivers' journeys are cancelled.
     */
    @After
    public void closeTheAppAndCancelDriverJourneys() throws InterruptedException {
        Thread.sleep(1200);
        Host.later(100);
        // Pause, save state, stop and destroy come in Android's own order, so the screen tears
        // down as it would on a device.
        if (maps != null) maps.pause().saveInstanceState(new Bundle()).stop().destroy();
        // Driver journeys are deleted after the screen is gone, so the app sees no further changes
        // on them.
        for (String[] j : driverJourneys) api("DELETE", "/journeys/" + j[1], j[0]);
    }

    // ------------------------------------------------------------------ the other side, over the backend's HTTP API

    static JSONObject api(String method, String path, String token, String... form) {
        // Checked exceptions become AssertionError so lambdas such as until()'s BooleanSupplier,
        // which cannot throw them, can still call the API.
        try {
            return Host.api(method, path, token, form);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A validated account; returns its login answer (profile and auth_token). */
    static JSONObject account(String firstName) throws Exception {
        // nanoTime makes each email unique, so names reused across tests never collide. For
        // example, "Paul" gives paul, then the nanoTime digits, then "@example.org".
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.org";
        int id = api("POST", "/users", null, "email", email, "password", "secret1", "first_name", firstName, "last_name", "Test",
                "phone_number", "+33612345678", "country_iso", "FR").getInt("user_id");
        api("POST", "/users/" + id + "/validate", null, "token", api("GET", "/_sms/" + id, null).getString("token"));
        // The login answer is what start() stores and what callers take auth_token from.
        return api("POST", "/sessions", null, "email", email, "password", "secret1");
    }

    /** Denise, with a car, registers a driver journey as the app sends it: the Google replacement's route as way_points. */
    String[] driver(String route) throws Exception {
        // Each call creates a new driver account with a car, whose model and colour the navigation
        // test later finds on screen.
        String token = account("Denise").getString("auth_token");
        api("POST", "/driver/cars", token, "color", "Rouge", "model", "Clio", "registration_plate", "AB-123-CD");
        // The pipe is escaped because split takes a regex. EAST gives "45.7690,4.8310" as origin
        // and "45.7600,4.8640" as destination.
        String[] ends = route.split("\\|");
        URL url = new URL(Host.google.baseUrl() + "/maps/api/directions/json?origin=" + ends[0] + "&destination=" + ends[1] + "&mode=driving");
        JSONObject directions = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
        String id = api("POST", "/driver/journeys", token, "deviations", "[]", "approximation", "15",
                "way_points", directions.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points"),
                "departure_time", FormatHelper.formatCalToString(Calendar.getInstance())).getString("id");
        driverJourneys.add(new String[]{token, id});
        // Returns the very array stored in the list, so tests can compare entries by reference, as
        // the refusal test does.
        return driverJourneys.get(driverJourneys.size() - 1);
    }

    // ------------------------------------------------------------------ the app

    /** Starts the app from its splash screen, the phone at HOME; logged in as the given user (null: through the tutorial). */
    MapsActivity start(JSONObject login) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The fix goes in before the splash screen starts, so the app finds HOME as its last known
        // position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(HOME[0], HOME[1]));
        if (login != null) {
            // The token, the login answer's id and the whole answer are stored under the keys the
            // app reads.
            APIHelper.saveData(app, "auth_token", login.getString("auth_token"));
            APIHelper.saveData(app, "user_id", login.getString("id"));
            APIHelper.saveData(app, "profile", login.toString());
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        if (login == null) {
            // Without a login the splash screen leads to the tutorial within 4 s, skipped through
            // the first child of its skip layout.
            Activity tutorial = open(next(4000));
            ((ViewGroup) tutorial.findViewById(R.id.tuto_layout_skip)).getChildAt(0).performClick();
        }
        // The next screen asked for within 8 s is built as the map screen from that intent.
        maps = Robolectric.buildActivity(MapsActivity.class, next(8000)).setup();
        MapsActivity map = maps.get();
        // Waits for both the map and the first popin, then answers that popin with its OK button
        // so the map is free for the test.
        until(() -> map.getMap() != null && map.findViewById(R.id.popin) != null);
        tap(map.findViewById(R.id.popin), map.getString(R.string.ok));
        return map;
    }

    static android.location.Location fix(double lat, double lng) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A 10 m accuracy is set on every fix.
        fix.setAccuracy(10);
        return fix;
    }

    /** The next screen the app asks for (requests to other apps passed over), running the app meanwhile. */
    static Intent next(long millis) throws InterruptedException {
        // t counts app time in 50 ms steps, not wall time. Each step also sleeps 10 ms for network
        // threads, so millis of 4000 means 81 rounds.
        for (long t = 0; t <= millis; t += 50) {
            // Drains every started activity, passing over intents without a component such as
            // requests to other apps. The first intent naming a class is returned.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null) return i;
            Host.later(50);
            Thread.sleep(10);
        }
        throw new AssertionError("no screen opened");
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent i) throws Exception {
        // Builds whichever class the intent names and runs it to its resumed state with that
        // intent.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Runs the app, its clock and the network until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 30 s of wall time is the limit. Each round advances the app's clock by 50 ms, then
        // sleeps 10 ms so HTTP answers can arrive.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Host.later(50);
            Thread.sleep(10);
        }
    }

    /** The shown view with this tag (the layouts' ui_dispatcher tags and the pointer's) or this text. */
    static View find(View v, String tagOrText) {
        // A hidden view hides its whole subtree. Matching is depth-first in child order and
        // returns the first view whose tag equals, or whose TextView text exactly equals, the
        // argument.
        if (!v.isShown()) return null;
        if (tagOrText.equals(v.getTag()) || v instanceof TextView && tagOrText.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), tagOrText);
            if (found != null) return found;
        }
        return null;
    }

    static View find(Activity a, String tagOrText) {
        return find(a.getWindow().getDecorView(), tagOrText);
    }

    static void tap(View root, String tagOrText) {
        View v = find(root, tagOrText);
        // A missing target fails at once, rather than as a later null error.
        if (v == null) throw new AssertionError("nothing shown for " + tagOrText);
        v.performClick();
    }

    static void tap(Activity a, String tagOrText) {
        tap(a.getWindow().getDecorView(), tagOrText);
    }

    static boolean shows(Activity a, String text) {
        return Host.texts(a).contains(text);
    }

    static SubmenuAdapter.State state(MapsActivity map) {
        return map.arrayAdapter.getCurrentState();
    }

    static String confirm(MapsActivity map) {
        return map.getString(R.string.map_lbl_confirm_journey);
    }

    /** GO on the map, then the destination typed in the composer, then "search for a driver". */
    static void compose(MapsActivity map, String destination) throws Exception {
        tap(map, "click_go");
        // The confirm label appearing means the composer is on screen before the destination is
        // typed into its field.
        until(() -> find(map, confirm(map)) != null);
        ((TextView) map.findViewById(R.id.compose_place_autocomplete_dest)).setText(destination);
        tap(map, confirm(map));
    }

    /** Composes towards the Part-Dieu station, where the driver passes, and waits for her proposal card. */
    static MapsActivity toProposal(MapsActivity map) throws Exception {
        compose(map, PART_DIEU);
        // Waits for both the proposal state and the driver's card, shown as first name plus last
        // initial.
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY && shows(map, "Denise T."));
        return map;
    }

    /** The user pans the map to this point. */
    static void pan(MapsActivity map, double lat, double lng) {
        // Zoom 15 is fixed; only the target changes.
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(15).build()));
    }

    /** Picks a date in one of the composer's date pickers, days from today. */
    static Calendar pickDate(MapsActivity map, String picker, int days) {
        // For example, days = 100 sets the day 100 days from today; the picker, found by tag,
        // takes it from the latest dialog.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        tap(map, picker);
        Host.later(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.later(100);
        // The returned day lets callers build the date texts they expect on screen.
        return day;
    }

    /** Opens the favourites from the composer's button and picks one. */
    static void favourite(MapsActivity map, String button, String name) throws Exception {
        tap(map, button);
        // Waits for the name to be shown before reading the list, which fills in asynchronously.
        until(() -> find(map, name) != null);
        ListView list = map.findViewById(R.id.fav_histo_list);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((Location) list.getItemAtPosition(i)).getName())) list.performItemClick(null, i, i);
        // The composer's button being shown again means the favourites list has closed.
        until(() -> find(map, button) != null);
    }

    /** Waits for the dialog saying this, then answers it with its positive button. */
    static void answer(String message) throws Exception {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must be showing and its message must equal the text exactly. The positive
            // button is pressed only after that.
            return d != null && d.isShowing() && message.contentEquals(shadowOf(d).getMessage());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.later(100);
    }

    static String workflowState(String journey, String token) {
        // optString yields an empty string when the journey has no workflow_state.
        return api("GET", "/journeys/" + journey, token).optString("workflow_state");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void composingLoggedOutGoesThroughLoginBackToTheComposerThenRegisters() throws Exception {
        // The account exists, but the app starts logged out through the tutorial.
        JSONObject paul = account("Paul");
        MapsActivity map = start(null);
        tap(map, "click_go");
        until(() -> find(map, "dest_find_on_map") != null);
        // The composer opens with the current position as start and offers the regular-journey
        // switch.
        assertTrue(shows(map, map.getString(R.string.my_current_position)) && shows(map, map.getString(R.string.map_lbl_change_to_regular)));

        // The destination is found on the map: the composer gives way to the pointer, which the user moves to Part-Dieu.
        tap(map, "dest_find_on_map");
        // Finding on the map replaces the composer with the pointer, which carries the arrival
        // button.
        assertTrue(shows(map, map.getString(R.string.marker_button_arrival)));
        pan(map, 45.7606, 4.8598);
        tap(map, "valid_find_on_map");
        until(() -> find(map, confirm(map)) != null);

        // Tomorrow at 10:30, give or take 15 minutes.
        Calendar day = pickDate(map, "displayDatePicker", 1);
        tap(map, "displayTimePicker");
        Host.later(100);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((Spinner) map.findViewById(R.id.spinner_approximation)).setSelection(2);
        Host.later(100);
        // Calendar months start at 0, so 1 is added before formatting mm.
        String dd = FormatHelper.format0(day.get(Calendar.DAY_OF_MONTH)), mm = FormatHelper.format0(day.get(Calendar.MONTH) + 1),
                yyyy = FormatHelper.format0(day.get(Calendar.YEAR));
        assertTrue(shows(map, "10:30") && shows(map, map.getString(R.string.compose_date_departure, dd, mm, yyyy)) && shows(map, "± 15 min"));

        // Not logged in: the app asks to log in first; the map screen, covered meanwhile, comes back as it was.
        tap(map, confirm(map));
        // Confirming while logged out opens the authentication screen, which carries the
        // composer's state in its "state" extra.
        Intent authenticate = next(5000);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY.name(), authenticate.getStringExtra("state"));
        // The map screen is paused, saved and stopped as Android does when another screen covers
        // it.
        maps.pause().saveInstanceState(new Bundle()).stop();
        tap(open(authenticate), map.getString(R.string.screen_btn_log_in));
        Activity login = open(next(1000));
        ((TextView) login.findViewById(R.id.email)).setText(paul.getString("email"));
        ((TextView) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.button_connect_auth).performClick();
        Intent back = next(5000);
        assertEquals(MapsActivity.class.getName(), back.getComponent().getClassName());
        // The existing controller gets the returning intent through restart, start, newIntent and
        // resume. The same MapsActivity instance is checked afterwards, not a new one.
        maps.restart().start().newIntent(back).resume();
        // The screen puts its last state back a second after it resumes (a timer of its own).
        Thread.sleep(1200);
        Host.later(100);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, state(map));
        assertTrue(shows(map, "10:30") && shows(map, "± 15 min"));

        tap(map, confirm(map));
        // Now logged in, the same confirm registers the journey and the panel waits for a driver.
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_WAITING && APIHelper.getData(map, "journey") != null);
        assertTrue(shows(map, map.getString(R.string.date_departure, dd, mm, yyyy, "10", "30", "15 min")));
        JSONObject journey = api("GET", "/journeys/" + APIHelper.getData(map, "journey"), paul.getString("auth_token"));
        assertEquals(15, journey.getInt("approximation"));
        // The server's departure_time begins with the date and 10:30 that were picked, and its
        // approximation is 15 minutes.
        assertTrue(journey.getString("departure_time").startsWith(yyyy + "-" + mm + "-" + dd + "T10:30"));
    }

    @Test
    public void registeredJourneyWaitsForADriverOffersARetryAndFindsTheOneWhoComesLater() throws Exception {
        JSONObject paul = account("Paul");
        // Two favourites for the account: one at HOME, one at 45.7500, 4.8270.
        api("POST", "/locations", paul.getString("auth_token"), "name", "Maison", "lat", "" + HOME[0], "lng", "" + HOME[1], "loc_type", "12");
        api("POST", "/locations", paul.getString("auth_token"), "name", "Travail", "lat", "45.7500", "lng", "4.8270", "loc_type", "12");
        MapsActivity map = start(paul);
        tap(map, "click_go");
        until(() -> find(map, "from_favorites") != null);

        // Both ends are taken from the favourites.
        favourite(map, "from_favorites", "Maison");
        favourite(map, "dest_favorites", "Travail");
        assertEquals("Maison", ((TextView) map.findViewById(R.id.compose_place_autocomplete_from)).getText().toString());
        assertEquals("Travail", ((TextView) map.findViewById(R.id.compose_place_autocomplete_dest)).getText().toString());
        until(() -> find(map, confirm(map)) != null);
        tap(map, confirm(map));

        // Registered, then polled: nobody drives that way yet.
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_WAITING && APIHelper.getData(map, "journey") != null);
        // The journey stored by the app is registered on the server with type "Pedestrian".
        assertEquals("Pedestrian", api("GET", "/journeys/" + APIHelper.getData(map, "journey"), paul.getString("auth_token")).getString("type"));
        assertEquals(map.getString(R.string.looking_for_driver), ((TextView) map.findViewById(R.id.lookup_action)).getText().toString());
        until(() -> shows(map, map.getString(R.string.popin_lbl_no_journey_found_title)));

        // A driver heading south past Place Carnot registers; "retry" polls again and finds her.
        driver("45.7690,4.8330|45.7480,4.8260");
        tap(map, map.getString(R.string.popin_lbl_retry));
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY && shows(map, "Denise T."));
    }

    @Test
    public void pollingAJourneyTheServerNoLongerHasShowsItsErrorThenCancels() throws Exception {
        JSONObject paul = account("Paul");
        MapsActivity map = start(paul);
        compose(map, "1 Place Bellecour Lyon");
        until(() -> shows(map, map.getString(R.string.popin_lbl_no_journey_found_title)));
        // The journey is deleted on the server behind the app's back, so the next poll finds
        // nothing.
        api("DELETE", "/journeys/" + APIHelper.getData(map, "journey"), paul.getString("auth_token"));

        tap(map, map.getString(R.string.popin_lbl_retry));
        // The error dialog comes first, then the cancel confirmation. Answering both brings the
        // app back to its default state with no journey stored.
        answer("Trajet introuvable ou expiré");
        answer(map.getString(R.string.cancel_journey_confirm));
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_DEFAULT);
        assertNull(APIHelper.getData(map, "journey"));
    }

    @Test
    public void choosingAProposalInvitesTheDriverAndHerAcceptanceArrivesByPush() throws Exception {
        String[] drv = driver(EAST);
        MapsActivity map = toProposal(start(account("Paul")));
        // The proposal card names the driver by first name.
        assertTrue(shows(map, map.getString(R.string.journeys_covoit, "Denise")));

        tap(map, "display_driver_infos");
        AlertDialog infos = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(infos.isShowing());
        // The driver info dialog shows the car registered in driver().
        assertEquals("Clio", ((TextView) infos.findViewById(R.id.driver_car_model)).getText().toString());
        infos.dismiss();

        tap(map, "send_invite");
        // Sending gives a toast and marks the card as invited before the invitation id is stored
        // under "pending_invite".
        assertEquals("Invitation envoyée", ShadowToast.getTextOfLatestToast());
        assertTrue(map.findViewById(R.id.journey_proposal_invitation_sent).isShown());
        until(() -> APIHelper.getData(map, "pending_invite") != null);
        // Read with the driver's token, the invitation points at the driver's journey.
        JSONObject invitation = api("GET", "/driver/invitations/" + APIHelper.getData(map, "pending_invite"), drv[0]);
        assertEquals(drv[1], invitation.getString("journey_id"));

        api("PUT", "/driver/invitations/" + invitation.getInt("id"), drv[0], "driver_response", "validate");
        // The app is never touched after the PUT; the start-navigation button appears from the
        // acceptance alone.
        until(() -> map.findViewById(R.id.start_navigation) != null);
        assertTrue(shows(map, map.getString(R.string.popin_invit_acc_title, "Denise")) && shows(map, "Denise Test"));
    }

    @Test
    public void aRefusalShowsTheDriversNameLeavesTheOtherProposalThenTheSearchGoesOn() throws Exception {
        // Two drivers on the same route, so two proposals appear.
        String[] first = driver(EAST), second = driver(EAST);
        JSONObject paul = account("Paul");
        MapsActivity map = toProposal(start(paul));
        until(() -> ((ViewGroup) map.findViewById(R.id.viewFlipper)).getChildCount() == 2);
        tap(map, "send_invite");
        until(() -> APIHelper.getData(map, "pending_invite") != null);
        String invited = APIHelper.getData(map, "pending_invite");
        // Sending invites whichever card comes first, so the invited driver is found from the
        // invitation's driver_journey.
        String[] refusing = api("GET", "/pedestrian/invitations/" + invited, paul.getString("auth_token")).getString("driver_journey").equals(first[1]) ? first : second;
        // The arrays returned by driver() are compared by reference.
        String[] other = refusing == first ? second : first;

        // One refuses: the other's card and one bulb stay, and "send" invites her.
        api("PUT", "/driver/invitations/" + invited, refusing[0], "driver_response", "reject");
        answer(map.getString(R.string.driver_reject_invit, "Denise T."));
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY, state(map));
        // After the refusal, one card and one bulb are left, both for the other driver.
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.viewFlipper)).getChildCount());
        assertEquals(1, ((ViewGroup) map.findViewById(R.id.bulbs_container)).getChildCount());
        tap(map, "send_invite");
        // Waits for an invitation id different from the refused one.
        until(() -> !invited.equals(APIHelper.getData(map, "pending_invite")) && APIHelper.getData(map, "pending_invite") != null);
        String asked = APIHelper.getData(map, "pending_invite");
        assertEquals(other[1], api("GET", "/pedestrian/invitations/" + asked, paul.getString("auth_token")).getString("driver_journey"));

        // She refuses too: the search goes on.
        api("PUT", "/driver/invitations/" + asked, other[0], "driver_response", "reject");
        answer(map.getString(R.string.driver_reject_invit, "Denise T."));
        // With no proposal left the panel goes back to waiting, and the no-journey popin follows.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_WAITING, state(map));
        until(() -> shows(map, map.getString(R.string.popin_lbl_no_journey_found_title)));
    }

    @Test
    public void navigationShowsTheDriverAndWaitingTimesWarnsWhenSheIsNearAndSendsTheWalkingTime() throws Exception {
        String[] drv = driver(EAST);
        MapsActivity map = toProposal(start(account("Paul")));
        tap(map, "send_invite");
        until(() -> APIHelper.getData(map, "pending_invite") != null);
        api("PUT", "/driver/invitations/" + APIHelper.getData(map, "pending_invite"), drv[0], "driver_response", "validate");
        until(() -> map.findViewById(R.id.start_navigation) != null);
        map.findViewById(R.id.start_navigation).performClick();

        assertEquals(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION, state(map));
        // Navigation shows the driver's full name and the car's model and colour from driver().
        assertTrue(shows(map, "Denise Test") && shows(map, "Clio") && shows(map, "Rouge"));
        // Both the walking time and the driver's time are shown in minutes once the waiting box is
        // up.
        until(() -> map.findViewById(R.id.waitingBox).isShown()
                && ((TextView) map.findViewById(R.id.pedestrian_time_remaining)).getText().toString().endsWith(" min"));
        assertTrue(((TextView) map.findViewById(R.id.driver_time_remaining)).getText().toString().endsWith(" min"));

        // The driver's phone reports her on her way, a little before the stop point: a later check warns the pedestrian.
        api("POST", "/synchronizations", drv[0], "list_sync_actions", "[{\"type_data_sync\":\"POSITION\",\"lat\":45.7686,\"lng\":4.8325}]");
        until(() -> shows(map, map.getString(R.string.popin_lbl_driver_is_near_title)));

        // The pedestrian's phone moves (the location service the app started hears it): the walking time left goes to the server.
        Intent service;
        // Robolectric records started services without running them, so the LocationService intent
        // is found among those started. The service is then built and started by hand.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(LocationService.class.getName()));
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // The new fix is 0.0002° of latitude south of HOME, about 22 m.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(HOME[0] - 0.0002, HOME[1]));
        String journey = APIHelper.getData(map, "journey");
        // The journey is read with the driver's token until its waiting_time_in_minute is no
        // longer null.
        until(() -> !api("GET", "/journeys/" + journey, drv[0]).isNull("waiting_time_in_minute"));
    }

    @Test
    public void aProposalWhoseWalkCannotBeRoutedIsReportedAndAskedForFiveTimesOnly() throws Exception {
        driver(EAST);
        // Google's services as the replacement gives them, except that no walking route is found.
        AtomicInteger walks = new AtomicInteger();
        // Port 0 takes any free port on the loopback address.
        HttpServer google = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        google.createContext("/", x -> {
            // String.valueOf turns a missing query into "null", so such requests are passed on
            // instead of failing. Only walking requests are counted and answered with no route.
            boolean walk = String.valueOf(x.getRequestURI().getRawQuery()).contains("mode=walking");
            if (walk) walks.incrementAndGet();
            byte[] body = walk ? "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}".getBytes()
                    : new URL(Host.google.baseUrl() + x.getRequestURI()).openStream().readAllBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        google.start();
        // The property points at this server for the test. The finally block puts back
        // Host.google's address and stops the server at once.
        System.setProperty("melnevex.google", "http://127.0.0.1:" + google.getAddress().getPort());
        try {
            MapsActivity map = start(account("Paul"));
            compose(map, PART_DIEU);
            until(() -> walks.get() >= 5);
            Thread.sleep(1000);
            // One more second of real and app time lets any sixth request arrive before the count
            // is checked.
            Host.later(1000);
            assertEquals(5, walks.get());
            // After the five failed walks, the app shows its err500 message.
            answer(map.getString(R.string.err500));
        } finally {
            System.setProperty("melnevex.google", Host.google.baseUrl());
            google.stop(0);
        }
    }

    @Test
    public void cancellingAJourneyDeletesItAndGoesBackToTheMap() throws Exception {
        JSONObject paul = account("Paul");
        MapsActivity map = start(paul);
        compose(map, "1 Place Bellecour Lyon");
        until(() -> shows(map, map.getString(R.string.popin_lbl_no_journey_found_title)));
        String journey = APIHelper.getData(map, "journey");

        // "Cancel" in the no-journey-found popin (the panel's "cancel the journey" button does the same).
        map.findViewById(R.id.cancel_popin).performClick();
        answer(map.getString(R.string.cancel_journey_confirm));
        // Waits for both the app's default state and the server's "cancelled" workflow state.
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_DEFAULT && workflowState(journey, paul.optString("auth_token")).equals("cancelled"));
    }

    @Test
    public void cancellingARegularJourneyChecksItsCalendarAndWarnsOfInvitations() throws Exception {
        driver(EAST);
        JSONObject paul = account("Paul");
        MapsActivity map = start(paul);
        tap(map, "click_go");
        until(() -> find(map, "uiChangeToRegular") != null);
        tap(map, "uiChangeToRegular");
        Host.later(1000);
        // Monday to Friday are proposed; today is added when it is a weekend day.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Saturday or Sunday is switched on when the test runs on that day, so the period includes
        // today.
        if (today == Calendar.SATURDAY || today == Calendar.SUNDAY) tap(map, today == Calendar.SATURDAY ? "uiSwitchSaturday" : "uiSwitchSunday");
        ((TextView) map.findViewById(R.id.compose_place_autocomplete_dest)).setText(PART_DIEU);
        tap(map, confirm(map));

        // Registered as a regular journey; its first date matches the driver, who gets an invitation.
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY && shows(map, "Denise T."));
        // The journey stored at this point is the first date's journey, the one matched with the
        // driver.
        String first = APIHelper.getData(map, "journey");
        tap(map, "send_invite");
        until(() -> APIHelper.getData(map, "pending_invite") != null);

        tap(map, map.getString(R.string.map_lbl_cancel_journey));
        // With an invitation pending, cancellation asks with the regular-journey-with-invitations
        // confirmation.
        answer(map.getString(R.string.cancel_regular_journey_with_invits_confirm));
        until(() -> state(map) == SubmenuAdapter.State.PEDESTRIAN_DEFAULT && workflowState(first, paul.optString("auth_token")).equals("cancelled"));
    }

    @Test
    public void theComposersChecksEachGiveTheirMessage() throws Exception {
        // The backend's start-point distance constraint is on only for this test; finally turns it
        // off whatever happens.
        Host.backend.setStartPointConstraint(true);
        try {
            JSONObject paul = account("Paul");
            api("POST", "/locations", paul.getString("auth_token"), "name", "Travail", "lat", "45.7500", "lng", "4.8270", "loc_type", "12");
            MapsActivity map = start(paul);
            tap(map, "click_go");
            until(() -> find(map, confirm(map)) != null);

            // GO proposes the address under the pointer, near the phone; the user clears it, then types one 400 m away.
            TextView destination = map.findViewById(R.id.compose_place_autocomplete_dest);
            // GO fills the destination with the address under the pointer, so the test waits for
            // it before clearing it.
            until(() -> destination.length() > 0);
            destination.setText("");
            tap(map, confirm(map));
            // An empty destination gives the choose-end-address toast.
            assertTrue(ShadowToast.showedToast(map.getString(R.string.compose_toast_choose_end_address)));
            destination.setText("2 Place Sathonay Lyon");
            tap(map, confirm(map));
            // A destination about 400 m away gives the not-long-enough toast.
            until(() -> ShadowToast.showedToast(map.getString(R.string.compose_toast_not_long)));

            tap(map, "dest_find_on_map");
            pan(map, 45.7606, 4.8598);
            tap(map, "valid_find_on_map");
            until(() -> find(map, "uiChangeToRegular") != null);

            // A regular journey: a period over 94 days, then one ending before it starts, then no weekday.
            tap(map, "uiChangeToRegular");
            Host.later(1000);
            // The end date 100 days from today makes the period too long. Only that toast shows,
            // not bad_choice.
            pickDate(map, "displayDatePickerEndPeriod", 100);
            tap(map, confirm(map));
            assertTrue(ShadowToast.showedToast(map.getString(R.string.period_soo_long)));
            assertFalse(ShadowToast.showedToast(map.getString(R.string.bad_choice_period)));
            // A start 101 days out falls after the end 100 days out, which gives
            // bad_choice_period.
            pickDate(map, "displayDatePickerStartPeriod", 101);
            tap(map, confirm(map));
            assertTrue(ShadowToast.showedToast(map.getString(R.string.bad_choice_period)));
            assertFalse(ShadowToast.showedToast(map.getString(R.string.select_min_day_regular_journey)));
            // The five weekday switches start on, so tapping each turns all of them off, leaving
            // no day chosen.
            for (String day : new String[]{"uiSwitchMonday", "uiSwitchTuesday", "uiSwitchWednesday", "uiSwitchThursday", "uiSwitchFriday"}) tap(map, day);
            tap(map, confirm(map));
            assertTrue(ShadowToast.showedToast(map.getString(R.string.select_min_day_regular_journey)));
            // After all these refusals the composer is still open.
            assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, state(map));

            // With the constraint on, a start 2 km from the phone is refused.
            tap(map, "from_find_on_map");
            // This start point lies at the Travail favourite's coordinates, refused with the
            // constraint on.
            pan(map, 45.7500, 4.8270);
            tap(map, "valid_find_on_map");
            assertTrue(ShadowToast.showedToast(map.getString(R.string.starting_point_too_far)));
            // the composer comes back, and a favourite as far is refused as well
            Host.later(1000);
            assertNotNull(find(map, confirm(map)));
            // Clears earlier toasts, so the check below sees only the favourite's toast.
            ShadowToast.reset();
            favourite(map, "from_favorites", "Travail");
            assertTrue(ShadowToast.showedToast(map.getString(R.string.starting_point_too_far)));
            // The refused favourite does not end up in the start field.
            assertFalse("Travail".contentEquals(((TextView) map.findViewById(R.id.compose_place_autocomplete_from)).getText()));
        } finally {
            Host.backend.setStartPointConstraint(false);
        }
    }
}
