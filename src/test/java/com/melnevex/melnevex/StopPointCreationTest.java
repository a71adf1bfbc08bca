/*
 * Tests creating a stop point from the map's form, using DriverJourneyTest's helpers to log in,
 * open the map and tap menu entries and views. A point is placed by picking it on the map, which
 * fills in the address found there, or by typing an address; a photo can come from a camera
 * activity registered only for the test. Results are checked on the map's submenu state and views,
 * through toasts, and on the backend, where stopPointNamed looks up what was sent. Other tests
 * open the form from another screen's menu, with or without a map behind it, and rebuild the map
 * to check that a draft's marker comes back.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.DriverJourneyTest.account;
import static com.melnevex.melnevex.DriverJourneyTest.idle;
import static com.melnevex.melnevex.DriverJourneyTest.markerAt;
import static com.melnevex.melnevex.DriverJourneyTest.menu;
import static com.melnevex.melnevex.DriverJourneyTest.start;
import static com.melnevex.melnevex.DriverJourneyTest.tapTag;
import static com.melnevex.melnevex.DriverJourneyTest.tapText;
import static com.melnevex.melnevex.DriverJourneyTest.text;
import static com.melnevex.melnevex.DriverJourneyTest.until;
import static com.melnevex.melnevex.DriverJourneyTest.viewShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Host.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** Creating a stop point, from the side menu (or another screen's), picked on the map, with a photo. */
@RunWith(RobolectricTestRunner.class)
public class StopPointCreationTest {

