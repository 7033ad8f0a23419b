/*
 * Gives every screen the same setup: the settings of the currently selected skin are installed
 * before the parent's creation runs. Helper methods then derive file paths and class names from
 * that skin and the package. Screens store their root view here so they can release it on destroy,
 * along with a refresh flag that child-app screens set.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;
import android.view.View;

import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the selected skin's settings, the skin's files, the class name
 * patterns the screens are started by, and the analytics event of the screen.
 */
public class BaseFragmentActivity extends TrackedFragmentActivity {

	private View rootView;
	private boolean refreshNeeded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the selected skin's settings are already in place for
		// anything the parent does during creation.
		setPrefs(SettingsStore.forSelectedSkin(this));
		super.onCreate(savedInstanceState);
	}

	/** The settings shared by all skins, among them the selected skin. */
	public SettingsStore getAppConfig() {
		// A fresh store is opened on every call, unlike the skin settings, which are set once in
		// onCreate.
		return SettingsStore.openGlobal(this);
	}

	public String getSkinName() {
		return SettingsStore.getSelectedSkin(this);
	}

	/** The folder the selected skin is unpacked into. */
	public String getSkinPath() {
		return FileUtils.getDir(this, "skins", getSkinName(), true, false).getPath();
	}

	/** A format pattern that gives the path of a skin file from its name. */
	public String getSkinPathPattern() {
		// The pattern is used with String.format: String.format(pattern, "back_list.png") gives
		// the skin path, a separator, then back_list.png.
		return getSkinPath() + File.separator + "%1$s";
	}

	public String getActivityClassPattern() {
		// A screen named in the content, such as MapActivity, resolves here to the package name
		// followed by .activities.MapActivity; getCustomClassPattern uses the _custom package
		// instead.
		return getPackageName() + ".activities.%1$s";
	}

	public String getCustomClassPattern() {
		return getPackageName() + "._custom.%1$s";
	}

	public String getFlurryApiKey() {
		return getPrefs().getString("FlurryAPIKey", null);
	}

	/** Logs the screen's analytics event with the selected skin. */
	public void setFlurryEventName(String eventName) {
		Map<String, String> args = new HashMap<String, String>();
		// A new map is built for each event with the skin name under Skin; the last argument is
		// passed on as false.
		args.put("Skin", getSkinName());
		com.flurry.android.f.a(eventName, args, false);
	}

	public View getRootView() {
		return rootView;
	}

	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public void setRefreshNeeded(boolean refreshNeeded) {
		this.refreshNeeded = refreshNeeded;
	}
}
