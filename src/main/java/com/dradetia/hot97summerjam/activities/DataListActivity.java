/*
 * Sets up a list screen from its intent in a fixed order: the data type and its settings prefix,
 * the parent's creation, the skin images, the filter session, then the list fragment. The session
 * (FilterSettings) is owned here and shared by reference. The filter dialog edits it in place and
 * search writes its text, and each change is pushed to the list fragment through onSessionChanged.
 * The fragment first receives the session in onStart, the first point at which its views exist.
 * When the list's settings ask for totals or ratings, a throttled sync task is started.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.FilterController;
import com.dradetia.hot97summerjam.fragments.DataDetailFragment;
import com.dradetia.hot97summerjam.fragments.DataListFragment;
import com.dradetia.hot97summerjam.fragments.GridScheduleFragment;
import com.dradetia.hot97summerjam.models.FilterSettings;
import com.dradetia.hot97summerjam.providers.SeedSuggestionProvider;
import com.dradetia.hot97summerjam.tasks.UserDataSyncTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

/**
 * List screen of one data type (the "list_type" and "generic_list_number" extras). The screen
 * comes from the "activity_layout" extra: a layout that declares its own fragment in
 * fragment_container keeps it, otherwise a DataListFragment is added there; a schedule_grid
 * layout gets a GridScheduleFragment in its schedule_grid_container. The activity holds
 * the list's filter (FilterSettings), which the filter bar, the filter dialog and the search
 * change; a layout with a detail_fragment frame shows the clicked record beside the list.
 */
