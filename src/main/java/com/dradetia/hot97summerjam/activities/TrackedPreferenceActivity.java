/*
 * Applies the same lifecycle forwarding as TrackedFragmentActivity to a preference screen. onStart
 * and onStop call ae.a().a with the GoogleAnalyticsAPIKey preference, and onResume and onPause
 * call EventApplication.startWithConfig and stopWithConfig.
 */
package com.dradetia.hot97summerjam.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.analytics.tracking.android.ae;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class TrackedPreferenceActivity extends SherlockPreferenceActivity {
	
	/**
	 * Must be set through setPrefs before onStart, since onStart, onResume, onPause and onStop all
	 * read it without a null check.
	 */
	private SettingsStore prefs;

	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }
	  
	  @Override
	  public void onStart() {
		  super.onStart();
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
