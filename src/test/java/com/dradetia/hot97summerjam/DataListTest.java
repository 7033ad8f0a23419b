/*
 * Drives the app under Robolectric from its home menu into the data lists and detail pages, and
 * checks both what the screens show and what they store. The static helpers start screens through
 * an AppRunner, find views by walking the view tree, and read the app's rows by sending raw SQL to
 * its content provider, so each assertion can compare the screen with the stored state. User-data
 * tests check a record twice: the local UserData row and the user's item in the user data table.
 * Settings and favourites are written before the screen that reads them is opened, because the
 * tests rely on that screen loading them.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.DataDetailActivity;
import com.dradetia.hot97summerjam.activities.DataListActivity;
import com.dradetia.hot97summerjam.amazon.DynamoDBManager;
import com.dradetia.hot97summerjam.controllers.FilterController;
import com.dradetia.hot97summerjam.controllers.NotesDialog;
import com.dradetia.hot97summerjam.tasks.DynamoDBRequestTask;
import com.dradetia.hot97summerjam.tasks.UserDataSyncTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.CheckBoxListItemView;
import com.dradetia.hot97summerjam.views.DataListView;
import com.dradetia.hot97summerjam.views.ListCellView;
import com.dradetia.hot97summerjam.views.RatingControl;
import com.dradetia.hot97summerjam.views.ThumbnailView;
import com.dradetia.hot97summerjam.views.UserDataView;
import com.dradetia.hot97summerjam.views.VotingControlView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.ContentServer;

/**
 * The data lists and detail pages from the home menu: the list, the detail controls, the user
 * data (favourite, rating, vote, note, totals), the filter and sort dialog and the search.
 */
@RunWith(RobolectricTestRunner.class)
public class DataListTest {

