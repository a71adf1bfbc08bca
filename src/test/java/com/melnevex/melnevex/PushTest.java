/*
 * Runs push-message scenarios end to end under Robolectric: before each test a driver and a
 * pedestrian sign up against the backend Host starts, then one of them uses MapsActivity while the
 * other acts through call() over HTTP. Every position comes from away(), an offset from BOURSE by
 * heading and distance, so the tests differ mostly by heading. until() steps the app and the
 * network through Host.later in 100 ms slices until a condition holds, which is how most pushes,
 * broadcasts and timers are awaited. driverJourney carries the driver's journey id from
 * driverJourney() or from the app into invitation() and the DELETE in the cancellation test.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;

/**
 * Push messages (GCM): the app registers through the GCM stand-in and sends its registration id to the backend
 * replacement, which queues a payload whenever its rules call for one; the stand-in delivers it as a RECEIVE
 * broadcast to GcmBroadcastReceiver, which hands it to NotifCenter. One user runs the app; the other acts over
 * HTTP. Every test meets at the Bourse in Bordeaux, each coming from its own direction, so that no test's
 * journeys match another's.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The meeting point: every journey, stop point and reported position is computed from it.
     */
    static final LatLng BOURSE = new LatLng(44.8413, -0.5694);

    /**
     * The Robolectric application, used for broadcasts, APIHelper preferences, the file list and
     * the notification manager.
     */
    Context app;
    /**
     * The JSON replies of signUp; the tests read auth_token, user_id and the nested "user" object
     * from them.
     */
    JSONObject driver, pedestrian;
    String driverToken, pedestrianToken;
    /**
     * Holds 0 until driverJourney() or the in-app driver flow sets it, and invitation() sends it
     * as driver_journey_id.
     */
    int driverJourney;

    @Before
    public void servers() throws Exception {
        // Servers start before any sign-up because signUp posts to Host.backend; each test gets
        // two fresh accounts.
        Host.startServers();
        app = RuntimeEnvironment.getApplication();
        driver = signUp("Denis");
        driverToken = driver.getString("auth_token");
        pedestrian = signUp("Paula");
        pedestrianToken = pedestrian.getString("auth_token");
    }

    @Test
    public void driversAcceptanceReachesTheWaitingPedestrianAndStartsHerNavigation() throws Exception {
        // Heading 0: the driver comes from 3.5 km north, and the pedestrian starts 2.5 km north on
        // the same line.
        driverJourney(0);
        MapsActivity map = launch(pedestrian, away(0, 2500));
        // The registration id the app saved under PROPERTY_REG_ID must be the one the backend
        // holds for her, which shows the app sent it.
        assertEquals(map.getSharedPreferences("MapsActivity", Context.MODE_PRIVATE).getString(SidemenuActivity.PROPERTY_REG_ID, null),
                Host.backend.registrationId(pedestrian.getInt("user_id")));
        int invitation = chooseAndInvite(map);

        call("PUT", "/driver/invitations/" + invitation, driverToken, "driver_response", "validate");
        // The start_navigation popin appearing is the sign that the acceptance push reached the
        // app.
        until(() -> map.findViewById(R.id.start_navigation) != null);
        // The system notification is read back from the shadow manager under NotifCenter's fixed
        // id.
        android.app.Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotifCenter.NOTIFICATION_ID);
        assertEquals("Demande acceptée", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Denis a accepté votre demande", shown.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(String.format(map.getString(R.string.popin_invit_acc_title), "Denis"),
                ((TextView) map.findViewById(R.id.popin_pedestrian_invit_acc_title)).getText().toString());

        startNavigation(map);
        // Starting navigation both switches the submenu state and closes the popin.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION, map.arrayAdapter.getCurrentState());
        assertNull(map.findViewById(R.id.popin));
    }

    @Test
    public void driversRefusalTakesTheProposalBack() throws Exception {
        driverJourney(30);
        MapsActivity map = launch(pedestrian, away(30, 2500));
        int invitation = chooseAndInvite(map);

        call("PUT", "/driver/invitations/" + invitation, driverToken, "driver_response", "reject");
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_WAITING);
        // The driver is named as first name plus last-name initial, "Denis T." for the last name
        // "Test" given by signUp.
        assertEquals(String.format(map.getString(R.string.driver_reject_invit), "Denis T."),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void driversCancellationEndsThePedestrianNavigation() throws Exception {
        driverJourney(60);
        MapsActivity map = navigating(60);
        // Keeps the driver object drawn during navigation so that its marker can be looked up
        // before and after the cancellation.
        BotDriver shown = ((ContextHandlerAddressable) map.arrayAdapter.getCurrentContextHandler()).getJourneyManagerPedestrian().mDriver;
        assertNotNull(map.mClusterRendererBotNav.getMarker(shown));

        // Cancelling the driver's whole journey is what makes the backend push to the pedestrian.
        call("DELETE", "/journeys/" + driverJourney, driverToken);
        until(() -> map.arrayAdapter.getCurrentState() != SubmenuAdapter.State.PEDESTRIAN_NAVIGATION);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());
        assertEquals(map.getString(R.string.driver_cancelling),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the driver's marker leaves the map and does not come back when the markers are drawn again
        long moment = System.currentTimeMillis() + 1500;
        // A wall-clock pause of 1.5 s during which until keeps running the app, so any redraw of
        // markers has happened before the check.
        until(() -> System.currentTimeMillis() > moment);
        assertNull(map.mClusterRendererBotNav.getMarker(shown));
    }

    @Test
    public void endOfTheRideAsksThePedestrianToRateHerDriver() throws Exception {
        driverJourney(90);
        MapsActivity map = navigating(90);

        // driverJourney(90) ends 500 m out at heading 270 (90 + 180), so this position is the end
        // of his route and the backend closes the ride.
        arrive(driverToken, away(270, 500));
        until(() -> map.findViewById(R.id.rate_subtitle) != null);
        assertEquals("Denis Test", ((TextView) map.findViewById(R.id.rate_subtitle)).getText().toString());
    }

    @Test
    public void messageReachesTheOtherUsersOpenDiscussion() throws Exception {
        driverJourney(120);
        // The invitation is accepted before her app starts, so the discussion exists when she
        // opens the chat.
        acceptedRide(120);
        MapsActivity map = launch(pedestrian, away(120, 2500));
        map.findViewById(R.id.layout_tchat).performClick();
        // The chat list first shows discussions through ChatListAdapter; tapping the single row
        // switches it to MessageListAdapter.
        until(() -> chat(map).getAdapter() instanceof ChatListAdapter && chat(map).getAdapter().getCount() == 1);
        ListView discussions = chat(map);
        discussions.performItemClick(discussions.getAdapter().getView(0, null, discussions), 0, 0);
        until(() -> chat(map).getAdapter() instanceof MessageListAdapter);

        // The driver reads the discussion id over HTTP, as the first entry of his list.
        int discussion = new JSONArray(call("GET", "/discussions", driverToken)).getJSONObject(0).getInt("id");
        call("POST", "/messages", driverToken, "discussion_id", "" + discussion, "content", "J'arrive dans 5 minutes");
        until(() -> "J'arrive dans 5 minutes".equals(firstMessage(map)));
        assertEquals(1, chat(map).getAdapter().getCount());
    }

    @Test
    public void compatibleDriverIsAnnouncedToThePedestrian() throws Exception {
        // Her journey is posted before the app starts and before the driver's, so that posting the
        // driver's journey afterwards is what triggers the match push.
        call("POST", "/pedestrian/journeys", pedestrianToken, "way_points", PolyUtil.encode(Arrays.asList(away(150, 2500), BOURSE)),
                "approximation", "60", "pedestrians_amount", "1");
        MapsActivity map = launch(pedestrian, away(150, 2500));

        driverJourney(150);
        until(() -> map.findViewById(R.id.show_proposal) != null);
        map.findViewById(R.id.show_proposal).performClick();
        // MapsHelper.mJourneyManagerOpen is a static flag set once the proposal's journey manager
        // opens.
        until(() -> MapsHelper.mJourneyManagerOpen);
        assertNull(map.findViewById(R.id.popin));
    }

    /** A match arriving while another popin is open leaves that one and the app running. */
    @Test
    public void compatibleDriverArrivingOverAnotherPopinLeavesItOpen() throws Exception {
        // No journeys are posted here; the match comes from a broadcast built by receive().
        MapsActivity map = launch(pedestrian, away(330, 2500));
        ActivityHelper.display_popin(map, R.layout.popin_no_journey_found, null);
        receive("driver_match", "{\"id\":11}");
        Host.later(500);
        // The match is stored under its id and type, yet show_proposal is not displayed and the
        // earlier popin's retry button stays visible.
        assertEquals(Arrays.asList("11_PN_driver_match"), stored());
        assertNull(map.findViewById(R.id.show_proposal));
        assertTrue(map.findViewById(R.id.retry_popin).isShown());
    }

    @Test
    public void invitationReachesTheDriverInNavigation() throws Exception {
        // The driver needs a car on the backend before the app can run in driver mode.
        call("POST", "/driver/cars", driverToken, "model", "Clio", "color", "Bleue", "registration_plate", "AB-123-CD", "passenger_places", "3");
        // Saved before launch so the activity starts in driver mode.
        APIHelper.saveData(app, "current_mode", "Driver");
        MapsActivity map = launch(driver, away(180, 3500));
        goToBourse(map);
        clickShown(map, R.id.preview_journey);
        // Waits for the route too, so that confirming sends a journey with a polyline.
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_GO_TO
                && User.getInstance().getJourney() != null && User.getInstance().getJourney().getPolyline() != null);
        clickShown(map, R.id.confirm_journey);
        // An id above 0 means the backend created the journey.
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION
                && ((ContextHandlerAddressable) map.arrayAdapter.getCurrentContextHandler()).mJourneyManager.id > 0);
        // Recorded so that invitation() targets the journey the app created.
        driverJourney = ((ContextHandlerAddressable) map.arrayAdapter.getCurrentContextHandler()).mJourneyManager.id;

        stopPoints(180);
        invitation(180);
        // Waits until the pedestrian's full name appears among the texts on the driver's screen.
        until(() -> Host.texts(map).contains("Paula Test"));
        assertTrue(Host.texts(map).contains(map.getString(R.string.map_lbl_pedestrian_invitation)));
    }

    @Test
    public void endOfRideNotificationShowsInTheDriversBanner() throws Exception {
        driverJourney(210);
        // The ride is invited and accepted over HTTP before the driver's app starts.
        int invitation = invitation(210);
        call("PUT", "/driver/invitations/" + invitation, driverToken, "driver_response", "validate");
        MapsActivity map = launch(driver, away(210, 3500));

        // driverJourney(210) ends 500 m out at heading 30 (210 + 180 - 360), the end of his route.
        arrive(driverToken, away(30, 500));
        until(() -> map.findViewById(R.id.notif_zone).getVisibility() == View.VISIBLE);
        assertEquals("Trajet terminé avec Paula : +1 crédit", ((TextView) map.findViewById(R.id.notif_text)).getText().toString());
    }

    @Test
    public void notificationsDrawerListsTheStoredNotifications() throws Exception {
        // Three notifications are saved in preferences before launch, in the JSON form the app
        // reads.
        APIHelper.saveData(app, "notifications", "[{\"id\":1,\"content\":\"Bienvenue\"},{\"id\":2,\"content\":\"Trajet terminé avec Paula : +1 crédit\"},"
                + "{\"id\":3,\"content\":\"Nouveau point d'arrêt\"}]");
        MapsActivity map = launch(pedestrian, away(240, 2500));
        assertEquals("Bienvenue", ((TextView) map.findViewById(R.id.notif_text)).getText().toString());

        // the banner took the first one; the drawer lists the others, each with its own text
        tap(map, map.getString(R.string.map_lbl_notifications));
        ListView list = (ListView) map.findViewById(R.id.notifications_list);
        assertEquals(View.VISIBLE, map.findViewById(R.id.notifications_drawer).getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString());
        assertEquals(Arrays.asList("Trajet terminé avec Paula : +1 crédit", "Nouveau point d'arrêt"), rows);
    }

    @Test
    public void unknownTypesAreDroppedAndAPendingDriverMatchIsNotRepeated() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A type the receiver does not know creates neither a system notification nor a stored
        // file.
        receive("unknown_type", "{\"id\":7}");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, stored().size());

        receive("driver_match", "{\"id\":8}");
        // A second driver_match while "8_PN_driver_match" is stored adds nothing.
        receive("driver_match", "{\"id\":9}");
        assertEquals(Arrays.asList("8_PN_driver_match"), stored());
    }

    // ------------------------------------------------------------------ the app's side

    /** The user signed in on the app (as the sign-in screens store it), at the given position, on the map screen. */
    MapsActivity launch(JSONObject user, LatLng position) throws Exception {
        // Saves the same keys the sign-in screens would save; last_certified_position is
        // "lat,lng".
        APIHelper.saveData(app, "auth_token", user.getString("auth_token"));
        APIHelper.saveData(app, "user_id", user.getString("user_id"));
        APIHelper.saveData(app, "profile", user.getJSONObject("user").toString());
        APIHelper.saveData(app, "last_certified_position", position.latitude + "," + position.longitude);
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Waits for the map and for the backend to hold this user's registration id, i.e. the app
        // has registered and sent it.
        until(() -> map.getMap() != null && Host.backend.registrationId(user.optInt("user_id")) != null);
        // Dismisses the view labelled OK shown after launch; tap fails the test if none is shown.
        tap(map, map.getString(R.string.ok));
        return map;
    }

    /** Pans the map to the Bourse and taps GO: the journey composer opens with the Bourse as destination. */
    static void goToBourse(MapsActivity map) {
        // until then waits for the camera target to equal BOURSE exactly before the centre marker
        // is tapped.
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(BOURSE).zoom(14f).build()));
        until(() -> map.getMap().getCameraPosition().target.equals(BOURSE));
        // Tapping the centre marker takes the camera target as destination; mEndAddress is set
        // once the address has been resolved.
        map.findViewById(R.id.marker_center_rectangle).performClick();
        until(() -> ((ContextHandlerAddressable) map.arrayAdapter.getCurrentContextHandler()).mJourneyManager.mEndAddress != null);
    }

    /** The pedestrian asks for a journey to the Bourse, gets the driver's proposal and invites him: the invitation id. */
    static int chooseAndInvite(MapsActivity map) {
        goToBourse(map);
        // Goes through clickShown because several layouts on this screen reuse confirm_journey.
        clickShown(map, R.id.confirm_journey);
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY);
        map.findViewById(R.id.icon_choose_send_invitation).performClick();
        // The app saves the invitation id in preferences as pending_invite; an empty value counts
        // as not yet saved.
        until(() -> APIHelper.getData(map, "pending_invite") != null && !APIHelper.getData(map, "pending_invite").isEmpty());
        return Integer.parseInt(APIHelper.getData(map, "pending_invite"));
    }

    /** The pedestrian, invited and accepted, in navigation. */
    MapsActivity navigating(double heading) throws Exception {
        MapsActivity map = launch(pedestrian, away(heading, 2500));
        // The driver validates the invitation over HTTP, and the acceptance push brings up
        // start_navigation.
        call("PUT", "/driver/invitations/" + chooseAndInvite(map), driverToken, "driver_response", "validate");
        until(() -> map.findViewById(R.id.start_navigation) != null);
        startNavigation(map);
        return map;
    }

    /** Taps "start the navigation" in the accepted invitation's popin. */
    static void startNavigation(MapsActivity map) {
        map.findViewById(R.id.start_navigation).performClick();
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_NAVIGATION);
        // the ride goes on a moment: the app places the driver's marker a second after the start (on a timer of its own)
        long moment = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > moment);
    }

    static ListView chat(Activity activity) {
        // The same chat_list view holds discussions or messages, depending on its adapter.
        return (ListView) activity.findViewById(R.id.chat_list);
    }

    static String firstMessage(Activity activity) {
        // Builds the row for position 0 from the adapter rather than reading a laid-out child.
        View row = chat(activity).getAdapter().getView(0, null, chat(activity));
        return ((TextView) row.findViewById(R.id.tchat_msg)).getText().toString();
    }

    /** What the receiver does with a GCM message of the type. */
    void receive(String type, String custom) {
        // The intent has the shape GCM delivers: the RECEIVE action limited to this package,
        // collapse_key as the type and custom as a JSON string with the id.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("collapse_key", type).putExtra("custom", custom).putExtra("title", "Titre").putExtra("message_text", "Texte");
        // Sent with the C2D_MESSAGE permission so that a receiver declared for that permission
        // gets it.
        app.sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
        // Gives the receiver and NotifCenter 100 ms to run before the caller checks.
        Host.later(100);
    }

    /** The notifications NotifCenter stored. */
    List<String> stored() {
        List<String> files = new ArrayList<>();
        // Keeps names of the form digits, "_PN_", type, e.g. "8_PN_driver_match", and drops their
        // "_extra" companions; order follows fileList().
        for (String f : app.fileList()) if (f.matches("[0-9]+_PN_.*") && !f.endsWith("_extra")) files.add(f);
        return files;
    }

    /** Runs the app, its clock and the network, until the condition holds (at most 20 s). */
    static void until(BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time; the condition is checked before each step, so
        // one already true returns at once without advancing anything.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Host.later(100);
        }
    }

    /** Taps the shown view that reads the text. */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText can also return views whose text only contains the given text, so the
        // loop demands exact equality and a shown view; it casts each match to TextView.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown() && ((TextView) v).getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("nothing shown reads " + text);
    }

    /** Taps the shown one of the views with the id (the screen holds several layouts that reuse ids). */
    static void clickShown(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), id, found);
        // Clicks the first shown match in depth-first order.
        for (View v : found) if (v.isShown()) { v.performClick(); return; }
        throw new AssertionError("no shown view with id " + activity.getResources().getResourceEntryName(id));
    }

    static void find(View v, int id, List<View> out) {
        // Pre-order walk: a view is added before its children.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    // ------------------------------------------------------------------ the other user, over HTTP

    /** A point at that distance from the Bourse, in that direction. */
    static LatLng away(double heading, double metres) {
        // The heading is in degrees clockwise from north: away(0, 2500) is 2.5 km north of the
        // Bourse, and heading + 180 is the opposite side.
        return SphericalUtil.computeOffset(BOURSE, metres, heading);
    }

    /** Stop points on the way from that direction: one 2.4 km out, one 100 m before the Bourse. */
    void stopPoints(double heading) throws Exception {
        // Both points lie on the driver's line between his start at 3.5 km and the Bourse; each
        // point is computed twice, once for lat and once for lng.
        for (double metres : new double[]{2400, 100})
            call("POST", "/stop_points", driverToken, "lat", "" + away(heading, metres).latitude, "lng", "" + away(heading, metres).longitude, "name", "Arrêt");
    }

    /** The driver's journey, now, from 3.5 km out in that direction to 500 m past the Bourse, with stop points on the way. */
    void driverJourney(double heading) throws Exception {
        // Stop points are posted before the journey that passes them.
        stopPoints(heading);
        // The route runs 4 km in a straight line through the Bourse; the pedestrian's start at 2.5
        // km on the same heading lies on it.
        driverJourney = new JSONObject(call("POST", "/driver/journeys", driverToken, "way_points",
                PolyUtil.encode(Arrays.asList(away(heading, 3500), away(heading + 180, 500))), "approximation", "15", "available_seats", "3")).getInt("id");
    }

    /** The pedestrian's journey from 2.5 km out to the Bourse and her invitation to the driver's journey: the invitation id. */
    int invitation(double heading) throws Exception {
        int journey = new JSONObject(call("POST", "/pedestrian/journeys", pedestrianToken, "way_points",
                PolyUtil.encode(Arrays.asList(away(heading, 2500), BOURSE)), "approximation", "60", "pedestrians_amount", "1")).getInt("id");
        // The journey GET returns proposals; the first one's stop and drop points are used, which
        // relies on the driver's journey from the same heading being first.
        JSONObject proposal = new JSONArray(call("GET", "/pedestrian/journeys/" + journey, pedestrianToken)).getJSONObject(0).getJSONObject("journey");
        return new JSONObject(call("POST", "/pedestrian/invitations", pedestrianToken, "pedestrian_journey_id", "" + journey,
                "driver_journey_id", "" + driverJourney, "stop_point_id", "" + proposal.getJSONObject("stop_point").getInt("id"),
                "drop_point_id", "" + proposal.getJSONObject("drop_point").getInt("id"), "seats_required", "1")).getInt("id");
    }

    /** The pedestrian's invitation, accepted by the driver. */
    void acceptedRide(double heading) throws Exception {
        call("PUT", "/driver/invitations/" + invitation(heading), driverToken, "driver_response", "validate");
    }

    /** A position the user's phone sends (POST /synchronizations/). */
    static void arrive(String token, LatLng at) throws Exception {
        // Sends one POSITION sync action, as the phone's periodic synchronisation would.
        call("POST", "/synchronizations", token, "list_sync_actions",
                new JSONArray().put(new JSONObject().put("type_data_sync", "POSITION").put("lat", at.latitude).put("lng", at.longitude)).toString());
    }

    static JSONObject signUp(String firstName) throws Exception {
        // nanoTime keeps each email new across tests; every account gets the last name "Test",
        // hence "Denis Test" and "Paula Test".
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.org";
        return new JSONObject(call("POST", "/users", null, "email", email, "password", "secret12", "first_name", firstName, "last_name", "Test"));
    }

    /**
     * form holds name/value pairs in turn, and only the values are URL-encoded, e.g. ("content",
     * "J'arrive") gives "content=J%27arrive"; an odd count would index past the end.
     */
    static String call(String method, String path, String token, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The backend reads the token from an auth_token cookie; sign-up passes null and sends
        // none.
        if (token != null) c.setRequestProperty("Cookie", "auth_token=" + token);
        if (form.length > 0) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < form.length; i += 2)
                b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(b.toString().getBytes("UTF-8")); }
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream so the failure message can
        // include the backend's body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n; (n = in.read()) != -1; ) body.write(n);
        if (status >= 400) throw new AssertionError(method + " " + path + ": " + status + " " + body.toString("UTF-8"));
        return body.toString("UTF-8");
    }
}
