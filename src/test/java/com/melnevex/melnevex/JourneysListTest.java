/*
 * Tests the "My journeys" list on MapsActivity: how rows are grouped into sections for a
 * pedestrian or a driver, and which map state a row opens. Accounts, journeys, invitations, screen
 * waits and menu taps come from DriverJourneyTest. driverJourney registers a driver route fetched
 * from Host's Google-style directions endpoint. rows flattens each adapter row into a section
 * title or a "> " line of the visible texts in its invitation block, so a whole list is compared
 * in one assertion. tapRow clicks a row's info view and then waits before the state is checked.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.DriverJourneyTest.ALICE_FROM;
import static com.melnevex.melnevex.DriverJourneyTest.ALICE_TO;
import static com.melnevex.melnevex.DriverJourneyTest.account;
import static com.melnevex.melnevex.DriverJourneyTest.car;
import static com.melnevex.melnevex.DriverJourneyTest.idle;
import static com.melnevex.melnevex.DriverJourneyTest.invite;
import static com.melnevex.melnevex.DriverJourneyTest.markerAt;
import static com.melnevex.melnevex.DriverJourneyTest.menu;
import static com.melnevex.melnevex.DriverJourneyTest.pedestrianJourney;
import static com.melnevex.melnevex.DriverJourneyTest.start;
import static com.melnevex.melnevex.DriverJourneyTest.text;
import static com.melnevex.melnevex.DriverJourneyTest.until;
import static com.melnevex.melnevex.DriverJourneyTest.waitNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubs.Host.api;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.Host;

/** "My journeys", its sections, and a row opening its journey in its state (with the driver seen moving). */
@RunWith(RobolectricTestRunner.class)
public class JourneysListTest {

    @Before
    public void freshApp() throws Exception {
        Host.startServers();
    }

    /** A driver journey Châtelet → Bastille as the driver's phone registers it (the Google replacement's route). */
    static void driverJourney(String[] driver) throws Exception {
        // driver is the array account returns; element 1 is what every call here passes as the API
        // token.
        car(driver);
        URL url = new URL(Host.google.baseUrl() + "/maps/api/directions/json?origin=48.8589,2.3471&destination=48.8532,2.3692&mode=driving");
        // Only the first route's overview_polyline is used. Its encoded string is posted unchanged
        // as way_points, so the journey follows that line.
        JSONObject route = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("routes").getJSONObject(0);
        // deviations is an empty JSON array, and departure_time is now in FormatHelper's server
        // format.
        api("POST", "/driver/journeys", driver[1], "way_points", route.getJSONObject("overview_polyline").getString("points"), "deviations", "[]",
                "approximation", "15", "available_seats", "3", "departure_time", FormatHelper.formatCalToString(Calendar.getInstance()));
    }

    static boolean listShown(MapsActivity m) {
        ListView list = m.findViewById(R.id.journey_manager_listview);
        // False while the list view is not in the layout and while it has no rows yet.
        return list != null && list.getChildCount() > 0;
    }

    /** The list, row by row: a section's title, or "> " and the names and statuses a journey row shows. */
    static List<String> rows(MapsActivity m) {
        ListView list = m.findViewById(R.id.journey_manager_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView inflates a fresh row for every adapter position,
            // including positions not on screen, unlike reading the ListView's children.
            View row = list.getAdapter().getView(i, null, list);
            // A visible section header marks a title row; any other row is read as a journey row.
            out.add(row.findViewById(R.id.journey_manager_section).getVisibility() == View.VISIBLE ? label(row, R.id.journey_manager_title_section)
                    : "> " + String.join(", ", texts(row.findViewById(R.id.journey_manager_infos_invit))));
        }
        return out;
    }

    static String label(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Uses getVisibility rather than isShown because rows built by getView are not attached to
        // a window. A hidden view and all its children are skipped.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Empty TextViews are left out, so a row with no names reads just "> ", as String.join of
        // an empty list is empty.
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Taps the journey row at that position. */
    static void tapRow(MapsActivity m, int position) {
        ListView list = m.findViewById(R.id.journey_manager_listview);
        // The click goes to a freshly inflated row's journey_manager_info_journey view, so it
        // works only if the adapter sets that view's listener in getView. idle then gives the
        // screen 1500 ms to change.
        list.getAdapter().getView(position, null, list).findViewById(R.id.journey_manager_info_journey).performClick();
        idle(1500);
    }

    @Test
    public void acceptedJourneyOpensInNavigationWithTheDriverMoving() throws Exception {
        String[] denise = account("drv-list1@example.com", "Denise", null), paul = account("paul-list1@example.com", "Paul", null);
        driverJourney(denise);
        // Paul asks for a seat on Denise's journey and Denise validates the invitation through the
        // API, so Paul's list has one accepted journey.
        api("PUT", "/driver/invitations/" + invite(paul, pedestrianJourney(paul, ALICE_FROM, ALICE_TO), denise), denise[1], "driver_response", "validate");
        MapsActivity m = start(paul);

        menu(m, R.string.journeys);
        until(() -> listShown(m));
        assertEquals(List.of(m.getString(R.string.journey_manager_title_accepted), "> Denise Test, Conducteur"), rows(m));
        ListView list = m.findViewById(R.id.journey_manager_listview);
        // Row 1 is the journey under the accepted title. Its address line shows postcodes only.
        assertEquals("De 75004 à 75011", label(list.getAdapter().getView(1, null, list), R.id.journey_manager_addresse));
        tapRow(m, 1);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION, m.arrayAdapter.getCurrentState());
        assertEquals("Denise Test", text(m, R.id.driver_details_full_name));

        // Her phone reports a new position: at the next poll (15 s), her car is there on the map.
        assertNull(markerAt(m, 48.8570, 2.3580));
        api("POST", "/synchronizations", denise[1], "list_sync_actions", "[{\"type_data_sync\":\"POSITION\",\"lat\":48.8570,\"lng\":2.3580}]");
        Host.later(15000);
        until(() -> markerAt(m, 48.8570, 2.3580) != null);
    }

