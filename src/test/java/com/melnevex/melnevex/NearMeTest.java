/*
 * Robolectric tests for the map's near-me layer, run in Lille so they stay clear of journeys other
 * tests register elsewhere. Driver journeys and stop points are first registered over the backend
 * with MapToolsTest's helpers. A walker is then signed in at LILLE, and the test works the
 * MapsActivity through its refresh button, camera zoom, marker taps and map taps. It checks the
 * markers, polylines and popins the map ends up with. zoom, markerAt and lines are small queries
 * over the map, shared by both tests.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.MapToolsTest.account;
import static com.melnevex.melnevex.MapToolsTest.api;
import static com.melnevex.melnevex.MapToolsTest.journey;
import static com.melnevex.melnevex.MapToolsTest.settle;
import static com.melnevex.melnevex.MapToolsTest.startLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

/** Near-me drivers and the stop points around, far from the other tests' Paris. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

    /** Lille: the walker's GPS position. */
    static final double[] LILLE = {50.6292, 3.0573};

    /**
     * Runs before each test, ahead of every account, journey or stop point the test registers.
     */
    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    /**
     * The camera is always centred on LILLE with tilt and bearing 0, so only the zoom differs
     * between calls. settle() follows each move, so the caller's checks come after it.
     */
    static void zoom(MapsActivity map, float zoom) {
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(LILLE[0], LILLE[1]), zoom, 0, 0)));
        settle();
    }

    /**
     * Compares positions with exact double equality, so callers must pass the same literals the
     * journey or stop point was registered with. Hidden markers are skipped, and null means no
     * visible marker sits there.
     */
    static Marker markerAt(MapsActivity map, double lat, double lng) {
        for (Marker m : map.getMap().getMarkers())
            if (m.isVisible() && m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        return null;
    }

    /**
     * Counting with false finds polylines still on the map but hidden. This tells hiding apart
     * from removal: 2 hidden lines at zoom 8.5 means the journeys were kept, not dropped.
     */
    static long lines(MapsActivity map, boolean visible) {
        return map.getMap().getPolylines().stream().filter(p -> p.isVisible() == visible).count();
    }

    @Test
    public void nearbyDriversAreDrawnListedAndOneIsHighlighted() throws Exception {
        // Both drivers start within about 60 m of the walker's fix, one heading north-east and one
        // south-west.
        JSONObject anna = account("nearme-anna@example.com"), bob = account("nearme-bob@example.com");
        journey(anna, true, new double[]{50.6280, 3.0560}, new double[]{50.6400, 3.0700});
        journey(bob, true, new double[]{50.6285, 3.0565}, new double[]{50.6200, 3.0400});
        MapsActivity map = startLoggedIn(account("nearme-walker@example.com"), LILLE);
        // Nothing is drawn before the first refresh.
        assertEquals(0, map.getMap().getPolylines().size());

        // the refresh button draws the drivers' journeys and, the first time, the tip
        map.findViewById(R.id.button_refresh_nearme).performClick();
        // Waits both for the loading view to go and for the first driver's start marker, since the
        // spinner alone can vanish before markers are placed.
        Host.waitFor(() -> !map.findViewById(R.id.loading_nearme).isShown() && markerAt(map, 50.6280, 3.0560) != null);
        // One visible polyline per registered driver journey.
        assertEquals(2, lines(map, true));
        settle();
        assertTrue(Host.texts(map).contains(map.getString(R.string.popin_lbl_near_me_tip_title)));
        MapToolsTest.closePopin(map);

        // zoomed out to 8.5 they are hidden; zoomed in again they come back, asked for again
        zoom(map, 8.5f);
        // Zoomed out to 8.5, both lines remain on the map as hidden polylines and the refresh
        // control disappears.
        assertEquals(2, lines(map, false));
        assertEquals(View.GONE, map.findViewById(R.id.layout_refresh_nearme).getVisibility());
        // A third journey is registered while zoomed out. Three visible lines after zooming back
        // to 12 prove the app fetched again rather than re-showing the two it had.
        journey(account("nearme-carl@example.com"), true, new double[]{50.6282, 3.0562}, new double[]{50.6300, 3.0900});
        zoom(map, 12);
        Host.waitFor(() -> lines(map, true) == 3 && !map.findViewById(R.id.loading_nearme).isShown());
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_refresh_nearme).getVisibility());
        // The tip popin does not come back on this second fetch.
        assertEquals(null, map.findViewById(R.id.popin));

        // the two cars leave together: their marker lists both, "see" highlights one journey
        long rendered = System.currentTimeMillis() + 2000; // the cluster renderer works on its own thread
        Host.waitFor(() -> System.currentTimeMillis() >= rendered);
        Host.later(1000);
        // The three start points lie within a few metres of one another; the marker at the first
        // one is the one tapped.
        Marker both = markerAt(map, 50.6280, 3.0560);
        assertTrue(map.getMap().clickMarker(both));
        ListView list = map.findViewById(R.id.popin_nearme_listview);
        settle();
        // The popin list holds one row per journey, three here.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.item_nearme_list_driver_name)).getText().toString();
        assertEquals("Map T.", name);
        // "see" closes the popin and leaves the chosen journey in its colour while the other two
        // turn grey.
        first.findViewById(R.id.item_nearme_list_see).performClick();
        assertEquals(null, map.findViewById(R.id.popin));
        int grey = android.graphics.Color.parseColor("#CCBEBEBE");
        assertEquals(2, map.getMap().getPolylines().stream().filter(p -> p.getColor() == grey).count());

        // a tap on the map gives every journey its colour back
        map.getMap().clickMap(new LatLng(LILLE[0], LILLE[1]));
        // After the map tap, no polyline keeps the grey colour.
        assertEquals(0, map.getMap().getPolylines().stream().filter(p -> p.getColor() == grey).count());
    }

    @Test
    public void theStopPointsAroundAreShownFromZoom15AndTheirCardOpens() throws Exception {
        JSONObject owner = account("stoppoint-owner@example.com");
        // The stop point is created by another account, so the walker sees it only through the
        // map's own fetch.
        api("POST", "/stop_points", owner.getString("auth_token"), "lat", "50.6295", "lng", "3.0580",
                "name", "Grand Place", "address", "Place du Général de Gaulle, Lille", "comment", "Under the column");
        MapsActivity map = startLoggedIn(account("stoppoint-walker@example.com"), LILLE);
        // Going out to 8 first and then to 15 makes the camera cross the zoom-15 threshold the
        // test name refers to.
        zoom(map, 8);
        zoom(map, 15);
        Host.waitFor(() -> markerAt(map, 50.6295, 3.0580) != null);
        // The fetched list is also kept under the "stop_points" key of the app's stored data.
        assertTrue(APIHelper.getData(map, "stop_points").contains("Grand Place"));

        // The tap opens the card with the name, address and comment sent at creation, and the
        // full-screen bottom drawer becomes visible.
        assertTrue(map.getMap().clickMarker(markerAt(map, 50.6295, 3.0580)));
        settle();
        assertEquals("Grand Place", MapToolsTest.text(map, R.id.stop_point_name));
        assertEquals("Place du Général de Gaulle, Lille", MapToolsTest.text(map, R.id.stop_point_address));
        assertEquals("Under the column", MapToolsTest.text(map, R.id.stop_point_comment));
        assertEquals(View.VISIBLE, map.findViewById(R.id.bottom_drawer_fullscreen).getVisibility());

        // asked again, the same stop point is not added twice
        map.findViewById(R.id.button_refresh_nearme).performClick();
        Thread.sleep(500);
        settle();
        // Filters on latitude alone, over hidden and visible markers alike, so any second copy of
        // the stop point would be counted.
        assertEquals(1, map.getMap().getMarkers().stream().filter(m -> m.getPosition().latitude == 50.6295).count());
    }
}
