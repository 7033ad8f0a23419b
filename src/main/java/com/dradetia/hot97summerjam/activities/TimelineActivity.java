/*
 * Shows a timeline list screen. onCreate skins the layout and action bar, picks the feed id for
 * the TimelineFragment from the intent or the stored selection, and builds a sliding menu when the
 * MenuType preference is 2. onResume asks AdManager for an ad. The ad comes back through
 * onAdLoaded and is kept in adController until onPause hides it. The refresh-needed flag taken
 * from the intent, together with isTaskRoot, decides whether the home and back actions go to the
 * sliding menu or close the activity. slidingMenu stays null unless setupSlidingMenu ran, so uses
 * outside onCreate check it for null.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.ads.Ad;
import com.dradetia.hot97summerjam.ads.AdManager;
import com.dradetia.hot97summerjam.ads.AdType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.config.NavTarget;
import com.dradetia.hot97summerjam.fragments.MainMenuFragment;
import com.dradetia.hot97summerjam.fragments.TimelineFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.slidingmenu.lib.SlidingMenu;

public class TimelineActivity extends BaseFragmentActivity implements AdManager.OnAdLoadListener {

	protected TimelineFragment timelineFragment;

	/**
	 * Starts true, but onCreate sets it to false, so the first onResume after creation is the only
	 * one that may request an interstitial; onResume then sets it back to true.
	 */
	private boolean interstitialReady = true;
	private Ad adController;
	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are dereferenced below without a null check, so the launching intent must
		// carry them.
		Bundle extras = getIntent().getExtras();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.timeline_activity);

		Resources res = getResources();
		View root = findViewById(R.id.layout_root);
		// The file name fills the format slot of getSkinPathPattern, giving the file path that
		// BitmapDrawable loads.
		root.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_list.png")));
		// Kept so that onDestroy can recycle this view tree.
		setRootView(root);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
            getSupportActionBar().setTitle(extras.getString("com.crowdtorch.pagetitle"));
            AppUtils.setTitleTextColor(getSupportActionBar(), ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00")));
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

		// Later read through isRefreshNeeded, which the home and back handlers consult; a missing
		// extra counts as false.
		setRefreshNeeded(extras.getBoolean("com.dradetia.is_child_app", false));
		setSupportProgressBarIndeterminateVisibility(true);

		this.timelineFragment = (TimelineFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		// Bundle.getLong yields 0 when the key is absent, and 0 is treated as no instance given,
		// so the stored selection is used instead.
		long feedId = extras.getLong("com.crowdtorch.instance_id");

		if (feedId == 0) {
			feedId = EventInstance.getSelectedInstanceId(getPrefs());
		}

		this.timelineFragment.setFeedId(feedId);

        // MenuType defaults to 1; only the value 2 builds the sliding menu.
        if (getPrefs().getInt("MenuType", 1) == 2) {
            setupSlidingMenu();
            if (getPrefs().getBoolean("isFirstTimeRunning", true)) {
                slidingMenu.a(true);
                // Stored as false right away, so the slidingMenu.a(true) call above runs on the
                // first launch only.
                getPrefs().newEditor().putBoolean("isFirstTimeRunning", false).commit();
            }
        }

		this.interstitialReady = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		AdType adType = null;
		// Example: on the first resume with both flag bits set, adType is ANY. On later resumes
		// interstitialReady is true, so the same flags give BANNER_BOTTOM. With neither flag set,
		// no ad is requested.
		final boolean interstitialsEnabled = !this.interstitialReady && SettingsStore.testFlagBits("InterstitialsEnabledFor", NavTarget.ListPages);
		final boolean adsEnabled = SettingsStore.testFlagBits("AdsEnabledFor", NavTarget.ListPages);

		if (interstitialsEnabled && adsEnabled) {
			adType = AdType.ANY;
		} else if (interstitialsEnabled) {
			adType = AdType.INTERSTITIAL;
		} else if (adsEnabled) {
			adType = AdType.BANNER_BOTTOM;
		}

		if (adType != null) {
			// This activity is passed as the listener, so the result arrives in onAdLoaded.
			AdManager.loadAd(this, getPrefs(), this, adType);
		}
		
		this.interstitialReady = true;
	}

	@Override
	public void onPause() {
		// The ad is hidden before super.onPause and then dropped, so a later pause does not hide
		// it again.
		if (this.adController != null) {
			this.adController.hide(false);
			this.adController = null;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Recycled before super.onDestroy while the root reference is still set; clearing the
		// reference afterwards drops the activity's hold on the views.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);

		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public void onAdLoaded(Context context, final Ad ad) {
		ViewGroup adContainer = null;

		// A null ad is ignored. Any type other than BANNER_BOTTOM and INTERSTITIAL, ANY for
		// example, leaves adContainer null, so the ad is stored for onPause but not shown.
		if (ad != null) {
			this.adController = ad;

			switch (ad.getType()) {
				case BANNER_BOTTOM:
					adContainer = (ViewGroup)findViewById(R.id.list_banner_ad_container);
					break;

				case INTERSTITIAL:
					adContainer = (ViewGroup)findViewById(R.id.layout_root);
					break;
			}

			if (adContainer != null) {
				ad.show(context, adContainer, true, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						// The hide is scheduled only once the show animation has ended.
						AdManager.scheduleHide(ad, getPrefs());
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
            // With a sliding menu, home on the task root or on a screen needing refresh calls
            // slidingMenu.d(true); every other case finishes the activity.
            if (slidingMenu != null && (isTaskRoot() || isRefreshNeeded())) {
                slidingMenu.d(true);
            } else {
                finish();
            }
		} else if (item.getItemId() == R.id.search_action_item) {
			onSearchRequested();
		} else {
			// Returning false leaves unhandled items to other handlers.
			result = false;
		}

		return result;
	}

    @Override
    public void onBackPressed() {
        // If the screen needs refresh, back only calls slidingMenu.a(true) while the menu isn't
        // shown, and otherwise does nothing. If it doesn't, the task root with the menu hidden
        // calls a(true), and every other case falls through to default back handling.
        if (getPrefs().getInt("MenuType", 1) == 2 && slidingMenu != null) {
            if (isRefreshNeeded()) {
                if (!slidingMenu.isShown()) slidingMenu.a(true);
            } else {
                if (isTaskRoot() && !slidingMenu.isShown()) {
                    slidingMenu.a(true);
                } else
                    super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In this class it is called only from onCreate when MenuType is 2. It assigns slidingMenu,
     * which the home and back handlers test for null.
     */
    protected void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.sliding_menu_fragment);

        getSupportFragmentManager().beginTransaction().replace(R.id.sliding_menu, new MainMenuFragment()).commit();
    }
}
