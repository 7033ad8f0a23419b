/*
 * Lists the stories of one feed type and refreshes them each time the screen opens. onCreate skins
 * the screen and configures the layout's fragment with the type. It then reads the type's feeds
 * from the content provider and hands them to FeedRefreshTask; when that task ends, the fragment
 * reloads its cursor. onDestroy cancels the task so it cannot reload the list of a closed screen.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.fragments.FeedsFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.tasks.FeedFetchTask;
import com.dradetia.hot97summerjam.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One feed list (news 8, social 9, video 10 or photo 11: the "com.dradetia.feed_type" extra): the
 * FeedsFragment of the layout lists the stored stories of the type's feeds, and the feeds are
 * fetched again into the story cache each time the screen is opened, after which the list is
 * reloaded.
 */
public class FeedsActivity extends BaseFragmentActivity {

	protected FeedsFragment feedsFragment;
	private FeedRefreshTask refreshTask;
	private int feedType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);

		// The layout can be swapped through an extra, but it must still hold layout_root and a
		// FeedsFragment at fragment_container, or the lines below fail.
		setContentView(extras.getInt("com.dradetia.activity_layout", R.layout.feeds));

		Resources res = getResources();
		View root = findViewById(R.id.layout_root);
		root.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_list.png")));
		setRootView(root);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(extras.getString("com.dradetia.pagetitle"));

		feedType = extras.getInt("com.dradetia.feed_type", 8);
		feedsFragment = (FeedsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		feedsFragment.configure(feedType, 0);

		refreshTask = new FeedRefreshTask();
		// loadFeeds queries synchronously here, before the task starts.
		refreshTask.execute(loadFeeds());
	}

	/** The feeds of this screen's feed type for the selected instance (or all instances). */
	protected Feed[] loadFeeds() {
		Resources res = getResources();
		Uri uri = Uri.parse(String.format(res.getString(R.string.feeds_uri), getPackageName(),
				EventInstance.getSelectedInstanceId(getPrefs()), feedType));
		// Feeds stored with InstanceID 0 are included for every selection, besides those of the
		// selected instance; rows come back in SortID order.
		Cursor c = getContentResolver().query(uri, res.getStringArray(R.array.feeds_projection),
				"Feeds.InstanceID = 0 OR Feeds.InstanceID = ?",
				new String[] { String.valueOf(EventInstance.getSelectedInstanceId(getPrefs())) }, "Feeds.SortID");
		List<Feed> feeds = new ArrayList<Feed>();
		// A null cursor gives an empty array, and the task still runs with it.
		if (c != null) {
			while (c.moveToNext()) {
				feeds.add(new Feed(c.getLong(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("Name")),
						c.getString(c.getColumnIndex("URL")), c.getInt(c.getColumnIndex("SortID"))));
			}
			c.close();
		}
		return feeds.toArray(new Feed[feeds.size()]);
	}

	@Override
	protected void onDestroy() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected class FeedRefreshTask extends FeedFetchTask {
		@Override
		protected void onPostExecute(Boolean result) {
			// The result is ignored: the list is reloaded whether or not the fetch succeeded.
			feedsFragment.refreshCursor();
		}
	}
}
