/*
 * Exercises the home screen's background refresh under Robolectric against a local content server,
 * from launching the app to the ads, app version messages, data updates, assets, ticker, weather,
 * countdown, featured pager, push opt-in, event switch and intro video. serve starts a server for
 * a folder on a free port and rewrites the seeded Settings and Assets URLs from the previous base
 * to the new one. A test can call it again to swap folders. Tests reach MainActivity through
 * AppRunner and then wait in one of three ways: by polling with until, by draining the AsyncTask
 * serial executor with tasksDone, or by advancing the main looper clock with pass. Results are
 * checked through content provider queries and SettingsStore values.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.RawMediaPlayerActivity;
import com.dradetia.hot97summerjam.ads.Ad;
import com.dradetia.hot97summerjam.ads.AdManager;
import com.dradetia.hot97summerjam.ads.AdType;
import com.dradetia.hot97summerjam.controllers.PmtDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.AppUpdateDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PushRegistrationDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.WeatherDialogFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.tasks.WeatherSyncTask;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ContentServer;

/**
 * The home screen's refresh jobs, from the launcher to MainActivity, against the local content
 * server serving the example data (src/test/resources/server).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRefreshTest {
	/**
	 * The address in the seed data; URLs that come from served files still name it, as in the
	 * banner test.
	 */
	private static final String SEED_SERVER = "http://127.0.0.1:8097/";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Context context;
	private ContentServer server;
	private String base = SEED_SERVER;

	@Before
	public void serveTheExampleData() throws Exception {
		context = RuntimeEnvironment.getApplication();
		serve(new File("src/test/resources/server"));
	}

	@After
	public void stopServing() {
		server.stop();
	}

	/** Serves the folder on a free port, and points the seed's server addresses at it. */
	private void serve(File folder) throws Exception {
		// The previous server is stopped before a new one is started.
		if (server != null) {
			server.stop();
		}
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = ContentServer.start(folder, port);
		String old = base;
		base = "http://127.0.0.1:" + port + "/";
		// Only the Settings and Assets tables are rewritten here.
		StartTest.sql("UPDATE Settings SET Value = replace(Value, '" + old + "', '" + base + "')");
		StartTest.sql("UPDATE Assets SET URL = replace(URL, '" + old + "', '" + base + "')");
	}

	private File folderWith(String path, String content) throws Exception {
		// The TemporaryFolder rule deletes this folder after the test.
		File folder = temp.newFolder();
		File file = new File(folder, path);
		// The parent folders of nested paths such as "Feeds/weather.xml" are created first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return folder;
	}

	/** Starts the app from its launcher and returns the home screen it reaches. */
	private static MainActivity home() throws Exception {
		// The cast fails the test if the launch chain ends on some other screen.
		return (MainActivity) new AppRunner().run(AppRunner.launcherIntent(), 2, false);
	}

	/** Lets the app run until done gives true, or about five seconds. */
	private static void until(Callable<Boolean> done) throws Exception {
		// At most 100 tries of 50 ms, about five seconds; a timeout does not fail here, so the
		// assertion that follows reports it.
		for (int i = 0; i < 100 && !done.call(); i++) {
			AppRunner.settle(50);
		}
	}

	/**
	 * Lets the background tasks the home screen started finish and delivers their results. The
	 * screen starts them with AsyncTask.execute, which runs them one after another on the serial
	 * executor, so a task queued behind them ends after they do.
	 */
	private static void tasksDone() throws Exception {
		// A no-op task queued on the serial executor completes only after every task queued before
		// it.
		FutureTask<Void> last = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		while (!last.isDone()) {
			// The main looper keeps running while the wait lasts, so tasks that post results to
			// the main thread can move on.
			AppRunner.settle(50);
		}
		// The extra settle delivers what the last task posted to the main thread.
		AppRunner.settle(50);
	}

	/**
	 * Clicks a dialog's button and lets a frame pass. The dialog delivers the click through a
	 * message on the main looper; a pending layout pass (the countdown ticks every second) holds
	 * such messages back until the next frame, and frames run only as the clock moves on.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		pass(20);
	}

	/** Lets the given time pass on the main looper's clock, a frame at a time. */
	private static void pass(long millis) {
		// Advances in 20 ms steps, so a duration that is not a multiple of 20 rounds up; for
		// example, 10 ms still runs one 20 ms frame, and 10500 ms runs 525 frames.
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private SettingsStore prefs() {
		// Settings of the skin for the last code the application kept.
		return SettingsStore.forSkin(context, EventApplication.getLastCode());
	}

	private int count(int uriRes, Object instance) {
		// The URI resource is a format string filled with the package name and the instance; for
		// example, count(R.string.ads_uri, 1) counts the ad rows of instance 1.
		Uri uri = Uri.parse(String.format(context.getString(uriRes), context.getPackageName(), instance));
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private void setUpdatesApplied(int version) {
		SettingsStore.SettingsEditor editor = prefs().newEditor();
		// Marks all three update kinds as applied up to version; tests use 2 so that the home
		// screen fetches none of them.
		for (String kind : new String[] {"Dynamic", "Feed", "Static"}) {
			editor.putInt(kind + "UpdateVersion", version);
		}
		editor.commit();
	}

	// ---------- ads ----------

	@Test
	public void theServedBannerIsShownOpensItsUrlOnATapAndHidesAfterItsDuration() throws Exception {
		MainActivity home = home();
		// After launch, instance 1 has two ad rows.
		assertEquals(2, count(R.string.ads_uri, 1));
		final ViewGroup container = (ViewGroup) home.findViewById(R.id.main_banner_ad_container);
		// The banner view is added asynchronously once its image has loaded.
		until(() -> container.getChildCount() > 0);
		ImageView banner = (ImageView) container.getChildAt(0);
		assertNotNull(banner.getDrawable());

		banner.performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The opened URL names the seed address because it comes from the served ad data, which
		// serve does not rewrite.
		assertEquals(SEED_SERVER + "tickets.html", open.getDataString());

		// After 10.5 s of looper time the banner must have been removed from its container.
		pass(10500);
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void adsArePickedByWeightAmongTheCurrentOnesOfTheInstance() throws Exception {
		// Start and end dates are in epoch seconds, and 0 means no bound. Only rows 1 and 2 are
		// eligible: 3 has ended, 4 has not begun, 5 belongs to instance 2 and 6 is another type.
		// Row 1 with instance 0 applies to any instance.
		long now = System.currentTimeMillis() / 1000;
		StartTest.sql("INSERT INTO Ads (_id, InstanceID, Type, URL, Image, Weight, StartDate, EndDate) VALUES "
				+ "(1, 0, 1, 'light', 'a.png', 1, 0, 0), "
				+ "(2, 1, 1, 'heavy', 'b.png', 9, " + (now - 60) + ", " + (now + 3600) + "), "
				+ "(3, 0, 1, 'ended', 'c.png', 50, 0, " + (now - 60) + "), "
				+ "(4, 0, 1, 'coming', 'd.png', 50, " + (now + 3600) + ", 0), "
				+ "(5, 2, 1, 'other event', 'e.png', 50, 0, 0), "
				+ "(6, 0, 2, 'interstitial', 'f.png', 50, 0, 0)");
		Map<String, Integer> picks = new HashMap<String, Integer>();
		// With weights 1 and 9, about 20 of the 200 picks go to light and 180 to heavy; the test
		// only requires heavy to be picked more often.
		for (int i = 0; i < 200; i++) {
			Ad ad = AdManager.getInstance(context, 1).queryAd(context, prefs(), new AdType[] {AdType.BANNER_BOTTOM}, false);
			Integer n = picks.get(ad.getUrl());
			picks.put(ad.getUrl(), n == null ? 1 : n + 1);
		}
		assertEquals(new HashSet<String>(Arrays.asList("light", "heavy")), picks.keySet());
		assertTrue(picks.toString(), picks.get("heavy") > picks.get("light"));
	}

	// ---------- app version ----------

	@Test
	public void aNewerRequiredVersionIsOfferedAndOnTheNextCheckTheNewMessageShown() throws Exception {
		// The served folder holds only the version file: an update offer at version 2 and a
		// message at version 3.
		serve(folderWith("android-appupdateversion.xml", "<response>"
				+ "<updatemessage><version>2</version><updateurl>" + SEED_SERVER + "app.html</updateurl>"
				+ "<messagetext>Please update the app.</messagetext></updatemessage>"
				+ "<message><version>3</version><messagetext>Gates open early!</messagetext></message></response>"));
		MainActivity home = home();
		tasksDone();
		DialogFragment offer = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(offer instanceof AppUpdateDialog);
		AlertDialog dialog = (AlertDialog) offer.getDialog();
		assertEquals("Please update the app.", shadowOf(dialog).getMessage().toString());
		// Clicking the positive button starts a view of the update URL.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SEED_SERVER + "app.html", shadowOf(home).getNextStartedActivity().getDataString());
		assertEquals(2, prefs().getInt("CheckAppUpdateCount", 0));

		// The second start shows the version 3 message instead of the update offer, and keeps 3 as
		// AppMessageVersion.
		home = home();
		tasksDone();
		DialogFragment message = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(message instanceof MessageDialog);
		assertEquals("Gates open early!", shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
		assertEquals(3, prefs().getInt("AppMessageVersion", 0));
	}

	// ---------- data updates ----------

	@Test
	public void theNextUpdateOfEachKindIsAppliedAndItsVersionKept() throws Exception {
		// The count is taken before launch so the update's one added row can be checked.
		int featured = count(R.string.featured_uri, 1);
		home();
		// The wait is on the static version reaching 2; the dynamic and feed versions are asserted
		// once it has.
		until(() -> prefs().getInt("StaticUpdateVersion", 0) == 2);
		// the content update adds Featured 4, the feed update FeedinatorFeeds 4
		assertEquals(featured + 1, count(R.string.featured_uri, 1));
		// The feedinator table is queried through the provider with the selection "_id = 4".
		Cursor feeds = context.getContentResolver().query(Uri.parse("content://" + context.getPackageName() + "/feedinator"), null, "_id = 4", null, null);
		assertTrue(feeds.moveToFirst());
		assertEquals("Summer Jam Live", feeds.getString(feeds.getColumnIndex("Name")));
		feeds.close();
		// the static update changes a setting; the settings are imported again
		assertEquals("FFFFD200", prefs().getString("CountdownTextColor", null));
		assertEquals(2, prefs().getInt("DynamicUpdateVersion", 0));
		assertEquals(2, prefs().getInt("FeedUpdateVersion", 0));
	}

	@Test
	public void updatesAndAdsNotNewerThanTheAppliedVersionsAreNotFetched() throws Exception {
		// With the updates at 2 and the ads at 1, none of them is newer, so none is fetched.
		setUpdatesApplied(2);
		prefs().newEditor().putInt("AdsUpdateVersion", 1).commit();
		int featured = count(R.string.featured_uri, 1);
		home();
		// the ticker is fetched after the updates
		until(() -> count(R.string.ticker_uri, 1) == 3);
		assertEquals(featured, count(R.string.featured_uri, 1));
		// The seeded value is still in place; the update would have set FFFFD200.
		assertEquals("FFFFFFFF", prefs().getString("CountdownTextColor", null));
		assertEquals(0, count(R.string.ads_uri, 1));
		assertEquals(2, prefs().getInt("DynamicUpdateVersion", 0));
	}

	// ---------- assets ----------

	@Test
	public void uncachedAssetsAreFetchedByTheirTypeAndMarkedCached() throws Exception {
		// Asset 3 is inserted already cached, so its target must stay empty; asset 4 is a zip that
		// has not been cached yet.
		StartTest.sql("INSERT INTO Assets (_id, URL, Target, Type, IsCached) VALUES (3, '" + base
				+ "Assets/SCREENSIZE/gate_map.png', 'images/old', 10, 1), (4, '" + base + "Assets/stage_photos.zip', '', 12, 0)");
		home();
		final Uri assets = Uri.parse(String.format(context.getString(R.string.assets_uri), context.getPackageName()));
		// The test waits until no asset row is left with IsCached other than 1.
		until(() -> {
			Cursor uncached = context.getContentResolver().query(assets, null, "IsCached <> 1", null, null);
			int left = uncached.getCount();
			uncached.close();
			return left == 0;
		});
		File cache = context.getCacheDir();
		// a file into its target, for this screen's density (mdpi)
		assertArrayEquals(Files.readAllBytes(new File("src/test/resources/server/Assets/mdpi/gate_map.png").toPath()),
				Files.readAllBytes(new File(cache, "images/gate_map.png").toPath()));
		// a zip unpacked into its target
		assertTrue(new File(cache, "images/stages/main_stage.png").isFile());
		assertTrue(new File(cache, "images/stages/side_stage.png").isFile());
		// an overlay zip unpacked into the skin's overlays
		assertTrue(new File(cache, "skins/" + SettingsStore.getSelectedSkin(context) + "/overlays/main_stage.png").isFile());
		// an asset already cached is not fetched again
		assertFalse(new File(cache, "images/old/gate_map.png").exists());
	}

	// ---------- ticker ----------

	@Test
	public void theTickerScrollsTheServedTitles() throws Exception {
		MainActivity home = home();
		final TextView ticker = (TextView) ((ViewGroup) home.findViewById(R.id.main_ticker)).getChildAt(0);
		until(() -> ticker.getText().toString().contains("Gates open"));
		// The titles are joined by five spaces; the TextView must be selected for its marquee to
		// scroll.
		assertEquals("Gates open at 2 PM     Headliner takes the main stage at 9 PM     Free water at the sponsor tents",
				ticker.getText().toString());
		assertTrue(ticker.isSelected());
		assertEquals(3, count(R.string.ticker_uri, 1));
	}

	// ---------- weather ----------

	@Test
	public void theOverlayShowsTodaysWeatherAndATapTheNextDays() throws Exception {
		MainActivity home = home();
		final TextView city = (TextView) home.findViewById(R.id.weather_city_label);
		final TextView temperature = (TextView) home.findViewById(R.id.weather_temperature_label);
		// The test waits for the temperature label the fetched weather fills.
		until(() -> temperature.getText().toString().equals("91/74"));
		assertEquals("91/74", temperature.getText().toString());
		assertEquals("East Rutherford, NJ", city.getText().toString());
		assertNotNull(((ImageView) home.findViewById(R.id.weather_image)).getDrawable());

		home.findViewById(R.id.weather_overlay_layout).performClick();
		AppRunner.settle(100);
		// Tapping the overlay shows a dialog fragment under the tag "weather_fragment", after a
		// short settle.
		DialogFragment days = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("weather_fragment");
		assertTrue(days instanceof WeatherDialogFragment);
		String text = AppRunner.visibleText(days.getView());
		// The parts cover the three days of the served weather: today's details and the next two
		// days.
		for (String part : new String[] {"Heat Index", "95", "10%", "Sunny and hot", "Sun |", "86/71", "Partly cloudy", "Mon |", "79/68", "Showers"}) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void weatherRowsAreReplacedOnlyByAFeedWithDays() throws Exception {
		int seeded = count(R.string.weather_uri, 1);
		// A feed with no days is fetched and awaited with get; the seeded rows must stay.
		serve(folderWith("Feeds/weather.xml", "<weather></weather>"));
		new WeatherSyncTask().execute(base + "Feeds/weather.xml").get();
		assertEquals(seeded, count(R.string.weather_uri, 1));

		// Serving the example folder again moves base, so the same relative URL now reaches the
		// full feed.
		serve(new File("src/test/resources/server"));
		new WeatherSyncTask().execute(base + "Feeds/weather.xml").get();
		Uri weather = Uri.parse(String.format(context.getString(R.string.weather_uri), context.getPackageName(), 1));
		// Rows are sorted by the app's weather sort order, so the first row is the first day.
		Cursor days = context.getContentResolver().query(weather, null, null, null, context.getString(R.string.weather_sort));
		assertEquals(3, days.getCount());
		days.moveToFirst();
		assertEquals("Sunny and hot", days.getString(days.getColumnIndex("Summary")));
		days.close();
	}

	// ---------- countdown and featured pager ----------

	@Test
	public void theCountdownTicksAndTheFeaturedPagerRotatesTheServedImages() throws Exception {
		// Marking the updates applied keeps the featured rows unchanged while the pager is
		// counted.
		setUpdatesApplied(2);
		MainActivity home = home();
		TextView days = (TextView) home.findViewById(R.id.countdown_timer_text_days);
		TextView seconds = (TextView) home.findViewById(R.id.countdown_timer_text_secs);
		// The number of days is the remaining milliseconds divided by 86400000, truncated; for
		// example, 3.5 days of milliseconds shows "3".
		long left = 1906653600000L - System.currentTimeMillis();
		assertEquals(String.valueOf(left / 86400000L), days.getText().toString());
		String before = seconds.getText().toString();
		// One second of looper time must change the seconds label.
		pass(1000);
		assertNotEquals(before, seconds.getText().toString());

		final ViewPager pager = (ViewPager) home.findViewById(R.id.main_features);
		// The pager shows one page for each featured row of instance 1.
		assertEquals(count(R.string.featured_uri, 1), pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.main_features_indicator).getVisibility());
		until(() -> {
			View page = pager.getChildAt(0);
			return page != null && ((ImageView) page.findViewById(R.id.feature_image)).getDrawable() != null;
		});
		assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.feature_image)).getDrawable());
		assertEquals(0, pager.getCurrentItem());
		// After 10.1 s of looper time the pager has moved from page 0 to page 1.
		pass(10100);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void withNoFeaturedItemsTheHomeScreenRunsOn() throws Exception {
		setUpdatesApplied(2);
		// With every featured row deleted, 5.1 s pass on an empty pager and the activity must not
		// be finishing.
		StartTest.sql("DELETE FROM Featured");
		MainActivity home = home();
		pass(5100);
		assertEquals(0, ((ViewPager) home.findViewById(R.id.main_features)).getAdapter().getCount());
		assertFalse(home.isFinishing());
	}

	// ---------- push opt-in ----------

	@Test
	public void thePushOptInOnFirstStartLeadsToTheTopicsKeptAsPushTags() throws Exception {
		MainActivity home = home();
		// The push prompt is shown once the started tasks have finished.
		tasksDone();
		DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(prompt instanceof PushRegistrationDialog);
		assertEquals(1, prefs().getInt("PushStatus", 0));

		click((AlertDialog) prompt.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(com.urbanairship.push.d.b().h().a());
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof PmtDialog);
		PmtDialog topics = (PmtDialog) latest;
		assertTrue(topics.isShowing());
		assertEquals(1, prefs().getInt("PushTopicsActiviated", 0));
		ViewGroup list = (ViewGroup) topics.findViewById(R.id.pushmsgs_list_container);
		// The topics dialog lists three topics; clicking the second one leaves exactly topic id 2
		// kept.
		assertEquals(3, list.getChildCount());
		list.getChildAt(1).performClick();
		topics.findViewById(R.id.done_button).performClick();
		assertEquals(Collections.singleton(2), UrbanAirshipUtils.getTopicIds(prefs()));
	}

	// ---------- instance switch ----------

	@Test
	public void changingTheEventReloadsTheMenuFeaturesAndPushTagsForTheNewOne() throws Exception {
		setUpdatesApplied(2);
		MainActivity home = home();
		// The second instance and its menu item are added after launch, so the switch below has to
		// read them again.
		StartTest.sql("INSERT INTO Instances (_id, Name, TimeZone, AccessCode, Active, SortID) VALUES (2, 'Summer Jam After Party', 'America/New_York', '', 1, 2)");
		StartTest.sql("INSERT INTO MenuItems (_id, InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID) VALUES (30, 2, 0, 2, 'Party Schedule', '1', 'menu_schedule.png', 1, 0)");

		ListView menu = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)).getListView();
		Cursor rows = ((android.support.v4.widget.CursorAdapter) menu.getAdapter()).getCursor();
		int changeEvent = -1;
		// The position of the "Change Event" row in the adapter's cursor is used as its list
		// position.
		for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
			if (rows.getString(rows.getColumnIndex("Name")).equals("Change Event")) {
				changeEvent = rows.getPosition();
			}
		}
		shadowOf(menu).performItemClick(changeEvent);
		AppRunner.settle(100);
		ListView selector = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The selector lists both instances, and position 1 is the one just added.
		assertEquals(2, selector.getAdapter().getCount());
		shadowOf(selector).performItemClick(1);
		AppRunner.settle(500);

		assertEquals(2, EventInstance.getSelectedInstanceId(prefs()));
		final ListView newMenu = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)).getListView();
		// The menu fragment is read again after the switch, and the test waits until its adapter
		// has rows.
		until(() -> newMenu.getAdapter() != null && newMenu.getAdapter().getCount() > 0);
		Cursor first = (Cursor) newMenu.getAdapter().getItem(0);
		assertEquals("Party Schedule", first.getString(first.getColumnIndex("Name")));
		final ViewPager pager = (ViewPager) home.findViewById(R.id.main_features);
		until(() -> pager.getAdapter().getCount() == 1);
		assertEquals(1, pager.getAdapter().getCount());
		// The push tags now name instance 2 and no longer name instance 1.
		assertTrue(prefs().loadStringSet(MainActivity.tagArrayKey, null).contains("InstanceId_2"));
		assertFalse(prefs().loadStringSet(MainActivity.tagArrayKey, null).contains("InstanceId_1"));
	}

	// ---------- intro video ----------

	@Test
	public void theBundledIntroPlaysOnTheFirstStartOnly() throws Exception {
		AppRunner first = new AppRunner();
		assertTrue(first.run(AppRunner.launcherIntent(), 3, false) instanceof MainActivity);
		// On the first start the third screen recorded is the player, which plays the bundled
		// intro and has already finished.
		Activity player = first.screens.get(2);
		assertTrue(player instanceof RawMediaPlayerActivity);
		VideoView video = (VideoView) player.findViewById(R.id.surface);
		assertEquals("android.resource://" + context.getPackageName() + "/" + R.raw.intro, shadowOf(video).getVideoURIString());
		assertTrue(player.isFinishing());

		AppRunner second = new AppRunner();
		assertTrue(second.run(AppRunner.launcherIntent(), 3, false) instanceof MainActivity);
		// On the second start only two screens are recorded, so the player does not run again.
		assertEquals(2, second.screens.size());
	}
}
