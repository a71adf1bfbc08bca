/*
 * Holds app-wide static state. onCreate creates the analytics instance and its tracker. Two flags
 * follow activity lifecycle calls: activityVisible flips with activityResumed and activityPaused,
 * and appStarted turns true on the first resume and is never cleared by this class.
 */
package com.melnevex.melnevex;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/** Custom Application object */
public class MstopApplication extends MultiDexApplication {

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	private static boolean activityVisible = false;
	
	private static boolean appStarted = false; 
	public static boolean isAppStarted() {
		return appStarted;
	}

	
	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
		appStarted = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		analytics = GoogleAnalytics.getInstance(this);
		// The first commit holds no tracking id, so the tracker is made without one.
		tracker = analytics.newTracker("");
	}
}
