/*
 * Tests rating the other party after a ride, between the matched driver and pedestrian that
 * MessagingTest.pair() returns as m[0] and m[1], with m[2] holding the driver journey and its stop
 * and drop points. Each test launches the app for one user via MessagingTest.start, opens the
 * accepted journey with navigate(), then reports the other user's end position with
 * MessagingTest.position so the backend ends the ride. lit() reads the star row from the popin and
 * rank() reads the resulting rating back over HTTP.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.MessagingTest.call;
import static com.melnevex.melnevex.MessagingTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.Host;

/** Rating the other party after a journey, between the users MessagingTest matches in Nantes. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /**
     * Star views in order, one to five.
     */
    static final int[] STARS = {R.id.journey_rate_1, R.id.journey_rate_2, R.id.journey_rate_3, R.id.journey_rate_4, R.id.journey_rate_5};

    @Before
    public void servers() throws Exception {
        // Unlike PushTest, accounts are created inside each test through MessagingTest.
        Host.startServers();
    }

    /** Side menu → "Mes trajets" → the accepted journey: the app navigates it. */
    static void navigate(MapsActivity map) {
        ListView menu = map.findViewById(R.id.menuListView);
        // Picks the menu entry by its label, so the order of menu entries does not matter.
        for (int i = 0; i < menu.getCount(); i++)
            if (((SidemenuItem) menu.getItemAtPosition(i)).getName().equals(map.getString(R.string.journeys))) menu.performItemClick(null, i, i);
        // Waits until the journey list has at least one laid-out row.
        run(() -> map.findViewById(R.id.journey_manager_listview) != null && ((ListView) map.findViewById(R.id.journey_manager_listview)).getChildCount() > 0);
        ListView journeys = map.findViewById(R.id.journey_manager_listview);
        for (int i = 0; i < journeys.getChildCount(); i++) {
            View row = journeys.getChildAt(i).findViewById(R.id.journey_manager_info_journey);
            // Opens the first shown row with journey info; rows without it are skipped.
            if (row != null && row.isShown()) { row.performClick(); break; }
        }
        // Lets the app run 2 s so the navigation state is reached before the test checks it.
        run(2000);
    }

    static int lit(MapsActivity map) {
        int n = 0;
        for (int star : STARS)
            if (shadowOf(((ImageView) map.findViewById(star)).getDrawable()).getCreatedFromResId() == R.drawable.btn_historique_to_fav) n++;
        return n;
    }

    static int rank(JSONObject user) throws Exception {
        // The user's rating comes back as rank from their profile, fetched with their own token;
        // the id key is "id" here.
        return new JSONObject(call("GET", "/users/" + user.getString("id"), user.getString("auth_token"))).getInt("rank");
    }

    @Test
    public void theDriverRatesThePedestrianWhenTheRideEnds() throws Exception {
        JSONObject[] m = MessagingTest.pair();
        MapsActivity map = MessagingTest.start(m[0]);
        navigate(map);
        assertEquals(SubmenuAdapter.State.DRIVER_NAVIGATION, map.arrayAdapter.getCurrentState());

        // The pedestrian reaches the end of their journey: the replacement ends the ride and pushes `notation`.
        // The driver's "invitation accepted" popin is still open: the rating popin is skipped, the rate button stays.
        ActivityHelper.display_popin(map, R.layout.popin_driver_acc_invit, null);
        // The pedestrian's position at the end of her journey makes the backend end the ride.
        MessagingTest.position(m[1], 47.2181, -1.5520);
        run(() -> map.findViewById(R.id.pedestrian_btn_to_rate).isShown());
        assertNull(map.findViewById(R.id.rate_btn_send));
        // Closing the blocking popin and tapping the rate button opens the rating popin that was
        // skipped.
        map.close_popin(null);
        map.findViewById(R.id.pedestrian_btn_to_rate).performClick();
        assertEquals("Paula Marche", ((TextView) map.findViewById(R.id.rate_subtitle)).getText().toString());
        assertEquals(0, lit(map));

        map.findViewById(R.id.journey_rate_5).performClick();
        assertEquals(5, lit(map));
        map.findViewById(R.id.rate_btn_send).performClick();
        run(() -> map.findViewById(R.id.rate_btn_send) == null);
        assertFalse(map.findViewById(R.id.pedestrian_btn_to_rate).isShown());
        // The five stars land on the pedestrian's profile.
        assertEquals(5, rank(m[1]));
    }

    @Test
    public void theDriverRatesTheRiddenPedestrianListedAfterAWaitingInvitation() throws Exception {
        JSONObject[] m = MessagingTest.pair();
        // A second pedestrian's invitation, not answered yet: the driver's list holds it before the accepted one.
        JSONObject q = MessagingTest.account("Quitterie", "Attend");
        String qt = q.getString("auth_token");
        int qj = new JSONObject(call("POST", "/pedestrian/journeys", qt,
                "way_points", PolyUtil.encode(Arrays.asList(new LatLng(47.2121, -1.5580), new LatLng(47.2181, -1.5520))))).getInt("id");
        // Quitterie's invitation uses the same driver journey and the same stop and drop points as
        // Paula's.
        call("POST", "/pedestrian/invitations", qt, "pedestrian_journey_id", "" + qj, "driver_journey_id", m[2].getString("driver_journey"),
                "stop_point_id", m[2].getJSONObject("stop_point").getString("id"), "drop_point_id", m[2].getJSONObject("drop_point").getString("id"));
        MapsActivity map = MessagingTest.start(m[0]);
        navigate(map);

        // The ride ends under an open popin: the driver rates later, from Paula's card, the second one.
        ActivityHelper.display_popin(map, R.layout.popin_driver_acc_invit, null);
        MessagingTest.position(m[1], 47.2181, -1.5520);
        JourneyManagerDriver journeys = ((ContextHandlerDriverNavigation) map.arrayAdapter.getCurrentContextHandler()).getJourneyManagerDriver();
        // Waits until the first microstoper in the driver's journey manager can be rated, i.e. the
        // end of the ride reached the app.
        run(() -> journeys.getMicrostoper(0).mCanRate);
        map.close_popin(null);
        // Moves the cards one step right, to Paula's.
        map.findViewById(R.id.switch_invit_right).performClick();
        assertTrue(map.findViewById(R.id.pedestrian_btn_to_rate).isShown());
        map.findViewById(R.id.pedestrian_btn_to_rate).performClick();
        assertEquals("Paula Marche", ((TextView) map.findViewById(R.id.rate_subtitle)).getText().toString());
    }

    @Test
    public void thePedestrianSendingNoStarIsAskedForOneAndRatesLaterFromTheRateButton() throws Exception {
        JSONObject[] m = MessagingTest.pair();
        MapsActivity map = MessagingTest.start(m[1]);
        navigate(map);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_NAVIGATION, map.arrayAdapter.getCurrentState());

        // The driver reaches the end of their route.
        MessagingTest.position(m[0], 47.2200, -1.5500);
        run(() -> map.findViewById(R.id.rate_btn_send) != null);
        assertEquals("Denis Conduit", ((TextView) map.findViewById(R.id.rate_subtitle)).getText().toString());
        map.findViewById(R.id.rate_btn_send).performClick();
        // Sending with no star shows the rate_error toast and keeps the popin open.
        assertEquals(map.getString(R.string.rate_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(map.findViewById(R.id.rate_btn_send));

        map.findViewById(R.id.rate_btn_close).performClick();
        // Closing without rating leaves the driver's rate button for later.
        assertNull(map.findViewById(R.id.rate_btn_send));
        assertTrue(map.findViewById(R.id.driver_btn_to_rate).isShown());
        map.findViewById(R.id.driver_btn_to_rate).performClick();
        map.findViewById(R.id.journey_rate_5).performClick();
        // Stars set the count rather than add to it: tapping 5 then 3 leaves 3 lit.
        map.findViewById(R.id.journey_rate_3).performClick();
        assertEquals(3, lit(map));
        map.findViewById(R.id.rate_btn_send).performClick();
        run(() -> map.findViewById(R.id.rate_btn_send) == null);
        assertFalse(map.findViewById(R.id.driver_btn_to_rate).isShown());
        assertEquals(3, rank(m[0]));
        // The driver never rated the pedestrian, so her rank stays 0.
        assertEquals(0, rank(m[1]));
    }
}
