/*
 * Tests the splash screen: with nobody logged in it opens the tutorial in its first-run form after
 * about 3 s, and a splash destroyed before that delay opens nothing.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void servers() throws Exception {
        Host.startServers();
    }

    @Test
    public void splashLeadsToTheTutorialWhenNobodyIsLoggedIn() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MstopApplication);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.later(2900);
        // At 2.9 s the splash has not yet opened anything.
        assertNull(Host.next());

        // 200 ms more, 3.1 s in all, and the tutorial opens with its login and skip buttons and no
        // close button.
        Activity tutorial = Host.follow(200);
        assertTrue(tutorial instanceof TutorialActivity);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tuto_layout_authen).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tuto_layout_skip).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.tuto_layout_close).getVisibility());
        assertTrue(Host.texts(tutorial).contains(tutorial.getString(R.string.screen_btn_log_in)));
    }

    @Test
    public void aSplashLeftBeforeItsDelayOpensNothing() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.later(1000);
        // Destroyed 1 s in, then 3 s more pass, past the 3 s delay, and still no screen opens.
        splash.pause().stop().destroy();
        Host.later(3000);
        assertNull(Host.next());
    }
}
