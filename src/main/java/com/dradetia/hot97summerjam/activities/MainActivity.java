/*
 * Runs the main menu screen. It builds the screen from the current skin's image files and prefs,
 * and from feature flags. Then it either hosts a list or grid menu fragment, or, for menu type 2,
 * launches the first sliding-menu entry and finishes. Each resume starts update, asset and weather
 * tasks, plus ad and ticker tasks when their flags allow, and restarts the featured-rows loader
 * (id 0) when the feature pager is enabled; weather rows come back through loader id 1 once the
 * weather task completes. Menu taps pass through onReviewSaved to the action dispatcher or to
 * handleMenuAction, which can show a submenu popup, pick an instance, restart, or download and
 * apply another skin.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.ae;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.ListCallback;
import com.dradetia.hot97summerjam.activities.list.ReviewCallback;
import com.dradetia.hot97summerjam.adapters.ChildPagerAdapter;
import com.dradetia.hot97summerjam.ads.Ad;
import com.dradetia.hot97summerjam.ads.AdManager;
import com.dradetia.hot97summerjam.ads.AdManager.OnAdLoadListener;
import com.dradetia.hot97summerjam.ads.AdType;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.config.NavTarget;
import com.dradetia.hot97summerjam.controllers.PmtDialog;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.drawables.LogoImageView;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler.Day;
import com.dradetia.hot97summerjam.forecast.UpdateCheckHandler;
import com.dradetia.hot97summerjam.fragments.MenuGridFragment;
import com.dradetia.hot97summerjam.fragments.MenuListFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.AppUpdateDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.InstanceSelectorDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.InstanceSelectorDialog.InstanceSelectedListener;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.NoSkinDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.ProgressMessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PushRegistrationDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PushRegistrationDialog.RegistrationCallback;
import com.dradetia.hot97summerjam.fragments.dialogs.WeatherDialogFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.models.Feed;
import com.dradetia.hot97summerjam.models.ListRequest;
import com.dradetia.hot97summerjam.models.Story;
import com.dradetia.hot97summerjam.tasks.AdsUpdateTask;
import com.dradetia.hot97summerjam.tasks.AssetDownloadTask;
import com.dradetia.hot97summerjam.tasks.FeedFetchTask;
import com.dradetia.hot97summerjam.tasks.UpdateCheckTask;
import com.dradetia.hot97summerjam.tasks.VersionCheckTask;
import com.dradetia.hot97summerjam.tasks.VersionCheckTask.VersionListener;
import com.dradetia.hot97summerjam.tasks.WeatherSyncTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.NewsTicker;
import com.dradetia.hot97summerjam.util.ReminderCountdown;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.SettingsStore.SettingsEditor;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;
import com.dradetia.hot97summerjam.viewholders.EventViewHolder;
import com.dradetia.hot97summerjam.views.GenericImageViewButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Serves as loader callback, menu-tap callback, countdown callback and ad listener, so outside
 * components report back into this one activity.
 */
public class MainActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks, ListCallback, ReviewCallback, OnAdLoadListener {
	/**
	 * Milliseconds between automatic feature pager page changes; dispatchLoaderResult and
	 * startPeriodicTasks post the rotator with the same value written as a literal.
	 */
	private static final long ROTATE_DELAY = 5000;
	
	public static String tagArrayKey = "com.dradetia.hot97summerjam.UrbanAirshipUtils.TagArray";
	/**
	 * Set in onCreate and read by pushPromptListener as the context for the topics dialog.
	 */
	public static Activity currentActivity = null;
	
	/**
	 * While non-null, the first back press only clears it and is consumed instead of leaving the
	 * screen.
	 */
	private Long pendingRequestId;
	private ProgressMessageDialog progressDialog;
	/**
	 * Holds at most one skin download; cancelSkinDownload nulls it before a new one starts, and
	 * onDownloadResult reads it to decide whether to delete a partial folder.
	 */
	private SkinDownloadTask skinDownloadTask;
	private PopupWindow popupWindow;
	
	/**
	 * The five task fields are kept so onDestroy, restartActivity and applySkinAndRestart can
	 * cancel the running work.
	 */
	protected TickerRefreshTask tickerTask;
	protected WeatherRefreshTask weatherTask;
	protected UpdateCheckTask updateTask;
	protected AdsUpdateTask adsTask;
	protected AssetDownloadTask prefetchTask;
	
	private ChildPagerAdapter featureAdapter;
	private ViewPager featuresPager;
	/**
	 * False from onCreate until the first onResume, so the main-screen interstitial is only
	 * offered on the first resume of each activity instance.
	 */
	private boolean resumed;
	/**
	 * Base prefix for the Ads/, Updates/ and Feeds/ URLs built on each resume.
	 */
	private String cloudDirectory;
	/**
	 * Rotation state for featureRotator; both are reset whenever loader 0 delivers a new cursor.
	 */
	private int featureIndex;
	private int featureCount;
	private ReminderCountdown countdownTimer;
	private long countdownDate;
	/**
	 * Created only when featured rows arrive, so it stays null while the feature pager is
	 * disabled; every use is null-guarded.
	 */
	private Handler handler;
	/**
	 * Filled by loadWeather and handed to the weather dialog; it stays null until weather rows
	 * have been loaded once.
	 */
	private Vector<Day> forecasts;
	/**
	 * Starts from the feature flag but is switched off in onCreate when the countdown background
	 * image is missing, which also stops startPeriodicTasks from starting a timer.
	 */
	private boolean countdownEnabled;
	private NewsTicker tickerView;
	private View tickerContainer;
	private boolean testMode;
	private Ad currentAd;
	
	private ImageView weatherImage;
	private TextView weatherCityLabel;
	private TextView countdownDaysText;
	private TextView countdownDaysLabel;
	private TextView countdownHoursText;
	private TextView countdownHoursLabel;
	private TextView countdownMinsText;
	private TextView countdownMinsLabel;
	private TextView countdownSecsText;
	private TextView countdownSecsLabel;
	private String urbanAirshipKey;
	private String urbanAirshipSecret;
	private RelativeLayout countdownLayout;
	private LinearLayout weatherOverlayLayout;
	private TextView temperatureLabel;
	private TextView summaryLabel;
	