    @Test
    public void sectionsFromAnotherScreensMenuAndALookingForRowWaits() throws Exception {
        String[] denise = account("drv-list2a@example.com", "Denise", null), victor = account("drv-list2b@example.com", "Victor", null);
        String[] paul = account("paul-list2@example.com", "Paul", null);
        driverJourney(denise);
        driverJourney(victor);
        api("PUT", "/driver/invitations/" + invite(paul, pedestrianJourney(paul, ALICE_FROM, ALICE_TO), denise), denise[1], "driver_response", "validate");
        invite(paul, pedestrianJourney(paul, ALICE_FROM, ALICE_TO), victor);
        // Paul's third journey, far from both routes; its id is kept to check which journey the
        // last row opens.
        int far = pedestrianJourney(paul, new double[]{48.8421, 2.3203}, new double[]{48.8510, 2.3264});
        MapsActivity m = start(paul);
        // With proposals pending, the list opens by itself at start, and choosing the map item
        // must close the fullscreen drawer.
        until(() -> listShown(m)); // a journey with proposals opens the list at start
        menu(m, R.string.map); // the map item closes it
        until(() -> !m.findViewById(R.id.bottom_drawer_fullscreen).isShown());

        // From the profile screen's menu: back to the map, with the list.
        menu(m, R.string.profile);
        menu(waitNext(), R.string.journeys);
        // waitNext gives the next started activity: first the profile screen, then the original
        // MapsActivity instance, which comes back rather than a new one.
        assertEquals(m, waitNext());
        until(() -> listShown(m));
        idle(1500);
        // Four sections in this order: accepted, waiting for an answer, matching and looking for.
        // The last two rows carry no visible names.
        assertEquals(List.of(
                m.getString(R.string.journey_manager_title_accepted), "> Denise Test, Conducteur",
                m.getString(R.string.journey_manager_title_waiting_anwser), "> Victor Test, Conducteur, " + m.getString(R.string.journey_manager_waiting_accept),
                m.getString(R.string.journey_manager_title_matching), "> ",
                m.getString(R.string.journey_manager_title_lookingfor), "> "), rows(m));

        // The journey nobody matches yet: the waiting screen, for that journey.
        tapRow(m, 7);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_WAITING, m.arrayAdapter.getCurrentState());
        assertEquals(far, ((ContextHandlerAddressable) m.arrayAdapter.getCurrentContextHandler()).mJourneyManager.id);
    }

    @Test
    public void driverWithANewInvitationGetsTheListAtStartAndItsRowNavigates() throws Exception {
        String[] victor = account("drv-list3@example.com", "Victor", null), alice = account("alice-list3@example.com", "Alice", null);
        driverJourney(victor);
        // Victor has not answered Alice's invitation, so at start his list opens by itself with
        // one waiting row marked as needing his response.
        invite(alice, pedestrianJourney(alice, ALICE_FROM, ALICE_TO), victor);
        MapsActivity m = start(victor);
        until(() -> listShown(m));
        assertEquals(List.of(m.getString(R.string.journey_manager_title_waiting_anwser),
                "> Alice Test, Piéton, " + m.getString(R.string.journey_manager_waiting_me_response)), rows(m));

        tapRow(m, 1);
        // Tapping the row switches the user to driver mode and shows Alice's invitation panel with
        // her name.
        assertEquals(SubmenuAdapter.State.DRIVER_NAVIGATION, m.arrayAdapter.getCurrentState());
        assertEquals(User.Mode.DRIVER, User.getInstance().getMode());
        assertTrue(m.findViewById(R.id.pedestrian_invitation).isShown());
        assertEquals("Alice Test", text(m, R.id.pedestrian_details_full_name));
    }
}