	/** Starts the app, taps the home menu item of that name and runs the screen it starts. */
	static Activity openFromHome(AppRunner runner, String name) throws Exception {
		Activity home = runner.run(AppRunner.launcherIntent(), 3, false);
		ListView menu = find(home.getWindow().getDecorView(), ListView.class);
		// Menu rows are cursors, and the first row whose Name column equals the name is clicked.
		// If no row matches, nothing is clicked, and next then reads whatever the home screen
		// started last.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) menu.getAdapter().getItem(i);
			if (name.equals(row.getString(row.getColumnIndex("Name")))) {
				shadowOf(menu).performItemClick(i);
				break;
			}
		}
		return next(runner, home);
	}

	/** Runs the screen the given screen started last. */
	static Activity next(AppRunner runner, Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue. Reading it twice for one
		// start gives null the second time, so each started screen must be read here exactly once.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The screen argument is one more than the number of screens the runner already holds.
		return runner.run(next, runner.screens.size() + 1, false);
	}

	/** Taps the list row showing that name and runs the detail screen it starts. */
	static Activity openRow(AppRunner runner, Activity list, String name) throws Exception {
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		// rowOf throws if the name is missing, so a wrong name fails here rather than tapping some
		// other row.
		shadowOf(rows).performItemClick(rowOf(rows, name));
		return next(runner, list);
	}

	static int rowOf(ListView rows, String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) rows.getAdapter().getItem(i);
			if (name.equals(row.getString(row.getColumnIndex("Name")))) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	static List<String> names(Activity list) {
		// Counts every adapter row, including rows that are not drawn, so the order asserted is
		// the query's order, not what fits on screen.
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) rows.getAdapter().getItem(i);
			names.add(row.getString(row.getColumnIndex("Name")));
		}
		return names;
	}

	/** The first shown view of that type under the root. */
	static <T extends View> T find(View view, Class<T> type) {
		// A hidden view is skipped together with its whole subtree, so a matching view inside a
		// GONE or INVISIBLE parent is never returned. The search is depth-first in child order,
		// and the first match wins.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The page of the detail screen that is shown. */
	static View shownPage(Activity detail) {
		return shownFragment(detail).getView();
	}

	static android.support.v4.app.Fragment shownFragment(Activity detail) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) detail.findViewById(R.id.detail_pager);
		// The pager's adapter tracks its current fragment. shownPage's getView is null until that
		// fragment has made its view, which is why callers settle before reading it.
		return ((com.dradetia.hot97summerjam.adapters.DetailPagerAdapter) pager.getAdapter()).getCurrentFragment();
	}

	static Cursor query(String sql) {
		Context context = RuntimeEnvironment.getApplication();
		// The whole SQL statement travels as the selection argument to the provider's sql path,
		// with no projection or arguments.
		return context.getContentResolver().query(Uri.parse("content://" + context.getPackageName() + "/sql"), null, sql, null, null);
	}

	static String value(String sql) {
		Cursor c = query(sql);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The user's item for the record in the user data table (the DynamoDB stand-in). */
	static DynamoDBManager.UserData tableItem(int parentId, int parentType) {
		Context context = RuntimeEnvironment.getApplication();
		DynamoDBManager.UserData key = new DynamoDBManager.UserData();
		// The key is built from this installation's id plus the parent id and type. getUserDataID
		// turns these into the item id that is loaded from the USER_DATA_TABLE table.
		key.setUserID(InstallationId.getInstallationId(context));
		key.setParentID(parentId);
		key.setParentType(parentType);
		return DynamoDBManager.loadUserData(new com.amazonaws.f.b(DynamoDBRequestTask.USER_DATA_TABLE), key.getUserDataID());
	}

	static AlertDialog shownAlert() {
		AlertDialog shown = null;
		// Keeps the last dialog that is still showing and is an AlertDialog, so confirmations
		// dismissed in earlier steps are passed over. Returns null if none is showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				shown = (AlertDialog) dialog;
			}
		}
		return shown;
	}

	@Test
	public void artistsListShowsTheSeedArtistsInOrder() throws Exception {
		Activity list = openFromHome(new AppRunner(), "Artists");
		assertTrue(list instanceof DataListActivity);
		// The four seeded artists, in the list query's order.
		assertEquals("[Headlining Artist, Nova Rhymes, DJ Kilo, Bronx Brass]", names(list).toString());
		String text = AppRunner.visibleText(list.getWindow().getDecorView());
		assertTrue(text, text.contains("Artists") && text.contains("R&B"));
	}

	@Test
	public void aRowOpensItsDetailWithTheControlsOfItsType() throws Exception {
		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");
		// The setting is inserted after the list opens but before the detail does. The expected
		// line below shows DATANAME replaced by the record's name and DATATYPE by its type.
		StartTest.sql("INSERT INTO Settings (Name, Type, Value) VALUES ('ItemVoting', 5, 'Vote for DATANAME, DATATYPE fans')");
		Activity detail = openRow(runner, list, "Nova Rhymes");
		assertTrue(detail instanceof DataDetailActivity);
		View page = shownPage(detail);
		String text = AppRunner.visibleText(page);
		for (String expected : new String[] { "Nova Rhymes", "Hip-Hop", "About", "Brooklyn rapper", "Rate",
				"Vote for Nova Rhymes, artist fans", "Sets", "Meet and Greet", "Releases", "Night Shift", "Links", "Official site" }) {
			assertTrue(expected + " in " + text, text.contains(expected));
		}

		// A list loaded again, when its data changes, shows its rows once.
		int cells = cells(page).size();
		// The related list's loader is told its content changed and then left to reload. The cell
		// count must stay the same, so reloaded rows replace the old ones instead of being added
		// after them.
		shownFragment(detail).getLoaderManager().getLoader(find(page, DataListView.class).getLoaderId().getValue()).onContentChanged();
		AppRunner.settle(500);
		assertEquals(cells, cells(page).size());
		assertNotNull(page.findViewById(R.id.detail_button_web));
		assertNotNull(page.findViewById(R.id.detail_button_phone));

		// The phone button offers to call the record's number.
		page.findViewById(R.id.detail_button_phone).performClick();
		AppRunner.settle(200);
		// The confirmation text is built from the record's phone number.
		assertEquals("Call 2125550101?", shadowOf(shownAlert()).getMessage().toString());

		// A related record opens its own detail.
		TextView set = null;
		// Clicks every cell whose first text row matches. The detail then starts a new
		// DataDetailActivity carrying the related record's id, 4.
		for (ListCellView cell : cells(page)) {
			if ("Meet and Greet".equals(((TextView) cell.findViewById(R.id.list_item_row1)).getText().toString())) {
				cell.performClick();
			}
		}
		Intent related = shadowOf(detail).getNextStartedActivity();
		assertEquals(DataDetailActivity.class.getName(), related.getComponent().getClassName());
		assertEquals(4, related.getLongExtra("com.dradetia.id", 0));
	}

	@Test
	public void aDetailBuiltAgainAfterATurnShowsItsRecord() throws Exception {
		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		shadowOf(rows).performItemClick(rowOf(rows, "Nova Rhymes"));
		// The intent is taken but not run through the runner, so the test controls the activity's
		// lifecycle itself.
		Intent open = shadowOf(list).getNextStartedActivity();
		Bundle state = new Bundle();
		ActivityController<DataDetailActivity> shown = Robolectric.buildActivity(DataDetailActivity.class, open).setup().visible();
		AppRunner.settle(500);
		// The artist's picture, full size.
		((ViewGroup) find(shownPage(shown.get()), ThumbnailView.class)).getChildAt(0).performClick();
		AppRunner.settle(300);
		// State is saved while the picture is showing, then the activity is destroyed and rebuilt
		// from the same intent with that bundle, as a rotation would do.
		shown.saveInstanceState(state).pause().stop().destroy();
		DataDetailActivity turned = Robolectric.buildActivity(DataDetailActivity.class, open).setup(state).visible().get();
		AppRunner.settle(500);
		String text = AppRunner.visibleText(shownPage(turned));
		assertTrue(text, text.contains("Brooklyn rapper"));
		// A rebuilt ImageDialog has no settings, so its onCreate takes them from the selected skin
		// and its imageName from the saved bundle. The asserts check that it is showing again and
		// has made its image view.
		DialogFragment picture = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("tag");
		assertTrue(picture.getDialog().isShowing());
		assertNotNull(find(picture.getView(), ImageView.class));
	}

	static List<ListCellView> cells(View view) {
		// Collects every ListCellView depth-first, without looking inside one. Unlike find, it
		// ignores visibility.
		List<ListCellView> cells = new ArrayList<ListCellView>();
		if (view instanceof ListCellView) {
			cells.add((ListCellView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cells.addAll(cells(((ViewGroup) view).getChildAt(i)));
			}
		}
		return cells;
	}

	@Test
	public void favouriteRatingVoteAndNoteReachUserDataAndTheTable() throws Exception {
		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");

		// Favourite from the list row's strip.
		ListView rows = find(list.getWindow().getDecorView(), ListView.class);
		// Favourites from the list row itself, before any detail is open.
		View row = rows.getChildAt(rowOf(rows, "Nova Rhymes") - rows.getFirstVisiblePosition());
		find(row, UserDataView.class).findViewById(R.id.userdata_favorite_image).performClick();
		AppRunner.settle(500);
		// The same favourite must appear both in the local UserData row and in the table item for
		// record 2 of type 3.
		assertEquals("1", value("SELECT Favorite FROM UserData WHERE ParentID = 2 AND ParentType = 3"));
		assertTrue(tableItem(2, 3).isFavorite());

		Activity detail = openRow(runner, list, "Nova Rhymes");
		View page = shownPage(detail);

		// Rating.
		find(page, RatingControl.class).setRating(4);
		AppRunner.settle(500);
		assertEquals("4", value("SELECT Rating FROM UserData WHERE ParentID = 2 AND ParentType = 3"));
		assertEquals(Integer.valueOf(4), tableItem(2, 3).getRating());

		// Vote, after the confirm dialog.
		find(page, VotingControlView.class).findViewById(R.id.voting_control_checkbox).performClick();
		AppRunner.settle(200);
		// The vote is stored only after the positive button of this confirmation is pressed.
		AlertDialog confirm = shownAlert();
		assertEquals("You've chosen to vote for Nova Rhymes.  Are you sure?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(500);
		assertEquals("1", value("SELECT Vote FROM UserData WHERE ParentID = 2 AND ParentType = 3"));
		assertTrue(tableItem(2, 3).isVotedFor());

		// Note, from the action bar.
		shadowOf(detail).clickMenuItem(R.id.detail_actionbar_notes);
		NotesDialog notes = (NotesDialog) ShadowDialog.getLatestDialog();
		((EditText) notes.findViewById(R.id.notes_text)).setText("Front row for this one");
		notes.findViewById(R.id.done_button).performClick();
		// No settle follows the done click, so the note row must already be written when the click
		// returns.
		assertEquals("Front row for this one", value("SELECT Note FROM Notes WHERE ParentID = 2 AND ParentType = 3"));
	}

	@Test
	public void switchingTheVoteAsksFirstAndMovesIt() throws Exception {
		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");
		Activity nova = openRow(runner, list, "Nova Rhymes");
		find(shownPage(nova), VotingControlView.class).findViewById(R.id.voting_control_checkbox).performClick();
		AppRunner.settle(200);
		// The first vote is confirmed, making record 2 the current vote before record 3 asks.
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(300);

		Activity kilo = openRow(runner, list, "DJ Kilo");
		find(shownPage(kilo), VotingControlView.class).findViewById(R.id.voting_control_checkbox).performClick();
		AppRunner.settle(200);
		AlertDialog confirm = shownAlert();
		assertEquals("You've already voted for Nova Rhymes.  Would you like to change your vote to DJ Kilo instead?",
				shadowOf(confirm).getMessage().toString());

		// Cancel keeps the vote where it was.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRunner.settle(300);
		assertNull(value("SELECT Vote FROM UserData WHERE ParentID = 3 AND ParentType = 3"));

		find(shownPage(kilo), VotingControlView.class).findViewById(R.id.voting_control_checkbox).performClick();
		AppRunner.settle(200);
		shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle(500);
		// Confirming the switch moves the vote: the old record gets 0 and the new one gets 1,
		// locally and in the table.
		assertEquals("0", value("SELECT Vote FROM UserData WHERE ParentID = 2 AND ParentType = 3"));
		assertEquals("1", value("SELECT Vote FROM UserData WHERE ParentID = 3 AND ParentType = 3"));
		assertFalse(tableItem(2, 3).isVotedFor());
		assertTrue(tableItem(3, 3).isVotedFor());
	}

	@Test
	public void totalsComeFromTheContentServerAndTheFilterDialogSortsAndFilters() throws Exception {
		// A free port, as other runs on this machine may hold the content server's own.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		ContentServer server = ContentServer.start(new File("src/test/resources/server"), port);
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The app database is made ready before the sync task writes totals into it.
			new com.dradetia.hot97summerjam.database.DatabaseHelper(context, EventApplication.getLastCode()).ensureDatabase();
			// get blocks until the sync has finished. The finally stops the server even if the
			// sync throws.
			new UserDataSyncTask(context).execute("http://127.0.0.1:" + port + "/").get();
		} finally {
			server.stop();
		}
		assertEquals("12", value("SELECT TotalVotes FROM UserDataTotals WHERE ParentID = 3 AND ParentType = 3"));

		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");
		String text = AppRunner.visibleText(list.getWindow().getDecorView());
		// The list rows show the synced totals: a vote count and an average rating.
		assertTrue(text, text.contains("12") && text.contains("4.5"));

		// Sort by votes, then only favourites, in the filter dialog.
		AppUtils.favoriteItem(list, SettingsStore.forSelectedSkin(list), item(4), com.dradetia.hot97summerjam.config.DataType.Item, 1);
		AppUtils.favoriteItem(list, SettingsStore.forSelectedSkin(list), item(2), com.dradetia.hot97summerjam.config.DataType.Item, 1);
		shadowOf(list).clickMenuItem(R.id.data_list_filter_item);
		FilterController filter = (FilterController) ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.votes_sort_btn).performClick();
		filter.findViewById(R.id.done_button).performClick();
		AppRunner.settle(300);
		// Sorted by votes, highest first.
		assertEquals("[DJ Kilo, Nova Rhymes, Bronx Brass, Headlining Artist]", names(list).toString());

		shadowOf(list).clickMenuItem(R.id.data_list_filter_item);
		filter = (FilterController) ShadowDialog.getLatestDialog();
		find(filter.findViewById(R.id.show_fav_container), CheckBoxListItemView.class).performClick();
		filter.findViewById(R.id.done_button).performClick();
		AppRunner.settle(300);
		// Only the two favourites stay, and they keep the vote order. The header names the active
		// filter.
		assertEquals("[Nova Rhymes, Bronx Brass]", names(list).toString());
		String filtered = AppRunner.visibleText(list.getWindow().getDecorView());
		assertTrue(filtered, filtered.contains("Filtering by Favorites"));

		// The filter and the sort are kept for the list.
		Activity again = openFromHome(new AppRunner(), "Artists");
		assertEquals("[Nova Rhymes, Bronx Brass]", names(again).toString());
		((DataListActivity) again).resetQuery();
		AppRunner.settle(300);
		assertEquals(4, names(again).size());
	}

	static com.dradetia.hot97summerjam.viewholders.ItemData item(int id) {
		com.dradetia.hot97summerjam.viewholders.ItemData item = new com.dradetia.hot97summerjam.viewholders.ItemData();
		// Only index is set, which is all the favoriteItem calls in these tests take from the
		// item.
		item.index = id;
		return item;
	}

	static void search(Activity list, String query) throws Exception {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// onNewIntent is protected on Activity, so it is called reflectively, as the system would
		// deliver a search to a running list.
		ReflectionHelpers.callInstanceMethod(list, "onNewIntent", ClassParameter.from(Intent.class, search));
		AppRunner.settle(300);
	}

	@Test
	public void aSearchQueryNarrowsTheListAndIsKeptAsRecent() throws Exception {
		AppRunner runner = new AppRunner();
		Activity list = openFromHome(runner, "Artists");
		search(list, "kilo");
		assertEquals("[DJ Kilo]", names(list).toString());

		search(list, "nobody");
		// A search with no match empties the list and shows a message naming the list.
		assertEquals(0, names(list).size());
		String text = AppRunner.visibleText(list.getWindow().getDecorView());
		assertTrue(text, text.contains("No Artists match your search."));

		Context context = RuntimeEnvironment.getApplication();
		// The earlier search, "kilo", is offered again as a recent suggestion for the prefix "ki".
		Cursor recent = context.getContentResolver().query(Uri.parse("content://" + context.getString(R.string.search_suggest_authority)
				+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] { "ki" }, null);
		assertTrue(recent.moveToFirst());
		assertEquals("kilo", recent.getString(recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		recent.close();
	}

	@Test
	public void theListQueryKeepsToTheParentFavouritesAndSearch() throws Exception {
		AppRunner runner = new AppRunner();
		Activity home = runner.run(AppRunner.launcherIntent(), 3, false);

		// The events of one location.
		ActivityNavigator.launch(home, SettingsStore.forSelectedSkin(home), ((FragmentActivity) home).getSupportFragmentManager(),
				2, 0, "Main Stage", "1", 1);
		Activity list = next(runner, home);
		assertEquals("[Opening Set, Headliner]", names(list).toString());

		// A favourites-only list, searched: the detail gets the same where clause as the list.
		ActivityNavigator.launch(home, SettingsStore.forSelectedSkin(home), null, 3, 0, "My Artists", "favoritesonly", -1);
		list = next(runner, home);
		// Empty at first, because no artist is a favourite yet.
		assertEquals(0, names(list).size());
		AppUtils.favoriteItem(list, SettingsStore.forSelectedSkin(list), item(3), com.dradetia.hot97summerjam.config.DataType.Item, 1);
		search(list, "Kil");
		assertEquals("[DJ Kilo]", names(list).toString());
		shadowOf(find(list.getWindow().getDecorView(), ListView.class)).performItemClick(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		// The detail gets the list's where clause: the search's LIKE condition joined by AND with
		// the favourites condition.
		assertEquals("(Items.Name LIKE '%Kil%') AND Favorite = 1", detail.getStringExtra("com.dradetia.where"));
	}
}
