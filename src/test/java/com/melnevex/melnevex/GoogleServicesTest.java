/*
 * Exercises the map screen's address lookup, reverse lookup and route drawing against the
 * Google-style endpoints Host serves, with no user logged in. map() stores the mode and the
 * welcome flag before MapsActivity is built, so the screen opens in that mode. The helpers type a
 * destination, read the shown end address and read the journey manager's end point. Each test
 * performs a UI action, waits on Host until the answer is shown, then checks the SubmenuAdapter
 * state and the coordinates.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Host;

/** The app's Directions and Geocoding calls against the Google replacement (melnevex.google). */
@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    /** The map screen, logged out, in the given mode, once its map is set up. */
    static MapsActivity map(String mode) {
        // A plain Activity serves as the Context for saveData, so both keys are stored before
        // MapsActivity is created and reads them.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        APIHelper.saveData(any, "current_mode", mode);
        APIHelper.saveData(any, "welcome_message", "true");
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        Host.later(1000);
        return map;
    }

    static void typeDestination(MapsActivity map, String text) {
        TextView field = map.findViewById(R.id.fast_destination_autocomplete_place);
        field.setText(text);
        // Firing IME_ACTION_DONE on the field runs the same editor-action listener the keyboard's
        // done key would, which starts the lookup of the typed text.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static String endAddress(MapsActivity map) {
        return ((TextView) map.findViewById(R.id.end_address_text)).getText().toString();
    }

    static LatLng end(MapsActivity map) {
        // Casts the current context handler to ContextHandlerAddressable. It is only called once a
        // destination has been set, so the state has an end address to read.
        return ((ContextHandlerAddressable) map.arrayAdapter.getCurrentContextHandler()).mJourneyManager.mEndAddress;
    }

    @Test
    public void fastDestinationGeocodesTheTypedAddressOrSaysItIsNotFound() {
        MapsActivity map = map("Pedestrian");
        typeDestination(map, "12 impasse des nulle part, Lyon");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // An address that can't be found only shows the toast and leaves the state at
        // PEDESTRIAN_DEFAULT.
        assertEquals("Votre adresse n'a pas pu être trouvée", ShadowToast.getTextOfLatestToast());
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());

        typeDestination(map, "2 rue de rivoli paris");
        Host.waitFor(() -> endAddress(map).endsWith("France"));
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, map.arrayAdapter.getCurrentState());
        // Typed in lower case, the address still resolves. The end point is compared with LatLng
        // equality, so the coordinates must match exactly.
        assertEquals(new LatLng(48.8557, 2.3599), end(map));
        assertEquals("2 Rue de Rivoli, 75004 Paris, France", endAddress(map));
    }

    @Test
    public void goPointerNamesTheNearestAddressOrSaysThereIsNone() {
        MapsActivity map = map("Pedestrian");
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(45.7640, 4.8357), 16, 0, 0)));
        // Lets pending work run, so the camera has moved before the centre marker is tapped.
        Host.waitFor(() -> true);
        map.findViewById(R.id.marker_center_rectangle).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(map.getString(R.string.address_not_found), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The dialog is dismissed and ui_cancel is tapped to get back to PEDESTRIAN_DEFAULT before
        // the second spot is tried.
        map.findViewById(R.id.ui_cancel).performClick();
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());

        // About 30 m from 8 Rue Saint-Denis, the nearest address of the data file.
        map.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.8587, 2.3479), 16, 0, 0)));
        Host.waitFor(() -> true);
        map.findViewById(R.id.marker_center_rectangle).performClick();
        Host.waitFor(() -> endAddress(map).endsWith("France"));
        assertEquals("8 Rue Saint-Denis, 75001 Paris, France", endAddress(map));
        // The end point is the map centre itself, not the position of the address found near it.
        assertEquals(new LatLng(48.8587, 2.3479), end(map));
    }

    @Test
    public void driverPreviewDrawsTheRouteBetweenTwoAddressesWithItsDistanceAndDuration() {
        MapsActivity map = map("Driver");
        typeDestination(map, "120 boulevard de sebastopol");
        Host.waitFor(() -> endAddress(map).endsWith("France"));
        ((TextView) map.findViewById(R.id.compose_place_autocomplete_from)).setText("1 place du chatelet");
        map.findViewById(R.id.ui_accept).performClick();
        Host.waitFor(() -> !map.getMap().getPolylines().isEmpty());

        assertEquals(SubmenuAdapter.State.DRIVER_GO_TO, map.arrayAdapter.getCurrentState());
        List<LatLng> route = map.getMap().getPolylines().get(0).getPoints();
        assertEquals(new LatLng(48.8577, 2.3471), route.get(0));
        assertEquals(48.8668, route.get(route.size() - 1).latitude, 1e-9);
        assertEquals(2.3525, route.get(route.size() - 1).longitude, 1e-9);
        // 1086 m in a straight line, at 30 km/h: 131 s.
        assertEquals("1.1km", ((TextView) map.findViewById(R.id.infos_journey_dist)).getText().toString());
        // 131 s is shown as 3 min, not the 2 whole minutes it contains.
        assertEquals(map.getString(R.string.min, 3), ((TextView) map.findViewById(R.id.infos_journey_duration)).getText().toString());
    }
}
