/*
 * Tests for the guided overlays (ShowcaseView) and one-shot popins, the forced-update blocker and
 * spoken guidance. How many times an overlay has been shown is kept in the default shared
 * preferences, so shown() presets that count to stand for earlier sessions. overlays() then counts
 * the visible ShowcaseViews in the window after each step. mapAtHome fixes the phone at HOME
 * before ServicesTest signs in and opens the app. driverJourney registers a driving route fetched
 * from the directions endpoint, so a match or near-me result exists before the screen opens.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import stubs.Host;

/** The guided overlays (ShowcaseView) and one-shot popins; voice guidance. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    /** Near the Bastille, where the geocoding replacement knows addresses. */
    static final double[] HOME = {48.8566, 2.3522};

    /**
     * Runs before each test, ahead of any sign-in, journey or preset made by the test.
     */
    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    /** The map screen of a signed-in user standing at HOME. */
    static MapsActivity mapAtHome(String email) throws Exception {
        // The fix is set before openApp, so the screen finds it as the last known GPS position
        // from its start.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(HOME[0]);
        here.setLongitude(HOME[1]);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ServicesTest.signedIn(email, null);
        return ServicesTest.openApp();
    }

    /** The overlays shown on the screen. */
    static int overlays(Activity screen) {
        return overlays(screen.getWindow().getDecorView());
    }

    private static int overlays(View view) {
        // A ShowcaseView counts 1 only when its own visibility is VISIBLE, and its children are
        // not searched. Any other ViewGroup sums its children, and plain views count 0.
        if (view instanceof ShowcaseView) return view.getVisibility() == View.VISIBLE ? 1 : 0;
        int n = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += overlays(((ViewGroup) view).getChildAt(i));
        return n;
    }

    static void shown(String overlay, int count) {
        // commit writes synchronously, so the count is stored before the app is opened or the next
        // step reads it. For example, shown("TCHAT_AFTER_MATCHING", 2) stands for two earlier
        // showings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(overlay, count).commit();
    }

    static JSONObject driverJourney(String email, String from, String to) throws Exception {
        // The driver account must already exist with password "secret1". Each caller signs it in
        // with ServicesTest.signedIn just before.
        JSONObject driver = ServicesTest.api("POST", "/sessions", null, "email", email, "password", "secret1");
        // from and to are "lat,lng" strings put into the query unencoded.
        URL url = new URL(Host.google.baseUrl() + "/maps/api/directions/json?origin=" + from + "&destination=" + to + "&mode=driving");
        // The first route's overview polyline becomes the journey's way_points. Departure is now,
        // with a 15-minute approximation and no deviations.
        JSONObject route = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("routes").getJSONObject(0);
        return ServicesTest.api("POST", "/driver/journeys", driver.getString("auth_token"), "way_points", route.getJSONObject("overview_polyline").getString("points"),
                "deviations", "[]", "approximation", "15", "departure_time", FormatHelper.formatCalToString(Calendar.getInstance()));
    }

    @Test
    public void nearMeRefreshShowsItsOverlayAndTipOnlyTheFirstTime() throws Exception {
        ServicesTest.signedIn("near-driver@example.com", null);
        driverJourney("near-driver@example.com", "48.8568,2.3440", "48.8526,2.3722");
        MapsActivity map = mapAtHome("near-me@example.com");

        // First refresh: the overlay on the refresh button and, drivers being near, the tip.
        map.findViewById(R.id.button_refresh_nearme).performClick();
        // A popin after the first refresh is the near-me tip, shown because the driver's route
        // passes near HOME.
        Host.waitFor(() -> map.findViewById(R.id.popin) != null);
        assertEquals(1, overlays(map));
        // Only the popin is closed; the overlay counted just before stays up and is counted again
        // below.
        map.close_popin(null);

        // Second refresh: neither again.

        map.findViewById(R.id.button_refresh_nearme).performClick();
        // Runs the app for a second first, so the wait on the loading view checks after the second
        // request has had time to start.
        Host.later(1000);
        Host.waitFor(() -> map.findViewById(R.id.loading_nearme).getVisibility() != View.VISIBLE);
        // Still exactly one overlay: the second refresh adds none of its own.
        assertEquals(1, overlays(map));
        assertNull(map.findViewById(R.id.popin));
    }

    @Test
    public void tchatOverlayShowsWithAMatchNoMoreThanThreeTimes() throws Exception {
        ServicesTest.signedIn("tchat-driver@example.com", null);
        driverJourney("tchat-driver@example.com", "48.8568,2.3440", "48.8526,2.3722");
        JSONObject me = ServicesTest.signedIn("tchat@example.com", null);
        // A walking route from HOME towards the east, along the driver's way, registered as a
        // pedestrian journey so the backend can match the two.
        URL url = new URL(Host.google.baseUrl() + "/maps/api/directions/json?origin=48.8566,2.3522&destination=48.8532,2.3692&mode=walking");
        JSONObject route = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("routes").getJSONObject(0);
        ServicesTest.api("POST", "/pedestrian/journeys", me.getString("auth_token"), "way_points", route.getJSONObject("overview_polyline").getString("points"),
                "pedestrians_amount", "1", "approximation", "60", "departure_time", FormatHelper.formatCalToString(Calendar.getInstance()));
        // With two earlier showings preset, the overlay at this start is its third and last.
        shown("TCHAT_AFTER_MATCHING", 2); // shown twice in earlier sessions

        // At start, the app opens the journeys list for the match, with the overlay on the chat button.
        MapsActivity map = ServicesTest.openApp();
        Host.waitFor(() -> overlays(map) == 1);
        // The overlay's own button dismisses it.
        map.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        Host.later(1000);
        assertEquals(0, overlays(map));

        // Opened again from the menu: the list shows the match, but the overlay has had its three times.
        map.onBackPressed();
        ListView menu = map.findViewById(R.id.menuListView);
        // Scans every side-menu item and clicks the one whose name is the journeys label.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (map.getString(R.string.journeys).equals(((SidemenuItem) menu.getAdapter().getItem(i)).getName()))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        // Waits for the journeys list to open and show its matching title before counting
        // overlays.
        Host.waitFor(() -> MapsHelper.mJourneyManagerOpen && Host.texts(map).contains(map.getString(R.string.journey_manager_title_matching)));
        Host.later(1000);
        assertEquals(0, overlays(map));
    }

    @Test
    public void welcomePopinShowsOnTheFirstMapOnly() throws Exception {
        ServicesTest.signedIn("welcome@example.com", null);
        // Each start goes through the splash screen, whose next screen Host.follow returns within
        // 8 s.
        org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        MapsActivity first = (MapsActivity) Host.follow(8000);
        assertTrue(Host.texts(first).contains(first.getString(R.string.popin_lbl_touch_to_mark_text)));
        org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
        MapsActivity second = (MapsActivity) Host.follow(8000);
        // On the second start no popin is open.
        assertNull(second.findViewById(R.id.popin));
    }

    /** The forced update blocks the first start too, where the welcome popin is open when the answer comes. */
    @Test
    public void forcedUpdateBlocksTheFirstStartOverTheWelcomePopin() throws Exception {
        ServicesTest.signedIn("outdated@example.com", null);
        // The finally block restores the version pair whatever the asserts do.
        Host.backend.setVersions(45, 43);
        try {
            org.robolectric.Robolectric.buildActivity(SplashActivity.class).setup();
            MapsActivity map = (MapsActivity) Host.follow(8000);
            Host.waitFor(() -> map.findViewById(R.id.update_app_content) != null);
            // The update screen shows its blocking text and hides its "later" button.
            assertEquals(map.getString(R.string.update_app_content_blocker), ((TextView) map.findViewById(R.id.update_app_content)).getText().toString());
            assertFalse(map.findViewById(R.id.update_app_btn_later).isShown());
            // The welcome popin's text is not shown at the same time.
            assertFalse(Host.texts(map).contains(map.getString(R.string.popin_lbl_touch_to_mark_text)));
        } finally {
            Host.backend.setVersions(41, 0);
        }
    }

    @Test
    public void journeyPlannedOverlayFollowsAConfirmNoMoreThanTwice() throws Exception {
        MapsActivity map = mapAtHome("planned@example.com");
        // With one earlier showing preset, the first confirm below shows the overlay for the last
        // time.
        shown("MENU_JOURNEY_PLANNED", 1); // shown once in an earlier session
        for (int round = 1; round <= 2; round++) {
            // Each round composes a journey from GO, types the destination, confirms and waits
            // until the journey is stored and the panel is waiting for a driver.
            map.getWindow().getDecorView().findViewWithTag("click_go").performClick();
            Host.later(1000);
            ((TextView) map.findViewById(R.id.compose_place_autocomplete_dest)).setText("18 Rue de Dunkerque");
            map.findViewById(R.id.confirm_journey).performClick();
            Host.later(1000);
            Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_WAITING
                    && APIHelper.getData(map, "journey") != null);
            // The first confirm's overlay, on the menu button, stays alone: the second confirm adds none.
            assertEquals(1, overlays(map));
            // Modifying the journey, followed by AmbassadorTest.yes(), brings the map back for the
            // next round.
            map.findViewById(R.id.ui_modify_journey).performClick();
            AmbassadorTest.yes();
            Host.later(1000);
        }
    }

    /** Nothing in the app calls speakWords, so it is called here. */
    @Test
    public void voiceGuidanceSpeaksOnceTheVoiceDataIsChecked() throws Exception {
        ServicesTest.signedIn("voice@example.com", null);
        MapsActivity map = ServicesTest.openApp();
        // Opening the app starts the TTS voice-data check for a result; the test answers it with
        // CHECK_VOICE_DATA_PASS.
        ShadowActivity.IntentForResult check = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        shadowOf(map).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Lets the app handle that result before speakWords is called.
        ServicesTest.idle();

        map.speakWords("A 100 mètres, vous êtes arrivé à destination");
        // The text reaches the activity's TextToSpeech unchanged.
        assertEquals("A 100 mètres, vous êtes arrivé à destination", shadowOf(map.getMyTTS()).getLastSpokenText());
    }
}
