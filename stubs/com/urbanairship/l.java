// Stand-in for Urban Airship's UAirship (obfuscated as com.urbanairship.l). There is no push
// service here: takeOff only keeps the application and options, so the push stand-in
// (com.urbanairship.push.d) can keep its settings in SharedPreferences.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class l {
	private static final l shared = new l();
	private Application application;
	private a_2 options;

	// shared
	public static l a() {
		return shared;
	}

	// takeOff
	public static void a(Application application, a_2 options) {
		shared.application = application;
		shared.options = options;
		Log.i("UrbanAirship", "takeOff");
	}

	// isFlying
	public boolean j() {
		return application != null;
	}

	public Context getApplicationContext() {
		return application;
	}
}