    @Before
    public void freshApp() throws Exception {
        Host.startServers();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static JSONObject stopPointNamed(String[] who, String name) throws Exception {
        // Lists points around the test area with the account's token, who[1], and returns the
        // first whose name matches exactly, or null.
        JSONArray all = api("GET", "/stop_points?lat=48.8583&lng=2.3537&radius=2", who[1]).getJSONArray("list");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void stopPointPickedOnTheMapWithAPhotoIsSentAndThanked() throws Exception {
        String[] who = account("sp-create@example.com", "Sophie", null);
        MapsActivity m = start(who);
        menu(m, R.string.create_melnevex_point);
        idle(500);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT, m.arrayAdapter.getCurrentState());
        type(m, R.id.stop_point_name, "Verrerie");

        // Picked on the map: the form gives way to the pointer, then comes back with the address found there.
        tapText(m, m.getString(R.string.map_lbl_point_on_map));
        idle(500);
        // Picking on the map hides the form and shows the centre pointer, tagged as able to take a
        // stop point.
        assertEquals("valid_stop_point", m.findViewById(R.id.marker_center_rectangle).getTag());
        // Centres the camera on the point to pick; the pointer's click takes the camera target.
        m.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.8583, 2.3537), 17, 0, 0)));
        idle(100);
        m.findViewById(R.id.marker_center_rectangle).performClick();
        // The address found at that point fills the form, and the name typed before is kept.
        until(() -> "29 Rue de la Verrerie, 75004 Paris, France".equals(text(m, R.id.stop_point_address)));
        assertEquals("Verrerie", text(m, R.id.stop_point_name));
        type(m, R.id.stop_point_comment, "Devant le café");

        // The camera: the photo comes back to the form, the draft intact.
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        IntentFilter shoots = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        shoots.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a camera activity for the capture intent, so the photo request has an app to
        // resolve to.
        shadowOf(m.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(m.getPackageManager()).addIntentFilterForActivity(cameraApp, shoots);
        tapTag(m, "take_photo");
        Intent camera = shadowOf(m).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) camera = shadowOf(m).getNextStartedActivityForResult().intent;
        // The camera answers with an 8 by 8 bitmap in the "data" extra, where a capture intent
        // returns its thumbnail.
        shadowOf(m).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        idle(500);
        assertEquals("Verrerie", text(m, R.id.stop_point_name));
        assertEquals("Devant le café", text(m, R.id.stop_point_comment));

        tapText(m, m.getString(R.string.map_lbl_send));
        until(() -> viewShowing(m, m.getString(R.string.popin_lbl_stoppoint_thanks_title)) != null);
        // Once sent, a thank-you popin shows and the submenu returns to its default state.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, m.arrayAdapter.getCurrentState());
        JSONObject sent = stopPointNamed(who, "Verrerie");
        assertEquals("Devant le café", sent.getString("comment"));
        assertEquals("29 Rue de la Verrerie, 75004 Paris, France", sent.getString("address"));
        // The server holds the comment, the picked address and exactly one photo.
        assertEquals(1, sent.getJSONArray("photos").length());

        // A second stop point of the session, by its address: it goes to its own place.
        m.close_popin(null);
        menu(m, R.string.create_melnevex_point);
        idle(500);
        type(m, R.id.stop_point_name, "Kiosque");
        type(m, R.id.stop_point_address, "4 Place de l'Hôtel de Ville");
        tapText(m, m.getString(R.string.map_lbl_send));
        // The lambda cannot throw the lookup's checked exception, so it is rethrown as an
        // AssertionError.
        until(() -> { try { return stopPointNamed(who, "Kiosque") != null; } catch (Exception e) { throw new AssertionError(e); } });
        // The typed address is located at 48.8566, not at the first point's place.
        assertEquals(48.8566, stopPointNamed(who, "Kiosque").getDouble("lat"), 1e-6);
    }

    @Test
    public void fromAnotherScreensMenuTheFormAsksForANameThenAnAddress() throws Exception {
        MapsActivity m = start(account("sp-checks@example.com", "Simon", null));
        menu(m, R.string.profile);
        menu(DriverJourneyTest.waitNext(), R.string.create_melnevex_point);
        // The menu entry brings back this same map instead of opening a new one.
        assertEquals(m, DriverJourneyTest.waitNext());
        idle(1500);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT, m.arrayAdapter.getCurrentState());

        tapText(m, m.getString(R.string.map_lbl_send));
        // Sending with no name shows the name error first; with a name but no address, the address
        // error follows.
        assertEquals(m.getString(R.string.create_stop_point_err_name), ShadowToast.getTextOfLatestToast());
        type(m, R.id.stop_point_name, "Sans adresse");
        tapText(m, m.getString(R.string.map_lbl_send));
        assertEquals(m.getString(R.string.create_stop_point_err_address_missing), ShadowToast.getTextOfLatestToast());
    }

    /** A screen with no map behind it (the profile, opened by a push) opens a new map screen on the form. */
    @Test
    public void fromAScreenWithNoMapBehindItANewMapOpensOnTheForm() throws Exception {
        String[] who = account("sp-new-map@example.com", "Nina", null);
        APIHelper.saveData(RuntimeEnvironment.getApplication(), "auth_token", who[1]);
        // Only the session is stored, and no map is opened, so the profile has no map behind it.
        APIHelper.saveData(RuntimeEnvironment.getApplication(), "user_id", who[0]);
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        menu(profile, R.string.create_melnevex_point);
        // The stop point entry starts a new map screen, which opens on the form.
        MapsActivity m = (MapsActivity) Host.next();
        idle(1500);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT, m.arrayAdapter.getCurrentState());
        assertTrue(m.findViewById(R.id.stop_point_name).isShown());
    }

    @Test
    public void aRestoredDraftKeepsItsMarker() throws Exception {
        String[] who = account("sp-restore@example.com", "Rosa", null);
        MapsActivity m = start(who);
        menu(m, R.string.create_melnevex_point);
        type(m, R.id.stop_point_name, "Hôtel de Ville");
        type(m, R.id.stop_point_address, "4 Place de l'Hôtel de Ville");
        // The session has expired: the marker is placed at the address, the server refuses the point.
        APIHelper.saveData(m, "auth_token", "expired");
        tapText(m, m.getString(R.string.map_lbl_send));
        until(() -> markerAt(m, 48.8566, 2.3519) != null);
        idle(500);
        // The lookup uses the account's valid token, so the point is absent because it was
        // refused.
        assertNull(stopPointNamed(who, "Hôtel de Ville"));

        // The screen is rebuilt (turned, or brought back by the system): the marker is where it was.
        MapsActivity again = DriverJourneyTest.maps.recreate().get();
        idle(1500);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_CREATE_STOPPOINT, again.arrayAdapter.getCurrentState());
        // The rebuilt screen returns to the form, with the marker still at the address.
        assertNotNull(markerAt(again, 48.8566, 2.3519));
    }
}
