/*
 * Robolectric tests that step through the car, postal address and feedback screens against stub
 * servers, then check both what each screen shows and what the backend stored. Each test logs in
 * with its own email. The login result is used as a user id at index 0 and a token at index 1. The
 * screens are driven with helpers shared from the profile tests: type and tap act on a screen,
 * follow returns the next screen opened, and api queries the backend directly.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.ProfileJobsTest.api;
import static com.melnevex.melnevex.ProfileJobsTest.follow;
import static com.melnevex.melnevex.ProfileJobsTest.login;
import static com.melnevex.melnevex.ProfileJobsTest.menu;
import static com.melnevex.melnevex.ProfileJobsTest.settle;
import static com.melnevex.melnevex.ProfileJobsTest.start;
import static com.melnevex.melnevex.ProfileJobsTest.tap;
import static com.melnevex.melnevex.ProfileJobsTest.text;
import static com.melnevex.melnevex.ProfileJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CarAndFeedbackTest {

    /**
     * Host.startServers runs before every test, so each test talks to servers started anew for it.
     */
    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void carCreatedAfterTheAccountIsValidated() throws Exception {
        // With false, start leads to the validation screen first; the other tests pass true and go
        // past it.
        String[] me = login("car1@example.com", false);
        start();
        Activity validation = follow();
        assertTrue(validation instanceof AccountValidationActivity);
        // The code is read from the backend's SMS endpoint for this user id, as the phone would
        // receive it by text.
        type(validation, R.id.validation_token, api("GET", "/_sms/" + me[0], null, null).getString("token"));
        tap(validation, R.string.screen_btn_validate);
        Activity car = follow();
        assertTrue(car instanceof CarCreationActivity);
        // After validation the skip button is offered; the later tests expect it to be GONE when a
        // journey or an address update led here.
        assertEquals(View.VISIBLE, car.findViewById(R.id.skip_car).getVisibility());

        type(car, R.id.model, "Twingo");
        type(car, R.id.color, "Bleue");
        type(car, R.id.registration_plate, "CD-456-EF");
        tap(car, R.string.screen_btn_save);
        assertTrue(follow() instanceof MapsActivity);
        JSONObject saved = api("GET", "/driver/cars/" + me[0], me[1], null);
        // No seat count was typed on this screen, yet the saved car reports 3 passenger places.
        assertEquals("Twingo Bleue CD-456-EF 3", saved.getString("model") + " " + saved.getString("color") + " "
                + saved.getString("registration_plate") + " " + saved.getInt("passenger_places"));
    }

    @Test
    public void carEditedWhenADriverSetsOffWithoutACompleteCar() throws Exception {
        String[] me = login("car2@example.com", true);
        // An incomplete car is stored beforehand, with a model and 2 places but no colour or
        // plate.
        api("POST", "/driver/cars", me[1], "model=Polo&passenger_places=2");
        MapsActivity map = (MapsActivity) start();
        // The popin is closed through the activity's own handler, with null in place of the
        // clicked view.
        map.close_popin(null);
        map.findViewById(R.id.mode_toggler).performClick();
        map.findViewById(R.id.mode_drawer_driver).performClick();
        TextView destination = map.findViewById(R.id.fast_destination_autocomplete_place);
        destination.setText("Place de la Bastille");
        destination.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Typing a destination and pressing done opens the composer; waitFor blocks until the
        // adapter reaches that state.
        Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY);
        map.ui_accept_btn(null);
        Host.waitFor(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_GO_TO);
        settle();
        // Starting the journey with the incomplete car opens the car screen instead of navigation.
        tap(map, R.string.map_lbl_start_journey);
        Activity car = follow();
        assertTrue(car instanceof CarCreationActivity);
        // The stored model and seat count are prefilled, and on this path skipping is not offered.
        assertEquals("Polo 2", text(car, R.id.model) + " " + text(car, R.id.passenger_places));
        assertEquals(View.GONE, car.findViewById(R.id.skip_car).getVisibility());

        type(car, R.id.color, "Grise");
        type(car, R.id.registration_plate, "GH-789-IJ");
        tap(car, R.string.screen_btn_save);
        Activity back = follow();
        assertTrue(back instanceof MapsActivity);
        // The map is reopened with prepare_driver_nav set to true.
        assertTrue(back.getIntent().getBooleanExtra("prepare_driver_nav", false));
        JSONObject saved = api("GET", "/driver/cars/" + me[0], me[1], null);
        assertEquals("Polo Grise GH-789-IJ 2", saved.getString("model") + " " + saved.getString("color") + " "
                + saved.getString("registration_plate") + " " + saved.getInt("passenger_places"));
    }

    @Test
    public void carScreenChecksItsFieldsKeepsThemWhenRestoredAndCanBeSkipped() throws Exception {
        login("car3@example.com", true);
        // The screen is built through a controller so that it can be recreated later with its
        // saved state.
        ActivityController<CarCreationActivity> screen = Robolectric.buildActivity(CarCreationActivity.class).setup();
        Activity car = screen.get();
        type(car, R.id.model, "Clio");
        tap(car, R.string.screen_btn_save);
        // With only the model filled in, saving shows the required-fields message in the step
        // description and opens nothing.
        assertEquals(car.getString(R.string.car_information_required), text(car, R.id.current_step_description));
        type(car, R.id.color, "Verte");
        type(car, R.id.registration_plate, "KL-012-MN");
        type(car, R.id.passenger_places, "7");
        tap(car, R.string.screen_btn_save);
        // Seven places are refused, and the message is formatted with 6 as the maximum.
        assertEquals(String.format(car.getString(R.string.car_max_passenger), 6), text(car, R.id.current_step_description));
        // Neither refused save started another screen.
        assertEquals(null, Host.next());

        // Recreating the activity, as on a configuration change, keeps every field, including the
        // refused 7.
        Activity restored = screen.recreate().get();
        assertEquals("Clio Verte KL-012-MN 7", text(restored, R.id.model) + " " + text(restored, R.id.color) + " "
                + text(restored, R.id.registration_plate) + " " + text(restored, R.id.passenger_places));
        tap(restored, R.string.car_creation_skip);
        assertTrue(Host.next() instanceof MapsActivity);
    }

    @Test
    public void postalAddressUpdatedThenCarCreation() throws Exception {
        String[] me = login("address1@example.com", true);
        // The address screen is opened with the same prepare_driver_nav extra, and on success it
        // continues to the car screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UpdateAddress.class).putExtra("prepare_driver_nav", true);
        Activity address = Robolectric.buildActivity(UpdateAddress.class, open).setup().get();
        type(address, R.id.postal_address, "7 Place des Vosges");
        tap(address, R.string.screen_btn_validate);
        // Without a zip code and city, error_empty is shown and no screen is opened.
        assertEquals(address.getString(R.string.error_empty), text(address, R.id.current_step_description));
        assertEquals(null, Host.next());

        type(address, R.id.postal_zipcode, "75004");
        type(address, R.id.postal_city, "Paris");
        tap(address, R.string.screen_btn_validate);
        Activity car = follow();
        assertTrue(car instanceof CarCreationActivity);
        assertEquals(View.GONE, car.findViewById(R.id.skip_car).getVisibility());
        JSONObject profile = api("GET", "/users/" + me[0], me[1], null);
        assertEquals("7 Place des Vosges 75004 Paris", profile.getString("address") + " " + profile.getString("zipcode") + " " + profile.getString("city"));
    }

    @Test
    public void feedbackSentThenBackToTheMap() throws Exception {
        login("feedback1@example.com", true);
        // The contact item of the side menu opens the feedback screen.
        Activity feedback = menu((SidemenuActivity) start(), R.string.contact_us);
        assertTrue(feedback instanceof FeedbackActivity);
        type(feedback, R.id.bug_content, "Rien");
        tap(feedback, R.string.screen_btn_send);
        // With only the bug field filled in, sending is refused with feedback_error in the
        // subtitle.
        assertEquals(feedback.getString(R.string.feedback_error), text(feedback, R.id.sub_title));
        assertEquals(null, Host.next());

        type(feedback, R.id.liked_content, "Les trajets partagés");
        // Tapping yes sets the contact choice, which is stored as true below.
        tap(feedback, R.string.yes);
        // The count taken before sending is the index of the new record, so feedback left by
        // earlier tests does not matter.
        int before = Host.backend.feedbacks().size();
        tap(feedback, R.string.screen_btn_send);
        assertTrue(follow() instanceof MapsActivity);
        JSONObject sent = Host.backend.feedbacks().get(before);
        // The liked text, the bug text and the contact choice are joined with bars so that a
        // single assertion checks them all.
        assertEquals("Les trajets partagés|Rien|true", sent.getString("liked") + "|" + sent.getString("bug") + "|" + sent.getBoolean("contact"));
    }
}
