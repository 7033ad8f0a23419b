/*
 * Shows one feed group through the FeedinatorFragment that the layout declares in
 * fragment_container; this screen only looks it up and points it at the group. The group's filter
 * is a FilterSettings kept under the feeds prefix plus the group id. The fragment reaches that
 * filter through the listener methods, and the filter reaches the fragment again each time the
 * dialog closes.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.controllers.FilterController;
import com.dradetia.hot97summerjam.fragments.FeedinatorFragment;
import com.dradetia.hot97summerjam.models.FilterSettings;
import com.dradetia.hot97summerjam.util.AppUtils;

/**
 * The feeds of one feed group (the "com.dradetia.group_id" extra), shown by the FeedinatorFragment
 * of the layout; the group's filter (one feed or all) is chosen in the filter dialog and kept
 * under the group's settings.
 */
public class FeedinatorActivity extends BaseFragmentActivity implements FeedinatorFragment.OnDataListFragmentListener {

	protected FeedinatorFragment feedinatorFragment;
	private FilterSettings filterSettings;
	private String groupId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are used below without a null check, so this screen needs an intent that
		// carries them.
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);

		setContentView(extras.getInt("com.dradetia.activity_layout", R.layout.feedinator_list));

		Resources res = getResources();
		View root = findViewById(R.id.layout_root);
		root.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_list.png")));
		setRootView(root);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(extras.getString("com.dradetia.pagetitle"));
		setRefreshNeeded(extras.getBoolean("com.dradetia.is_child_app", false));

		groupId = extras.getString("com.dradetia.group_id");
		// The settings key is the feeds prefix with the group id appended as text, so each group
		// keeps its own filter.
		filterSettings = new FilterSettings(getPrefs(), DataType.settingPrefix(DataType.Feeds, 0) + groupId);

		// Nothing is added here: the layout must declare this fragment, or setFeedGroup throws.
		feedinatorFragment = (FeedinatorFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		feedinatorFragment.setFeedGroup(0, groupId);
	}

	@Override
	public void filterReset() {
		filterSettings.reset();
	}

	@Override
	public void filterOpen() {
		// The group id must be numeric text, so "12" gives 12; a null or other value throws
		// NumberFormatException before the dialog opens.
		FilterController dialog = new FilterController(this, DataType.Feeds, Integer.parseInt(groupId), getPrefs(),
				getSkinName(), filterSettings);
		// However the dialog closes, the filter as edited is applied to the fragment.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				feedinatorFragment.applyFilterSetting(filterSettings);
			}
		});
		dialog.show();
	}

	@Override
	public FilterSettings getCurrentFilterSettingObject() {
		return filterSettings;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Unlike the other list screens, this button has a fixed text label and no skin icon.
		menu.add(Menu.NONE, R.id.filter_action_item, 0, "Filter").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.filter_action_item) {
			filterOpen();
			return true;
		}
		// Any other item is left to the parent.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Only the views are released here; no cursor is held by this screen.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
	}
}
