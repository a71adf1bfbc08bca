// Stand-in for the Facebook SDK's AppEventsLogger: app events go nowhere, so nothing is recorded.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
