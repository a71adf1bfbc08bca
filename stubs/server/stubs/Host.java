// The app's host here (not part of the app): starts the replacement servers, points the app at them, runs the
// app's screens under Robolectric's looper and tells what each screen shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;
import stubs.google.GoogleServer;

public final class Host {

    public static Backend backend;
    public static GoogleServer google;

    private Host() {
    }

    /**
     * Starts the backend and Google replacements once, points the app's settings at them, and gives the app the
     * static state of a new process.
     */
    public static synchronized void startServers() throws Exception {
        freshProcess();
        if (backend == null) {
            backend = Backend.start(0);
            google = GoogleServer.start(0);
            System.setProperty("melnevex.api", backend.baseUrl());
            System.setProperty("melnevex.google", google.baseUrl());
        }
    }

    /**
     * Puts the app's static state back as a new process has it (Robolectric keeps statics from one test to the
     * next): the user singleton, the map drawers' flags, the running map screen, the showcases.
     */
    public static void freshProcess() throws Exception {
        // The last test's map screen saves its state, as a screen the system puts away does: its navigation
        // handler stops the refresh timer (a thread) that would otherwise act on the next test's user.
        java.lang.reflect.Field running = Class.forName("com.melnevex.melnevex.ActivityHelper").getDeclaredField("runningMapActivity");
        Object lastMap = running.get(null);
        try {
            if (lastMap != null) lastMap.getClass().getMethod("onSaveInstanceState", android.os.Bundle.class).invoke(lastMap, new android.os.Bundle());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // a screen left half-built: nothing runs on it
        }
        reset("com.melnevex.melnevex.User", "instance", null);
        reset("com.melnevex.melnevex.MapsHelper", "journeyComposerVisible", false);
        reset("com.melnevex.melnevex.MapsHelper", "mJourneyManagerOpen", false);
        Class<?> mode = Class.forName("com.melnevex.melnevex.MapsHelper$MessageMode");
        reset("com.melnevex.melnevex.MapsHelper", "messageMode", mode.getEnumConstants()[0]);
        reset("com.melnevex.melnevex.ActivityHelper", "runningMapActivity", null);
        reset("com.melnevex.melnevex.ShowcaseHandler", "mShowcaseHandler", null);
    }

    private static void reset(String className, String field, Object value) throws Exception {
        java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls the backend replacement as its other users do; form = name, value, name, value... Returns the answer. */
    public static String call(String method, String path, String token, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Cookie", "auth_token=" + token);
        if (form.length > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The same, read as JSON; an array answer comes back as {"list": [...]}. */
    public static JSONObject api(String method, String path, String token, String... form) throws Exception {
        String answer = call(method, path, token, form);
        return new JSONObject(answer.startsWith("[") ? "{\"list\":" + answer + "}" : answer);
    }

    /** Runs the main looper, with real time for the network, until the condition holds (at most 20 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's delayed work of the next milliseconds run. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next screen the app started, created and shown, or null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Requests to other apps (e.g. the voice data check) are not screens of this app: passed over.
        while (intent != null && intent.getComponent() == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, intent).setup();
        SHOWN.put(shown.get(), shown);
        return shown.get();
    }

    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> SHOWN =
            new java.util.WeakHashMap<>();

    /** The user leaves a screen that next() showed: it is paused, stopped and destroyed. */
    public static void leave(Activity screen) {
        SHOWN.remove(screen).pause().stop().destroy();
    }

    /** Runs the app until it opens another screen (at most the given time of its clock), then shows that one. */
    public static Activity follow(long millis) throws ClassNotFoundException {
        for (long waited = 0; waited <= millis; waited += 100) {
            Activity next = next();
            if (next != null) return next;
            long until = System.currentTimeMillis() + 50;
            waitFor(() -> System.currentTimeMillis() >= until);
            later(100);
        }
        return null;
    }

    /** The texts a user sees on the screen: labels, buttons, and the hints of empty fields. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.toString().trim().length() > 0) texts.add(shown.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Prints what the screen shows. */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        for (String text : texts(activity)) System.out.println("   " + text.replace('\n', ' '));
    }
}