public class DataListActivity extends BaseFragmentActivity implements DataListFragment.OnDataListFragmentListener,
		DataDetailFragment.OnDataListFragmentListener, FilterController.DismissListener {

	private DataType listType;
	private int listNumber;
	/**
	 * The settings prefix of the list; the filter is kept under it and the menu's flags are read
	 * from it.
	 */
	private String entityName;
	private FilterSettings session;
	/**
	 * Set once the session has reached the list, so a later onStart, on returning to the screen,
	 * does not push it again.
	 */
	private boolean sessionShown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		// The type and number are read before super.onCreate, because restored fragments attach
		// during it and onAttachFragment reads listType and listNumber.
		listType = DataType.fromValue(extras.getInt("com.dradetia.list_type", 0));
		if (listType == null) {
			// An unknown value becomes None rather than null, so the prefix, the flags and the
			// filter always have a type.
			listType = DataType.None;
		}
		listNumber = extras.getInt("com.dradetia.generic_list_number", 0);
		entityName = DataType.settingPrefix(listType, listNumber);

		super.onCreate(savedInstanceState);

		setContentView(extras.getInt("com.dradetia.activity_layout", R.layout.data_list));

		Resources res = getResources();
		View root = findViewById(R.id.layout_root);
		// Unlike the detail screen, a layout without layout_root is allowed; its background is
		// then skipped and the stored root is null.
		if (root != null) {
			root.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_list.png")));
		}
		setRootView(root);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
			getSupportActionBar().setTitle(extras.getString("com.dradetia.pagetitle"));
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Child-app lists are marked as needing a refresh.
		setRefreshNeeded(extras.getBoolean("com.dradetia.is_child_app", false));

		session = createSession(extras);

		// A layout may bring its own fragment; the list fragment is added only into an empty
		// container, and is configured again when it comes back with a saved state.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The grid check comes first and applies only on a fresh start; after a restore the
		// fragment manager brings the grid back itself.
		if (savedInstanceState == null && findViewById(R.id.schedule_grid_container) instanceof ViewGroup) {
			// The schedule as a grid (layout schedule_grid); onAttachFragment configures it.
			getSupportFragmentManager().beginTransaction().add(R.id.schedule_grid_container, new GridScheduleFragment()).commit();
		} else if (fragment == null && findViewById(R.id.fragment_container) instanceof ViewGroup) {
			DataListFragment listFragment = new DataListFragment();
			configureList(listFragment, extras);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, listFragment).commit();
		} else if (fragment instanceof DataListFragment) {
			configureList((DataListFragment) fragment, extras);
		}

		// The totals shown in the list come from the content server.
		if (SettingsStore.hasFlagForEntry(listType, listNumber, RatingFlags.TotalFavoritesEnabled)
				|| SettingsStore.hasFlagForEntry(listType, listNumber, RatingFlags.TotalVotesEnabled)
				|| SettingsStore.hasFlagForEntry(listType, listNumber, RatingFlags.AvgRatingEnabled)) {
			UserDataSyncTask syncTask = new UserDataSyncTask(this);
			syncTask.enableDefaultThrottling();
			// The skin's CloudDirectory setting is the task's argument, and it is an empty string
			// when unset.
			syncTask.execute(getPrefs().getString("CloudDirectory", ""));
		}
	}

	/**
	 * Used both for a new list fragment and for one restored with the layout, so both get the same
	 * type, sort, projection and parent.
	 */
	private void configureList(DataListFragment listFragment, Bundle extras) {
		DataType parentType = DataType.fromValue(extras.getInt("com.dradetia.parentDataType", 0));
		// Read as Object because the id may come as any number type; an Integer 12 becomes 12L,
		// and a missing or non-numeric value becomes 0.
		Object parentId = extras.get("com.dradetia.parentId");

		listFragment.configure(listType, listNumber, extras.getString("com.dradetia.sort"),
				extras.getStringArray("com.dradetia.projection"), parentType == null ? DataType.None : parentType,
				parentId instanceof Number ? ((Number) parentId).longValue() : 0);
	}

	/**
	 * The list's saved filter, or one that is not saved for lists opened with a filter of their
	 * own: favourites only, My Schedule, or the filter.* extras of a content uri.
	 */
	private FilterSettings createSession(Bundle extras) {
		FilterSettings filter;

		// Any one of the four filter.* extras builds an unsaved filter from the extras alone, and
		// nothing is loaded from settings.
		if (extras.containsKey("com.dradetia.filter.favoritesonly") || extras.containsKey("com.dradetia.filter.tags")
				|| extras.containsKey("com.dradetia.filter.locations") || extras.containsKey("com.dradetia.filter.sorttype")) {
			filter = new FilterSettings(getPrefs(), listType, entityName, true);
			filter.favoritesOnly = extras.getBoolean("com.dradetia.filter.favoritesonly", false);

			// A tag list replaces "all tags" with exactly those ids; without the extra, the
			// constructor's tag setting stays. Locations below follow the same rule.
			int[] tags = extras.getIntArray("com.dradetia.filter.tags");
			if (tags != null) {
				filter.setAllTags(false);
				filter.addTagIds(tags);
			}

			int[] locations = extras.getIntArray("com.dradetia.filter.locations");
			if (locations != null) {
				filter.setAllLocations(false);
				filter.addLocationIds(locations);
			}

			// The sort type comes as text, so "2" sets sort order 2; text that is not a number is
			// only logged, and the sort is left unchanged.
			String sortType = extras.getString("com.dradetia.filter.sorttype");
			if (!StringUtils.isEmpty(sortType)) {
				try {
					filter.setSortOrder(Integer.parseInt(sortType));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else if (extras.getBoolean("com.dradetia.show_myschedule", false)) {
			filter = new FilterSettings(getPrefs(), listType, entityName, true);
			filter.setSuspended(true);
		} else if (extras.getBoolean("com.dradetia.favoritesonly", false)) {
			filter = new FilterSettings(getPrefs(), listType, entityName, true);
			filter.favoritesOnly = true;
		} else {
			// Only this branch loads the saved filter; the others start from the constructor's
			// state plus their own settings.
			filter = new FilterSettings(getPrefs(), listType, entityName, false);
			filter.load();
		}

		return filter;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The list's views exist once the fragment's activity is created (during onStart), so
		// the filter it starts with is shown from here.
		if (!sessionShown && getListFragment() != null && getListFragment().getView() != null) {
			sessionShown = true;
			getListFragment().onSessionUpdated(session);
		}
	}

	@Override
	protected void onDestroy() {
		// This screen holds no cursor, so destroy only releases the views and lets SQLite free its
		// spare memory.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);

		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * A search query comes back to this screen (singleTop): it is kept among the recent queries
	 * and narrows the list to the records whose name contains it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only search intents are handled. getIntent still returns the intent the screen started
		// with, so the extras read elsewhere do not change.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(this, getString(R.string.search_suggest_authority),
					SeedSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
			// The session is changed in place and then pushed to the list.
			session.setSearchText(query);
			onSessionChanged();
		}
	}

	/**
	 * A fragment attached to this screen without its data type (the detail beside the list) gets
	 * the list's.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		if (fragment instanceof DataDetailFragment && ((DataDetailFragment) fragment).getDataType() == null) {
			((DataDetailFragment) fragment).configure(listType, listNumber);
		} else if (fragment instanceof GridScheduleFragment) {
			// Before it builds its view (also when it comes back with a saved state), from the extras.
			Bundle extras = getIntent().getExtras();
			// The grid's settings are read from the intent, so a fresh start and a restore
			// configure it the same way. Its toggle is on for both favourites-only and My Schedule
			// lists.
			GridScheduleFragment grid = (GridScheduleFragment) fragment;
			grid.setCategoryId(extras.getInt("com.dradetia.generic_list_number", 0));
			grid.setSortOrder(extras.getString("com.dradetia.sort"));
			grid.setProjection(extras.getStringArray("com.dradetia.projection"));
			grid.onToggle(extras.getBoolean("com.dradetia.favoritesonly", false) || extras.getBoolean("com.dradetia.show_myschedule", false), false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The search and filter buttons each appear only when their flag is set under the list's
		// prefix.
		if (SettingsStore.hasNamedFlag(entityName, CalendarFlags.SearchEnabled)) {
			BitmapDrawable searchIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_title_search.png"));
			searchIcon.setTargetDensity(metrics);
			menu.add(Menu.NONE, R.id.data_list_search_item, 0, R.string.data_list_search).setIcon(searchIcon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (SettingsStore.hasNamedFlag(entityName, CalendarFlags.FilterEnabled)) {
			BitmapDrawable filterIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_title_filter.png"));
			filterIcon.setTargetDensity(metrics);
			menu.add(Menu.NONE, R.id.data_list_filter_item, 1, R.string.data_list_filter).setIcon(filterIcon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.data_list_search_item) {
			onSearchRequested();
		} else if (item.getItemId() == R.id.data_list_filter_item) {
			showFilterDialog();
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public FilterSettings getUserSession() {
		return session;
	}

	/** Clears the filter, the sort and the search of the list. */
	public void resetQuery() {
		session.reset();
		// Reset in place, so the dialog and the list keep sharing the same object.
		onSessionChanged();
	}

	/** The filter and sort dialog of the list; it edits the list's filter in place. */
	public void showFilterDialog() {
		new FilterController(this, listType, listNumber, getPrefs(), getSkinName(), session).show();
	}

	@Override
	public void onDismissRequested() {
		// The dialog's edits to the shared session reach the list only here.
		onSessionChanged();
	}

	/**
	 * Nothing is done when a record loads, because this screen's menu does not depend on any
	 * record.
	 */
	@Override
	public void onDataLoaded() {
	}

	private void onSessionChanged() {
		// The fragment is null when the layout has no list fragment, as with the grid, and a
		// session change then updates nothing.
		if (getListFragment() != null) {
			getListFragment().onSessionUpdated(session);
		}
	}

	private DataListFragment getListFragment() {
		// Looked up by container id on each call rather than kept in a field, so a fragment
		// re-created after a restore is the one used.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return fragment instanceof DataListFragment ? (DataListFragment) fragment : null;
	}
}
