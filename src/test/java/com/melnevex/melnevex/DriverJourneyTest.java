/*
 * Robolectric tests of the driver side of the map screen: composing a journey, previewing and
 * editing its route, the car check before starting, pedestrians' invitations, regular journeys and
 * community routes. Other users act only through the backend API, creating accounts, cars,
 * pedestrian journeys and invitations. This phone is driven through its real screens, from the
 * splash screen to the map. The map is held in a static controller with a flag telling whether it
 * is covered; waitNext uses both to deliver single-top intents to the running map as Android
 * would. Waiting goes through until and idle, which run the main looper in short slices of real
 * time so that server replies and delayed work can arrive.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.Host;

/** A driver's journey from the composer to navigation, its invitations, LHF routes and waiting pedestrians. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverJourneyTest.FrameworkViewAnimator.class)
public class DriverJourneyTest {

    /** As on a device: the framework's ViewAnimator (Robolectric's own shadow divides by its child count, which may be 0). */
    @Implements(ViewAnimator.class)
    public static class FrameworkViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** The phone is at Châtelet; drivers go to Bastille, pedestrians walk along that way. */
    static final double[] HOME = {48.8589, 2.3471};
    /**
     * Pedestrian start and end points between HOME and Bastille; the second pair lies close to the
     * first, so both pedestrians share the driver's way.
     */
    static final double[] ALICE_FROM = {48.8575, 2.3530}, ALICE_TO = {48.8535, 2.3680};
    static final double[] BRUNO_FROM = {48.8570, 2.3560}, BRUNO_TO = {48.8540, 2.3660};

    /**
     * Set by start and replaced on each call; waitNext pauses, stops, restarts or sends new
     * intents to this controller.
     */
    static ActivityController<MapsActivity> maps;
    /** The map screen is under another screen of the app (paused and stopped). */
    static boolean mapsHidden;

    @Before
    public void freshApp() throws Exception {
        // Fresh stub servers for every test, which the static helpers below call.
        Host.startServers();
    }

    // ------------------------------------------------------------------ the other phones, through the backend

    /** A validated account: {id, token}. */
    static String[] account(String email, String firstName, String community) throws Exception {
        // Every account gets the password secret1, which the login test types in; a null community
        // is sent as an empty code.
        JSONObject made = api("POST", "/users", null, "email", email, "password", "secret1", "first_name", firstName,
                "last_name", "Test", "phone_number", "+33612345678", "country_iso", "FR", "community_code", community == null ? "" : community);
        String id = String.valueOf(made.getInt("user_id"));
        // The validation token is the one the backend's SMS endpoint holds for this new user id.
        api("POST", "/users/" + id + "/validate", null, "token", api("GET", "/_sms/" + id, null).getString("token"));
        // The numeric user_id is turned into a string so it can be used in paths and compared with
        // ids read from JSON.
        return new String[]{id, made.getString("auth_token")};
    }

    static void car(String[] driver) throws Exception {
        // Every car field is set, with 3 places; the login test expects such a car to go straight
        // to navigation.
        api("POST", "/driver/cars", driver[1], "color", "Bleue", "model", "Twingo", "registration_plate", "CD-456-EF", "passenger_places", "3");
    }

    /** A pedestrian's pending journey, a straight line as the app sends it: its id. */
    static int pedestrianJourney(String[] ped, double[] from, double[] to) throws Exception {
        // One pedestrian, an approximation of 60, leaving now; the two points are encoded as a
        // polyline and the id of the created journey is returned.
        return api("POST", "/pedestrian/journeys", ped[1], "pedestrians_amount", "1", "approximation", "60", "departure_time",
                FormatHelper.formatCalToString(Calendar.getInstance()), "way_points",
                PolyUtil.encode(Arrays.asList(new LatLng(from[0], from[1]), new LatLng(to[0], to[1])))).getInt("id");
    }

    /** That driver's proposal to the pedestrian's journey, or null. */
    static JSONObject proposalOf(String[] ped, int pedJourney, String[] driver) throws Exception {
        // Returns the first proposal whose driver id equals this driver's id.
        JSONArray all = api("GET", "/pedestrian/journeys/" + pedJourney, ped[1]).getJSONArray("list");
        for (int i = 0; i < all.length(); i++)
            if (driver[0].equals(all.getJSONObject(i).getJSONObject("driver").optString("id"))) return all.getJSONObject(i);
        return null;
    }

    /** What the pedestrian's phone sends to ask that driver, as proposed: the invitation id. */
    static int invite(String[] ped, int pedJourney, String[] driver) throws Exception {
        // If the driver was not proposed, proposalOf returns null and this line throws
        // NullPointerException.
        JSONObject j = proposalOf(ped, pedJourney, driver).getJSONObject("journey");
        // The invitation reuses the proposed journey's id and its stop and drop point ids, and
        // asks for one seat.
        return api("POST", "/pedestrian/invitations", ped[1], "driver_id", driver[0], "driver_journey_id", j.getString("id"),
                "stop_point_id", j.getJSONObject("stop_point").getString("id"), "drop_point_id", j.getJSONObject("drop_point").getString("id"),
                "seats_required", "1", "pedestrian_journey_id", "" + pedJourney).getInt("id");
    }

    // ------------------------------------------------------------------ this phone

    /** Starts the app from its splash screen (logged in as who, or anonymous), the phone at HOME: the map. */
    static MapsActivity start(String[] who) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HOME[0]);
        here.setLongitude(HOME[1]);
        // The GPS last known location is set before the splash screen runs, so the app reads HOME
        // as the phone's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The saved token and id make the app start logged in; with null, nothing is written here.
        if (who != null) {
            APIHelper.saveData(app, "auth_token", who[1]);
            APIHelper.saveData(app, "user_id", who[0]);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen requests its next screen asynchronously, so wait until a request is
        // queued.
        until(() -> startedScreen() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A launch can pass through the tutorial; skipping it queues the intent for the map.
        if (next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            Robolectric.buildActivity(TutorialActivity.class, next).setup().get().findViewById(R.id.tuto_layout_skip).performClick();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The map is built from the intent the app produced, so its extras are kept.
        maps = Robolectric.buildActivity(MapsActivity.class, next).setup();
        mapsHidden = false;
        MapsActivity m = maps.get();
        // Both the map object and the welcome popin's OK button must be there before that button
        // is tapped.
        until(() -> m.getMap() != null && viewShowing(m, m.getString(R.string.ok)) != null);
        tapText(m, m.getString(R.string.ok)); // the welcome popin
        return m;
    }

    /** Driver mode from the drawer, then the destination typed in the fast destination box: the composer. */
    static void composeAsDriver(MapsActivity m, String destination) {
        driverMode(m);
        TextView fast = m.findViewById(R.id.fast_destination_autocomplete_place);
        fast.setText(destination);
        fast.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The state alone is not enough: the preview button must also be shown and the destination
        // field must hold text.
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY
                && m.findViewById(R.id.preview_journey).isShown() && ((TextView) m.findViewById(R.id.compose_place_autocomplete_dest)).length() > 0);
    }

    static void driverMode(MapsActivity m) {
        // The drawer is opened first, then driver mode is picked in it.
        m.findViewById(R.id.mode_toggler).performClick();
        m.findViewById(R.id.mode_drawer_driver).performClick();
    }

    /** Composer → preview → start: the driver (whose car is complete) drives to Bastille. */
    static void drive(MapsActivity m) {
        composeAsDriver(m, "Place de la Bastille");
        preview(m);
        m.findViewById(R.id.confirm_journey).performClick();
        // Navigation counts as reached only once the state has changed and a journey id is stored
        // under journey.
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION && APIHelper.getData(m, "journey") != null);
    }

    static void preview(MapsActivity m) {
        m.findViewById(R.id.preview_journey).performClick();
        // The last drawn route must pass within 1e-4 degrees of a point by Bastille, which waits
        // for the route reply and not just the state.
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_GO_TO && passes(route(m), 48.8532, 2.3692));
    }

    /** Runs the main looper (and its delayed work) for about the given real time. */
    static void idle(long ms) {
        // The body runs at least once even for 0 ms; each pass hands 20 ms to Host.later and then
        // sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + ms;
        do {
            Host.later(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds (at most 20 s). */
    static void until(java.util.function.BooleanSupplier condition) {
        // The condition is tested before every 50 ms idle, so a condition already true returns at
        // once; after 20 s the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
        }
    }

    /** The screen class the app asked for and nobody opened yet, or null. */
    static String startedScreen() {
        // The intent is peeked, not removed, so getNextStartedActivity or Host.next can still take
        // it; an intent without a component counts as none.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    /** The next screen the app opens, as Android does it: an intent that brings the map back to the top goes to the running map. */
    static Activity waitNext() throws Exception {
        until(() -> startedScreen() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Only a single-top intent to the map, while the map is not destroyed, is redelivered to
        // it through newIntent; a covered map is then restarted and resumed.
        boolean toMap = i.getComponent().getClassName().equals(MapsActivity.class.getName());
        if (toMap && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && !maps.get().isDestroyed()) {
            // The intent is removed from the queue because it is handled here and no new activity
            // is built for it.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            maps.newIntent(i);
            if (mapsHidden) maps.restart().resume();
            mapsHidden = false;
            return maps.get();
        }
        // Any other screen covers the map, which is paused, saved and stopped once; the flag stops
        // a second pause of a map already stopped.
        if (!mapsHidden) maps.pause().saveInstanceState(new android.os.Bundle()).stop();
        mapsHidden = true;
        // Host.next opens the screen for the queued intent.
        return Host.next();
    }

    /**
     * Breadth-first search from the decor view for the first shown TextView whose text equals the
     * string; buttons match too, being TextViews. Returns null if none does.
     */
    static View viewShowing(Activity a, String text) {
        ArrayDeque<View> queue = new ArrayDeque<>(List.of(a.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View v = queue.poll();
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
            if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) queue.add(((ViewGroup) v).getChildAt(k));
        }
        return null;
    }

    static void tapText(Activity a, String text) {
        View v = viewShowing(a, text);
        if (v == null) throw new AssertionError("nothing on screen shows " + text);
        v.performClick();
    }

    /** Side menu → the item with that name. */
    static void menu(Activity screen, int item) {
        // Clicks every item whose name equals the string resource, passing null as the item view.
        android.widget.ListView menu = screen.findViewById(R.id.menuListView);
        for (int i = 0; i < menu.getCount(); i++)
            if (((SidemenuItem) menu.getItemAtPosition(i)).getName().equals(screen.getString(item))) menu.performItemClick(null, i, i);
    }

    static void tapTag(Activity a, String tag) {
        // findViewWithTag gives null when no view has the tag, so a missing tag fails with
        // NullPointerException.
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The route drawn last on the map. */
    static List<LatLng> route(MapsActivity m) {
        // When nothing is drawn the list is empty, so passes returns false.
        List<Polyline> lines = m.getMap().getPolylines();
        return lines.isEmpty() ? List.of() : lines.get(lines.size() - 1).getPoints();
    }

    static boolean passes(List<LatLng> route, double lat, double lng) {
        // A point matches within 1e-4 degrees on each axis, about 11 m of latitude.
        for (LatLng p : route) if (Math.abs(p.latitude - lat) < 1e-4 && Math.abs(p.longitude - lng) < 1e-4) return true;
        return false;
    }

    static Marker markerAt(MapsActivity m, double lat, double lng) {
        // Only visible markers within 1e-5 degrees count, and the first one found is returned.
        for (Marker k : m.getMap().getMarkers())
            if (k.isVisible() && Math.abs(k.getPosition().latitude - lat) < 1e-5 && Math.abs(k.getPosition().longitude - lng) < 1e-5) return k;
        return null;
    }

    static AlertDialog dialog() {
        // This can be a dialog already dismissed, or null before any dialog, so callers check
        // isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A horizontal fling across the view, from x1 to x2. */
    static void swipe(View v, float x1, float x2) {
        // Down, move and up at y 20 over 60 ms; from 600 to 100 is a leftward swipe, which the
        // navigation test expects to move to the next pedestrian, like the right arrow.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, 20, 0));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void driverPreviewsTheRouteMovesViasCreatesHisCarAndStarts() throws Exception {
        MapsActivity m = start(account("drv-compose@example.com", "Denis", null));
        composeAsDriver(m, "Place de la Bastille");
        assertEquals("3 Place de la Bastille, 75011 Paris, France", text(m, R.id.compose_place_autocomplete_dest));

        // Preview: the route drawn from the phone to Bastille.
        preview(m);
        // Without vias the label reads 1.7km; the tests compare the exact label text.
        until(() -> "1.7km".equals(text(m, R.id.infos_journey_dist)));

        // A via at République, where the map is centred when the pointer is tapped: the route goes by it; removed, it doesn't.
        m.findViewById(R.id.add_via).performClick();
        m.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.8663, 2.3582), 15, 0, 0)));
        // Lets the camera move finish, so the pointer takes the new centre.
        idle(100);
        m.findViewById(R.id.marker_center_rectangle).performClick();
        until(() -> passes(route(m), 48.8663, 2.3582) && "2.8km".equals(text(m, R.id.infos_journey_dist)));
        // A tap on its flag removes it; added again, the reset button removes it.
        m.getMap().clickMarker(markerAt(m, 48.8663, 2.3582));
        until(() -> !passes(route(m), 48.8663, 2.3582) && "1.7km".equals(text(m, R.id.infos_journey_dist)));
        // The camera is still centred on the via point, so the same via is added again.
        m.findViewById(R.id.add_via).performClick();
        m.findViewById(R.id.marker_center_rectangle).performClick();
        until(() -> passes(route(m), 48.8663, 2.3582) && "2.8km".equals(text(m, R.id.infos_journey_dist)));
        m.findViewById(R.id.reset_vias).performClick();
        // The route and the distance are awaited separately; the label can lag behind the redrawn
        // route.
        until(() -> !passes(route(m), 48.8663, 2.3582));
        until(() -> "1.7km".equals(text(m, R.id.infos_journey_dist)));

        // Start: no car yet, so the car screen (no skipping it), then back to the route, and off.
        m.findViewById(R.id.confirm_journey).performClick();
        Activity carScreen = waitNext();
        assertTrue(carScreen instanceof CarCreationActivity);
        // The skip button is not shown on this path.
        assertFalse(carScreen.findViewById(R.id.skip_car).isShown());
        ((TextView) carScreen.findViewById(R.id.model)).setText("Clio");
        ((TextView) carScreen.findViewById(R.id.color)).setText("Rouge");
        ((TextView) carScreen.findViewById(R.id.registration_plate)).setText("AB-123-CD");
        tapText(carScreen, carScreen.getString(R.string.screen_btn_save));
        // Saving sends a single-top intent, so waitNext returns the same map instance and no new
        // one.
        assertEquals(m, waitNext());
        // After the car is saved the map stays in DRIVER_GO_TO and needs another confirm; idle
        // gives any late state change time to appear before the check.
        idle(1500);
        assertEquals(SubmenuAdapter.State.DRIVER_GO_TO, m.arrayAdapter.getCurrentState());
        m.findViewById(R.id.confirm_journey).performClick();
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION && APIHelper.getData(m, "journey") != null);
        // With a complete car, confirming opened no further screen.
        assertNull(startedScreen());
    }

    @Test
    public void loggedOutDriverLogsInAndStartsWithTheCarHeHas() throws Exception {
        String[] driver = account("drv-login@example.com", "Louis", null);
        car(driver);
        // The account and car exist only on the server; start with null leaves the phone
        // anonymous.
        MapsActivity m = start(null);
        composeAsDriver(m, "Place de la Bastille");
        preview(m);

        // Not logged in: the login screens, told to come back to this route.
        m.findViewById(R.id.confirm_journey).performClick();
        Activity auth = waitNext();
        // The auth screen is told which map state to return to.
        assertEquals("DRIVER_GO_TO", auth.getIntent().getStringExtra("state"));
        tapText(auth, auth.getString(R.string.screen_btn_log_in));
        Activity login = waitNext();
        ((TextView) login.findViewById(R.id.email)).setText("drv-login@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.button_connect_auth).performClick();
        // Logging in brings the same map back through the single-top path.
        assertEquals(m, waitNext());
        idle(1500);
        assertEquals(SubmenuAdapter.State.DRIVER_GO_TO, m.arrayAdapter.getCurrentState());

        // His car on the server (GET /driver/cars) is complete: straight to navigation.
        m.findViewById(R.id.confirm_journey).performClick();
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION);
        assertNull(startedScreen());
        // The car fetched when confirming is stored under car and read back with parseHash.
        assertEquals("Twingo", APIHelper.parseHash(APIHelper.getData(m, "car")).getString("model"));
    }

    @Test
    public void navigationRegistersTheJourneyAndSwitchesBetweenPedestrians() throws Exception {
        String[] driver = account("drv-nav@example.com", "Nadia", null);
        car(driver);
        MapsActivity m = start(driver);
        drive(m);
        // The journey stored under journey is registered on the server with type Driver.
        assertEquals("Driver", api("GET", "/journeys/" + APIHelper.getData(m, "journey"), driver[1]).getString("type"));
        assertTrue(viewShowing(m, m.getString(R.string.popin_lbl_driver_start_journey_title)) != null);
        // The view tagged disable_popin closes the start-journey popin.
        tapTag(m, "disable_popin");
        assertNull(viewShowing(m, m.getString(R.string.popin_lbl_driver_start_journey_title)));
        until(() -> "1.7km".equals(text(m, R.id.infos_journey_dist)));

        // Alice waits at a stop point north of the road: she shows up (push), and the refreshed route goes by her.
        api("POST", "/stop_points", driver[1], "lat", "48.8592", "lng", "2.3545", "name", "Fontaine", "address", "", "comment", "");
        String[] alice = account("alice-nav@example.com", "Alice", null), bruno = account("bruno-nav@example.com", "Bruno", null);
        invite(alice, pedestrianJourney(alice, new double[]{48.8592, 2.3545}, ALICE_TO), driver);
        // The pedestrian appears with no action from this test, and the distance leaves 1.7km
        // because the route now goes by the stop.
        until(() -> "Alice Test".equals(text(m, R.id.pedestrian_details_full_name)) && !"1.7km".equals(text(m, R.id.infos_journey_dist)));
        assertTrue(passes(route(m), 48.8592, 2.3545));
        invite(bruno, pedestrianJourney(bruno, BRUNO_FROM, BRUNO_TO), driver);
        // The container holds one child per pedestrian, so 2 means both have arrived.
        until(() -> ((ViewGroup) m.findViewById(R.id.bulbs_container_driver)).getChildCount() == 2);

        // Two pedestrians: the arrows and a swipe go from one to the other.
        View details = m.findViewById(R.id.pedestrian_details);
        String first = text(m, R.id.pedestrian_details_full_name);
        m.findViewById(R.id.switch_invit_right).performClick();
        String second = text(m, R.id.pedestrian_details_full_name);
        assertFalse(first.equals(second));
        m.findViewById(R.id.switch_invit_left).performClick();
        assertEquals(first, text(m, R.id.pedestrian_details_full_name));
        // A leftward swipe moves to the second pedestrian, like the right arrow.
        swipe(details, 600, 100);
        assertEquals(second, text(m, R.id.pedestrian_details_full_name));
        swipe(details, 100, 600);
        assertEquals(first, text(m, R.id.pedestrian_details_full_name));
    }

    @Test
    public void regularDriverJourneyIsRegisteredAsRegular() throws Exception {
        String[] driver = account("drv-regular@example.com", "Régis", null);
        car(driver);
        MapsActivity m = start(driver);
        composeAsDriver(m, "Place de la Bastille");
        // Switches the composer to a regular journey.
        tapTag(m, "uiChangeToRegular");
        idle(1000);
        // Monday to Friday are proposed; today is added when it is a weekend day.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Weekend days are not in the default selection, so today's switch is tapped to include
        // today.
        if (today == Calendar.SATURDAY || today == Calendar.SUNDAY) tapTag(m, today == Calendar.SATURDAY ? "uiSwitchSaturday" : "uiSwitchSunday");
        preview(m);
        m.findViewById(R.id.confirm_journey).performClick();
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION && APIHelper.getData(m, "journey") != null);
        // The planned endpoint of the registered journey says whether it was stored as regular.
        JSONObject planned = api("GET", "/journeys/" + APIHelper.getData(m, "journey") + "/planned", driver[1]);
        assertTrue(planned.getJSONObject("regular_journey").getBoolean("is_regular"));
        assertTrue(m.findViewById(R.id.address_regular_journey_layout).isShown());
    }

    @Test
    public void driverAcceptsTwoInvitationsOnHisThreePlaceCar() throws Exception {
        String[] driver = account("drv-acc@example.com", "Denise", null);
        car(driver);
        MapsActivity m = start(driver);
        drive(m);
        tapTag(m, "disable_popin");
        String[] alice = account("alice-acc@example.com", "Alice", null), bruno = account("bruno-acc@example.com", "Bruno", null);
        int invitation = invite(alice, pedestrianJourney(alice, ALICE_FROM, ALICE_TO), driver);
        until(() -> m.findViewById(R.id.pedestrian_invitation).isShown());
        assertEquals("Alice Test", text(m, R.id.pedestrian_details_full_name));

        m.findViewById(R.id.pedestrian_invitation_accept).performClick();
        // The toast text is the app's French confirmation, compared literally.
        until(() -> "Vous avez accepté la demande".equals(ShadowToast.getTextOfLatestToast()));
        // The acceptance popin title is formatted with the pedestrian's first name.
        assertEquals(String.format(m.getString(R.string.popin_driver_accepts_title), "Alice"), text(m, R.id.popin_driver_accepts_title));
        assertFalse(m.findViewById(R.id.pedestrian_invitation).isShown());
        assertEquals("Alice Test", text(m, R.id.pedestrian_details_full_name));
        assertEquals("accepted", api("GET", "/pedestrian/invitations/" + invitation, alice[1]).getString("workflow_state"));

        // The journey carries the car's 3 places: Bruno, on the same way, is offered this driver too, and accepted.
        m.close_popin(null);
        int second = invite(bruno, pedestrianJourney(bruno, BRUNO_FROM, BRUNO_TO), driver);
        until(() -> m.findViewById(R.id.pedestrian_invitation).isShown() && "Bruno Test".equals(text(m, R.id.pedestrian_details_full_name)));
        m.findViewById(R.id.pedestrian_invitation_accept).performClick();
        // The server state is polled inside until; the checked exception is wrapped because the
        // supplier cannot throw it.
        until(() -> {
            try { return "accepted".equals(api("GET", "/pedestrian/invitations/" + second, bruno[1]).getString("workflow_state")); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void driverRefusesAnInvitation() throws Exception {
        String[] driver = account("drv-ref@example.com", "Rémi", null), alice = account("alice-ref@example.com", "Alice", null);
        car(driver);
        MapsActivity m = start(driver);
        drive(m);
        int invitation = invite(alice, pedestrianJourney(alice, ALICE_FROM, ALICE_TO), driver);
        until(() -> m.findViewById(R.id.pedestrian_invitation).isShown());

        m.findViewById(R.id.pedestrian_invitation_refuse).performClick();
        until(() -> "Vous avez refusé la demande".equals(ShadowToast.getTextOfLatestToast()));
        // Refusing hides the details, and the driver's invitation endpoint reports the refused
        // state.
        assertFalse(m.findViewById(R.id.pedestrian_details).isShown());
        assertEquals("rejected", api("GET", "/driver/invitations/" + invitation, driver[1]).getString("workflow_state"));
    }

    @Test
    public void pedestrianCancelsHisJourneyThenTheDriverHis() throws Exception {
        String[] driver = account("drv-can@example.com", "Claire", null), alice = account("alice-can@example.com", "Alice", null);
        car(driver);
        MapsActivity m = start(driver);
        drive(m);
        int aliceJourney = pedestrianJourney(alice, ALICE_FROM, ALICE_TO);
        invite(alice, aliceJourney, driver);
        until(() -> m.findViewById(R.id.pedestrian_details).isShown());

        // The pedestrian deletes the journey through the backend; the driver's app then shows a
        // dialog naming the full name.
        api("DELETE", "/journeys/" + aliceJourney, alice[1]);
        // dialog() is null until a dialog has been created, hence the null check.
        until(() -> dialog() != null && dialog().isShowing());
        assertEquals(String.format(m.getString(R.string.pedestrian_cancelling), "Alice Test"), shadowOf(dialog()).getMessage().toString());
        assertFalse(m.findViewById(R.id.pedestrian_details).isShown());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The journey id is read before cancelling, so it can be looked up on the server
        // afterwards.
        String journey = APIHelper.getData(m, "journey");
        m.findViewById(R.id.ui_cancel_journey).performClick();
        // Confirms the cancellation in the dialog that the cancel button opens.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> m.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_DEFAULT);
        // Waits a further 500 ms after the state change before the server is asked.
        idle(500);
        assertEquals("cancelled", api("GET", "/journeys/" + journey, driver[1]).getString("workflow_state"));
    }

    @Test
    public void driverOfAnLhfCommunitySeesThePedestriansRoutesAndTheirStopPoints() throws Exception {
        // The driver and the pedestrian share the ambassadeurs community code.
        String[] driver = account("drv-lhf@example.com", "Léa", "ambassadeurs"), ped = account("ped-lhf@example.com", "Paul", "ambassadeurs");
        pedestrianJourney(ped, new double[]{48.8620, 2.3440}, new double[]{48.8560, 2.3650});
        api("POST", "/stop_points", ped[1], "lat", "48.8616", "lng", "2.3447", "name", "Kiosque", "address", "", "comment", "Devant la boulangerie");
        MapsActivity m = start(driver);
        driverMode(m);
        // In driver mode, a stop point of a community pedestrian appears as a visible marker.
        until(() -> markerAt(m, 48.8616, 2.3447) != null);

        boolean drawn = false;
        // Any drawn polyline may pass the pedestrian's start, not only the last one.
        for (Polyline p : m.getMap().getPolylines()) drawn |= passes(p.getPoints(), 48.8620, 2.3440);
        assertTrue(drawn);
        Marker stop = markerAt(m, 48.8616, 2.3447);
        m.getMap().clickMarker(stop);
        assertTrue(stop.isInfoWindowShown());
        // The info window shows the stop point's name and its comment.
        View window = m.getMap().infoWindowView(stop);
        assertEquals("Kiosque", ((TextView) window.findViewById(R.id.info_stoppoint_matching_title)).getText().toString());
        assertEquals("Devant la boulangerie", ((TextView) window.findViewById(R.id.info_stoppoint_matching_comment)).getText().toString());
    }

    @Test
    public void driverDefaultShowsTheWaitingPedestriansButNoLhfOutsideTheCommunity() throws Exception {
        // This driver has no community, while the pedestrian belongs to ambassadeurs.
        String[] driver = account("drv-wait@example.com", "Wanda", null), ped = account("ped-wait@example.com", "Pierre", "ambassadeurs");
        pedestrianJourney(ped, new double[]{48.8612, 2.3425}, new double[]{48.8560, 2.3650});
        MapsActivity m = start(driver);
        driverMode(m);
        // The waiting pedestrian still appears as a marker at the journey's start.
        until(() -> markerAt(m, 48.8612, 2.3425) != null);
        // No polyline passes that start: the pedestrian's route is not drawn for a driver outside
        // the community.
        for (Polyline p : m.getMap().getPolylines()) assertFalse(passes(p.getPoints(), 48.8612, 2.3425));
    }
}
