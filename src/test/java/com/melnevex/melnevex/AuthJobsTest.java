/*
 * End-to-end Robolectric tests of the account flows, run against the stub backend in Host. Helpers
 * create accounts, read the codes "sent by SMS" and check logins by calling the backend over HTTP,
 * and they seed the device's storage through APIHelper. The app is driven by following each
 * activity intent it starts (nextScreen, await), by tapping views found through their layout
 * onClick handler name, and by moving the scheduler forward with Host.later. Each test starts with
 * the servers up, a French SIM and both sessions logged out. The Facebook identity the tests give
 * comes from a system property that is cleared after each test.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.Host;

/** Splash, tutorial, login, subscription, Facebook, reset password, validation, logout, change password. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    @Before
    public void servers() throws Exception {
        // Starts the stub backend the app and the api helper call, before anything else in the
        // set-up.
        Host.startServers();
        // a French phone: the country lists start on France
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // Logging out of both Facebook and the app means every test starts logged out, whatever
        // the previous test left in the shared state.
        LoginManager.getInstance().logOut();
        User.logout();
    }

    @After
    public void noFacebook() {
        // Only the Facebook tests set this property. Clearing it after each test keeps a leftover
        // identity from reaching the login screens of later tests.
        System.clearProperty("melnevex.facebook");
    }

    // ------------------------------------------------------------------ helpers (SideMenuTest uses them too)

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Calls the backend replacement directly (set-up and checks). */
    static JSONObject api(String method, String path, String token, String form) throws Exception {
        // Calls go straight to the backend's base URL, not through the app, so set-up and checks
        // do not depend on the app code under test.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The token travels as a cookie named auth_token. A null token sends an anonymous request,
        // as for creating an account, validating it or reading an SMS code.
        if (token != null) c.setRequestProperty("Cookie", "auth_token=" + token);
        if (form != null) {
            c.setDoOutput(true);
            // Writing a body turns the request into a form post with the given url-encoded fields.
            // The try-with-resources closes the stream before the response is read.
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        // For codes of 400 and above, the body is read from the error stream, so error answers
        // parse as JSON too instead of throwing on getInputStream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes Scanner return the whole body as one token. An empty body would
        // make next throw NoSuchElementException.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** A new account of Jean Test (+33612345678, password secret1): {user_id, auth_token, user}. */
    static JSONObject account(String email, boolean validated) throws Exception {
        // Only the @ of the email is escaped, as %40, and the + of the phone as %2B, so the form
        // body keeps them. Any other special character in an email passed here is sent as it is.
        JSONObject u = api("POST", "/users", null, "email=" + email.replace("@", "%40")
                + "&password=secret1&first_name=Jean&last_name=Test&phone_number=%2B33612345678&country_iso=FR&gender=1");
        // Validation uses the code the backend recorded as sent, read through sms, so a validated
        // account is made without going through the app's screens.
        if (validated) api("POST", "/users/" + u.getInt("user_id") + "/validate", null, "token=" + sms(u.getInt("user_id")));
        return u;
    }

    /** What a login on this device stores. */
    static void loggedIn(JSONObject account) throws Exception {
        // Stores the token and the user id, as a string, under the keys the app's login would
        // store. The app then starts as this account.
        APIHelper.saveData(app(), "auth_token", account.getString("auth_token"));
        APIHelper.saveData(app(), "user_id", String.valueOf(account.getInt("user_id")));
    }

    /** The validation code last "sent by SMS". */
    static String sms(int userId) throws Exception {
        // The stub's /_sms/ route returns the last message recorded for this user; its token field
        // is the validation code.
        return api("GET", "/_sms/" + userId, null, null).getString("token");
    }

    static boolean loginWorks(String email, String password) throws Exception {
        // A failed login is an answer without auth_token, not an exception, so this returns false
        // for a wrong password or an unknown email.
        return api("POST", "/sessions", null, "email=" + email.replace("@", "%40") + "&password=" + password).has("auth_token");
    }

    /** The app from its splash to the first screen it opens. */
    static Activity start() throws Exception {
        // Builds and runs the splash screen, then lets 3 s pass so it asks for its next screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.later(3000);
        return await();
    }

    /** Runs the app until it opens another of its screens (others' ones, as settings, passed over), then shows it. */
    @SuppressWarnings("unchecked")
    static Activity await() throws Exception {
        Intent i = nextScreen();
        // The next screen is built from the class named in the intent's component and started with
        // that intent, so its extras and flags reach it as on a device.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    /** Runs the app until it asks for another of its screens: that request. */
    static Intent nextScreen() throws InterruptedException {
        until(() -> {
            Intent i;
            // Intents with no component, such as implicit ones for system screens, are removed
            // from the queue and passed over.
            while ((i = shadowOf(app()).peekNextStartedActivity()) != null && i.getComponent() == null)
                shadowOf(app()).getNextStartedActivity();
            // Only peeks, so the intent found stays queued for the line after the wait.
            return i != null;
        });
        // Takes the intent off the queue, so the next call waits for a newer request.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Runs the app, its clock and the network until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s of real time, failing the test instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round moves the scheduler 20 ms forward and sleeps 10 ms of real time. Posted
            // main-thread work and background threads, such as network answers, both get to run
            // between checks.
            Host.later(20);
            Thread.sleep(10);
        }
    }

    /** Taps the shown view whose layout gives it android:onClick="handler" (and this tag, if not null). */
    static void tap(Activity a, String handler, Object tag) {
        // Searches from the window's decor view so views anywhere on the screen are found. The
        // assertion fails the test when no shown view matches.
        View v = find(a.getWindow().getDecorView(), handler, tag);
        assertNotNull("no shown view calls " + handler, v);
        v.performClick();
    }

    static void tap(Activity a, String handler) {
        tap(a, handler, null);
    }

    private static View find(View v, String handler, Object tag) {
        // A hidden view is skipped together with its whole subtree, so only views the user could
        // really tap are matched.
        if (!v.isShown()) return null;
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l != null && (tag == null || tag.equals(v.getTag()))) {
            try {
                // A listener built from a layout onClick attribute keeps the method name in a
                // private mMethodName field. Reading it by reflection maps the handler name to its
                // view.
                Field f = l.getClass().getDeclaredField("mMethodName");
                f.setAccessible(true);
                if (handler.equals(f.get(l))) return v;
            } catch (ReflectiveOperationException e) {
                // a listener set in code
            }
        }
        // The search is depth first, so the first match in child order wins. When several shown
        // views call the same handler, the tag narrows the choice.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), handler, tag);
                if (r != null) return r;
            }
        return null;
    }

    /** Types into fields: id, text, id, text… */
    static void type(Activity a, Object... idsAndTexts) {
        // Arguments go in pairs. An odd count reads past the end of the array and throws, and an
        // id of a view that is not a TextView throws ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        // False both when the id is not in this screen's layout and when the view or one of its
        // parents is hidden.
        return a.findViewById(id) != null && a.findViewById(id).isShown();
    }

    static void waitText(Activity a, int id, String expected) {
        // Waits instead of reading once, since the text often changes only when a network answer
        // arrives.
        Host.waitFor(() -> a.findViewById(id) != null && expected.equals(text(a, id)));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog on screen (not a progress dialog), once it shows. */
    static AlertDialog dialog() {
        Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is ruled out here. Otherwise a loading
            // dialog could be returned in place of the question the test expects.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets 10 ms pass so work posted by the click runs before the test goes on.
        Host.later(10);
    }

    /** The side-menu rows as they read (the header with its credits). */
    static List<String> menu(Activity screen) {
        ListView list = screen.findViewById(R.id.menuListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SidemenuItem item = (SidemenuItem) list.getAdapter().getItem(i);
            // A row reads as its name, or as name, " / " and subName when it has a subtitle. The
            // header row of a logged-in user reads as the full name, then " / 0 points" for a new
            // account.
            rows.add(item.getSubName() == null ? item.getName() : item.getName() + " / " + item.getSubName());
        }
        return rows;
    }

    /** Opens the side menu with its button and taps the row with that label. */
    static void menu(Activity screen, int label) {
        // The list is filled but not shown until the menu is opened through the view whose handler
        // is toggle_menu.
        tap(screen, "toggle_menu");
        ListView list = screen.findViewById(R.id.menuListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (screen.getString(label).equals(((SidemenuItem) list.getAdapter().getItem(i)).getName())) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position. The list's item listener then receives a real row and its position,
                // also given as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // Reached only when no row's name equals the label's string.
        throw new AssertionError("no menu row " + screen.getString(label));
    }

    /** The map as the app opens it from the splash (through the tutorial's skip when logged out), its popin closed. */
    static ActivityController<MapsActivity> map() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.later(3000);
        Intent next = nextScreen();
        // A logged-out start goes through the tutorial. Its skip button leads on to the map, whose
        // intent is then awaited.
        if (next.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            tap(Robolectric.buildActivity(TutorialActivity.class, next).setup().get(), "skip_tuto");
            next = nextScreen();
        }
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class, next).setup();
        // Waits until the map exists and the popin is inflated, then closes the popin so the tests
        // start on the bare map.
        until(() -> maps.get().getMap() != null && maps.get().findViewById(R.id.popin) != null);
        tap(maps.get(), "close_popin");
        return maps;
    }

    /** The login or subscription screen, from the tutorial's button ("connect" or "subscribe"). */
    static Activity fromTutorial(String button) throws Exception {
        Activity tutorial = start();
        // A stored session would skip the tutorial, so callers use this helper only while logged
        // out.
        assertTrue(tutorial instanceof TutorialActivity);
        tap(tutorial, button);
        return await();
    }

    // ------------------------------------------------------------------ splash and tutorial

    @Test
    public void splashOpensTheMapWithTheProfileOfALoggedInUser() throws Exception {
        // A validated, logged-in account goes straight from the splash to the map, and the menu
        // header shows the name and 0 points.
        loggedIn(account("splash1@example.org", true));
        Activity map = start();
        assertTrue(map instanceof MapsActivity);
        assertEquals("Jean Test / 0 points", menu(map).get(0));
    }

    @Test
    public void splashSendsAnUnvalidatedUserToValidationAndShowsMissingOrSlowNetwork() throws Exception {
        loggedIn(account("splash2@example.org", false));
        Activity map = start();
        // The splash of an unvalidated user has already asked for a code to be sent, recorded as
        // token_sent, before it opens the validation screen.
        assertEquals("true", APIHelper.getData(map, "token_sent"));
        assertTrue(await() instanceof AccountValidationActivity);

        // no network: the cartouche, then the map after 3 s without asking the server
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info so it can be restored after the offline part.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // A new splash with no active network shows the not-connected cartouche at once.
        Activity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(shown(offline, R.id.cartouche_container));
        assertEquals(offline.getString(R.string.not_connected), text(offline, R.id.cartouche_content));
        Host.later(3000);
        assertTrue(await() instanceof MapsActivity);

        // the server answers late (held here): the cartouche at 5 s, the map at 7 s
        shadowOf(network).setActiveNetworkInfo(connected);
        // The backend's private store field is reached by reflection. Its lock is held for the
        // whole block, which keeps the splash's request unanswered while the clock moves on.
        Field store = Host.backend.getClass().getDeclaredField("store");
        store.setAccessible(true);
        synchronized (store.get(Host.backend)) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.later(4900);
            // At 4.9 s nothing shows yet. After 200 ms more, past 5 s, the slow-connection text is
            // up.
            assertFalse(shown(splash, R.id.cartouche_container));
            Host.later(200);
            assertEquals(splash.getString(R.string.slow_connexion), text(splash, R.id.cartouche_content));
            Host.later(2000);
            // About 7 s after the splash started, the map opens without the server's answer, still
            // inside the held lock.
            assertTrue(await() instanceof MapsActivity);
        }
    }

    @Test
    public void tutorialSlidesEverySevenSecondsAndFollowsSwipes() throws Exception {
        Activity tutorial = start();
        ViewFlipper flipper = tutorial.findViewById(R.id.viewFlipper);
        // as the window manager does on a device: the window is on screen (the flipper runs only then)
        tutorial.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(0, flipper.getDisplayedChild());
        // After 7 s the flipper has moved on its own from slide 0 to slide 1.
        Host.later(7000);
        assertEquals(1, flipper.getDisplayedChild());
        // A 200 px move to the left goes forward one slide, to 2.
        swipe(tutorial, 300, 100);
        assertEquals(2, flipper.getDisplayedChild());
        swipe(tutorial, 100, 170); // 70 px: not yet a swipe, but counted
        // After a single 70 px move the slide does not change.
        assertEquals(2, flipper.getDisplayedChild());
        swipe(tutorial, 100, 170);
        // A second 70 px move to the right goes back one slide, to 1, so the two short moves
        // together made a swipe.
        assertEquals(1, flipper.getDisplayedChild());
    }

    private static void swipe(Activity a, float fromX, float toX) {
        // A down and an up 10 ms apart at the same height make a horizontal gesture. fromX and toX
        // give its direction and length, so 300 to 100 is 200 px to the left.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 100, 0));
        // Lets the posted flipper change run before the slide is checked.
        Host.later(10);
    }

    @Test
    public void tutorialButtonsOpenLoginSubscriptionOrTheMap() throws Exception {
        Activity login = fromTutorial("connect");
        // The login form shows the connect and forgotten-password buttons but not the subscribe
        // button.
        assertTrue(shown(login, R.id.button_connect_auth) && shown(login, R.id.button_password_forgotten));
        assertFalse(shown(login, R.id.button_subscribe_auth));
        assertEquals(login.getString(R.string.facebook_connect), text(login, R.id.login_facebook_button));

        Activity subscribe = fromTutorial("subscribe");
        assertTrue(shown(subscribe, R.id.button_subscribe_auth));
        // The same screen in subscription mode hides both login buttons.
        assertFalse(shown(subscribe, R.id.button_connect_auth) || shown(subscribe, R.id.button_password_forgotten));

        Activity map = fromTutorial("skip_tuto");
        assertTrue(map instanceof MapsActivity);
        // Logged out, the first menu row is the connection entry, with no subtitle.
        assertEquals(map.getString(R.string.connection), menu(map).get(0));
    }

    // ------------------------------------------------------------------ login

    @Test
    public void loginOpensTheMapWithTheProfile() throws Exception {
        JSONObject me = account("login1@example.org", true);
        Activity login = fromTutorial("connect");
        type(login, R.id.email, "login1@example.org", R.id.password, "secret1");
        tap(login, "connect");
        Activity map = await();
        assertTrue(map instanceof MapsActivity);
        // The stored user id is the one the backend returned when the account was made.
        assertEquals(String.valueOf(me.getInt("user_id")), APIHelper.getData(map, "user_id"));
        assertEquals("login1@example.org", APIHelper.getData(map, "email"));
        assertEquals("Jean Test / 0 points", menu(map).get(0));
    }

    @Test
    public void eachLoginAnswerShowsItsMessageOrLeadsToValidation() throws Exception {
        account("login2@example.org", true);
        // Blocked through the stub, so its correct password gets the blocked message.
        Host.backend.setBlocked(account("login3@example.org", true).getInt("user_id"), true);
        int waiting = account("login4@example.org", false).getInt("user_id");
        // The first code is kept to tell later when the validation screen has asked for a new one.
        String firstCode = sms(waiting);
        Activity login = fromTutorial("connect");

        tap(login, "connect");
        // Empty fields are caught in the app with a toast, before any request.
        assertEquals(login.getString(R.string.email_and_password_needed), toast());
        type(login, R.id.email, "login2@example.org", R.id.password, "wrong");
        tap(login, "connect");
        waitText(login, R.id.current_step_description, "Email ou mot de passe incorrect");
        // The server's error line is also shown in the Tomato colour.
        assertEquals(login.getResources().getColor(R.color.Tomato), ((TextView) login.findViewById(R.id.current_step_description)).getCurrentTextColor());
        type(login, R.id.email, "nobody@example.org");
        tap(login, "connect");
        waitText(login, R.id.current_step_description, "Aucun compte ne correspond à cet email");
        type(login, R.id.email, "login3@example.org", R.id.password, "secret1");
        tap(login, "connect");
        waitText(login, R.id.current_step_description, "Ce compte est bloqué");
        // No refused login stores a token.
        assertNull(APIHelper.getData(login, "auth_token"));

        // not activated yet: the validation screen sends a new code, which validates the account
        type(login, R.id.email, "login4@example.org");
        tap(login, "connect");
        Activity validation = await();
        assertTrue(validation instanceof AccountValidationActivity);
        // Waiting for the SMS code to change proves the screen asked for a new one. The lambda
        // wraps the checked exception of sms, since BooleanSupplier cannot throw it.
        until(() -> { try { return !firstCode.equals(sms(waiting)); } catch (Exception e) { throw new AssertionError(e); } });
        type(validation, R.id.validation_token, sms(waiting));
        tap(validation, "validate");
        // Once the account is validated, a new account goes on to car creation.
        assertTrue(await() instanceof CarCreationActivity);
    }

    @Test
    public void loginAskedByTheComposerBringsBackTheJourneyBeingComposed() throws Exception {
        account("compose1@example.org", true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.7676);
        here.setLongitude(4.8345);
        // A last known GPS fix gives the map a position from which to compose the journey.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<MapsActivity> maps = map();
        MapsActivity map = maps.get();
        // Of the shown views whose handler is ui_dispatcher, only the one tagged click_go is
        // tapped.
        tap(map, "ui_dispatcher", "click_go");
        until(() -> Host.texts(map).contains(map.getString(R.string.map_lbl_confirm_journey)));
        type(map, R.id.compose_place_autocomplete_dest, "5 Place Charles Béraudier Lyon");
        tap(map, "ui_accept_btn");
        // Accepting the journey while logged out opens the screen that chooses between login and
        // subscription.
        Activity chooser = await();
        assertTrue(chooser instanceof AuthenticateActivity);
        // The map is paused, its state saved and then stopped, as when other screens cover it.
        maps.pause().saveInstanceState(new android.os.Bundle()).stop();
        tap(chooser, "connect");
        Activity login = await();
        type(login, R.id.email, "compose1@example.org", R.id.password, "secret1");
        tap(login, "connect");

        // the map left under the login screens comes back to the front (CLEAR_TOP | SINGLE_TOP)
        Intent back = nextScreen();
        assertEquals(MapsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The stopped map is restarted, given the new intent and resumed, as the system does when
        // it brings a SINGLE_TOP activity back.
        maps.restart().newIntent(back).resume();
        Thread.sleep(1500); // the map restores its last state after 1 s (a timer of real time)
        Host.later(100);
        // The map comes back to the composing state with the typed destination restored.
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_COMPOSE_JOURNEY, map.arrayAdapter.getCurrentState());
        assertEquals("5 Place Charles Béraudier Lyon", text(map, R.id.compose_place_autocomplete_dest));
        tap(map, "ui_accept_btn");
        // A stored journey shows the request was accepted, and the map then waits for a driver.
        until(() -> APIHelper.getData(map, "journey") != null);
        assertEquals(SubmenuAdapter.State.PEDESTRIAN_WAITING, map.arrayAdapter.getCurrentState());
    }

    // ------------------------------------------------------------------ subscription and validation

    @Test
    public void subscriptionGoesThroughValidationAndCarCreationToTheMap() throws Exception {
        Activity auth = fromTutorial("subscribe");
        type(auth, R.id.email, "ann@example.org", R.id.password, "secret1");
        tap(auth, "subscribe");
        Activity form = await();
        assertTrue(form instanceof SubscribeActivity);
        // The email typed on the previous screen is carried over to the form.
        assertEquals("ann@example.org", text(form, R.id.subscribe_email));
        // the address is corrected on the form: the account is made with the one typed there
        type(form, R.id.subscribe_email, "ann.lee@example.org", R.id.first_name, "Ann", R.id.last_name, "Lee", R.id.phone_number, "0612345678");
        tap(form, "subscribe");
        Activity validation = await();
        assertTrue(validation instanceof AccountValidationActivity);
        // the screen asks for a new code (send_token): its answer, and so the code texted, is awaited
        Host.waitFor(() -> "true".equals(APIHelper.getData(validation, "token_sent"))
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The code is read for the user id the app stored after the account was made.
        type(validation, R.id.validation_token, sms(Integer.parseInt(APIHelper.getData(validation, "user_id"))));
        tap(validation, "validate");
        Activity car = await();
        assertTrue(car instanceof CarCreationActivity);
        // token_sent is cleared once the account is validated.
        assertNull(APIHelper.getData(car, "token_sent"));
        tap(car, "skip");
        Activity map = await();
        assertTrue(map instanceof MapsActivity);
        assertEquals("Ann Lee / 0 points", menu(map).get(0));
        // The account was made with the address corrected on the form, not the first one.
        assertTrue(loginWorks("ann.lee@example.org", "secret1"));
    }

    @Test
    public void subscriptionStepsCheckWhatIsTyped() throws Exception {
        account("exists@example.org", true);
        Activity auth = fromTutorial("subscribe");
        tap(auth, "subscribe");
        // Empty fields show the message on the step line, not as a toast.
        assertEquals(auth.getString(R.string.email_and_password_needed), text(auth, R.id.current_step_description));
        type(auth, R.id.email, "not-an-email", R.id.password, "secret1");
        tap(auth, "subscribe");
        assertEquals(auth.getString(R.string.email_not_valid), toast());
        type(auth, R.id.email, "exists@example.org", R.id.password, "other");
        tap(auth, "subscribe");
        // With a wrong password for an existing address, the app's text is followed by the
        // server's message.
        waitText(auth, R.id.current_step_description, auth.getString(R.string.account_exist) + ", Email ou mot de passe incorrect");
        // The dialog that then shows is dismissed with its negative button, and 10 ms let the
        // dismissal run.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.later(10);
        // with its password: the dialog offers to log in instead
        type(auth, R.id.password, "secret1");
        tap(auth, "subscribe");
        AlertDialog exists = dialog();
        assertEquals(auth.getString(R.string.account_exist_msg), shadowOf(exists).getMessage().toString());
        ok(exists);
        // Accepting the dialog switches the same screen to login mode.
        assertTrue(shown(auth, R.id.button_connect_auth));
        assertFalse(shown(auth, R.id.button_subscribe_auth));

        Activity other = fromTutorial("subscribe");
        type(other, R.id.email, "bob@example.org", R.id.password, "secret1");
        tap(other, "subscribe");
        Activity form = await();
        tap(form, "subscribe");
        assertEquals(form.getString(R.string.profil_information_needed), text(form, R.id.current_step_description));
        type(form, R.id.first_name, "Bob", R.id.last_name, "Ray", R.id.phone_number, "12");
        tap(form, "subscribe");
        // "12" is too short to pass the phone format check, which is made in the app.
        assertEquals(form.getString(R.string.err_phone_format), toast());
        type(form, R.id.phone_number, "0612345678", R.id.subscribe_community_code, "nope");
        tap(form, "subscribe");
        // The server's message arrives quoted, as a JSON string, and is shown as it came.
        Host.waitFor(() -> "\"Code de communauté inconnu\"".equals(toast()));
        // A refused subscription stores no token.
        assertNull(APIHelper.getData(form, "auth_token"));
    }

    @Test
    public void subscriptionWithTheTrustCommunityChecksTheEmailAndWelcomes() throws Exception {
        Activity auth = fromTutorial("subscribe");
        type(auth, R.id.email, "carl@example.org", R.id.password, "secret1");
        tap(auth, "subscribe");
        Activity form = await();
        type(form, R.id.first_name, "Carl", R.id.last_name, "Roy", R.id.phone_number, "0612345678",
                R.id.subscribe_community_code, "gensdeconfiance");
        tap(form, "subscribe");
        // The first dialog is accepted, which asks for the member address check.
        ok(dialog());
        // carl@example.org is not a member's address: another one is asked for
        AlertDialog other = dialog();
        assertEquals(form.getString(R.string.permit_check_email_msg_2), shadowOf(other).getMessage().toString());
        ((TextView) shadowOf(other).getView()).setText("carl@confiance.example");
        ok(other);
        Host.waitFor(() -> form.getString(R.string.email_validated).equals(toast()));
        // The welcome text names the community through the popin_welcome_in_community format.
        waitText(form, R.id.text_welcome_in_community, form.getString(R.string.popin_welcome_in_community, "Gens de confiance"));
        form.findViewById(R.id.validate_welcome_community).performClick();
        assertTrue(await() instanceof AccountValidationActivity);
    }

    @Test
    public void accountValidationChecksTheCodeResendsItAndChangesThePhone() throws Exception {
        JSONObject me = account("val1@example.org", false);
        int id = me.getInt("user_id");
        loggedIn(me);
        APIHelper.saveData(app(), "profile", me.getJSONObject("user").toString());
        // The stored profile and token_sent mark an unvalidated user whose code was already sent,
        // so the splash opens the validation screen directly.
        APIHelper.saveData(app(), "token_sent", "true");
        start();
        Activity validation = await();
        assertTrue(validation instanceof AccountValidationActivity);

        tap(validation, "validate");
        // An empty code is caught in the app, before any request.
        assertEquals(validation.getString(R.string.validation_token_needed), text(validation, R.id.current_step_description));
        type(validation, R.id.validation_token, "abc");
        tap(validation, "validate");
        waitText(validation, R.id.current_step_description, validation.getString(R.string.bad_token));
        String before = sms(id);
        tap(validation, "send_token");
        waitText(validation, R.id.current_step_description, validation.getString(R.string.token_sent));
        // send_token makes the backend record a new code, so the last SMS differs.
        assertFalse(before.equals(sms(id)));

        tap(validation, "showLayoutUpdatePhone");
        // The phone field starts with the stored number in international form.
        assertEquals("+33612345678", text(validation, R.id.validation_phone));
        type(validation, R.id.validation_phone, "12");
        tap(validation, "updatePhoneAndSendToken");
        // The bad format is refused in the app, and no code is sent.
        assertEquals(validation.getString(R.string.err_phone_format), toast());
        String second = sms(id);
        type(validation, R.id.validation_phone, "0698765432");
        tap(validation, "updatePhoneAndSendToken");
        until(() -> { try { return !second.equals(sms(id)); } catch (Exception e) { throw new AssertionError(e); } });
        // The backend keeps the new number as typed.
        assertEquals("0698765432", api("GET", "/users/" + id, me.getString("auth_token"), null).getString("phone_number"));
        type(validation, R.id.validation_token, sms(id));
        tap(validation, "validate");
        assertTrue(await() instanceof CarCreationActivity);
    }

    // ------------------------------------------------------------------ Facebook

    @Test
    public void facebookLoginOfAKnownAccountFillsItsMissingEmailAndOpensTheMap() throws Exception {
        // The account has a Facebook uid but no email, and it is validated through the stub.
        int id = api("POST", "/users", null, "facebook_uid=fb-100&first_name=Dan&last_name=Fox&phone_number=%2B33612345678").getInt("user_id");
        api("POST", "/users/" + id + "/validate", null, "token=" + sms(id));
        // The Facebook identity given to the app comes from this property. It carries an email
        // that the account lacks.
        System.setProperty("melnevex.facebook", "{\"id\":\"fb-100\",\"first_name\":\"Dan\",\"last_name\":\"Fox\",\"email\":\"dan@example.org\"}");
        tap(fromTutorial("connect"), "facebook_connect");
        Activity map = await();
        assertTrue(map instanceof MapsActivity);
        assertEquals("fb-100", APIHelper.getData(map, "facebook_uid"));
        // The login copied the email from Facebook onto the backend account.
        assertEquals("dan@example.org", api("GET", "/users/" + id, APIHelper.getData(map, "auth_token"), null).getString("email"));
    }

    @Test
    public void facebookSignUpPrefillsTheFormFetchesTheEmailAndSendsThePhoto() throws Exception {
        File photo = File.createTempFile("fb-photo", ".png");
        photo.deleteOnExit();
        try (OutputStream o = Files.newOutputStream(photo.toPath())) {
            // A 40x40 PNG in a temporary file serves as the profile picture and is named by its
            // file URI in the identity.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        String identity = "{\"id\":\"fb-200\",\"first_name\":\"Eve\",\"last_name\":\"Hill\",\"gender\":\"female\",\"picture\":\"" + photo.toURI() + "\"";
        System.setProperty("melnevex.facebook", identity + "}");
        Activity auth = fromTutorial("subscribe");
        assertEquals(auth.getString(R.string.facebook_subscribe), text(auth, R.id.login_facebook_button));
        tap(auth, "facebook_connect");
        Activity form = await();
        assertTrue(form instanceof SubscribeActivity);
        // The names are prefilled, and the email is empty because the identity had none.
        assertEquals(Arrays.asList("Eve", "Hill", ""), Arrays.asList(text(form, R.id.first_name), text(form, R.id.last_name), text(form, R.id.subscribe_email)));
        assertTrue(((RadioButton) form.findViewById(R.id.gender_female)).isChecked());

        // the e-mail was not shared at first; asked again, Facebook gives it
        System.setProperty("melnevex.facebook", identity + ",\"email\":\"eve@example.org\"}");
        tap(form, "facebook_getMail");
        // Asked again, the identity now holds an email, which fills the field and hides the button
        // that asked for it.
        waitText(form, R.id.subscribe_email, "eve@example.org");
        assertFalse(shown(form, R.id.sub_get_mail_facebook_button));
        type(form, R.id.phone_number, "0612345678");
        tap(form, "subscribe");
        Activity validation = await();
        assertTrue(validation instanceof AccountValidationActivity);
        JSONObject user = api("GET", "/users/" + APIHelper.getData(validation, "user_id"), APIHelper.getData(validation, "auth_token"), null);
        // The female gender from Facebook becomes gender 2 on the backend.
        assertEquals(2, user.getInt("gender"));
        assertEquals("eve@example.org", user.getString("email"));
        // The picture was loaded and sent with the new account.
        assertFalse(user.isNull("photo"));
    }

    // ------------------------------------------------------------------ reset password, logout, change password

    @Test
    public void resetPasswordSendsANewOneAndReturnsToLogin() throws Exception {
        int id = account("reset1@example.org", true).getInt("user_id");
        tap(fromTutorial("connect"), "password_forgotten");
        Activity reset = await();
        assertTrue(reset instanceof ResetPasswordActivity);
        tap(reset, "send");
        // Empty fields keep the user on this screen, and no other screen is asked for.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        type(reset, R.id.email, "reset1@example.org", R.id.phone, "12");
        tap(reset, "send");
        assertEquals(reset.getString(R.string.err_phone_format), toast());
        type(reset, R.id.phone, "0612345678");
        tap(reset, "send");
        Activity login = await();
        // After the reset the app returns to the login screen in connect mode.
        assertTrue(login instanceof AuthenticateActivity_2);
        assertTrue(shown(login, R.id.button_connect_auth));
        String sms = api("GET", "/_sms/" + id, null, null).getString("message");
        // The new password is the last word of the SMS text, and it logs in.
        assertTrue(loginWorks("reset1@example.org", sms.substring(sms.lastIndexOf(' ') + 1)));
    }

    @Test
    public void logoutDeletesTheStoredKeysAndKeepsTheEmailForTheNextLogin() throws Exception {
        loggedIn(account("logout1@example.org", true));
        // Keys stored as "x" so that the test can check that logout removes them.
        String[] others = {"pending_rate", "facebook_uid", "user_photo", "car", "discussions_not_read", "journey"};
        for (String key : others) APIHelper.saveData(app(), key, "x");
        Activity opened = start();
        // the map asks for the profile as it opens: the user logs out once that answer is in
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no AsyncTask runs, the main looper is idle and no JSONAnswerThread is alive.
        // A late profile answer could otherwise write data back after the logout.
        until(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof JSONAnswerThread));
        menu(opened, R.string.log_out);
        assertTrue(await() instanceof LogoutActivity);
        Activity map = await();
        assertTrue(map instanceof MapsActivity);
        // Every stored key is removed, along with the session keys below.
        for (String key : others) assertNull(key, APIHelper.getData(map, key));
        for (String key : new String[]{"auth_token", "user_id", "token_sent", "profile"}) assertNull(key, APIHelper.getData(map, key));
        // The email stays to prefill the next login.
        assertEquals("logout1@example.org", APIHelper.getData(map, "email"));
        assertFalse(User.getInstance().logged());

        menu(map, R.string.connection);
        Activity chooser = await();
        assertTrue(chooser instanceof AuthenticateActivity);
        tap(chooser, "connect");
        // The login screen opens with the kept email already typed.
        assertEquals("logout1@example.org", text(await(), R.id.email));
    }

    @Test
    public void changePasswordFromTheProfileChecksThenSavesIt() throws Exception {
        loggedIn(account("pw1@example.org", true));
        menu(start(), R.string.profile);
        tap(await(), "change_password");
        Activity change = await();
        assertTrue(change instanceof ChangePassword);

        tap(change, "update");
        // Empty fields are reported first, before any comparison.
        assertEquals(change.getString(R.string.error_empty_password), text(change, R.id.error_change_password));
        type(change, R.id.password_last, "secret1", R.id.password_new_1, "secret1", R.id.password_new_2, "secret1");
        tap(change, "update");
        // A new password equal to the old one is refused in the app.
        assertEquals(change.getString(R.string.error_password_last_equals), text(change, R.id.error_change_password));
        type(change, R.id.password_new_1, "secret2");
        tap(change, "update");
        // The two new entries must match each other.
        assertEquals(change.getString(R.string.error_password_new_equals), text(change, R.id.error_change_password));
        type(change, R.id.password_last, "wrong", R.id.password_new_2, "secret2");
        tap(change, "update");
        // The wrong old password passes the app's checks, and it is the server that rejects it.
        waitText(change, R.id.error_change_password, "Ancien mot de passe incorrect");

        type(change, R.id.password_last, "secret1");
        tap(change, "update");
        waitText(change, R.id.error_change_password, change.getString(R.string.change_accepted));
        // Confirming the dialog closes the screen, which the next line waits for.
        ok(dialog());
        Host.waitFor(change::isFinishing);
        // The backend now accepts the new password.
        assertTrue(loginWorks("pw1@example.org", "secret2"));
    }
}
