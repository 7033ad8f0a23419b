/*
 * Shows one story. StoryDetailFragment parses a JSON string from the extras, and this activity
 * adds the skinned action bar, an optional bookmark button and the Website, Share and Reader Mode
 * actions. Reader mode is a preference read in onCreate and written back in onDestroy. Toggling it
 * swaps the background between white and the skin image, updates the fragment and rebuilds the
 * menu so the icon matches. Sharing goes through SocialShareActivity with a ready-made message.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.fragments.StoryDetailFragment;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.GenericImageViewButton;

public class StoryDetailActivity extends BaseFragmentActivity
{
	protected StoryDetailFragment detailFragment;
	private boolean readerMode;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle temp = getIntent().getExtras();
		super.onCreate(savedInstanceState);

		// After recreation, args come from the bundle onSaveInstanceState stored, which holds the
		// original intent's extras, so the same JSON is parsed again.
		Bundle args = savedInstanceState == null ? temp : savedInstanceState.getBundle("com.dradetia.all_extras");

		setContentView(R.layout.story_detail);

		readerMode = getPrefs().getBoolean("com.crowdtorch.story_reader_mode_on", false);

		Resources res = getResources();

		View layoutRoot = findViewById(R.id.layout_root);
		if (readerMode)
		{
			layoutRoot.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));

		}
		else
		{
			layoutRoot.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_detail.png")));
		}
		setRootView(layoutRoot);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		bar.setCustomView(R.layout.custom_action_bar);
		bar.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		bar.setSplitBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_toolbar.png")));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout customActionBar = (RelativeLayout) findViewById(R.id.detail_custom_action_bar);
		// The bookmark button is added only when the Event favorites flag is set.
		if (SettingsStore.hasNamedFlag("Event", RatingFlags.FavoritesEnabled))
		{
			customActionBar.addView(createBookmarkButton(params), params);
		}

		String story = args.getString("com.dradetia.json_object");
		// The fragment comes from the layout, so it exists once setContentView has run. It must
		// parse the JSON before the reader mode is applied to it.
		detailFragment = (StoryDetailFragment) getSupportFragmentManager().findFragmentById(R.id.story_detail_fragment);
		detailFragment.parseJson(story);
		detailFragment.setEasyReaderMode(readerMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stores the full launch extras under one key, which onCreate reads back after recreation.
		outState.putBundle("com.dradetia.all_extras", getIntent().getExtras());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		// The current mode is persisted, so the next story opens in the mode the user left this
		// one in.
		getPrefs().newEditor().putBoolean("com.crowdtorch.story_reader_mode_on", readerMode).commit();
		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Website is offered only when the fragment has a non-empty link. Without the item,
		// openWebsite cannot be reached from the menu.
		if (detailFragment != null && !StringUtils.isNullOrEmpty(detailFragment.getLinkUrl()))
		{
			BitmapDrawable websiteIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_website.png"));

			// Only on screens with a density factor of 2 or more are the icons retargeted to the
			// display metrics. The same check repeats for each icon below.
			if (getResources().getDisplayMetrics().density >= 2)
			{
				websiteIcon.setTargetDensity(metrics);
			}

			// The order values 0, 1 and 2 keep the actions in the sequence Website, Share, Reader
			// Mode.
			menu.add(Menu.NONE, R.id.detail_actionbar_website, 0, "Website").setIcon(websiteIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		BitmapDrawable shareIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_share.png"));

		if (getResources().getDisplayMetrics().density >= 2)
		{
			shareIcon.setTargetDensity(metrics);
		}

		menu.add(Menu.NONE, R.id.detail_actionbar_share, 1, "Share").setIcon(shareIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		BitmapDrawable readerIcon;
		// The icon follows the current mode. toggleReaderMode calls invalidateOptionsMenu so this
		// method runs again after each switch.
		if (readerMode)
		{
			readerIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_reader_on.png"));
		}
		else
		{
			readerIcon = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_toolbar_reader_off.png"));
		}

		if (getResources().getDisplayMetrics().density >= 2)
		{
			readerIcon.setTargetDensity(metrics);
		}

		menu.add(Menu.NONE, R.id.detail_actionbar_readermode, 2, "Reader Mode").setIcon(readerIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			ret = true;
		}
		else if (item.getItemId() == R.id.detail_actionbar_share)
		{
			shareStory();
			ret = true;
		}
		else if (item.getItemId() == R.id.detail_actionbar_website)
		{
			openWebsite(null);
			ret = true;
		}
		else if (item.getItemId() == R.id.detail_actionbar_readermode)
		{
			toggleReaderMode(null);
			ret = true;
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	private void openWebsite(Object data)
	{
		AppUtils.openUrl(this, detailFragment.getLinkUrl());
	}

	@SuppressWarnings("deprecation")
	private void toggleReaderMode(Object data)
	{
		if (readerMode)
		{
			readerMode = false;
			findViewById(R.id.layout_root).setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_detail.png")));
		}
		else
		{
			readerMode = true;
			findViewById(R.id.layout_root).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));
		}
		// The fragment is told the new mode after the background changes, and the menu is rebuilt
		// so the reader icon flips.
		detailFragment.setEasyReaderMode(readerMode);
		invalidateOptionsMenu();
	}

	public void shareStory()
	{
		Intent intent = new Intent();
		// SocialShareActivity is started with a message only and no link extra, so it takes its
		// direct-share path.
		intent.setClassName(getPackageName(), String.format(getActivityClassPattern(), "SocialShareActivity"));
		String title = detailFragment.getTitle();
		String url = detailFragment.getLinkUrl();
		if (!StringUtils.isNullOrEmpty(title))
		{
			if (StringUtils.isNullOrEmpty(url))
			{
				intent.putExtra("com.dradetia.message", detailFragment.getTitle());
			}
			else
			{
				// Example: title "Opening Night" and link U give "Opening Night - U". An empty
				// title sends no message extra at all.
				intent.putExtra("com.dradetia.message", String.format("%1$s - %2$s", title, url));
			}
		}
		startActivity(intent);
	}

	public void showSchedule()
	{
		// Opens the schedule through ActivityNavigator with the "My Schedule" title and the
		// showMySchedule action.
		ActivityNavigator.launch(this, getPrefs(), getSupportFragmentManager(), DataType.Event.getValue(), -1L, "My Schedule", "showMySchedule");
	}

	public GenericImageViewButton createBookmarkButton(RelativeLayout.LayoutParams params)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		BitmapDrawable normal = new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "button_title_bookmarks.png"));
		normal.setTargetDensity(metrics);

		GenericImageViewButton ret = new GenericImageViewButton(this, GenericImageViewButton.ButtonMode.Tap, normal);
		ret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showSchedule();
			}
		});

		// The rules are written into the caller's params object, which the caller also passes to
		// addView, so they position the returned button.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Example: 15 dp becomes 30 px at density 2.0 and 15 px at density 1.0.
		params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		return ret;
	}

	public boolean isReaderMode() {
		return readerMode;
	}

}
