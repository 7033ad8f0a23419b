package com.dradetia.hot97summerjam.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.views.SeedMapView;

/**
 * Hosts a SeedMapView inside the map fragment container. The view is built in onCreate,
 * both on a fresh start and after a restore.
 */
public class MapActivity extends BaseFragmentActivity {
	public SeedMapView mapView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setFlurryEventName("Browse Map");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		
		setRootView(findViewById(R.id.map_activity_layout_root));

		FrameLayout frame = (FrameLayout)findViewById(R.id.map_fragment_container);
		
		if (frame != null) {
			if (mapView == null) {
				// Both extras are read without a null check on the extras Bundle, so starting this
				// activity with no extras throws here.
				mapView = new SeedMapView(this, getPrefs(), getSupportFragmentManager(), getIntent().getExtras().getString("com.dradetia.map"), getIntent().getExtras().getString("com.dradetia.locationName"),false);
				frame.addView(mapView);
			}
		}

		// The map page's "Me" asks the WebView for the position, which needs the location grant.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		AppUtils.recycleViewTree(this.getRootView());
		this.setRootView((View) null);
		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mapView != null) {
			mapView.clearWebCache();
		}
	}
}
