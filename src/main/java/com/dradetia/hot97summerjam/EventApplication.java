/*
 * Keeps the single Application object in a static field and initialises the shared image loader
 * with default settings when the process starts. Static helpers pass a screen's context, and at
 * start the skin's key, to the analytics calls.
 */
package com.dradetia.hot97summerjam;

import android.app.Application;
import android.content.Context;

import com.dradetia.hot97summerjam.util.SettingsStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: gives the code its context, and the app's own code, which names the bundled
 * content database (db&lt;code&gt;) and skin.
 */
public class EventApplication extends Application {
	private static final String LAST_CODE = "97";
	private static EventApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		// The loader is initialised once here, for the whole process, with the library's default
		// configuration built from this context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static EventApplication getInstance() {
		return instance;
	}

	public static String getLastCode() {
		return LAST_CODE;
	}

	/**
	 * Opens the analytics session of a screen with the skin's key.
	 */
	public static void startWithConfig(Context context, SettingsStore prefs) {
		// The key is read from the given settings under FlurryAPIKey, and is null when the skin
		// does not set it.
		com.flurry.android.f.a(context, prefs.getString("FlurryAPIKey", null));
	}

	public static void stopWithConfig(Context context, SettingsStore prefs) {
		// The settings are not read here; only the context is passed on.
		com.flurry.android.f.a(context);
	}
}
