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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Starts the backend and Google replacements once, and points the app's settings at them. */
    public static synchronized void startServers() throws Exception {
        if (backend == null) {
            backend = Backend.start(0);
            google = GoogleServer.start(0);
            System.setProperty("melnevex.api", backend.baseUrl());
            System.setProperty("melnevex.google", google.baseUrl());
        }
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
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the app until it opens another screen (at most the given time of its clock), then shows that one. */
    public static Activity follow(long millis) throws ClassNotFoundException {
        for (long waited = 0; waited <= millis; waited += 100) {
            Activity next = next();
            if (next != null) return next;
            waitFor(() -> true);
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
