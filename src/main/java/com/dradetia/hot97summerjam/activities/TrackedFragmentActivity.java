/*
 * Base activity that forwards lifecycle events. onStart and onStop call ae.a().a with the
 * GoogleAnalyticsAPIKey preference, or null if it is unset. onResume and onPause pair
 * EventApplication.startWithConfig with stopWithConfig. Each hook calls super first.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.ae;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * Fragment activity that sets up stats tracking in onStart and onStop.
 */
public class TrackedFragmentActivity extends SherlockFragmentActivity {

	/**
	 * Set through setPrefs; it must be non-null before onStart, because onStart, onResume, onPause
	 * and onStop all dereference it.
	 */
	private SettingsStore prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
        // onStart also passes the selected instance id; the matching call in onStop passes only
        // the key.
        ae.a().a(this, this.prefs.getString("GoogleAnalyticsAPIKey", null), EventInstance.getSelectedInstanceId(this.prefs));
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventApplication.startWithConfig(this, this.prefs);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventApplication.stopWithConfig(this, this.prefs);
	}

	@Override
	public void onStop() {
		super.onStop();
        ae.a().a(this, this.prefs.getString("GoogleAnalyticsAPIKey", null));
	}

	protected void setPrefs(SettingsStore prefs) {
		this.prefs = prefs;
	}

	protected SettingsStore getPrefs() { 
		return this.prefs; 
	}
}
