/*
 * Robolectric tests of the side menu: which entries it lists for a logged-out, code-sent and
 * logged-in user, what each entry opens, and the order in which the back button closes the map's
 * layers. Entries are read and tapped through helpers from AuthJobsTest, and each result is
 * checked as the next screen the app opens or as a view shown or hidden on the map. Before each
 * test the servers are started and the user, the message mode and the journey manager flag are put
 * back to a known state, since the tests read and assert on these static values.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.AuthJobsTest.account;
import static com.melnevex.melnevex.AuthJobsTest.app;
import static com.melnevex.melnevex.AuthJobsTest.await;
import static com.melnevex.melnevex.AuthJobsTest.loggedIn;
import static com.melnevex.melnevex.AuthJobsTest.map;
import static com.melnevex.melnevex.AuthJobsTest.menu;
import static com.melnevex.melnevex.AuthJobsTest.shown;
import static com.melnevex.melnevex.AuthJobsTest.tap;
import static com.melnevex.melnevex.AuthJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubs.Host;

/** The side menu per login state, each item's screen, and the back button's layers. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Before
    public void servers() throws Exception {
        Host.startServers();
        User.logout();
        // Tests below assert on these static values, so they start with no message panel and the
        // journey manager closed.
        MapsHelper.messageMode = MapsHelper.MessageMode.NO;
        MapsHelper.mJourneyManagerOpen = false;
    }

    /** The app opened none of its screens (other apps' ones, as the speech data check, are passed over). */
    static void assertNoScreen() {
        Host.waitFor(() -> true);
        // Drains every activity start; the app's own screens are named by component and fail the
        // check, while implicit requests to other apps have none and pass.
        for (android.content.Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());
    }

    private static String s(int id) {
        // Resolves menu labels against the app's resources, so expected entries follow the strings
        // in use.
        return app().getString(id);
    }

    @Test
    public void loggedOutMenuOpensTheLoginChooserTheMapAndTheTerms() throws Exception {
        MapsActivity map = map().get();
        // Logged out, the menu lists exactly these three entries, in this order.
        assertEquals(Arrays.asList(s(R.string.connection), s(R.string.map), s(R.string.gtu)), menu(map));

        menu(map, R.string.connection);
        assertFalse(map.mMenu.isMenuShowing());
        assertTrue(await() instanceof AuthenticateActivity);
        // The login chooser opens over the map, which stays alive.
        assertFalse(map.isFinishing());

        menu(map, R.string.map);
        assertNoScreen();
        // On the map itself, the map entry opens nothing and only closes the menu.
        assertFalse(map.mMenu.isMenuShowing());

        menu(map, R.string.gtu);
        Activity terms = await();
        assertTrue(terms instanceof ConditionsActivity);
        assertTrue(Host.texts(terms).contains(s(R.string.conditions_text)));
        menu(terms, R.string.map);
        assertTrue(await() instanceof MapsActivity);
        // The terms screen's own menu leads back to the map and finishes the terms screen.
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aUserWhoseCodeWasSentIsOfferedOnlyTheValidation() throws Exception {
        ActivityController<MapsActivity> maps = map();
        // meanwhile, over the map, a subscription stores its keys and the code is sent
        maps.pause().stop();
        loggedIn(account("menu-sent@example.org", false));
        APIHelper.saveData(app(), "token_sent", "true");
        maps.restart().resume();
        // With the code sent, only the validation entry and the terms are offered.
        assertEquals(Arrays.asList(s(R.string.validation_phone), s(R.string.gtu)), menu(maps.get()));
        menu(maps.get(), R.string.validation_phone);
        assertTrue(await() instanceof AccountValidationActivity);
    }

    @Test
    public void loggedInMenuOpensEachScreen() throws Exception {
        loggedIn(account("menu-in@example.org", true));
        MapsActivity map = map().get();
        // The first entry shows the stored user's name and points.
        assertEquals(Arrays.asList("Jean Test / 0 points", s(R.string.map), s(R.string.profile), s(R.string.journeys),
                s(R.string.create_melnevex_point), s(R.string.tutorial), s(R.string.contact_us), s(R.string.gtu), s(R.string.log_out)),
                AuthJobsTest.menu(map));

        menu(map, R.string.profile);
        assertTrue(await() instanceof ProfileActivity);
        menu(map, R.string.contact_us);
        assertTrue(await() instanceof FeedbackActivity);
        menu(map, R.string.gtu);
        assertTrue(await() instanceof ConditionsActivity);
        menu(map, R.string.tutorial);
        Activity tutorial = await();
        assertTrue(tutorial instanceof TutorialActivity);
        assertTrue(shown(tutorial, R.id.tuto_layout_close));
        // Opened from the menu, the tutorial offers closing and not the login step that the
        // first-run tutorial shows.
        assertFalse(shown(tutorial, R.id.tuto_layout_authen));
        tap(tutorial, "skip_tuto");
        assertTrue(await() instanceof MapsActivity);

        // the journeys and the new stop point open on the map itself; "map" only closes what covers it
        menu(map, R.string.journeys);
        until(() -> shown(map, R.id.bottom_drawer_fullscreen));
        assertTrue(MapsHelper.mJourneyManagerOpen);
        menu(map, R.string.map);
        until(() -> !shown(map, R.id.bottom_drawer_fullscreen));
        assertFalse(MapsHelper.mJourneyManagerOpen);
        // Closing the journeys from the menu opens no other screen.
        assertNoScreen();

        menu(map, R.string.create_melnevex_point);
        until(() -> shown(map, R.id.stop_point_name));
        // The stop point form opens on the map and closes the menu.
        assertFalse(map.mMenu.isMenuShowing());
    }

    @Test
    public void backClosesOneLayerAtATimeThenLeavesTheMap() throws Exception {
        loggedIn(account("menu-back@example.org", true));
        MapsActivity map = map().get();

        tap(map, "toggle_menu");
        assertTrue(map.mMenu.isMenuShowing());
        map.onBackPressed();
        // First layer: the open menu.
        assertFalse(map.mMenu.isMenuShowing());

        tap(map, "toggle_discussions");
        assertEquals(MapsHelper.MessageMode.DISCUSSIONS, MapsHelper.messageMode);
        map.onBackPressed();
        // Next, the discussions panel; back sets the message mode to NO and hides the drawer.
        assertEquals(MapsHelper.MessageMode.NO, MapsHelper.messageMode);
        until(() -> !shown(map, R.id.bottom_drawer_fullscreen));

        menu(map, R.string.journeys);
        until(() -> shown(map, R.id.bottom_drawer_fullscreen));
        map.onBackPressed();
        // The journey manager drawer closes the same way.
        assertFalse(MapsHelper.mJourneyManagerOpen);
        until(() -> !shown(map, R.id.bottom_drawer_fullscreen));

        tap(map, "select_fav_histo");
        until(() -> shown(map, R.id.fav_histo_list));
        map.onBackPressed();
        // The favourites and history list lives in the same drawer and closes with it.
        until(() -> !shown(map, R.id.bottom_drawer_fullscreen));

        tap(map, "ui_dispatcher", "click_go");
        until(() -> map.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY);
        map.onBackPressed();
        // While composing a journey, back returns the submenu to its default state and keeps the
        // map open.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());
        assertFalse(map.isFinishing());

        map.onBackPressed();
        // With nothing left open, back finishes the map.
        assertTrue(map.isFinishing());
    }
}
