/*
 * Robolectric tests that drive the app's profile, journeys-info and journey-cancel screens against
 * a local backend replacement, then check both the screens and the backend. The api helper talks
 * to that backend over HTTP with the auth cookie, both to set data up and to read results. login
 * creates an account and stores its keys as the app's saved data, so start, which boots from the
 * splash screen, lands on a logged-in screen. follow and settle step the app's looper until a new
 * screen opens or answers arrive. menu and tap then press side-menu items and visible labels.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Scanner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Before
    public void servers() throws Exception {
        // Each test logs in with its own email (profile1 to profile7, plus a Facebook account), so
        // accounts made by one test never share an address with another's.
        Host.startServers();
    }

    /** Calls the backend replacement directly (test set-up and checks); an array answer comes as {"list": [...]}. */
    static JSONObject api(String method, String path, String token, String form) throws Exception {
        // The cookie is always sent. With a null token it reads auth_token=null, as in account
        // creation and the SMS-token lookup.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", "auth_token=" + token);
        if (form != null) {
            // Output must be enabled before getOutputStream, and only when a form is given, so GET
            // calls send no body. The form is written as is, so callers must encode values with
            // enc first.
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        // Codes of 400 and above are read from the error stream instead of making getInputStream
        // throw, so error answers are still parsed as JSON and returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes next() return the whole stream as one token. An empty body makes
        // next() throw.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // An array body such as [{"enabled":true}] becomes {"list":[{"enabled":true}]}, read back
        // with getJSONArray("list") as in the calendar check.
        return new JSONObject(body.startsWith("[") ? "{\"list\":" + body + "}" : body);
    }

    static String enc(String s) throws Exception {
        // Form-encodes a value; for example "En forme" becomes "En+forme" and "+33…" starts with
        // %2B.
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A new account, validated or not, with its keys stored as a login would store them; returns {id, token}. */
    static String[] login(String email, boolean validated) throws Exception {
        // The phone number is form-encoded as %2B33612345678, so the backend receives
        // +33612345678, the number later checked as unchanged.
        JSONObject u = api("POST", "/users", null, "email=" + enc(email) + "&password=secret&first_name=Jean&last_name=Test"
                + "&phone_number=%2B33612345678&country_iso=FR&gender=1");
        String id = String.valueOf(u.getInt("user_id"));
        // Validation fetches the SMS token from the backend's /_sms route for this user and posts
        // it back to the validate route.
        if (validated) api("POST", "/users/" + id + "/validate", null, "token=" + api("GET", "/_sms/" + id, null, null).getString("token"));
        Context app = RuntimeEnvironment.getApplication();
        // These keys go into the application context before any activity exists, so the splash
        // screen reads them on its first run.
        APIHelper.saveData(app, "auth_token", u.getString("auth_token"));
        APIHelper.saveData(app, "user_id", id);
        APIHelper.saveData(app, "profile", u.getJSONObject("user").toString());
        // token_sent is stored only for accounts left unvalidated.
        if (!validated) APIHelper.saveData(app, "token_sent", "true");
        // Tests use these as me[0] for URL paths and me[1] for the cookie.
        return new String[]{id, u.getString("auth_token")};
    }

    /** The app from its start (splash) to the first screen it opens; the map once ready and its saved state restored (1 s). */
    static Activity start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity next = follow();
        // The loop always steps at least 15 times of 100 ms. It goes on past 15, up to 100 steps,
        // only while the opened screen is a MapsActivity whose getMap() is still null. If follow
        // returned null, the instanceof test fails and only 15 steps run.
        for (int i = 0; i < 15 || (next instanceof MapsActivity && ((MapsActivity) next).getMap() == null && i < 100); i++) Host.later(100);
        settle();
        return next;
    }

    /** Runs the app (its looper and clock, with real time for the network) until it opens another screen, then shows that one. */
    static Activity follow() throws Exception {
        // The deadline is wall-clock time, 8 s. Each round sleeps 10 ms and advances the app by 20
        // ms. On timeout it returns null, and callers that cast the result then fail.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Activity next = Host.next();
            if (next != null) {
                // Settling before returning lets the requests the new screen sends on creation get
                // their answers.
                settle();
                return next;
            }
            Host.later(20);
        }
        return null;
    }

    /** Runs the app's looper for 300 ms of real time, so that the answers to the requests just sent arrive. */
    static void settle() {
        long until = System.currentTimeMillis() + 300;
        // The condition compares wall-clock time, so the wait lasts 300 ms of real time whatever
        // the app's clock does.
        Host.waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Taps the side-menu item with that label and returns the screen it opens. */
    static Activity menu(SidemenuActivity screen, int label) throws Exception {
        ListView list = screen.findViewById(R.id.menuListView);
        // Items are matched by exact equality between the localized label and the item name. The
        // first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SidemenuItem item = (SidemenuItem) list.getAdapter().getItem(i);
            if (screen.getString(label).equals(item.getName())) {
                // The row view is built by the adapter itself, and the position doubles as the row
                // id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Items without a link open no screen, so null is returned at once instead of
                // waiting the full 8 s in follow.
                return item.getLink() == null ? null : follow();
            }
        }
        throw new AssertionError("no menu item " + screen.getString(label));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the visible view that shows that label. */
    static void tap(Activity screen, int label) {
        View found = find(screen.getWindow().getDecorView(), screen.getString(label));
        if (found == null) throw new AssertionError("nothing shows " + screen.getString(label));
        found.performClick();
    }

    private static View find(View view, String label) {
        // Hidden views and their whole subtrees are skipped, so a label present only in a hidden
        // layout is never tapped.
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        // The search is depth-first in child order, so the first visible match in layout order is
        // returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void profileIsFilledThenRefreshedAndSavedWithTheCar() throws Exception {
        String[] me = login("profile1@example.com", true);
        Activity map = start();
        // The mood and car are set on the backend after the app has started, so they can only
        // reach the screen through the profile screen's own fetch, not from the stored profile.
        api("PUT", "/users/" + me[0], me[1], "mood=" + enc("En forme"));
        api("POST", "/driver/cars", me[1], "model=Zoe&passenger_places=2");
        Activity profile = menu((SidemenuActivity) map, R.string.profile);
        // The first name comes at once from the stored profile, while mood and car model need the
        // waitFor below.
        assertEquals("Jean", text(profile, R.id.firstname));
        Host.waitFor(() -> text(profile, R.id.mood).equals("En forme") && text(profile, R.id.car_model).equals("Zoe"));

        type(profile, R.id.firstname, "Jeanne");
        type(profile, R.id.lastname, "Martin");
        type(profile, R.id.cellular, "0698765432");
        type(profile, R.id.postal_address, "2 Rue de Rivoli");
        type(profile, R.id.zipcode, "75004");
        type(profile, R.id.city, "Paris");
        ((CheckBox) profile.findViewById(R.id.smoker)).setChecked(true);
        // Choosing the female button is what the backend later reports as gender 2.
        profile.findViewById(R.id.gender_female).performClick();
        type(profile, R.id.mood, "Bavarde");
        type(profile, R.id.password, "nouveau1");
        type(profile, R.id.car_color, "Rouge");
        type(profile, R.id.car_registration_plate, "AB-123-CD");
        type(profile, R.id.car_passenger_places, "4");
        tap(profile, R.string.screen_btn_save);

        // The stored profile changes only once the save answer arrives, so the backend checks
        // start after this wait.
        Host.waitFor(() -> APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("last_name").equals("Martin"));
        JSONObject saved = api("GET", "/users/" + me[0], me[1], null);
        // The typed national number is saved as typed, with the country kept as FR.
        assertEquals("0698765432|FR", saved.getString("phone_number") + "|" + saved.getString("country_iso"));
        assertEquals("2 Rue de Rivoli|75004|Paris|2|true|Bavarde", saved.getString("address") + "|" + saved.getString("zipcode") + "|"
                + saved.getString("city") + "|" + saved.getInt("gender") + "|" + saved.getBoolean("smoker") + "|" + saved.getString("mood"));
        JSONObject car = api("GET", "/driver/cars/" + me[0], me[1], null);
        assertEquals("Zoe Rouge AB-123-CD 4", car.getString("model") + " " + car.getString("color") + " "
                + car.getString("registration_plate") + " " + car.getInt("passenger_places"));
        // The new password is proved by opening a fresh session with it.
        assertTrue(api("POST", "/sessions", null, "email=profile1%40example.com&password=nouveau1").has("auth_token"));
        Host.waitFor(() -> text(profile, R.id.lastname).equals("Martin"));
        // After the profile is saved as female, the women_only view is expected to be visible.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.women_only).getVisibility());
    }

    @Test
    public void profileChecksTheEmailAndAnInvalidNewPhone() throws Exception {
        String[] me = login("profile2@example.com", true);
        Activity profile = menu((SidemenuActivity) start(), R.string.profile);
        type(profile, R.id.email, "pas-un-email");
        tap(profile, R.string.screen_btn_save);
        // A malformed email is refused with a toast before any confirmation dialog appears.
        assertEquals(profile.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());

        type(profile, R.id.email, "profile2b@example.com");
        type(profile, R.id.firstname, "Paul");
        tap(profile, R.string.screen_btn_save);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(profile.getString(R.string.confirm_change_email), "profile2b@example.com"), shadowOf(confirm).getMessage());
        // Declining the email change must save nothing, so the first name stays Jean.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Jean", api("GET", "/users/" + me[0], me[1], null).getString("first_name"));
        // Saving again shows a new dialog. Accepting it saves both the new email and the first
        // name Paul.
        tap(profile, R.string.screen_btn_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("email").equals("profile2b@example.com"));
        assertEquals("Paul", api("GET", "/users/" + me[0], me[1], null).getString("first_name"));

        type(profile, R.id.cellular, "12");
        type(profile, R.id.firstname, "Pierre");
        tap(profile, R.string.screen_btn_save);
        // An invalid phone only shows a toast. The other fields are still saved, so Pierre reaches
        // the stored profile while the backend keeps the old number.
        assertEquals(profile.getString(R.string.err_phone_format), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("first_name").equals("Pierre"));
        assertEquals("+33612345678", api("GET", "/users/" + me[0], me[1], null).getString("phone_number"));
    }

    @Test
    public void photoTakenIsKeptAndSentWithTheNextUpdate() throws Exception {
        String[] me = login("profile3@example.com", true);
        Activity profile = menu((SidemenuActivity) start(), R.string.profile);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent
        // resolves to something.
        shadowOf(profile.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tap(profile, R.string.profile_take_photo);
        // The app starts a chooser for a result rather than the camera directly.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The result is delivered for the chooser intent with an 8 by 8 bitmap under the "data"
        // extra.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.user_photo).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.user_photo_empty).getVisibility());
        // The photo is kept under user_photo as a non-empty string.
        String kept = APIHelper.getData(profile, "user_photo");
        assertTrue(kept.length() > 0);
        settle();
        // Taking a photo sends nothing: the backend's photo field is still null, read here as the
        // string "null".
        assertEquals("null", api("GET", "/users/" + me[0], me[1], null).getString("photo"));

        tap(profile, R.string.screen_btn_save);
        // The save sends the kept photo, and the stored profile's photo becomes exactly that
        // string.
        Host.waitFor(() -> APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("photo").equals(kept));

        // A second photo, once the profile has one, is the one sent next.
        tap(profile, R.string.profile_take_photo);
        chooser = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        String next = APIHelper.getData(profile, "user_photo");
        // A 16 by 16 bitmap gives a different kept string, which the next save must send.
        assertFalse(next.equals(kept));
        tap(profile, R.string.screen_btn_save);
        Host.waitFor(() -> APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("photo").equals(next));
    }

    @Test
    public void facebookEmailFillsTheProfile() throws Exception {
        // A Facebook account has no email or password and is validated through the same SMS route
        // as in login.
        JSONObject u = api("POST", "/users", null, "facebook_uid=fb-4242&first_name=Fanny&last_name=Book&phone_number=%2B33611111111&country_iso=FR");
        String id = String.valueOf(u.getInt("user_id"));
        api("POST", "/users/" + id + "/validate", null, "token=" + api("GET", "/_sms/" + id, null, null).getString("token"));
        Context app = RuntimeEnvironment.getApplication();
        APIHelper.saveData(app, "auth_token", u.getString("auth_token"));
        APIHelper.saveData(app, "user_id", id);
        APIHelper.saveData(app, "facebook_uid", "fb-4242");
        // The property is set before the app starts and cleared in finally, so no later test sees
        // it even if an assertion fails.
        System.setProperty("melnevex.facebook", "{\"id\":\"fb-4242\",\"first_name\":\"Fanny\",\"email\":\"fanny@example.com\"}");
        try {
            Activity profile = menu((SidemenuActivity) start(), R.string.profile);
            Host.waitFor(() -> profile.findViewById(R.id.get_mail_facebook_button).getVisibility() == View.VISIBLE);
            // With a Facebook account, the password section is hidden and the get-email button is
            // shown.
            assertEquals(View.GONE, profile.findViewById(R.id.layout_password).getVisibility());
            tap(profile, R.string.screen_btn_facebook_get_mail);
            Host.waitFor(() -> text(profile, R.id.email).equals("fanny@example.com"));
            assertEquals(View.GONE, profile.findViewById(R.id.get_mail_facebook_button).getVisibility());
            // The email fills both the stored profile and a separate "email" key.
            Host.waitFor(() -> "fanny@example.com".equals(APIHelper.parseHash(APIHelper.getData(profile, "profile")).optString("email")));
            assertEquals("fanny@example.com", APIHelper.getData(profile, "email"));
        } finally {
            System.clearProperty("melnevex.facebook");
        }
    }

    @Test
    public void communityJoinedByCodeThenLeft() throws Exception {
        String[] me = login("profile5@example.com", true);
        Activity profile = menu((SidemenuActivity) start(), R.string.profile);
        // With no community, the community section is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_layout_community).getVisibility());
        type(profile, R.id.profile_community_code, "ambassadeurs");
        tap(profile, R.string.screen_btn_save);
        // The welcome view exists only until it is validated, so the code waits for it to appear
        // and later checks that findViewById returns null.
        Host.waitFor(() -> profile.findViewById(R.id.text_welcome_in_community) != null);
        assertEquals("Conducteurs et piétons ambassadeurs du quartier.", text(profile, R.id.text_welcome_in_community));
        profile.findViewById(R.id.validate_welcome_community).performClick();
        Host.waitFor(() -> profile.findViewById(R.id.profile_layout_community).getVisibility() == View.VISIBLE);
        assertEquals(null, profile.findViewById(R.id.text_welcome_in_community));
        ListView communities = profile.findViewById(R.id.profile_listview_communities);
        // Row 0 is built straight from the adapter, so its leave button can be clicked without
        // laying out the list.
        View row = communities.getAdapter().getView(0, null, communities);
        assertEquals("Ambassadeurs", ((TextView) row.findViewById(R.id.profile_community_name)).getText().toString());

        row.findViewById(R.id.profile_leave_community).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> profile.findViewById(R.id.profile_layout_community).getVisibility() == View.GONE);
        // After leaving, both the backend and the stored profile report an empty communities
        // array.
        assertEquals(0, api("GET", "/users/" + me[0], me[1], null).getJSONArray("communities").length());
        assertEquals(0, APIHelper.parseHash(APIHelper.getData(profile, "profile")).getJSONArray("communities").length());
    }

    @Test
    public void journeysInfoShowsPastJourneysAndItsMenu() throws Exception {
        String[] me = login("profile7@example.com", true);
        Calendar threeHoursAgo = Calendar.getInstance();
        // A departure three hours ago makes this journey a past one, which the info screen lists.
        threeHoursAgo.add(Calendar.HOUR, -3);
        api("POST", "/pedestrian/journeys", me[1], "way_points=" + enc("soeiHkliMb[ciC") + "&distance=1700&approximation=10&departure_time="
                + enc(FormatHelper.formatCalToString(threeHoursAgo)));
        // start() is run only so that a screen is up after the splash. The info screen is then
        // built directly from an intent.
        start();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), JourneysInfoActivity.class);
        JourneysInfoActivity info = Robolectric.buildActivity(JourneysInfoActivity.class, open).setup().get();
        ListView list = info.findViewById(R.id.listView1);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The 1700 m distance is shown as 1.7 km.
        assertEquals("1.7 km 75001 75011", ((TextView) row.findViewById(R.id.distance)).getText() + " "
                + ((TextView) row.findViewById(R.id.zipstart)).getText() + " " + ((TextView) row.findViewById(R.id.zipend)).getText());

        // The side menu stays hidden until the chrome_menu label is tapped.
        assertFalse(info.findViewById(R.id.menuListView).isShown());
        tap(info, R.string.chrome_menu);
        assertTrue(info.findViewById(R.id.menuListView).isShown());
        assertTrue(menu(info, R.string.profile) instanceof ProfileActivity);
    }

    @Test
    public void regularJourneyCancelAsksAfterReadingItsCalendar() throws Exception {
        String[] me = login("profile6@example.com", true);
        Calendar in2h = Calendar.getInstance();
        in2h.add(Calendar.HOUR, 2);
        Calendar end = (Calendar) in2h.clone();
        // The regular journey runs from two hours from now for a period ending seven days later,
        // with dates formatted as yyyy-MM-dd.
        end.add(Calendar.DAY_OF_MONTH, 7);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        JSONObject regular = api("POST", "/pedestrian/regular_journeys", me[1], "polyline=" + enc("soeiHkliMb[ciC") + "&approximation=60"
                + "&departure_time=" + enc(FormatHelper.formatCalToString(in2h)) + "&start_period=" + day.format(in2h.getTime())
                + "&end_period=" + day.format(end.getTime()) + "&days_selected=127").getJSONObject("regular_journey");
        MapsActivity map = (MapsActivity) start();
        // Called with a null view before the journeys menu is opened.
        map.close_popin(null);
        menu(map, R.string.journeys);
        ListView journeys = map.findViewById(R.id.journey_manager_listview);
        // The code waits for more than one row, because it opens the info of the row at index 1.
        Host.waitFor(() -> journeys.getAdapter() != null && journeys.getAdapter().getCount() > 1);
        journeys.getAdapter().getView(1, null, journeys).findViewById(R.id.journey_manager_info_journey).performClick();
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_WAITING, map.arrayAdapter.getCurrentState());

        tap(map, R.string.map_lbl_cancel_journey);
        // The app first shows a progress dialog while reading the calendar. Only after it is
        // replaced is the latest dialog the confirmation.
        Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.cancel_regular_journey_confirm), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        boolean enabled = true;
        // Polls up to 100 times, advancing 50 ms each time, and stops as soon as the calendar's
        // first entry reports enabled false.
        for (int i = 0; i < 100 && enabled; i++) {
            Host.later(50);
            enabled = api("GET", "/regular_journeys/" + regular.getInt("id") + "/calendar", me[1], null).getJSONArray("list").getJSONObject(0).getBoolean("enabled");
        }
        assertFalse(enabled);
        // After the cancel, the submenu is back in its default pedestrian state.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_DEFAULT, map.arrayAdapter.getCurrentState());
    }
}
