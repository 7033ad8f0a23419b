/*
 * Picks which event instance this main screen works with, and checks that access to it is allowed.
 * If a selection is already stored in the preferences it is verified. If it fails, the user either
 * picks another instance or the activity restarts. With no stored selection, the first instance in
 * the database becomes the default and is saved. Several instances then lead to the picker; one
 * leads to verification. Any error ends in a toast, a cleared selection and a restart.
 */
package com.dradetia.hot97summerjam.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.google.analytics.tracking.android.ae;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.AppUtils;

public class SubMainActivity extends MainActivity {

	@Override
	protected void onPreSetup() {
		// A null result sends control to the else branch, which chooses a default from the
		// database instead.
		final EventInstance instance = EventInstance.loadSelected(this, getPrefs());
		if (instance != null) {
			instance.verifyAccess(this, getSupportFragmentManager(), getPrefs(), new EventInstance.VerifyCallback() {
				@Override
				public void onVerified(boolean authorized) {
					// The selected instance failed verification, so drop it
					if (!authorized) {
						EventInstance.clearSelected(getPrefs());
						
						// The cursor is opened only to count instances and is closed at once. With
						// three instances the picker opens; with one or none the activity restarts
						// with no selection.
						final Cursor cursor = EventInstance.getInstancesCursor(SubMainActivity.this);
						final int count = cursor.getCount();
						cursor.close();
						
						if (count > 1) {
							showInstancePicker(true);
						} else {
							EventInstance.clearSelected(getPrefs());
							restartActivity();
						}
					}
				}
	        });
		} else {
			EventInstance defaultInstance = null;
			try {
				final Cursor cursor = EventInstance.getInstancesCursor(this);
				final int count = cursor.getCount();
				
		        // The count is read before moving the cursor, and only the first row becomes the
		        // default.
		        if (cursor.moveToFirst()) {
		        	defaultInstance = EventInstance.fromCursor(cursor);
				}
		        cursor.close();
		        
		        // An empty Instances result reaches the catch below, which shows the toast, clears
		        // the selection and restarts.
		        if (defaultInstance == null) {
		        	throw new Exception("No instances found in the database.");
		        }
		        
		        // The default is stored before branching, so both the picker path and the verify
		        // path begin with a selection in the preferences.
		        defaultInstance.saveSelected(getPrefs());
		        if (count > 1) {
		        	showInstancePicker(true);
		        } else {
		        	defaultInstance.verifyAccess(this, getSupportFragmentManager(), getPrefs(), new EventInstance.VerifyCallback() {
						@Override
						public void onVerified(boolean authorized) {
							// The default instance failed verification, so drop it
							if (!authorized) {
								EventInstance.clearSelected(getPrefs());
								restartActivity();
							}
						}
			        });
		        }
			} catch (Exception e) {
				// Every failure in the block, including the empty-database exception above, ends
				// the same way.
				e.printStackTrace();
				Toast.makeText(this, R.string.crash_toast_text, Toast.LENGTH_LONG).show();
				EventInstance.clearSelected(getPrefs());
				restartActivity();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRefreshNeeded(true);
		ae.a().d();
		
		super.onCreate(savedInstanceState);
		
		AppUtils.fetchWeather(this, getPrefs());
	}

	/**
	 * The empty body means the back key never finishes this screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
