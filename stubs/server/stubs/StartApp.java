// The start command (README): starts the replacement servers and launches the app from its launcher screen,
// SplashActivity, under Robolectric, its host here; follows the screens the app opens and prints what each shows.
package stubs;

import android.app.Activity;

import com.melnevex.melnevex.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServers();
        System.out.println("backend replacement: " + Host.backend.baseUrl() + ", Google replacement: " + Host.google.baseUrl());
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int shown = 0; screen != null && shown < 5; shown++) {
            Host.print(screen);
            screen = Host.follow(10000);
        }
    }
}
