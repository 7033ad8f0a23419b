/*
 * Builds a pager of detail pages over one cursor. The intent's extras pick the data type, the
 * layout, the title and the query, and the pager opens on the page whose _id equals the "id"
 * extra. The cursor lives as long as the screen and is closed in onDestroy. Pages restored by the
 * fragment manager can attach before the adapter exists, so they wait in restoredPages until
 * onCreate gives them the adapter. The action bar is rebuilt when the page changes or its record
 * loads, because its buttons depend on the shown record.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.DetailPagerAdapter;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.NotesDialog;
import com.dradetia.hot97summerjam.fragments.DataDetailFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.ViewPager;

/**
 * Detail screen: one DataDetailFragment page per record of the list it was opened from (or just
 * the record itself), starting at the record of the "id" extra. The action bar favourites the
 * shown record, opens its notes and shares it.
 */
public class DataDetailActivity extends BaseFragmentActivity implements DataDetailFragment.OnDataListFragmentListener {

	private DataType detailType;
	private int listNumber;
	/**
	 * The settings prefix of this data type and list number; the favourite, notes and share flags
	 * are looked up under it.
	 */
	private String customKey;
	private ViewPager pager;
	private DetailPagerAdapter adapter;
	private Cursor pages;
	/**
	 * Pages that attached before the adapter was built; the list is emptied once they have been
	 * given it.
	 */
	private List<DataDetailFragment> restoredPages = new ArrayList<DataDetailFragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		// The type, list number and key are set before super.onCreate, because restored pages
		// attach during it and onAttachFragment configures them with detailType.
		detailType = DataType.fromValue(extras.getInt("com.dradetia.detail_type", 0));
		listNumber = extras.getInt("com.dradetia.generic_list_number", 0);
		customKey = DataType.settingPrefix(detailType, listNumber);

		super.onCreate(savedInstanceState);

		// A replacement layout must still contain layout_root and detail_pager, which are used
		// below without a null check.
		setContentView(extras.getInt("com.dradetia.activity_layout", R.layout.data_detail));

		Resources res = getResources();
		View root = findViewById(R.id.layout_root);
		// Both backgrounds are image files read from the selected skin's folder.
		root.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_detail.png")));
		setRootView(root);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
			getSupportActionBar().setTitle(extras.getString("com.dradetia.pagetitle"));
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// The default of -1 matches no record, so the pager then starts at the first page.
		long id = extras.getLong("com.dradetia.id", -1);
		pages = queryPages(extras, id);

		// The pages start at the record that was opened.
		int position = 0;
		int idColumn = pages.getColumnIndex("_id");
		// The scan starts before the first row. If no _id matches, position stays 0; for example,
		// an id found in the third row gives position 2.
		while (pages.moveToNext()) {
			if (pages.getLong(idColumn) == id) {
				position = pages.getPosition();
				break;
			}
		}

