// Stand-in for Urban Airship's PushManager (obfuscated as com.urbanairship.push.d). No pushes
// arrive; the state the app sets is kept in the push preferences (g) and calls are logged.
package com.urbanairship.push;

import android.util.Log;

import com.urbanairship.l;

import java.util.Set;

public class d {
	private static d shared;
	private final g preferences;
	private Class<?> intentReceiver;

	private d(g preferences) {
		this.preferences = preferences;
	}

	// shared: null until takeOff.
	public static synchronized d b() {
		if (shared == null && l.a().j()) {
			shared = new d(new g(l.a().getApplicationContext()));
		}
		return shared;
	}

	// enablePush
	public static void d() {
		// Here only the flag is saved, with an id made the first time. Urban Airship's enablePush
		// and setTags also register with its servers.
		if (b() != null) {
			b().preferences.setPushEnabled(true);
			Log.i("UrbanAirship", "enablePush");
		}
	}

	// disablePush
	public static void e() {
		if (b() != null) {
			b().preferences.setPushEnabled(false);
			Log.i("UrbanAirship", "disablePush");
		}
	}

	// setIntentReceiver
	public void a(Class<?> intentReceiver) {
		this.intentReceiver = intentReceiver;
		Log.i("UrbanAirship", "setIntentReceiver " + intentReceiver.getName());
	}

	// setTags
	public void a(Set<String> tags) {
		preferences.setTags(tags);
		Log.i("UrbanAirship", "setTags " + tags);
	}

	// getPreferences
	public g h() {
		return preferences;
	}
}
