// Stand-in for the Flurry analytics agent (FlurryAgent, obfuscated as com.flurry.android.f):
// calls are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class f {
	private static final String TAG = "Flurry";

	// onStartSession
	public static void a(Context context, String apiKey) {
		Log.d(TAG, "onStartSession " + context.getClass().getSimpleName() + " key=" + apiKey);
	}

	// onEndSession
	public static void a(Context context) {
		Log.d(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	// logEvent
	public static void a(String eventName) {
		Log.d(TAG, "logEvent " + eventName);
	}

	// logEvent with parameters, timed or not
	public static void a(String eventName, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "logEvent " + eventName + " " + parameters + " timed=" + timed);
	}

	// endTimedEvent
	public static void b(String eventName) {
		Log.d(TAG, "endTimedEvent " + eventName);
	}

	// setUserId
	public static void c(String userId) {
		Log.d(TAG, "setUserId " + userId);
	}
}