		pager = (ViewPager) findViewById(R.id.detail_pager);
		adapter = new DetailPagerAdapter(getSupportFragmentManager(), pages, detailType, listNumber);
		// These pages attached while adapter was still null, so they get it as their vote listener
		// here.
		for (DataDetailFragment restored : restoredPages) {
			restored.setVoteListener(adapter);
		}
		restoredPages.clear();
		pager.setAdapter(adapter);
		pager.setCurrentItem(position, false);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The buttons depend on the shown page's record, so the menu is rebuilt on every
				// page change.
				supportInvalidateOptionsMenu();
			}
		});
	}

	/**
	 * The records to page through: those of the list uri the screen was given, else the record of
	 * the data uri, else those of the data type's list (of the parent, when there is one) with the
	 * given where clause and sort.
	 */
	private Cursor queryPages(Bundle extras, long id) {
		String uri;
		String[] projection = extras.getStringArray("com.dradetia.data_list_projection");
		if (projection == null) {
			// The list projection wins; the single-record projection is only the fallback.
			projection = extras.getStringArray("com.dradetia.projection");
		}
		String where = extras.getString("com.dradetia.where");
		String sort = extras.getString("com.dradetia.sort");

		DataType parentType = DataType.fromValue(extras.getInt("com.dradetia.parent_type", 0));
		long parentId = extras.getLong("com.dradetia.parent_id", 0);

		if (extras.getString("com.dradetia.data_list_uri") != null) {
			uri = extras.getString("com.dradetia.data_list_uri");
		} else if (extras.getString("com.dradetia.data_uri") != null) {
			// data_uri is a format that takes the package name and then the record id, and it
			// yields just that one record.
			uri = String.format(extras.getString("com.dradetia.data_uri"), getPackageName(), id);
		} else if (parentType != null && parentType != DataType.None && parentId > 0) {
			uri = String.format(getString(R.string.data_type_list_for_parent_uri), getPackageName(),
					EventInstance.getSelectedInstanceId(getPrefs()), detailType, listNumber, parentType, parentId);
		} else {
			uri = String.format(getString(R.string.data_type_list_uri), getPackageName(),
					EventInstance.getSelectedInstanceId(getPrefs()), detailType, listNumber);
		}

		// An empty or null where clause queries with no selection. No selection arguments are
		// passed, so any values must be written into the clause itself.
		return getContentResolver().query(Uri.parse(uri), projection, StringUtils.isEmpty(where) ? null : where, null, sort);
	}

	@Override
	protected void onDestroy() {
		// The view tree is released first, then the parent is destroyed, then the cursor is
		// closed, since the adapter reads it for the life of the screen.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);

		super.onDestroy();
		if (pages != null) {
			pages.close();
		}
		// Asks SQLite to free memory it holds but no longer needs.
		SQLiteDatabase.releaseMemory();
	}

	/** A detail page restored with the screen's state gets its data type again. */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		if (fragment instanceof DataDetailFragment && ((DataDetailFragment) fragment).getDataType() == null) {
			((DataDetailFragment) fragment).configure(detailType, listNumber);
			// Pages that attach during super.onCreate find adapter still null and are queued;
			// pages attached later get the adapter at once.
			if (adapter != null) {
				((DataDetailFragment) fragment).setVoteListener(adapter);
			} else {
				restoredPages.add((DataDetailFragment) fragment);
			}
		}
	}

	/** The record of the shown page is loaded: the favourite button shows its state. */
	@Override
	public void onDataLoaded() {
		supportInvalidateOptionsMenu();
	}

	/** The page shown, once its record has loaded; null before. */
	private DataDetailFragment getShownDetail() {
		DataDetailFragment fragment = adapter != null ? (DataDetailFragment) adapter.getCurrentFragment() : null;
		// Returns null before the adapter exists and while the current page's record is still
		// loading. Until then the menu shows no buttons and item clicks are refused.
		return fragment != null && fragment.getDetailData() != null ? fragment : null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DataDetailFragment detail = getShownDetail();

		if (detail != null && SettingsStore.hasNamedFlag(customKey, RatingFlags.FavoritesEnabled)) {
			boolean favorite = detail.toggleFavorite(false);
			// The result picks both the icon and the label: a favourite shows the on icon with the
			// unfavourite label.
			BitmapDrawable icon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(),
					favorite ? "button_toolbar_favorite_on.png" : "button_toolbar_favorite_off.png"));
			// The skin image is scaled for the display's density, as it does not come from
			// density-specific resources.
			icon.setTargetDensity(metrics);
			// The orders 0, 1 and 2 keep favourite, notes and share in that order whichever of
			// them are shown.
			menu.add(Menu.NONE, R.id.detail_actionbar_favorite, 0,
					favorite ? R.string.detail_unfavorite : R.string.detail_favorite).setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (detail != null && SettingsStore.hasNamedFlag(customKey, ActionFlags.UseNotes)) {
			BitmapDrawable icon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_notes.png"));
			icon.setTargetDensity(metrics);
			menu.add(Menu.NONE, R.id.detail_actionbar_notes, 1, R.string.detail_notes).setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		if (detail != null && SettingsStore.hasNamedFlag(customKey, ActionFlags.ShareStatus)) {
			BitmapDrawable icon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_share.png"));
			icon.setTargetDensity(metrics);
			menu.add(Menu.NONE, R.id.detail_actionbar_share_record, 2, R.string.detail_share).setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final DataDetailFragment detail = getShownDetail();

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (detail == null) {
			result = false;
		} else if (item.getItemId() == R.id.detail_actionbar_favorite) {
			detail.toggleFavorite(true);
			// The menu is rebuilt so the icon and label show the new state.
			supportInvalidateOptionsMenu();
		} else if (item.getItemId() == R.id.detail_actionbar_notes) {
			// The listener keeps the page that was shown when the dialog opened, so a page change
			// meanwhile cannot move the note to another record.
			new NotesDialog(this, detailType, getPrefs(), getSkinName(), getString(R.string.detail_notes),
					new NotesDialog.NoteListener() {
						@Override
						public void onNoteSubmitted(String note) {
							detail.share(note);
						}

						@Override
						public void onNoteSaved(String note) {
							detail.setUserNote(note);
						}
					}, detail.getDataId()).show();
		} else if (item.getItemId() == R.id.detail_actionbar_share_record) {
			// The record is shared without a note.
			detail.share(null);
		} else {
			result = false;
		}

		return result;
	}
}
