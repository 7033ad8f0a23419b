// Stand-in for Google Analytics' Tracker, as returned by the EasyTracker stand-in ae.b(): calls
// are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	// sendEvent
	public void a(String category, String action, String label, Long value) {
		Log.d("GoogleAnalytics", "sendEvent " + category + "/" + action + "/" + label + "/" + value);
	}
}
