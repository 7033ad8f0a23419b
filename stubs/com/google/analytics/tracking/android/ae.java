// Stand-in for Google Analytics' EasyTracker (obfuscated as
// com.google.analytics.tracking.android.ae): calls are only logged.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class ae {
	private static final ae instance = new ae();
	private static final Tracker tracker = new Tracker();

	// getInstance
	public static ae a() {
		return instance;
	}

	// getTracker
	public static Tracker b() {
		return tracker;
	}

	// Starts tracking the activity with the given key and instance id.
	public void a(Activity activity, String apiKey, long instanceId) {
		Log.d("GoogleAnalytics", "activityStart " + activity.getClass().getSimpleName() + " key=" + apiKey + " instance=" + instanceId);
	}

	// Stops tracking the activity.
	public void a(Activity activity, String apiKey) {
		Log.d("GoogleAnalytics", "activityStop " + activity.getClass().getSimpleName() + " key=" + apiKey);
	}

	// Called before tracking starts again with another key.
	public void d() {
		Log.d("GoogleAnalytics", "d");
	}
}
