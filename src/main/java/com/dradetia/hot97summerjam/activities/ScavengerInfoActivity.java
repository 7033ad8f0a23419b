/*
 * Shows one scavenger info page chosen by the integer extra "info_type". Types 1 to 3 put prizes,
 * rules or privacy text from SettingsStore into the first label. Type 4 reveals the help container
 * and marks the user as at least registration status 1. Label and title colors come from hex
 * preferences, and the background and action bar use skin bitmaps. The chosen title is shown in
 * the action bar and also used as the event name.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class ScavengerInfoActivity extends BaseFragmentActivity {

	private int infoType;
	private TextView infoLabel1;
	private TextView infoLabel2;
	private TextView infoLabel3;
	private TextView infoLabel4;

	private int textColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Resources skinResources = getResources();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scavenger_info);

		// Parses a hex color preference, with "FF40FF00" as the default when none is stored.
		textColor = ColorUtils.parseHexColor(getPrefs().getString("TextColor",
				"FF40FF00"));

		infoLabel1 = (TextView) findViewById(R.id.scavenger_info_label1);
		infoLabel1.setTextColor(textColor);
		infoLabel2 = (TextView) findViewById(R.id.scavenger_info_label2);
		infoLabel2.setTextColor(textColor);
		infoLabel3 = (TextView) findViewById(R.id.scavenger_info_label3);
		infoLabel3.setTextColor(textColor);
		infoLabel4 = (TextView) findViewById(R.id.scavenger_info_label4);
		infoLabel4.setTextColor(textColor);

		View rootView = findViewById(R.id.scavenger_info_layout_root);
		rootView.setBackgroundDrawable(new BitmapDrawable(skinResources, String
				.format(getSkinPathPattern(), "back_detail.png")));
		setRootView(rootView);

		getSupportActionBar().setBackgroundDrawable(
				new BitmapDrawable(skinResources, String.format(
						getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setTitleTextColor(this,
				ColorUtils.parseHexColor(getPrefs().getString("TitleColor",
						"FF40FF00")));

		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		// Values other than 1 to 4 leave the labels untouched and the title empty.
		infoType = args.getInt("com.dradetia.info_type");

		String title = "";
		if (infoType == 1) {
			title = "Scavenger Info - Prizes";
			infoLabel1.setText(SettingsStore.lookupSetting("ScavPrizes"));
		} else if (infoType == 2) {
			title = "Scavenger Info - Rules";
			infoLabel1.setText(SettingsStore.lookupSetting("ScavRules"));
		} else if (infoType == 3) {
			title = "Scavenger Info - Privacy";
			infoLabel1.setText(SettingsStore.lookupSetting("ScavPrivacy"));
		} else if (infoType == 4) {

			RelativeLayout helperLayout = (RelativeLayout) findViewById(R.id.scavenger_help_container);
			helperLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.scavenger_help_label1))
					.setTextColor(textColor);
			((TextView) findViewById(R.id.scavenger_help_label2))
					.setTextColor(textColor);

			// Raises the stored status to 1 only when it is below 1; higher values are kept.
			int registerStatus = getPrefs().getInt("ScavengerRegisterStatus", 0);
			if (registerStatus < 1) {
				SettingsStore.SettingsEditor prefs = getPrefs().newEditor();
				prefs.putInt("ScavengerRegisterStatus", 1);
				prefs.commit();
			}

			title = "Scavenger Info - Instructions";
		}
		
		// The same string names the tracked event, so each info type is reported under its own
		// title.
		getSupportActionBar().setTitle(title);
		setFlurryEventName(title);
	}

	@Override
	protected void onDestroy() {
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();

		SQLiteDatabase.releaseMemory();
	}

	/**
	 * Only the home button is handled, and it finishes this screen; any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			success = true;
			break;
		}

		return success;
	}

}
