/*
 * Robolectric tests of the ambassador panel on the map screen. Taps drive the panel, each action
 * becomes an entry in the local sync queue, SyncService sends the entries to the stub backend, and
 * the backend's ambassador history endpoint is read directly to check what it kept. The first test
 * follows a whole run from start to end. The second test removes the active network through the
 * ConnectivityManager shadow and shows that the panel then falls back on the run it cached
 * locally.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.melnevex.melnevex.services.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Host;

/** The ambassador journey history panel, its sync queue entries and what the server keeps of them. */
@RunWith(RobolectricTestRunner.class)
public class AmbassadorTest {

    @Before
    public void servers() throws Exception {
        // The app and the api helpers both talk to the local stub servers, so these servers must
        // be up before each test.
        Host.startServers();
    }

    /**
     * Clicks the view, then waits until the panel's loading overlay is hidden. The next assertion
     * then sees the state after the request or local update has finished, not a half-updated
     * panel.
     */
    static void tap(MapsActivity map, int id) {
        map.findViewById(id).performClick();
        Host.waitFor(() -> map.findViewById(R.id.ambassador_loading).getVisibility() != View.VISIBLE);
    }

    static String text(MapsActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest alert dialog. This confirms the questions the
     * panel asks before a quick drop, a cancel, or ending a line with a pedestrian still aboard.
     */
    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static JSONObject run(JSONObject me) throws Exception {
        // Reads the driver's ambassador histories straight from the backend with the user's auth
        // token, bypassing the app, so the check shows what the server stored.
        return ServicesTest.api("GET", "/driver/ambassador_journey_histories", me.getString("auth_token"));
    }

    @Test
    public void ambassadorRunIsQueuedSentAndKeptByTheServer() throws Exception {
        JSONObject me = ServicesTest.signedIn("amb-run@example.com", "ambassadeurs");
        MapsActivity map = ServicesTest.openApp();
        SyncService sync = ServicesTest.started(SyncService.class);
        View panel = map.findViewById(R.id.ambassador_global_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Ambassadeur : Ambassadeurs", text(map, R.id.ambassador_text_community_name));

        // Open the panel: the server has no run yet.
        tap(map, R.id.ambassador_strip_layout);
        // Lets 600 ms pass so the panel's slide-in finishes and its translationX reaches 0.
        Host.later(600);
        assertEquals(0f, panel.getTranslationX(), 0f);
        assertEquals("Démarrer sur cette ligne", text(map, R.id.ambassador_button_status_journey));

        // Start, lift pedestrians 1 to 3, drop the first (a quick drop asks first) and cancel the second.
        tap(map, R.id.ambassador_button_status_journey);
        assertEquals("Terminer sur cette ligne", text(map, R.id.ambassador_button_status_journey));
        assertEquals("Prendre le piéton 1", text(map, R.id.ambassador_button_pedestrian_1));
        assertFalse(map.findViewById(R.id.ambassador_button_pedestrian_2).isShown());
        tap(map, R.id.ambassador_button_pedestrian_1);
        assertEquals("Déposer le piéton 1 ici", text(map, R.id.ambassador_button_pedestrian_1));
        tap(map, R.id.ambassador_button_pedestrian_2);
        tap(map, R.id.ambassador_button_pedestrian_3);
        assertEquals("Déposer le piéton 3 ici", text(map, R.id.ambassador_button_pedestrian_3));
        tap(map, R.id.ambassador_button_pedestrian_1);
        yes();
        tap(map, R.id.ambassador_layout_cancel_2);
        yes();
        ServicesTest.idle();
        assertEquals("Prendre le piéton 1", text(map, R.id.ambassador_button_pedestrian_1));
        assertEquals("Prendre le piéton 2", text(map, R.id.ambassador_button_pedestrian_2));
        JSONArray queued = ServicesTest.queue();
        // Six entries in order: the start at 0, the pickups of pedestrians 1 to 3 at 1 to 3, the
        // drop of pedestrian 1 at 4 and the cancel of pedestrian 2 at 5.
        assertEquals(6, queued.length());
        assertEquals("AMBASSADOR_JOURNEY_HISTORY_START", queued.getJSONObject(0).getString("type_data_sync"));
        assertEquals("drop", queued.getJSONObject(4).getString("change_state"));
        assertEquals("cancel", queued.getJSONObject(5).getString("change_state"));

        // The sync service sends them; the server keeps the run with pedestrian 3 aboard, and pays the drop.
        Host.later(15000);
        // Fifteen seconds let the sync service's turn come. The wait then also requires
        // requestingSync to be false, because an empty queue alone could be read while the last
        // request is still waiting for its answer.
        Host.waitFor(() -> ServicesTest.queue().length() == 0 && !sync.requestingSync);
        JSONObject kept = run(me);
        assertFalse(kept.getJSONObject("journey").isNull("id"));
        assertEquals(1, kept.getJSONArray("ambassador_journey_histories").length());
        // Only pedestrian 3 is still aboard, since 1 was dropped and 2 cancelled. The server
        // therefore keeps one history, with ordinal 3.
        assertEquals(3, kept.getJSONArray("ambassador_journey_histories").getJSONObject(0).getInt("ordinal_pedestrian"));
        Host.later(2500);
        // After 2.5 s more, the action bar shows the single point paid for the one drop.
        assertEquals("1 pts", text(map, R.id.credits_value_actionbar));

        // Closing and opening the panel shows the server's run.
        tap(map, R.id.ambassador_strip_layout);
        // The first tap closes the panel and the second reopens it, which makes the panel load the
        // run again from the server.
        tap(map, R.id.ambassador_strip_layout);
        // The strip count of 1 matches the one pedestrian still aboard.
        assertEquals("1", text(map, R.id.ambassador_strip_count));
        assertEquals("Déposer le piéton 3 ici", text(map, R.id.ambassador_button_pedestrian_3));

        // End the line with a pedestrian aboard: asked first, then queued and sent.
        tap(map, R.id.ambassador_button_status_journey);
        yes();
        ServicesTest.idle();
        assertEquals("Démarrer sur cette ligne", text(map, R.id.ambassador_button_status_journey));
        Host.later(15000);
        Host.waitFor(() -> ServicesTest.queue().length() == 0 && !sync.requestingSync);
        // A null journey id means the server no longer holds an open run for this driver.
        assertTrue(run(me).getJSONObject("journey").isNull("id"));
    }

    @Test
    public void withoutNetworkThePanelShowsItsCache() throws Exception {
        JSONObject me = ServicesTest.signedIn("amb-cache@example.com", "ambassadeurs");
        MapsActivity map = ServicesTest.openApp();
        tap(map, R.id.ambassador_strip_layout);
        // The run is started before SyncService exists, so the start entry waits in the queue
        // until the service sends it below. Both the server and the panel's cache then hold the
        // run.
        tap(map, R.id.ambassador_button_status_journey);
        SyncService sync = ServicesTest.started(SyncService.class);
        Host.later(15000);
        Host.waitFor(() -> ServicesTest.queue().length() == 0 && !sync.requestingSync);
        // The run is ended elsewhere; offline, the panel still shows the run it kept.
        ServicesTest.api("POST", "/synchronizations/", me.getString("auth_token"),
                "list_sync_actions", "[{\"type_data_sync\":\"AMBASSADOR_JOURNEY_HISTORY_END\"}]");

        ConnectivityManager network = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device counts as offline, so the reopened panel cannot
        // ask the server and must show its cache.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(map, R.id.ambassador_strip_layout);
        tap(map, R.id.ambassador_strip_layout);
        // The button still offers to end the line. The cached run is shown even though the server
        // ended it.
        assertEquals("Terminer sur cette ligne", text(map, R.id.ambassador_button_status_journey));

        // Restoring a connected Wi-Fi network lets the reopened panel reach the server again. The
        // server reports no open run, so the button returns to start.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(map, R.id.ambassador_strip_layout);
        tap(map, R.id.ambassador_strip_layout);
        assertEquals("Démarrer sur cette ligne", text(map, R.id.ambassador_button_status_journey));
    }
}
