// Stand-in for Urban Airship's PushPreferences (obfuscated as com.urbanairship.push.g), kept in
// SharedPreferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class g {
	private final SharedPreferences prefs;

	g(Context context) {
		prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
	}

	// isPushEnabled
	public boolean a() {
		return prefs.getBoolean("push_enabled", false);
	}

	// isSoundEnabled
	public boolean b() {
		return prefs.getBoolean("sound_enabled", true);
	}

	// isVibrateEnabled
	public boolean c() {
		return prefs.getBoolean("vibrate_enabled", true);
	}

	// isQuietTimeEnabled
	public boolean f() {
		return prefs.getBoolean("quiet_time_enabled", false);
	}

	// getQuietTimeInterval: start and end, or null when never set.
	public Date[] h() {
		if (!prefs.contains("quiet_time_start")) {
			return null;
		}
		return new Date[] {new Date(prefs.getLong("quiet_time_start", 0)), new Date(prefs.getLong("quiet_time_end", 0))};
	}

	// getPushId (APID): null until push is first enabled.
	public String e() {
		return prefs.getString("apid", null);
	}

	// setSoundEnabled
	public void b(boolean enabled) {
		prefs.edit().putBoolean("sound_enabled", enabled).commit();
	}

	// setVibrateEnabled
	public void c(boolean enabled) {
		prefs.edit().putBoolean("vibrate_enabled", enabled).commit();
	}

	// setQuietTimeEnabled
	public void e(boolean enabled) {
		prefs.edit().putBoolean("quiet_time_enabled", enabled).commit();
	}

	// setQuietTimeInterval
	public void a(Date start, Date end) {
		prefs.edit().putLong("quiet_time_start", start.getTime()).putLong("quiet_time_end", end.getTime()).commit();
	}

	void setPushEnabled(boolean enabled) {
		SharedPreferences.Editor editor = prefs.edit().putBoolean("push_enabled", enabled);
		if (enabled && e() == null) {
			editor.putString("apid", UUID.randomUUID().toString());
		}
		editor.commit();
	}

	void setTags(Set<String> tags) {
		prefs.edit().putStringSet("tags", new HashSet<String>(tags)).commit();
	}
}
