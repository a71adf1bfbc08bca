/*
 * Drives the map screen's favourites-and-history drawer and the standalone favourite form under
 * Robolectric, then checks each action against what the backend's /locations endpoint returns.
 * Each test creates its own account through MapToolsTest's helpers and starts the app logged in at
 * HOME. It then clicks views and waits on Host for answers before asserting. The static helpers
 * rows, row and places turn the drawer's rendered list and the server's list into plain names and
 * "name=loc_type" strings, so each check is a single equality.
 */
package com.melnevex.melnevex;

import static com.melnevex.melnevex.MapToolsTest.HOME;
import static com.melnevex.melnevex.MapToolsTest.account;
import static com.melnevex.melnevex.MapToolsTest.api;
import static com.melnevex.melnevex.MapToolsTest.settle;
import static com.melnevex.melnevex.MapToolsTest.startLoggedIn;
import static com.melnevex.melnevex.MapToolsTest.tapTag;
import static com.melnevex.melnevex.MapToolsTest.tapText;
import static com.melnevex.melnevex.MapToolsTest.text;
import static com.melnevex.melnevex.MapToolsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/** Favourites and history, and CreateFavoriteActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Starts Host's servers before every test, because the account and api helpers and the app's
     * own requests all go to them.
     */
    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    /** The names the drawer's list shows. */
    static List<String> rows(MapsActivity map) {
        // Settling first lets pending main-looper work and network answers run, so the list
        // reflects the latest adapter contents before it is read.
        settle();
        ListView list = map.findViewById(R.id.fav_histo_list);
        List<String> names = new ArrayList<>();
        // Reads the laid-out child views rather than the adapter, so the result is what the list
        // actually displays; rows that are not laid out are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.address_content)).getText().toString());
        return names;
    }

    static View row(MapsActivity map, String name) {
        ListView list = map.findViewById(R.id.fav_histo_list);
        // indexOf gives -1 for a name that is not listed, and ViewGroup.getChildAt returns null
        // for an index outside its range, so the caller's findViewById then throws.
        return list.getChildAt(rows(map).indexOf(name));
    }

    /** The user's places on the server: name → loc_type. */
    static String places(JSONObject login) throws Exception {
        // The request uses the account's auth_token. The loop walks the list from its last element
        // to its first, so the string is the server's order reversed. trim drops the trailing
        // space, and an empty list gives an empty string.
        JSONArray list = api("GET", "/locations", login.getString("auth_token")).getJSONArray("list");
        StringBuilder s = new StringBuilder();
        for (int i = list.length() - 1; i >= 0; i--)
            s.append(list.getJSONObject(i).getString("name")).append('=').append(list.getJSONObject(i).getInt("loc_type")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void aFavouriteIsCreatedAtThePointChosenOnTheMap() throws Exception {
        // Opens the drawer, starts a new favourite and names it "Work". It then chooses to pick
        // the point on the map, which must hide the fullscreen drawer and switch the centre marker
        // into choice mode.
        JSONObject login = account("fav-create@example.com");
        MapsActivity map = startLoggedIn(login, HOME);
        map.findViewById(R.id.journey_history_icon).performClick();
        settle();
        tapText(map, map.getString(R.string.map_lbl_add_favorite));
        ((EditText) map.findViewById(R.id.favorite_name)).setText("Work");
        tapText(map, map.getString(R.string.create_favorite_point_on_map));
        Host.later(1000);
        assertEquals(View.GONE, map.findViewById(R.id.bottom_drawer_fullscreen).getVisibility());
        assertEquals(map.getString(R.string.marker_button_choice), text(map, R.id.marker_center_text));

        // The view tagged valid_fav confirms the map centre. The form comes back with the address
        // looked up for HOME's coordinates, and it keeps the name typed before leaving it.
        tapTag(map, "valid_fav");
        Host.waitFor(() -> text(map, R.id.favorite_address).equals("1 Place du Châtelet, 75001 Paris, France"));
        assertEquals("Work", text(map, R.id.favorite_name));
        tapText(map, map.getString(R.string.screen_btn_save));
        Host.waitFor(() -> toast() != null);
        assertEquals("Votre favori a bien été enregistré", toast());
        // Saving stores a single place with loc_type 12, the same value the next test posts for a
        // place the drawer lists as a favourite. The drawer shows it, and the centre marker is
        // back to its click_go tag.
        assertEquals("Work=12", places(login));
        assertEquals(List.of("Work"), rows(map));
        assertEquals("click_go", map.findViewById(R.id.marker_center_rectangle).getTag());
    }

    @Test
    public void theDrawerListsFavouritesAndHistoryAndStarsEditsRemovesAndUsesThem() throws Exception {
        JSONObject login = account("fav-drawer@example.com");
        String token = login.getString("auth_token");
        // Two places are seeded directly through the API: Home with loc_type 12 and Gym with
        // loc_type 4. The favourites tab then lists only Home and the history tab lists both, so
        // the tab filters on that value.
        api("POST", "/locations", token, "name", "Home", "lat", "48.8557", "lng", "2.3599", "loc_type", "12");
        api("POST", "/locations", token, "name", "Gym", "lat", "48.8532", "lng", "2.3692", "loc_type", "4");
        MapsActivity map = startLoggedIn(login, HOME);
        // Waits until the app has stored "history" before opening the drawer, so the list is built
        // from the server's answer.
        Host.waitFor(() -> APIHelper.getData(map, "history") != null);
        map.findViewById(R.id.journey_history_icon).performClick();
        assertEquals(List.of("Home"), rows(map));
        tapText(map, map.getString(R.string.map_lbl_history));
        assertEquals(List.of("Gym", "Home"), rows(map));

        // the star of a history row makes it a favourite
        row(map, "Gym").findViewById(R.id.address_icon).performClick();
        // places declares Exception, so the lambda wraps any failure in an AssertionError and the
        // test fails with it instead of the checked exception escaping the lambda. Starring Gym
        // must change its loc_type from 4 to 12.
        Host.waitFor(() -> {
            try { return places(login).equals("Home=12 Gym=12"); } catch (Exception e) { throw new AssertionError(e); }
        });
        tapText(map, map.getString(R.string.map_lbl_favorites));
        assertEquals(List.of("Gym", "Home"), rows(map));

        // the pen edits the name, the address comes from the place's position
        row(map, "Home").findViewById(R.id.address_icon).performClick();
        // favorite_address is null until the edit form is on screen, which is why the check comes
        // before reading its text. The address comes from the place's coordinates, not from its
        // name.
        Host.waitFor(() -> map.findViewById(R.id.favorite_address) != null && text(map, R.id.favorite_address).startsWith("2 Rue de Rivoli"));
        assertEquals("Home", text(map, R.id.favorite_name));
        ((EditText) map.findViewById(R.id.favorite_name)).setText("Home sweet home");
        tapText(map, map.getString(R.string.screen_btn_save));
        Host.waitFor(() -> toast() != null);
        assertEquals("Home sweet home=12 Gym=12", places(login));
        assertEquals(List.of("Gym", "Home sweet home"), rows(map));

        // the cross removes it
        row(map, "Gym").findViewById(R.id.remove_icon).performClick();
        // The row is gone from the list at once, before the server's removal is confirmed; that
        // removal is then polled for with the same wrapped places call.
        assertEquals(List.of("Home sweet home"), rows(map));
        Host.waitFor(() -> {
            try { return places(login).equals("Home sweet home=12"); } catch (Exception e) { throw new AssertionError(e); }
        });

        // a tap on a row previews the journey to it
        ListView list = map.findViewById(R.id.fav_histo_list);
        // performItemClick at position 0 runs the list's item listener as a tap would. The
        // remaining favourite becomes the journey's destination, and the screen moves to
        // PEDESTRIAN_COMPOSE_JOURNEY.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitFor(() -> text(map, R.id.end_address_text).startsWith("2 Rue de Rivoli"));
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, map.arrayAdapter.getCurrentState());
    }

    @Test
    public void createFavoriteActivitySendsTheTypedNameAndAddress() throws Exception {
        JSONObject login = account("fav-activity@example.com");
        startLoggedIn(login, HOME);
        // The activity is built on its own with setup(), after startLoggedIn has saved the
        // account's auth_token, so the places it saves belong to this login.
        CreateFavoriteActivity screen = Robolectric.buildActivity(CreateFavoriteActivity.class).setup().get();
        // an address the geocoder doesn't know sends nothing (the known one below is sent after it)
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Nowhere");
        ((EditText) screen.findViewById(R.id.favorite_address)).setText("Zzyzx Qwerty");
        // The first save uses an address the geocoder can't resolve. The name and address fields
        // are then overwritten for the second save.
        tapText(screen, screen.getString(R.string.screen_btn_save));
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Market");
        ((EditText) screen.findViewById(R.id.favorite_address)).setText("40 Rue de Bretagne, 75003 Paris");
        tapText(screen, screen.getString(R.string.screen_btn_save));
        Host.waitFor(() -> {
            try { return places(login).contains("Market"); } catch (Exception e) { throw new AssertionError(e); }
        });
        // waitFor only shows that Market arrived. The 300 ms sleep leaves room for a late request
        // for the unknown address to land, so the exact equality that follows shows it never was
        // sent.
        Thread.sleep(300);
        assertEquals("Market=12", places(login));
        // Index 0 is the only stored place. Its coordinates are the ones geocoded for the typed
        // street address, compared within 1e-9.
        JSONObject place = api("GET", "/locations", login.getString("auth_token")).getJSONArray("list").getJSONObject(0);
        assertEquals(48.8631, place.getDouble("lat"), 1e-9);
        assertEquals(2.3621, place.getDouble("lng"), 1e-9);
        // The last two taps only check that the "point on map" and close labels are on screen and
        // clickable, because tapText asserts the view exists; nothing is asserted after them.
        tapText(screen, screen.getString(R.string.create_favorite_point_on_map));
        tapText(screen, screen.getString(R.string.fermer));
        settle();
    }
}
