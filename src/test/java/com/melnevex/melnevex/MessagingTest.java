package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** Discussions and messages between a driver and a pedestrian matched in Nantes, away from the other tests' journeys. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    // ------------------------------------------------------------------ the two users, over HTTP

    /** Calls the replacement; form = name, value, name, value... */
    static String call(String method, String path, String token, String... form) throws Exception {
        return Host.call(method, path, token, form);
    }

    static JSONObject account(String firstName, String lastName) throws Exception {
        return BackendJobsTest.account(firstName.toLowerCase() + System.nanoTime() + "@example.org", firstName, lastName);
    }

    /**
     * A driver (at the start of a route across Nantes) and a pedestrian whose invitation the driver accepted:
     * [driver login, pedestrian login, invitation as the pedestrian reads it].
     */
    static JSONObject[] pair() throws Exception {
        JSONObject d = account("Denis", "Conduit"), p = account("Paula", "Marche");
        String dt = d.getString("auth_token"), pt = p.getString("auth_token");
        int dj = new JSONObject(call("POST", "/driver/journeys", dt, "approximation", "15", "available_seats", "3",
                "way_points", PolyUtil.encode(Arrays.asList(new LatLng(47.2100, -1.5600), new LatLng(47.2200, -1.5500))))).getInt("id");
        int pj = new JSONObject(call("POST", "/pedestrian/journeys", pt,
                "way_points", PolyUtil.encode(Arrays.asList(new LatLng(47.2121, -1.5580), new LatLng(47.2181, -1.5520))))).getInt("id");
        int sp = new JSONObject(call("POST", "/stop_points", pt, "lat", "47.2125", "lng", "-1.5575", "name", "Arrêt")).getInt("id");
        int dp = new JSONObject(call("POST", "/stop_points", pt, "lat", "47.2175", "lng", "-1.5525", "name", "Dépose")).getInt("id");
        JSONObject inv = new JSONObject(call("POST", "/pedestrian/invitations", pt, "pedestrian_journey_id", "" + pj,
                "driver_journey_id", "" + dj, "stop_point_id", "" + sp, "drop_point_id", "" + dp));
        call("PUT", "/driver/invitations/" + inv.getInt("id"), dt, "driver_response", "validate");
        position(d, 47.2100, -1.5600);
        return new JSONObject[]{d, p, inv};
    }

    /** The user's phone reports where it is (a sync item, as the app's sync service sends it). */
    static void position(JSONObject user, double lat, double lng) throws Exception {
        call("POST", "/synchronizations", user.getString("auth_token"), "list_sync_actions",
                "[{\"type_data_sync\":\"POSITION\",\"lat\":" + lat + ",\"lng\":" + lng + "}]");
    }

    /** The user's only discussion, as the replacement gives it to them. */
    static JSONObject discussion(JSONObject user) throws Exception {
        String token = user.getString("auth_token");
        int id = new JSONArray(call("GET", "/discussions/", token)).getJSONObject(0).getInt("id");
        return new JSONObject(call("GET", "/discussions/" + id, token));
    }

    static void say(JSONObject user, String text) throws Exception {
        call("POST", "/messages", user.getString("auth_token"), "discussion_id", "" + discussion(user).getInt("discussion_id"), "content", text);
    }

    // ------------------------------------------------------------------ the app

    /**
     * The app started from its splash screen, logged in as the login screen leaves it, registered for pushes,
     * its welcome popin closed.
     */
    static MapsActivity start(JSONObject login) throws Exception {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        APIHelper.saveData(any, "auth_token", login.getString("auth_token"));
        APIHelper.saveData(any, "user_id", login.getString("id"));
        APIHelper.saveData(any, "profile", login.toString());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity next;
        for (long end = System.currentTimeMillis() + 20000; (next = Host.next()) == null && System.currentTimeMillis() < end; ) run(100);
        MapsActivity map = (MapsActivity) next;
        run(() -> map.getSharedPreferences("MapsActivity", 0).getString("registration_id", "").length() > 0);
        run(1000);
        tap(map, "OK");
        return map;
    }

    /** Runs the app, its clock going with real time (pushes, timers, the map's renderers), until the condition holds. */
    static void run(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Host.waitFor(() -> true);
            Host.later(50);
        }
    }

    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        run(() -> System.currentTimeMillis() > end);
    }

    /** Taps the shown view that reads the text. */
    static void tap(Activity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown() && ((TextView) v).getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("nothing shown reads " + text);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean bold(TextView t) {
        return t.getTypeface() != null && (t.getTypeface().getStyle() & Typeface.BOLD) != 0 || t.getPaint().isFakeBoldText();
    }

    static ListView discussions(MapsActivity map) {
        map.findViewById(R.id.layout_tchat).performClick();
        run(() -> map.findViewById(R.id.empty_discussions) != null && !map.findViewById(R.id.loading_discussions).isShown());
        return map.findViewById(R.id.chat_list);
    }

    static void open(MapsActivity map, ListView list) {
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(() -> ((ListView) map.findViewById(R.id.chat_list)).getAdapter() instanceof MessageListAdapter
                && !map.findViewById(R.id.loading_messages).isShown());
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void theDiscussionsListShowsTheOtherUserWithAvatarAndLastMessage() throws Exception {
        JSONObject[] m = pair();
        say(m[0], "J'arrive dans 5 minutes");
        MapsActivity map = start(m[1]);

        ListView list = discussions(map);
        run(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Denis Conduit", text(row, R.id.message_from));
        assertEquals(map.getString(R.string.driver), text(row, R.id.tchat_user_mode));
        assertEquals("J'arrive dans 5 minutes", text(row, R.id.last_message));
        assertEquals(String.format(map.getString(R.string.tchat_sent_1), 0), text(row, R.id.discussion_date));
        // a message of an earlier day gives its date, the month counted from 1
        assertEquals("le 05/03/2026", MessageListAdapter.format_date(map, "2026-03-05T12:00:00.000+0000"));
        assertEquals(R.drawable.female, shadowOf(((ImageView) row.findViewById(R.id.avator)).getDrawable()).getCreatedFromResId());
        assertFalse(bold((TextView) row.findViewById(R.id.last_message)));
        assertFalse(map.findViewById(R.id.empty_discussions).isShown());
    }

    @Test
    public void openingADiscussionShowsItsMessagesAndClearsTheUnreadMark() throws Exception {
        JSONObject[] m = pair();
        MapsActivity map = start(m[1]);
        say(m[0], "Salut, je suis en route");
        TextView badge = map.findViewById(R.id.tchat_nb_not_read);
        run(badge::isShown);
        assertEquals("1", badge.getText().toString());

        ListView list = discussions(map);
        run(() -> list.getChildCount() == 1);
        assertTrue(bold((TextView) list.getChildAt(0).findViewById(R.id.last_message)));
        open(map, list);
        assertTrue(Host.texts(map).containsAll(Arrays.asList("Denis Conduit", "Salut, je suis en route")));
        assertFalse(badge.isShown());
        assertEquals("[]", APIHelper.getData(map, "discussions_not_read"));
    }

    @Test
    public void aMessageSentIsAppendedAndDeliveredToTheOtherUser() throws Exception {
        JSONObject[] m = pair();
        // The driver's phone, registered for pushes over HTTP.
        String reg = new JSONObject(call("POST", "/_push/register", null, "sender_id", "1")).getString("registration_id");
        call("PUT", "/users/" + m[0].getString("id"), m[0].getString("auth_token"), "android_registration_id", reg);
        MapsActivity map = start(m[1]);
        open(map, discussions(map));
        TextView field = map.findViewById(R.id.tchat_new_msg);

        map.findViewById(R.id.tchat_img_send).performClick();
        assertEquals(map.getString(R.string.tchat_msg_empty), ShadowToast.getTextOfLatestToast());

        field.setText("Je suis à l'arrêt");
        map.findViewById(R.id.tchat_img_send).performClick();
        run(() -> field.getText().length() == 0);
        run(500);
        assertTrue(Host.texts(map).containsAll(Arrays.asList(map.getString(R.string.me), "Je suis à l'arrêt")));

        JSONArray seen = discussion(m[0]).getJSONArray("messages");
        assertEquals(1, seen.length());
        assertEquals("Je suis à l'arrêt", seen.getJSONObject(0).getString("content"));
        assertEquals(0, seen.getJSONObject(0).getInt("from_me"));
        JSONObject push = new JSONArray(call("GET", "/_push/poll?registration_id=" + reg, null)).getJSONObject(0);
        assertEquals("message_rec", push.getString("collapse_key"));
        assertEquals("Je suis à l'arrêt", push.getString("message_text"));
        assertEquals(discussion(m[0]).getInt("discussion_id"), new JSONObject(push.getString("custom")).getInt("id"));
    }

    // ------------------------------------------------------------------ the branches

    @Test
    public void messagesPushedWhileTheListOrTheDiscussionIsOpenShowThereAndBackClosesOneLayerAtATime() throws Exception {
        JSONObject[] m = pair();
        MapsActivity map = start(m[1]);
        ListView list = discussions(map);
        say(m[0], "Tu es où ?");
        run(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.last_message).equals("Tu es où ?"));
        assertTrue(bold((TextView) list.getChildAt(0).findViewById(R.id.last_message)));

        open(map, list);
        say(m[0], "Je te vois");
        run(() -> Host.texts(map).contains("Je te vois"));
        assertEquals("[]", APIHelper.getData(map, "discussions_not_read"));

        map.onBackPressed();
        run(() -> map.findViewById(R.id.empty_discussions) != null && ((ListView) map.findViewById(R.id.chat_list)).getChildCount() == 1);
        assertEquals("Je te vois", text(((ListView) map.findViewById(R.id.chat_list)).getChildAt(0), R.id.last_message));
        map.onBackPressed();
        run(() -> !map.findViewById(R.id.bottom_drawer_fullscreen).isShown());
    }

    @Test
    public void aUserMatchedWithNobodyIsToldThereAreNoDiscussions() throws Exception {
        MapsActivity map = start(account("Solene", "Seule"));
        ListView list = discussions(map);
        assertEquals(0, list.getCount());
        assertTrue(Host.texts(map).contains(map.getString(R.string.not_messages)));
    }
}
