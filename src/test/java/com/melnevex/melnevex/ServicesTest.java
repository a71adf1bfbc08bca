/*
 * Robolectric tests that drive the sync and location services, and the receivers and alarms that
 * start them, against the servers Host starts before each test; the static helpers here are also
 * imported by other test classes. A test first builds its state: signedIn creates, validates and
 * logs in an account and writes its session to app storage, and queuePositions fills the stored
 * sync queue. It then starts a service, either as the app launches it (read back through started)
 * or directly through a Robolectric controller. Time is moved with Host.later and conditions are
 * polled with Host.waitFor. Results are read from stored data, the backend, recorded broadcasts,
 * started-service intents and scheduled alarms.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.melnevex.melnevex.location.Position;
import com.melnevex.melnevex.services.LocationService;
import com.melnevex.melnevex.services.SyncService;
import com.melnevex.melnevex.sync.CollectionSyncServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import stubs.Host;

/** The sync and location services and the receivers that start them; shared helpers for AmbassadorTest and OverlaysTest. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void servers() throws Exception {
        Host.startServers();
        // Each test starts with the app in its no-screen state; the idle-stop checks rely on it,
        // and a test that needs a shown screen calls activityResumed itself.
        MstopApplication.activityPaused();
    }

    /** Calls the backend replacement; form = name, value, name, value... */
    static JSONObject api(String method, String path, String token, String... form) throws Exception {
        return Host.api(method, path, token, form);
    }

    /** A validated account (in the community of the code, if any), stored as the app's login; returns the login answer. */
    static JSONObject signedIn(String email, String communityCode) throws Exception {
        // Every account gets the fixed password "secret1" that the session request below reuses; a
        // null community code is sent as an empty string.
        JSONObject made = api("POST", "/users", null, "email", email, "password", "secret1", "first_name", "Alex", "last_name", "Test",
                "community_code", communityCode == null ? "" : communityCode);
        int id = made.getInt("user_id");
        // Validation reads the code the backend recorded for this user at /_sms/{id} and posts it
        // back, so no real SMS is needed.
        api("POST", "/users/" + id + "/validate", null, "token", api("GET", "/_sms/" + id, null).getString("token"));
        JSONObject login = api("POST", "/sessions", null, "email", email, "password", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        // The token, id, whole login answer and email are stored under the keys the app reads its
        // session from, so later screens and services act as this user without a login screen.
        APIHelper.saveData(app, "auth_token", login.getString("auth_token"));
        APIHelper.saveData(app, "user_id", login.getString("id"));
        APIHelper.saveData(app, "profile", login.toString());
        APIHelper.saveData(app, "email", email);
        return login;
    }

    /** Opens the app from its start screen as the stored user and returns the map screen. */
    static MapsActivity openApp() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The cast assumes a stored user, since the splash is expected to lead to the map within
        // the 8000 ms Host.follow is given.
        MapsActivity map = (MapsActivity) Host.follow(8000);
        Host.later(600);
        Host.waitFor(() -> map.getMap() != null);
        // The popin that covers the map on opening is closed, with no view, so tests start on a
        // bare map.
        map.close_popin(null);
        return map;
    }

    /** The services the app started since the last call, as the system would create and start them. */
    static <T extends android.app.Service> T started(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        // Intents are consumed in start order until one names the class; any other service starts
        // before it are dropped, and when none matches the list is left empty and null is
        // returned.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return Robolectric.buildService(service, i).create().startCommand(0, 1).get();
        return null;
    }

    static void idle() {
        // Runs the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONArray queue() {
        // The sync queue is the JSON array stored under "sync_server"; its length is the number of
        // entries not yet accepted by the server.
        return APIHelper.parseArray(APIHelper.getData(RuntimeEnvironment.getApplication(), "sync_server"));
    }

    static void queuePositions(int count) {
        CollectionSyncServer queue = new CollectionSyncServer(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= count; i++) {
            Position p = new Position();
            // Entry i gets latitude 48.80 + i/1000, so with 30 entries the 25th is at 48.825 and
            // the last at 48.830; the sync test uses these values to tell which entry the server
            // saw last.
            p.position = new LatLng(48.80 + i / 1000.0, 2.30);
            p.created_at = Calendar.getInstance();
            // Entry i is dated i - count seconds from now, so the entries run oldest to newest and
            // the last is dated now.
            p.created_at.add(Calendar.SECOND, i - count);
            p.accuracy = 5;
            queue.add(p);
        }
        // One save after all adds writes the whole queue to storage at once.
        queue.save();
    }

    static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the location
        // reads as current on both clocks.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static int newLocBroadcasts() {
        int n = 0;
        // Counts every broadcast sent since the test began, not only new ones, so tests compare
        // the count before and after a step.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (MapsActivity.INTENT_LOC_RECEIVER.equals(i.getAction())) n++;
        return n;
    }

    /** Takes the next alarm: the service it starts and its delay from now, or null. */
    static String nextAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Takes the alarm out of the shadow's list, so each call sees the next one and a second
        // call after a single alarm returns null.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        if (alarm == null) return null;
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        // The delay is the trigger time minus elapsed realtime, which assumes the alarm is set on
        // the elapsed-realtime clock; the class name is relative to the package, as in
        // ".services.LocationService in 5000 ms".
        return target.getComponent().getShortClassName() + " in " + (alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()) + " ms";
    }

    // ---------------------------------------------------------------- sync service

    @Test
    public void syncServiceSendsTheQueueEvery15sInBatchesOf25ThenStopsWhenIdle() throws Exception {
        JSONObject me = signedIn("sync-batch@example.com", null);
        String position = "/users/" + me.getInt("id") + "/position";
        // Thirty entries, latitudes 48.801 to 48.830.
        queuePositions(30);

        MapsHelper.launchSyncService(RuntimeEnvironment.getApplication());
        SyncService sync = started(SyncService.class);
        Host.later(14900);
        // At 14.9 s the first 15-second turn has not come, so nothing has left the queue.
        assertEquals(30, queue().length());

        Host.later(100);
        Host.waitFor(() -> queue().length() == 5 && !sync.requestingSync);
        // At 15 s one batch of 25 goes: 30 - 25 = 5 remain, and the server's last position is
        // entry 25 at 48.825, so batches take the oldest entries first.
        assertEquals(48.825, api("GET", position, me.getString("auth_token")).getDouble("lat"), 1e-9);

        Host.later(15000);
        Host.waitFor(() -> queue().length() == 0 && !sync.requestingSync);
        // The next turn sends the 5 left, ending on entry 30 at 48.830.
        assertEquals(48.830, api("GET", position, me.getString("auth_token")).getDouble("lat"), 1e-9);

        // Nothing left and no screen shown: the service stops itself, and a self-stop asks no restart.
        assertFalse(shadowOf(sync).isStoppedBySelf());
        // The third turn finds an empty queue and no shown screen.
        Host.later(15000);
        assertTrue(shadowOf(sync).isStoppedBySelf());
        // The shadow only records the self-stop, so the destroy the system would run is called by
        // hand; with no restart alarm afterwards, a self-stop schedules nothing.
        sync.onDestroy();
        assertNull(nextAlarm());
    }

    @Test
    public void aRefusedSyncKeepsItsEntriesForTheNextTurn() throws Exception {
        signedIn("sync-refused@example.com", null);
        queuePositions(2);
        CollectionSyncServer queue = new CollectionSyncServer(RuntimeEnvironment.getApplication());
        // Two positions plus one ambassador journey start make the three entries that one batch
        // carries.
        queue.add(new com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistoryStart());
        queue.save();

        SyncService sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1).get();
        Host.later(15000);
        // At 15 s the turn's request is in flight; the next line waits for its answer.
        assertTrue(sync.requestingSync);
        Host.waitFor(() -> !sync.requestingSync);
        // Not an ambassador: the server refuses the batch (422) and all three stay queued.
        assertEquals(3, queue().length());
        // Entries are still queued, so the service keeps running rather than stopping itself.
        assertFalse(shadowOf(sync).isStoppedBySelf());
    }

    // ---------------------------------------------------------------- location service

    @Test
    public void locationFixesAreSavedQueuedSyncedAndMoveTheUserOnTheMap() throws Exception {
        signedIn("loc-job@example.com", null);
        MapsActivity map = openApp();
        LocationService service = started(LocationService.class);
        while (shadowOf(map.getApplication()).getNextStartedService() != null) ;
        // Locations can only be simulated once the service has registered its GPS request.
        Host.waitFor(() -> !shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(locations()).simulateLocation(fix(48.8700, 2.3600, 10));
        Host.later(2000);

        // The last accepted location is stored as "lat,lng" text.
        assertEquals("48.87,2.36", APIHelper.getData(map, "last_certified_position"));
        JSONObject queued = queue().getJSONObject(0);
        assertEquals("POSITION", queued.getString("type_data_sync"));
        assertEquals(48.87, queued.getDouble("lat"), 1e-9);
        // An accepted location also starts the sync service to send the queued position.
        assertEquals(SyncService.class.getName(), shadowOf(map.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, newLocBroadcasts());
        // The broadcast reaches the map, whose user marker moves to the new point.
        assertEquals(new LatLng(48.87, 2.36), map.mMarkerCurrentUserPosition.getPosition());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void locationIntervalsFollowTheModeAndTinyMovesAreNotBroadcast() throws Exception {
        signedIn("loc-rules@example.com", null);
        Context app = RuntimeEnvironment.getApplication();

        // In the background: FAST asks every 15 s, SLOW every 5 min and after 50 m.
        APIHelper.saveData(app, "location_service", "{\"moving\":true,\"current_mode\":\"FAST\",\"time_last\":0,\"last_loc\":\"\"}");
        ServiceController<LocationService> fast = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        // The first GPS request is the FAST service's; the SLOW read below also takes index 0,
        // which relies on destroying the FAST service removing its request.
        LocationRequest request = shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(15000, request.getIntervalMillis());
        fast.destroy();

        APIHelper.saveData(app, "location_service", "{\"moving\":false,\"current_mode\":\"SLOW\",\"time_last\":0,\"last_loc\":\"\"}");
        ServiceController<LocationService> slow = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        request = shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(300000, request.getIntervalMillis());
        assertEquals(50f, request.getMinUpdateDistanceMeters(), 0f);

        // With a screen shown: every 5 s, and a fix moved by 0.5 m or less is not broadcast.
        MstopApplication.activityResumed();
        // With a screen shown, this call replaces the request with a 5-second one.
        LocationService.setPingFastest();
        request = shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(5000, request.getIntervalMillis());
        Location start = fix(48.85, 2.35, 10);
        shadowOf(locations()).simulateLocation(start);
        Host.later(5000);
        // The broadcast count after the first location is the baseline for the next steps.
        int broadcasts = newLocBroadcasts();
        Location near = fix(48.85, 2.35, 10);
        // One degree of latitude is about 111195 m, so 0.4/111195 degrees moves the point about
        // 0.4 m north, under the 0.5 m limit.
        near.setLatitude(48.85 + 0.4 / 111195.0);
        shadowOf(locations()).simulateLocation(near);
        Host.later(5000);
        // The small move is still stored as the last certified position; it is only the broadcast
        // that is skipped.
        assertEquals(near.getLatitude() + ",2.35", APIHelper.getData(app, "last_certified_position"));
        assertEquals(broadcasts, newLocBroadcasts());
        // 1.5 m from the start and about 1.1 m from the stored near point, so over the limit and
        // broadcast once.
        Location further = fix(48.85 + 1.5 / 111195.0, 2.35, 10);
        shadowOf(locations()).simulateLocation(further);
        Host.later(5000);
        assertEquals(broadcasts + 1, newLocBroadcasts());

        // A fix of 1 km accuracy or worse is not taken.
        shadowOf(locations()).simulateLocation(fix(48.90, 2.40, 1000));
        Host.later(5000);
        // The 1000 m accuracy location is dropped: the stored position is still the last good one.
        assertEquals(further.getLatitude() + ",2.35", APIHelper.getData(app, "last_certified_position"));
    }

    @Test
    public void servicesStopWhenIdleAndAskTheirRestartWhileAUserIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // Nobody stored and no screen shown: the location service stops at its connection.
        ServiceController<LocationService> idle = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();
        // Nobody is stored, so the stop asks for no restart.
        assertNull(nextAlarm());

        signedIn("restart@example.com", null);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();
        // With a user stored, destroying the service schedules its restart 5 s later.
        assertEquals(".services.LocationService in 5000 ms", nextAlarm());

        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // Removing the app's task asks for a restart the same way.
        sync.get().onTaskRemoved(null);
        assertEquals(".services.SyncService in 5000 ms", nextAlarm());
        sync.destroy();
        // nextAlarm took the first alarm out, so this one is a second alarm scheduled by the
        // destroy.
        assertEquals(".services.SyncService in 5000 ms", nextAlarm());
    }

    // ---------------------------------------------------------------- receivers

    @Test
    public void bootAndUpdateStartTheServicesWhichSendForTheStoredUser() throws Exception {
        JSONObject me = signedIn("boot@example.com", null);
        Application app = RuntimeEnvironment.getApplication();
        // A single queued position, at latitude 48.801.
        queuePositions(1);
        User.logout(); // a new process: nobody is logged in memory, only the stored session remains

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Boot starts the sync service first, then the location service.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        // An app update starts the same two; started creates the sync service for real so it can
        // send.
        assertTrue(started(SyncService.class) != null);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Host.later(15000);
        Host.waitFor(() -> queue().length() == 0);
        // The queued position reaches the server under the stored session even though no user is
        // held in memory.
        assertEquals(48.801, api("GET", "/users/" + me.getInt("id") + "/position", me.getString("auth_token")).getDouble("lat"), 1e-9);
    }

    @Test
    public void startNowAlarmPostsTheNotificationThatOpensTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 5);
        app.sendBroadcast(new Intent("com.melnevex.melnevex.notifyStartNavNow")
                .putExtra("notif_start_time", FormatHelper.formatCalToString(start)));
        idle();

        // The notification is posted under id 1.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Départ imminent", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Départ à 08:05", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Votre trajet commence à 08:05. Préparez-vous !", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        shown.contentIntent.send();
        Activity opened = Host.next();
        assertTrue(opened instanceof MapsActivity);
        // Tapping it opens the map with the notifyStartNavNow flag set in its intent.
        assertTrue(opened.getIntent().getBooleanExtra("notifyStartNavNow", false));
    }
}