	/**
	 * Close-button handler for the submenu popup; popupWindow is assigned before that popup is
	 * shown, so the field is set when this runs.
	 */
	View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
	};
	
	/**
	 * Removes its own pending post first, so there is never more than one queued rotation. With
	 * featureCount 3 it shows pages 0, 1, 2; after page 2 the index reaches 3, equals the count
	 * and resets to 0. A count of 0 returns without reposting, which stops the rotation.
	 */
	private Runnable featureRotator = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(featureRotator);
			if(featureCount == 0) {
				return;
			}
			featuresPager.setCurrentItem(featureIndex++ % featureCount, true);
			if(featureIndex == featureCount) {
				featureIndex = 0;
			}
			handler.postDelayed(featureRotator, ROTATE_DELAY);
		}
	};
	
	//Hook for subclasses, called in onCreate before the menu is loaded.
	protected void onPreSetup() {}
	
	/**
	 * The order matters: currentActivity and the analytics event name are set before
	 * super.onCreate, and onPreSetup runs before loadMenu so subclasses can prepare first. For
	 * menu type 2 loadMenu calls finish(), but the rest of this method still builds the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	currentActivity = this;
		setFlurryEventName("Menu");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		try {
			// Any failure registering the client event id is only logged so startup goes on.
			UrbanAirshipUtils.registerClientEventId(getPrefs(), Integer.valueOf(getPrefs().getInt("ClientEventID", 0)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		onPreSetup();
		loadMenu();
		
		// Read from the default shared prefs, not the skin prefs; when true, the ad, update and
		// ticker URLs get their "-test" variants.
		testMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_mode", false);
		cloudDirectory = getPrefs().getString("CloudDirectory", "");
		final Resources rx = getResources();
		View rootView = findViewById(R.id.main_root_layout);
		// getSkinPathPattern() is a format string that turns a file name into that file's path in
		// the installed skin.
		rootView.setBackgroundDrawable(new BitmapDrawable(rx, String.format(getSkinPathPattern(), "back_menu.png")));
		setRootView(rootView);
		LogoImageView logoImage = (LogoImageView)findViewById(R.id.main_logo);
		String logoImgPath = String.format(getSkinPathPattern(), "menu_logo.png");
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decoding bounds only reads the image size without loading pixels; the height, scaled
			// for screen density, sets the view height.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(logoImgPath), null, opts);
			logoImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AppUtils.scaleForDensity(opts.outHeight, this)));
			logoImage.setImageDrawable(new BitmapDrawable(getResources(), logoImgPath));
			logoImage.setVisibility(View.VISIBLE);
		} catch(FileNotFoundException e) {
			// A missing logo file hides the logo with INVISIBLE, so it still takes its layout
			// space.
			logoImage.setVisibility(View.INVISIBLE);
		}
		
		countdownEnabled = SettingsStore.isGeneralFlagSet(FeatureFlags.CountDownEnabled);
		countdownLayout = (RelativeLayout)findViewById(R.id.main_countdown_timer_layout);
		
		if(countdownEnabled) {
			try {
				// Stored as an int pref with 0 as the default, then used as the countdown target.
				countdownDate = getPrefs().getInt("CountdownDate", 0);
				// Falls back to "000000" when no text color is configured.
				int textColor = ColorUtils.parseHexColor(getPrefs().getString("CountdownTextColor", "000000"));
				countdownDaysText = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_days);
				countdownDaysText.setTextColor(textColor);
				countdownDaysLabel = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_days_label);
				countdownDaysLabel.setTextColor(textColor);
				countdownHoursText = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_hours);
				countdownHoursText.setTextColor(textColor);
				countdownHoursLabel = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_hours_label);
				countdownHoursLabel.setTextColor(textColor);
				countdownMinsText = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_mins);
				countdownMinsText.setTextColor(textColor);
				countdownMinsLabel = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_mins_label);
				countdownMinsLabel.setTextColor(textColor);
				countdownSecsText = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_secs);
				countdownSecsText.setTextColor(textColor);
				countdownSecsLabel = (TextView)countdownLayout.findViewById(R.id.countdown_timer_text_secs_label);
				countdownSecsLabel.setTextColor(textColor);
				final ImageView countdownImage = (ImageView)countdownLayout.findViewById(R.id.countdown_timer_image);
				String imagePath = String.format(getSkinPathPattern(), "back_countdown.png");
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new FileInputStream(imagePath), null, opts);
				countdownImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AppUtils.scaleForDensity(opts.outHeight, this)));
				countdownImage.setImageDrawable(new BitmapDrawable(getResources(), imagePath));
				countdownLayout.setVisibility(View.VISIBLE);
			} catch(FileNotFoundException e) {
				countdownEnabled = false;
				countdownLayout.setVisibility(View.GONE);
			}
		} else {
			countdownLayout.setVisibility(View.GONE);
		}
		
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.SettingsEnabled)) {
			final GenericImageViewButton settingsButton = (GenericImageViewButton)findViewById(R.id.main_settings);
			settingsButton.setImageDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "icon_settings.png")));
			settingsButton.setVisibility(View.VISIBLE);
		}
		
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.WeatherEnabled)) {
			weatherOverlayLayout = (LinearLayout)findViewById(R.id.weather_overlay_layout);
			weatherOverlayLayout.setVisibility(View.VISIBLE);
		}
		
		// The adapter starts with no cursor; pages appear when loader 0 finishes and
		// dispatchLoaderResult swaps in the cursor.
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.MenuFeatureEnabled)) {
			String imagePath = String.format(getSkinPathPattern(), "featured_frame.png");
			
			featureAdapter = new ChildPagerAdapter(getSupportFragmentManager(), null);
			featuresPager = (ViewPager)findViewById(R.id.main_features);
			featuresPager.setAdapter(featureAdapter);
			
			final CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.main_features_indicator);
			indicator.setViewPager(featuresPager);
			
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new FileInputStream(imagePath), null, opts);
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.scaleForDensity(opts.outWidth, this), AppUtils.scaleForDensity(opts.outHeight, this));
				// Placed below the countdown layout; hideCountdown uses INVISIBLE, so the pager
				// does not move up when the countdown ends.
				params.addRule(RelativeLayout.BELOW, R.id.main_countdown_timer_layout);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				featuresPager.setLayoutParams(params);
				featuresPager.setBackgroundDrawable(new BitmapDrawable(getResources(), imagePath));
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			}
			
			featuresPager.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
		}
		
		// onResume uses the same test before starting the ticker task. tickerView is only created
		// here, and loadTickerStories relies on it.
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.TickerEnabled) && !StringUtils.isEmpty(getPrefs().getString("TickerUrl", ""))) {
			final ViewStub tickerLayout = (ViewStub)findViewById(R.id.main_ticker);
			tickerContainer = tickerLayout.inflate();
			tickerContainer.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(), "back_ticker.png")));
			tickerView = new NewsTicker(this, tickerContainer, ColorUtils.parseHexColor(getPrefs().getString("TickerTextColor", "FF40FF00")));
			// An id of -1 means no instance is selected, and ticker rows are queried per instance.
			if(getCurrentInstanceId() != -1) {
				loadTickerStories();
			}
		}
		
		// getIdentifier returns 0 when no raw "intro" resource exists, so the intro block only
		// runs in builds that include one.
		final int introId = rx.getIdentifier("intro", "raw", getPackageName());
		if(introId != 0) {
			final SettingsEditor editor = getPrefs().newEditor();
			if(getPrefs().getBoolean("com.dradetia.showIntro", true)) {
				// The flag is cleared before the player starts, so the intro plays only once for
				// these prefs; the editor is committed even when nothing changed.
				editor.putBoolean("com.dradetia.showIntro", false);
				final Intent i = new Intent();
				i.setClassName(getPackageName(), String.format(getActivityClassPattern(), "RawMediaPlayerActivity"));
				startActivity(i);
			}
			editor.commit();
		}
		
		//If there is no installed skin, tell the user...
		if(!FileUtils.isSkinInstalled(this)) {
			NoSkinDialog.newInstance().show(getSupportFragmentManager(), "dialog");
		}
		
		// Reset here so the first onResume of this instance can still offer an interstitial.
		resumed = false;
		weatherImage = (ImageView)findViewById(R.id.weather_image);
		weatherCityLabel = (TextView)findViewById(R.id.weather_city_label);
		temperatureLabel = (TextView)findViewById(R.id.weather_temperature_label);
		summaryLabel = (TextView)findViewById(R.id.weather_summary_label);
		// The summary label stays hidden even though loadWeather fills its text.
		summaryLabel.setVisibility(View.GONE);
	}

	/**
	 * Prompts for push registration at most once for these prefs. This happens only when the menu
	 * type is not 2, both push keys are non-empty, and no refresh is needed.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		urbanAirshipKey = getPrefs().getString("UrbanAirshipKey", null);
		urbanAirshipSecret = getPrefs().getString("UrbanAirshipSecret", null);
		
		if(getPrefs().getInt("MenuType", 0) != 2 && !StringUtils.isEmpty(urbanAirshipKey) && !StringUtils.isEmpty(urbanAirshipSecret)) {
			if(!isRefreshNeeded()) {
				int value = getPrefs().getInt("PushStatus", 0);
				// PushStatus 0 shows the dialog and is stored as 1, so later starts skip it;
				// negative values enter the switch but reach the empty default.
				if(value < 1) {
					final SettingsEditor editor = getPrefs().newEditor();
					switch(value) {
						case 0:
							PushRegistrationDialog.newInstance(getSkinName(), pushPromptListener).show(getSupportFragmentManager(), "dialog");
							editor.putInt("PushStatus", 1);
							editor.commit();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		// Each Boolean is unboxed in the conditions below; a menu flag is tested for the main
		// screen and for list pages.
		final Boolean adsMainEnabled = SettingsStore.testFlagBits("AdsEnabledFor", NavTarget.Main);
		final Boolean adsListEnabled = SettingsStore.testFlagBits("AdsEnabledFor", NavTarget.ListPages);
		final Boolean intMainEnabled = SettingsStore.testFlagBits("InterstitialsEnabledFor", NavTarget.Main);
		final Boolean intListEnabled = SettingsStore.testFlagBits("InterstitialsEnabledFor", NavTarget.ListPages);
		
		if(adsMainEnabled || adsListEnabled || intListEnabled || intMainEnabled) {
			final StringBuilder builder = new StringBuilder();
			// The ads URL keeps a %2$s placeholder and is passed with the skin name as a
			// two-element array; in test mode it ends in "ads-%2$s-test.xml".
			builder.append(cloudDirectory).append("Ads/ads-%2$s");
			if(testMode) builder.append("-test");
			builder.append(".xml");
			final String[] adUrl = {getSkinName(), builder.toString()};
			adsTask = new AdsUpdateTask();
			adsTask.execute(adUrl);
		}
		
		if(adsMainEnabled || intMainEnabled) {
			// If both a banner and the interstitial are wanted on the first resume, ANY is
			// requested; if only a banner is enabled, or on later resumes, BANNER_BOTTOM is
			// requested; if only interstitials are enabled, INTERSTITIAL is requested on every
			// resume.
			final boolean showInterstitial = intMainEnabled.booleanValue() && !resumed;
			if(adsMainEnabled) {
				if(adsMainEnabled && showInterstitial) {
					AdManager.loadAd(this, getPrefs(), this, AdType.ANY);
				} else {
					AdManager.loadAd(this, getPrefs(), this, AdType.BANNER_BOTTOM);
				}
			} else {
				AdManager.loadAd(this, getPrefs(), this, AdType.INTERSTITIAL);
			}
		}
		
		// Set after the ad choice so later resumes no longer count as the first one.
		resumed = true;
		fetchConfig();
		
		//Fetch updates
		final StringBuilder builder = new StringBuilder();
		// Update URL is cloudDirectory + "Updates/%1$s-%2$s" plus "-test" in test mode and ".xml",
		// passed with the skin name as a two-element array.
		builder.append(cloudDirectory).append("Updates/%1$s-%2$s");
		if(testMode) builder.append("-test");
		builder.append(".xml");
		final String[] updateUrl = {getSkinName(), builder.toString()};
		updateTask = new UpdateCheckTask();
		updateTask.execute(updateUrl);
		
		//Fetch assets
		prefetchTask = new AssetDownloadTask();
		// The asset task gets a one-element array whose element is null.
		prefetchTask.execute(new String[1]);
		
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.TickerEnabled) && !StringUtils.isEmpty(getPrefs().getString("TickerUrl", ""))) {
			tickerTask = new TickerRefreshTask();
			tickerTask.execute(buildTickerFeeds());
		}
		// Starts the featured loader, countdown, weather refresh and feature rotation.
		startPeriodicTasks();
		
		super.onResume();
	}

	/**
	 * Undoes what onResume started: the countdown timer, the shown ad and the rotator posts. The
	 * progress dialog is dismissed allowing state loss because the instance state may already be
	 * saved at this point.
	 */
	@Override
	public void onPause() {
		if(countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		
		if(currentAd != null) {
			currentAd.hide(false);
			currentAd = null;
		}
		
		super.onPause();
		if(handler != null) {
			handler.removeCallbacks(featureRotator);
		}
		
		if(progressDialog != null && progressDialog.getDialog() != null) {
			progressDialog.dismissAllowingStateLoss();
		}
	}

	/**
	 * Cancels every task field with interruption before tearing down the view tree; SQLite memory
	 * is released after super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		if(updateTask != null) updateTask.cancel(true);
		if(adsTask != null) adsTask.cancel(true);
		if(prefetchTask != null) prefetchTask.cancel(true);
		if(tickerTask != null) tickerTask.cancel(true);
		if(weatherTask != null) weatherTask.cancel(true);
		
		if(getRootView() != null) {
			AppUtils.recycleViewTree(getRootView());
		}
		setRootView(null);
		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Only the first key-down of a held back key counts; auto-repeats go to the
				// superclass.
				if(event.getRepeatCount() == 0) {
					if(pendingRequestId != null) {
						pendingRequestId = null;
						eventConsumed = true;
					}
				}
				
				break;
			
			default:
				break;
		}
		
		if(!eventConsumed) {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}
	
	/**
	 * Dismisses any progress dialog and cancels the running download, passing false where the
	 * other task cancels in this class pass true, then nulls the field that onDownloadResult
	 * checks.
	 */
	private void cancelSkinDownload() {
		if(progressDialog != null && progressDialog.getDialog() != null) {
			progressDialog.dismissAllowingStateLoss();
		}
		
		if(skinDownloadTask != null) {
			skinDownloadTask.cancel(false);
		}
		skinDownloadTask = null;
	}
	
	/**
	 * Runs a version check and parses its result in parseUpdateXml.
	 */
	private void fetchConfig() {
		final VersionCheckTask versionTask = new VersionCheckTask(this, getPrefs());
		versionTask.addListener(new VersionListener() {
			@Override
			public void onVersionReceived(String feed) {
				parseUpdateXml(feed);
			}
		});
		versionTask.execute();
	}
	
	/**
	 * Reuses the ListRequest fields from UpdateCheckHandler: page number is the required version
	 * code, page size is the message version, filter text and title feed the update dialog, and
	 * description is the message. An empty feed does nothing; parse errors are only logged.
	 */
	private void parseUpdateXml(String feed) {
		if(!StringUtils.isEmpty(feed)) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				final XMLReader reader = factory.newSAXParser().getXMLReader();
				final UpdateCheckHandler handler = new UpdateCheckHandler();
				reader.setContentHandler(handler);
				final StringReader content = new StringReader(feed);
				final InputSource source = new InputSource(content);
				
				reader.parse(source);
				
				// Falls back to 1 when the package lookup fails, so any required version above 1
				// still triggers the update path.
				int appVersion = 1;
				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					appVersion = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					//Couldn't get app version -- falling back to version 1.
				}
				
				final ListRequest currentVersion = handler.getResponse();
				if(appVersion < currentVersion.getPageNumber()) {
					//App requires update...
					int updateCheckCount = getPrefs().getInt("CheckAppUpdateCount", 0);
					final SettingsEditor editor = getPrefs().newEditor();
					// The counter cycles while the app is outdated. Check 1 reads 0, shows the
					// update dialog and stores 2; checks 2 to 4 store 3, 4 and 5; check 5 reads 5,
					// 6 > 5 stores 0; so check 6 shows the dialog again, every fifth check.
					if(updateCheckCount == 0) {
						updateCheckCount++;
						AppUpdateDialog.newInstance(currentVersion.getFilterText(), currentVersion.getTitle()).show(getSupportFragmentManager(), "dialog");
					} else {
						// Between update prompts, a message with a higher message version than the
						// stored one is shown once, and the new version is stored.
						if(getPrefs().getInt("AppMessageVersion", 0) < currentVersion.getPageSize()) {
							editor.putInt("AppMessageVersion", currentVersion.getPageSize());
							MessageDialog.newInstance(currentVersion.getDescription(), "OK").show(getSupportFragmentManager(), "dialog");
						}
					}
					
					editor.putInt("CheckAppUpdateCount", (++updateCheckCount > 5 ? 0 : updateCheckCount));
					editor.commit();
				} else {
					// When the app is current, only a new message is shown, and the counter is
					// reset so the next outdated check prompts at once.
					final SettingsEditor editor = getPrefs().newEditor();
					if(getPrefs().getInt("AppMessageVersion", 0) < currentVersion.getPageSize()) {
						editor.putInt("AppMessageVersion", currentVersion.getPageSize());
						MessageDialog.newInstance(currentVersion.getDescription(), "OK").show(getSupportFragmentManager(), "dialog");
					}
					
					editor.putInt("CheckAppUpdateCount", 0);
					editor.commit();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				//Parser configuration error, so app update check skipped.
			} catch (SAXException e) {
				e.printStackTrace();
				//Could not retrieve version information, so app update check skipped.
			} catch (IOException e) {
				e.printStackTrace();
				//Could not retrieve version information, so app update check skipped.
			}
		}
	}
	
	@Override
	public void onReviewSaved(int sourceType, int sourceId, long id, String name, String custom) {
		// Records the tapped item's name with the analytics trackers before routing the tap.
		final HashMap<String, String> args = new HashMap<String, String>();
		args.put("item", name);
		com.flurry.android.f.a("Menu Touch", args, false);
		ae.b().a("Menu", "Touch", name, Long.valueOf(sourceType));
    	// Custom values containing "content:" go to the dispatcher, and all others are handled as
    	// menu actions. A null custom value is handled as a menu action.
    	if(custom != null && custom.contains("content:")){
    		ActionDispatcher.dispatch(this, getApplicationContext(), getPrefs(), getSupportFragmentManager(), name, custom);
    	}else {
    		handleMenuAction(sourceType, id, name, custom);
    	}
	}
	
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle options) {
		final Resources resources = getResources();
    	android.support.v4.content.Loader<Cursor> loader = null;
    	
    	if(id == 0) {
		final Uri featuredUri = Uri.parse(String.format(resources.getString(R.string.featured_uri), getPackageName(), getCurrentInstanceId()));
		loader = new android.support.v4.content.CursorLoader(this, featuredUri, resources.getStringArray(R.array.featured_projection), null, null, resources.getString(R.string.featured_sort));
    	} else if(id == 1) {
    		final Uri weatherUri = Uri.parse(String.format(resources.getString(R.string.weather_uri), getPackageName(), getCurrentInstanceId()));
    		loader = new android.support.v4.content.CursorLoader(this, weatherUri, resources.getStringArray(R.array.weather_projection) , null, null, resources.getString(R.string.weather_sort));
    	}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		dispatchLoaderResult((android.support.v4.content.Loader<Cursor>)loader, (Cursor)data);
	}
	
	/**
	 * Loader 0 resets the rotation to the first page, creates a fresh Handler and schedules the
	 * first page change 5000 ms out; loader 1 hands the cursor to loadWeather.
	 */
	public void dispatchLoaderResult(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		
		switch(loader.getId()) {
			case 0:
				if(featureAdapter != null && cursor != null) {
					featureCount = cursor.getCount();
					featureIndex = 0;
					featureAdapter.swapCursor(cursor, featureIndex);
					featureAdapter.notifyDataSetChanged();
					featuresPager.setCurrentItem(featureIndex);
					handler = new Handler();
					handler.removeCallbacks(featureRotator);
					handler.postDelayed(featureRotator, 5000);
				}
				break;
			
			case 1:
				loadWeather(cursor);
				break;
			
			default:
				break;
		}
	}
	
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		if(featureAdapter != null) {
			featureAdapter.swapCursor(null, 0);
		}
	}
	
	@Override
	public void onItemsLoaded(String[] values, long instanceId) {
		final Resources resources = getResources();
		countdownDaysText.setText(values[0]);
		countdownDaysLabel.setText(resources.getQuantityText(R.plurals.countdownDays, Integer.parseInt(values[0])) + ",");
		countdownHoursText.setText(values[1]);
		countdownHoursLabel.setText(resources.getQuantityText(R.plurals.countdownHours, Integer.parseInt(values[1])) + ",");
		countdownMinsText.setText(values[2]);
		countdownMinsLabel.setText(resources.getQuantityText(R.plurals.countdownMinutes, Integer.parseInt(values[2])) + ",");
		countdownSecsText.setText(values[3]);
		countdownSecsLabel.setText(resources.getQuantityText(R.plurals.countdownSeconds, Integer.parseInt(values[3])));
	}
	
	@Override
	public void onRefresh() {
		hideCountdown();
	}
	
	public ReminderCountdown createCountdownTimer(final long time) {
		// Passes this activity both as context and as the callback that receives onItemsLoaded and
		// onRefresh.
		return ReminderCountdown.create(this, time, this);
	}
	
	protected void hideCountdown() {
		// Uses INVISIBLE, not GONE, so the feature pager laid out below keeps its place.
		countdownLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * In test mode every ".xml" in the configured URL is replaced, so ".../ticker.xml" becomes
	 * ".../ticker-test.xml"; the feed id, title and type are fixed values.
	 */
	private Feed[] buildTickerFeeds() {
		final String tickerUrl = getPrefs().getString("TickerUrl", "");
		final String url = (testMode ? tickerUrl.replace(".xml", "-test.xml"): tickerUrl);
		return new Feed[] {new Feed(25261L, "Ticker Feed", url, 2001, false, "")};
	}
	
	/**
	 * Reads the instance's ticker rows into Story objects, putting each Title in the author field
	 * and the Link in the link field. Needs tickerView, which exists only when the ticker flag and
	 * URL were set in onCreate.
	 */
	public void loadTickerStories() {
		final Vector<Story> stories = new Vector<Story>();
		final Resources resources = getResources();
		Uri tickerUri = Uri.parse(String.format(resources.getString(R.string.ticker_uri), getPackageName(), getCurrentInstanceId()));
		final Cursor cursor = getContentResolver().query(tickerUri,  resources.getStringArray(R.array.ticker_projection), null, null, null);
		
		if(cursor.moveToFirst()) {
			do {
				final Story story = new Story();
				story.setAuthor(cursor.getString(cursor.getColumnIndex("Title")));
				story.setLink(cursor.getString(cursor.getColumnIndex("Link")));
				stories.add(story);
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		if(!tickerView.isRunning()) {
			tickerView.updateStories(stories);
		} else {
			tickerView.start(stories);
		}
	}
	
	/**
	 * Does nothing without a selected instance. It rebuilds forecasts from every row and shows the
	 * first row, the first under the weather sort order, as today. The icon is read from <files
	 * dir>/weather/<image>.png; a missing file makes decodeFile return null, which clears the
	 * image. An empty cursor leaves the labels unchanged but empties forecasts.
	 */
	public void loadWeather(Cursor cursor) {
		if(getCurrentInstanceId() != -1) {
			int textColor = ColorUtils.parseHexColor(getPrefs().getString("WeatherSummaryTextColor", "FFFFFFFF"));
			weatherCityLabel.setTextColor(textColor);
			temperatureLabel.setTextColor(textColor);
			summaryLabel.setTextColor(textColor);
			forecasts = new Vector<Day>();
			
			if(cursor.moveToFirst()) {
				ForecastXmlHandler handler = new ForecastXmlHandler();
				
				do {
					final Day day = handler.new Day(
							Integer.toString(cursor.getInt(cursor.getColumnIndex("ID"))),
							Integer.toString(cursor.getInt(cursor.getColumnIndex("InstanceID"))),
							Integer.toString(cursor.getInt(cursor.getColumnIndex("Day"))),
							cursor.getString(cursor.getColumnIndex("Location")),
							cursor.getString(cursor.getColumnIndex("ImageURL")),
							cursor.getString(cursor.getColumnIndex("Icon")),
							cursor.getString(cursor.getColumnIndex("SkyIcon")),
							cursor.getString(cursor.getColumnIndex("TempHigh")),
							cursor.getString(cursor.getColumnIndex("TempLow")),
							cursor.getString(cursor.getColumnIndex("Precipitation")),
							cursor.getString(cursor.getColumnIndex("HeatIndex")),
							cursor.getString(cursor.getColumnIndex("WindChill")),
							cursor.getString(cursor.getColumnIndex("Summary")),
							cursor.getString(cursor.getColumnIndex("Detail")),
							Integer.toString(cursor.getInt(cursor.getColumnIndex("Active"))));
					forecasts.addElement(day);
				} while(cursor.moveToNext());
				
				final Day today = forecasts.get(0);
				final Bitmap weatherBitmap = BitmapFactory.decodeFile(String.format("%1$s/weather/%2$s.png", FileUtils.getDir(this, true).getPath(), today.getImage()));
				
				weatherImage.setImageBitmap(weatherBitmap);
				weatherCityLabel.setText(today.getLocation());
				
				final String tempHigh = today.getTempHigh();
				final String tempLow = today.getTempLow();
				
				// Shows high then low, e.g. "85/70".
				temperatureLabel.setText(tempHigh + "/" + tempLow);
				summaryLabel.setText(today.getSummary());
			}
		}
	}
	
	public void startWeatherLoader() {
		// restartLoader rather than initLoader so the rows are queried again after each weather
		// sync.
		getSupportLoaderManager().restartLoader(1, null, this);
	}
	
	protected Fragment createMenuFragment(int type) {
		// Type 0 gives the list menu and any other value the grid; type 2 never gets here because
		// loadMenu handles it first.
		return (type == 0 ? new MenuListFragment() : new MenuGridFragment());
	}
	
	protected void handleMenuAction(int type, long id, String name, String custom) {
		final Resources resources = getResources();
		switch(type) {
			// Type -1 opens a submenu popup of the child rows of item id. Width is the screen
			// width minus 100dp, and height is 26dp plus 40dp per row, each dp value rounded by
			// adding 0.5. At density 2.0 on a 1080 px screen with 3 rows that gives 880 by 292 px.
			case -1:
				final Uri menuItemUri = Uri.parse(String.format(resources.getString(R.string.menuitems_submenu_uri), getPackageName(), getCurrentInstanceId(), id));
				final Cursor cursor = getContentResolver().query(menuItemUri, resources.getStringArray(R.array.menuitems_projection), null, null, resources.getString(R.string.menuitems_submenu_sort));
				
				if(cursor.moveToFirst()) {
					final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final ViewGroup popupRoot = (ViewGroup)findViewById(R.id.layout_root);
	        		final View popupView = inflater.inflate(R.layout.empty_popup, popupRoot);
	        		
	        		final Resources popupRes = getResources();
	        		final LinearLayout container = (LinearLayout)popupView.findViewById(R.id.popup_layout_container);
	    			container.setBackgroundDrawable(new BitmapDrawable(popupRes, String.format(getSkinPathPattern(), "back_submenu.png")));
	    			
	    		    final DisplayMetrics metrics = resources.getDisplayMetrics();
	    		    final float dpToPx = metrics.density;
	    		    final int innerPadding = (int)(10 * dpToPx + 0.5f);
	    		    final int rowHeight = (int)(40 * dpToPx + 0.5f);
	    		    final int dividerHeight = (int)(1 * dpToPx + 0.5f);
	    		    final int popupWidth = metrics.widthPixels - (int)(100 * dpToPx + 0.5f);
	    		    final int popupHeight = (int)(26 * dpToPx + 0.5f) + rowHeight * cursor.getCount();
	    		    
	    		    // Each row after the first gets a 2 px white divider view above it, on top of
	    		    // the 1dp bottom margin under every row.
	    		    boolean isFirst = true;
	        		
	    		    do {
	        			if(isFirst) {
	        				isFirst = false;
	        			} else {
	        				final View divider = new View(this);
	        				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
	        				divider.setLayoutParams(params);
	        				divider.setBackgroundColor(Color.WHITE);
	        				container.addView(divider);
	        			}
	        			
	        			final TextView textView = new TextView(this);
	        			textView.setText(cursor.getString(cursor.getColumnIndex("Name")));
	        			textView.setTextColor(Color.WHITE);
	        			textView.setTypeface(Typeface.DEFAULT_BOLD);
	        			textView.setGravity(Gravity.CENTER_VERTICAL);
	        			textView.setPadding(innerPadding, 0, 0, 0);
	        			// Each row carries its type and custom value in tags; a tap dismisses the
	        			// popup and re-enters onReviewSaved with id 0, so a nested submenu row
	        			// queries children of item 0.
	        			textView.setTag(R.id.menu_type_tag_key, Integer.valueOf(cursor.getInt(cursor.getColumnIndex("Type"))));
	        			textView.setTag(R.id.menu_description_tag_key, cursor.getString(cursor.getColumnIndex("Custom")));
	        			textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popupWindow.dismiss();
								onReviewSaved((Integer)v.getTag(R.id.menu_type_tag_key), 0, 0, ((TextView)v).getText().toString(), (String)v.getTag(R.id.menu_description_tag_key));
							}
	        			});
	        			final LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
	        			labelParams.bottomMargin = dividerHeight;
	        			container.addView(textView, labelParams);
	        		} while(cursor.moveToNext());
	    		    
	        		final ImageButton popupCloseButton = (ImageButton)popupView.findViewById(R.id.popup_close);
	        		popupCloseButton.setOnClickListener(dismissListener);
	        		
	        		// Any popup still showing is dismissed before the new one replaces the field.
	        		if(popupWindow != null && popupWindow.isShowing()) {
	        			popupWindow.dismiss();
	        		}
	        		
	        		popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
	        		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
	        		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	        		popupWindow.showAtLocation(getRootView(), Gravity.CENTER, 0, 0);
				}
				
				cursor.close();
				break;
				
			case 1:
				onInstancePickerRequested();
				break;
				
			case 100:
				//Re-bootstrap the app...
				restartActivity();
				break;
				
			// Type 110 switches to another skin named by custom. An empty name shows an
			// unavailable message; an installed skin, meaning its folder exists and its download
			// flag is set, is applied at once. Otherwise the zip is downloaded.
			case 110:
				if(TextUtils.isEmpty(custom)) {
					MessageDialog
					.newInstanceFromOptions(R.string.child_app_unavailable_title, R.string.child_app_unavailable_message, R.string.child_app_unavailable_confirm, false)
					.show(getSupportFragmentManager(), "ChildAppUnavailable");
				} else {
					cancelSkinDownload();
					File skinsDir = FileUtils.getDir(this, "skins", false, true);
					StringBuilder builder = new StringBuilder(skinsDir.getPath()).append(File.separator).append(custom);
					
					//If the skin is currently installed, just launch it...
					if(new File(builder.toString()).exists() && getPrefs().getBoolean("DOWNLOADED_SKIN_TO_SUBFOLDER_" + custom, false)) {
						applySkinAndRestart(custom);
					} else {
						builder = new StringBuilder();
						builder.append(getPrefs().getString("CloudDirectory", "")).append("Skins/").append(custom).append("_android_");
						final DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						// Medium-density screens fetch the mdpi archive and all others fetch
						// xhdpi, e.g. "Skins/abc_android_xhdpi.zip" under CloudDirectory for skin
						// "abc".
						if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
							builder.append("mdpi.zip");
						} else {
							builder.append("xhdpi.zip");
						}
						
						final String[] paths = {builder.toString()};
						cancelSkinDownload();
						skinDownloadTask = new SkinDownloadTask(custom);
						skinDownloadTask.execute(paths);
					}
				}
				break;
				
			default:
				// Any other type is handed to ActivityNavigator with the original id, name and
				// custom values.
				ActivityNavigator.launch(this, getPrefs(), getSupportFragmentManager(), type, id, name, custom);
				break;
		}
	}
	
	@Override
	public void onAdLoaded(Context context, final Ad ad) {
		if(ad != null) {
			currentAd = ad;
			ViewGroup parent = null;
			switch(ad.getType()) {
				case BANNER_BOTTOM:
					parent = (ViewGroup)findViewById(R.id.main_banner_ad_container);
					break;
					
				case INTERSTITIAL:
					parent = (ViewGroup)findViewById(R.id.main_root_layout);
					break;
					
				default:
					break;
			}
			
			if(parent != null) {
				ad.show(context, parent, true, new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						AdManager.scheduleHide(ad, getPrefs());
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
			}
		}
	}
	
	private void startPeriodicTasks() {
		// Also called after a new instance is chosen, so loader 0, the countdown and the weather
		// fetch follow the new instance.
		if(SettingsStore.isGeneralFlagSet(FeatureFlags.MenuFeatureEnabled)) {
			getSupportLoaderManager().restartLoader(0, null, this);
		}
		
		if(countdownEnabled) {
			// The timer starts only while time remains until countdownDate; a past or zero date
			// hides the countdown instead.
			if(ReminderCountdown.timeUntil(countdownDate) > 0) {
				countdownTimer = createCountdownTimer(countdownDate);
				countdownTimer.start();
			} else {
				hideCountdown();
			}
		}
		
		// The weather task's completion restarts loader 1, which then calls loadWeather.
		final String[] url = {cloudDirectory + "Feeds/weather.xml"};
		weatherTask = new WeatherRefreshTask();
		weatherTask.execute(url);
		
		// Resumes rotation after a pause only once loader 0 has created the handler; the rotator's
		// own removeCallbacks keeps it from running twice.
		if(handler != null) {
			handler.postDelayed(featureRotator, 5000);
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the target class name comes from the
	 * activity class pattern.
	 */
	public void openSettings(View view) {
		final Intent i = new Intent();
		i.setClassName(getPackageName(), String.format(getActivityClassPattern(), "SettingsActivity"));
		i.putExtra("com.dradetia.pagetitle", "Settings");
		i.putExtra("com.dradetia.hot97summerjam.skin", "");
		startActivity(i);
	}
	
	public void openInstancePicker(View view) {
		showInstancePicker(false);
	}
	
	public void onInstancePickerRequested() {
		showInstancePicker(false);
	}
	
	/**
	 * After a selection, periodic tasks restart, the menu reloads and analytics and push
	 * registration switch to the new instance; a push failure only shows a toast. With
	 * closeActivity true, cancelling clears the selection and restarts; both callers here pass
	 * false.
	 */
	public void showInstancePicker(boolean closeActivity) {
		InstanceSelectorDialog dialog = new InstanceSelectorDialog(getPrefs());
		dialog.setCancelable(true);
		dialog.addListener(new InstanceSelectedListener() {
			@Override
			public void onInstanceSelected(EventInstance selectedInstance) {
				startPeriodicTasks();
				loadMenu();
				ae.a().d();
				final String googleAnalyticsApiKey = getPrefs().getString("GoogleAnalyticsAPIKey", null);
				if(!StringUtils.isEmpty(googleAnalyticsApiKey)) {
					ae.a().a(MainActivity.this, googleAnalyticsApiKey, EventInstance.getSelectedInstanceId(getPrefs()));
				}
				try {
					UrbanAirshipUtils.registerInstance(getPrefs());
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "Could not register new instance for push messaging.  Please check the logs.", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		if(closeActivity) {
			dialog.addCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					EventInstance.clearSelected(getPrefs());
					restartActivity();
				}
			});
		}
		
		dialog.show(getSupportFragmentManager(), null);
	}
	
	private void loadMenu() {
		// Defaults to 1 here, the grid fragment, while onStart reads the same key with default 0.
		final int menuType = getPrefs().getInt("MenuType", 1);
		
		if(menuType == 2) {
			final Resources resources = getResources();
			final Uri uri = Uri.parse(String.format(resources.getString(R.string.menuitems_sliding_uri), getPackageName(), getCurrentInstanceId()));
			final Cursor cursor = getContentResolver().query(uri, resources.getStringArray(R.array.menuitems_projection), null, null, resources.getString(R.string.menuitems_sliding_sort));
			
			if(cursor.moveToFirst()) {
				// A first row that changes the instance is skipped, so the sliding menu opens on
				// the next entry. If that row is the only one, nothing is launched.
				if(cursor.getColumnIndex("Type") != -1 && cursor.getInt(cursor.getColumnIndex("Type")) == ActionType.ChangeInstance.getValue()) {
					cursor.moveToNext();
				}
				if(!cursor.isAfterLast() && cursor.getColumnIndex("Custom") != -1 && cursor.getString(cursor.getColumnIndex("Custom")) != null && cursor.getString(cursor.getColumnIndex("Custom")).contains("content:")){
					ActionDispatcher.dispatch(this, this, getPrefs(), getSupportFragmentManager(), cursor.getString(cursor.getColumnIndex("Name")), cursor.getString(cursor.getColumnIndex("Custom")), isRefreshNeeded());
				}else if(!cursor.isAfterLast()){
					ActivityNavigator.launch(this, getPrefs(), getSupportFragmentManager(), cursor.getInt(cursor.getColumnIndex("Type")), cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("Name")), cursor.getString(cursor.getColumnIndex("Custom")));
				}
			}
			
			// The activity finishes for type 2 whether or not a row was launched; the cursor is
			// closed afterwards.
			finish();
			cursor.close();
		} else {
			// Types other than 2 replace whatever menu fragment is in the container, so calling
			// again after an instance change swaps in a fresh menu.
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.main_fragment_container, createMenuFragment(menuType));
			transaction.commit();
		}
	}
	
	protected long getCurrentInstanceId() {
		// Callers treat -1 as no instance selected.
		return EventInstance.getSelectedInstanceId(getPrefs());
	}
	
	/**
	 * Tears down views and tasks, stores the last-used code as Selected_Skin, and reloads the
	 * prefs from that code before reading the analytics key, so the key comes from the new prefs.
	 * Then it launches a new MainActivity and finishes this one.
	 */
	protected void restartActivity() {
		ae.a().d();
		if(getRootView() != null) {
			AppUtils.recycleViewTree(getRootView());
		}
		setRootView(null);
		if(updateTask != null) updateTask.cancel(true);
		if(adsTask != null) adsTask.cancel(true);
		if(prefetchTask != null) prefetchTask.cancel(true);
		if(tickerTask != null) tickerTask.cancel(true);
		if(weatherTask != null) weatherTask.cancel(true);
		SharedPreferences.Editor configEditor = getAppConfig().newEditor();
		configEditor.putString("Selected_Skin", EventApplication.getLastCode());
		configEditor.commit();
		setPrefs(SettingsStore.importFromProvider(this, EventApplication.getLastCode()));
		final String googleAnalyticsApiKey = getPrefs().getString("GoogleAnalyticsAPIKey", null);
		if(!StringUtils.isEmpty(googleAnalyticsApiKey)) {
			ae.a().a(this, googleAnalyticsApiKey, EventInstance.getSelectedInstanceId(getPrefs()));
		}
		final Intent i = new Intent();
		i.setClassName(getPackageName(), String.format(getActivityClassPattern(), "MainActivity"));
		startActivity(i);
		finish();
	}
	
	public void showWeather(View view) {
		final FragmentManager fm = getSupportFragmentManager();
		// The dialog uses the instance's time zone pref, falling back to the device default zone.
		final WeatherDialogFragment dialog = new WeatherDialogFragment(getBaseContext(), forecasts, getSkinName(), getPrefs().getString("Selected_InstanceTimeZone",TimeZone.getDefault().getID()));
		dialog.setStyle(2, android.R.style.Theme);
		dialog.show(fm, "weather_fragment");
	}
	
	public void featureSelected(View view) {
		// A tap on a featured page stops rotation until the next resume or loader 0 result; the
		// holder's name is passed as the custom value with a null name.
		if(handler != null) {
			handler.removeCallbacks(featureRotator);
		}
		final EventViewHolder holder = (EventViewHolder)view.getTag();
		handleMenuAction(holder.type, holder.id, null, holder.name);
	}
	
	/**
	 * Cancels all task fields except the asset prefetch, switches Selected_Skin, reloads the prefs
	 * for that skin and opens SubMainActivity instead of this activity.
	 */
	private void applySkinAndRestart(String skinName) {
		if(updateTask != null) updateTask.cancel(true);
		if(adsTask != null) adsTask.cancel(true);
		if(tickerTask != null) tickerTask.cancel(true);
		if(weatherTask != null) weatherTask.cancel(true);
		
		final SettingsEditor configEditor = getAppConfig().newEditor();
		configEditor.putString("Selected_Skin", skinName);
		configEditor.commit();
		
		setPrefs(SettingsStore.importFromProvider(this, skinName));
		final Intent i = new Intent();
		i.setClassName(getPackageName(), String.format(getActivityClassPattern(), "SubMainActivity"));
		startActivity(i);
		finish();
	}

	/**
	 * Downloads a skin archive for skinName into the skins directory and reports progress through
	 * the shared progressDialog field.
	 */
	class SkinDownloadTask extends com.dradetia.hot97summerjam.tasks.ArchiveDownloadTask {
		private String skinName;
		private File skinDir;

		public SkinDownloadTask(String instanceSkin) {
			super();
			skinName = instanceSkin;
			skinDir = FileUtils.getDir(MainActivity.this, "skins", false, true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the activity field so onPause and cancelSkinDownload can dismiss it.
			progressDialog = ProgressMessageDialog.newInstance("Downloading...", false);
			progressDialog.show(getSupportFragmentManager(), "dialog");
		}
		
		protected void updateProgress(Integer... progress) {
			if(progressDialog != null) {
				final ProgressDialog dialog = (ProgressDialog)progressDialog.getDialog();
				if(dialog != null) {
					// A progress value of -1 marks the copy phase, which shows indeterminate
					// progress; any other value is passed to the progress bar as is.
					if(progress[0] == -1) {
						dialog.setMessage("Copying files...");
						dialog.setIndeterminate(true);
					} else {
						dialog.setProgress(progress[0]);
					}
				}
			}
		}
		
		protected void onDownloadResult(Boolean result) {
			// A failed download deletes the skin folder only when the task was cancelled or its
			// field already cleared. Success records the subfolder flag that handleMenuAction
			// checks with the folder's existence.
			if(!result) {
				if(skinDownloadTask == null || skinDownloadTask.isCancelled()) {
					final StringBuilder builder = new StringBuilder(skinDir.getPath()).append(File.separator).append(skinName);
					FileUtils.deleteRecursively(new File(builder.toString()));
				}
			} else {
				getPrefs().newEditor().putBoolean("DOWNLOADED_SKIN_TO_SUBFOLDER_" + skinName, true).commit();
			}
			
			try {
				// The skin is applied, or the error shown, only while the progress dialog still
				// has a dialog; exceptions from dismissing or showing are only logged.
				if(progressDialog != null && progressDialog.getDialog() != null) {
					progressDialog.dismiss();
					if(result) {
						applySkinAndRestart(skinName);
					} else {
						MessageDialog
						.newInstance("An error occured while trying to download the app.  Please try again later.", "OK")
						.show(getSupportFragmentManager(), "dialog");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Object data) {
			onDownloadResult((Boolean)data);
		}
		
		@Override
		protected void onProgressUpdate(Object... progress) {
			updateProgress((Integer[])progress);
		}
	}
	
	protected class WeatherRefreshTask extends WeatherSyncTask {
		/**
		 * Restarts the weather loader whether or not the sync succeeded, so existing rows are
		 * still shown.
		 */
		protected void onWeatherLoaded(Boolean success) {
			startWeatherLoader();
		}
		
		@Override
		protected void onPostExecute(Boolean data) {
			onWeatherLoaded((Boolean)data);
		}
	}
	
	protected class TickerRefreshTask extends FeedFetchTask {
		protected void onTickerLoaded(Boolean success) {
			// Reloads stories only with a selected instance, the same guard onCreate uses.
			if(getCurrentInstanceId() != -1) {
				loadTickerStories();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean data) {
			onTickerLoaded((Boolean)data);
		}
	}
	
	/**
	 * After push registration succeeds, the topics dialog is shown only when it has topics, and
	 * PushTopicsActiviated is stored as 1 before it opens.
	 */
	private RegistrationCallback pushPromptListener = new RegistrationCallback() {
		@Override
		public void onRegistered() {
			final PmtDialog topicsDialog = new PmtDialog(MainActivity.currentActivity, DataType.Event, getPrefs(), getSkinName());
			if(topicsDialog.hasTopics()) {
				final SettingsEditor editor = getPrefs().newEditor();
				editor.putInt("PushTopicsActiviated", 1);
				editor.commit();
				topicsDialog.show();
			}
		}
	};
}
