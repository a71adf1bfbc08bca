/*
 * Runs the app under Robolectric against a local backend, creating and validating accounts
 * straight through its HTTP API and then checking what the app's screens and saved data show. One
 * test logs in through the authentication screen and checks the map screen's saved user id and
 * menu profile. Another checks that a cancelled error dialog does not block the next one. The last
 * test registers a pedestrian journey from the app and checks that only the driver passing near
 * both its ends is proposed.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;

import stubs.Host;

/** The app against the backend replacement (melnevex.api). */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    @Before
    public void servers() throws Exception {
        // Runs before every test, so each test can call the backend without starting it itself.
        Host.startServers();
    }

    /** Calls the replacement directly; form = name, value, name, value... */
    static JSONObject api(String method, String path, String token, String... form) throws Exception {
        return Host.api(method, path, token, form);
    }

    /** A subscribed account validated with the token the replacement "sent by SMS"; returns its login answer. */
    static JSONObject account(String email, String firstName, String lastName) throws Exception {
        JSONObject made = api("POST", "/users", null, "email", email, "password", "secret1", "first_name", firstName,
                "last_name", lastName, "phone_number", "+33612345678", "country_iso", "FR", "gender", "2");
        int id = made.getInt("user_id");
        // The validation token is read back from the /_sms endpoint for the new user id and posted
        // to /validate, so the account is validated before the closing session request returns the
        // login answer.
        api("POST", "/users/" + id + "/validate", null, "token", api("GET", "/_sms/" + id, null).getString("token"));
        return api("POST", "/sessions", null, "email", email, "password", "secret1");
    }

    @Test
    public void loginThroughTheAppReachesTheMapWithTheProfileTheServerHolds() throws Exception {
        JSONObject user = account("lina.marchal@example.org", "Lina", "Marchal");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticateActivity_2.class)
                .putExtra("authent_mode", "CONNECTION");
        Activity auth = Robolectric.buildActivity(AuthenticateActivity_2.class, intent).setup().get();
        ((TextView) auth.findViewById(R.id.email)).setText("lina.marchal@example.org");
        ((TextView) auth.findViewById(R.id.password)).setText("secret1");
        auth.findViewById(R.id.button_connect_auth).performClick();
        // The click starts a network login, so the test polls until the application has a started
        // activity queued instead of checking at once.
        Host.waitFor(() -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Activity map = Host.next();
        assertTrue(map instanceof MapsActivity);
        // The user id the app saved after login must match the id in the server's own login
        // answer.
        assertEquals(user.getString("id"), APIHelper.getData(map, "user_id"));
        ((MapsActivity) map).toggle_menu(null);
        // Opening the menu fills the profile asynchronously, so the test waits for the full name
        // to appear before reading the credits line.
        Host.waitFor(() -> Host.texts(map).contains("Lina Marchal"));
        assertTrue(Host.texts(map).contains(String.format(map.getString(R.string.credits_points), user.getInt("credits"))));
    }

    @Test
    public void anErrorDialogClosedWithBackLetsTheNextErrorShow() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        APIHelper.error500(screen);
        // Cancelling the dialog is the path the Back key takes, as opposed to pressing its button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.later(10);
        APIHelper.noInternetConnection(screen);
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(next.isShowing());
        // The second dialog must be showing with its own message, not left hidden behind the
        // cancelled first one.
        assertEquals("Veuillez vérifier votre connexion internet.", shadowOf(next).getMessage().toString());
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPedestrianJourneyRegisteredByTheAppIsProposedTheDriverPassingItsStartAndEnd() throws Exception {
        // Start and end are roughly a kilometre apart.
        LatLng start = new LatLng(48.8585, 2.3476), end = new LatLng(48.8668, 2.3525);
        String now = FormatHelper.formatCalToString(Calendar.getInstance());
        // D1 passes by the start, then by the end; D2 passes by the start, then turns east, far from the end.
        String d1Token = account("d1.match@example.org", "Hugo", "Passant").getString("auth_token");
        // D1's second point is about 40 m from the start and its third about 30 m from the end,
        // both within the 50 m checked below.
        int d1 = api("POST", "/driver/journeys", d1Token, "deviations", "[]", "departure_time", now, "approximation", "15",
                "way_points", PolyUtil.encode(Arrays.asList(new LatLng(48.8555, 2.3460), new LatLng(48.8588, 2.3479),
                        new LatLng(48.8670, 2.3528), new LatLng(48.8702, 2.3541)))).getInt("id");
        String d2Token = account("d2.match@example.org", "Marc", "Ailleurs").getString("auth_token");
        int d2 = api("POST", "/driver/journeys", d2Token, "deviations", "[]", "departure_time", now, "approximation", "15",
                "way_points", PolyUtil.encode(Arrays.asList(new LatLng(48.8555, 2.3460), new LatLng(48.8588, 2.3479),
                        new LatLng(48.8580, 2.3650)))).getInt("id");

        JSONObject ped = account("ped.match@example.org", "Ines", "Pieton");
        // This activity is used only as a context to save preferences before MapsActivity is
        // built, so the map starts already logged in and in pedestrian mode.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        APIHelper.saveData(any, "auth_token", ped.getString("auth_token"));
        APIHelper.saveData(any, "user_id", ped.getString("id"));
        APIHelper.saveData(any, "current_mode", "Pedestrian");
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        Host.later(1000);

        // The waiting state registers the journey (APIReader.registerJourney) and polls its proposals.
        try {
            map.arrayAdapter.changeState(SubmenuAdapter.State.PEDESTRIAN_WAITING);
            ContextHandlerPedestrianWaiting waiting = (ContextHandlerPedestrianWaiting) map.arrayAdapter.getCurrentContextHandler();
            // Setting both addresses directly skips entering them on screen.
            waiting.mJourneyManager.mStartAddress = start;
            waiting.mJourneyManager.mEndAddress = end;
            waiting.createJourney(map);
            Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY);

            ContextHandlerPedestrianChooseJourney choose = (ContextHandlerPedestrianChooseJourney) map.arrayAdapter.getCurrentContextHandler();
            // getProposal returns null for a driver journey that was not proposed, which is how
            // D2's exclusion is checked.
            JourneyProposal proposal = choose.getProposal(d1);
            assertNotNull(proposal);
            assertNull(choose.getProposal(d2));
            assertEquals(APIHelper.getData(map, "journey"), String.valueOf(waiting.mJourneyManager.id));
            assertEquals("Hugo", proposal.mFirstName);
            assertTrue(SphericalUtil.computeDistanceBetween(start, proposal.mStopPoint.getPosition()) < 50);
            assertTrue(SphericalUtil.computeDistanceBetween(end, proposal.mDropPoint) < 50);
        } finally { // the backend is shared by all tests: these journeys must not be proposed to others
            api("DELETE", "/journeys/" + d1, d1Token);
            api("DELETE", "/journeys/" + d2, d2Token);
            // The pedestrian journey's id is the one the app saved under "journey".
            api("DELETE", "/journeys/" + APIHelper.getData(map, "journey"), ped.getString("auth_token"));
        }
    }
}
