/*
 * Drives the home screen (MainActivity) under Robolectric and checks where each menu action leads.
 * Actions are reached in three ways: a row of the "More" popup, a row of the "Contact" submenu
 * dialog, or a content: URI passed straight to ActionDispatcher.dispatch. Each test then reads the
 * next intent the activity started, or the dialog or fragment it showed. Database rows are edited
 * with StartTest.sql before the screen reads them. Some tests rebuild MainActivity from a saved
 * Bundle to check which dialogs come back after a rebuild.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.MediaPlayerActivity;
import com.dradetia.hot97summerjam.activities.RawMediaPlayerActivity;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.dispatch.UriParams;
import com.dradetia.hot97summerjam.fragments.dialogs.SubmenuDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.WeatherDialogFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.SettingsStore;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The home menu's submenus, weather, videos, contact and outside-app actions, restart and change of
 * instance: each from its menu row (a menu type, or a content: URI through the dispatchers) to the
 * screen or intent it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActionsTest {
	/**
	 * The app's package name, used to build content: URIs, the plugin component names and the
	 * android.resource URI of the raw intro video.
	 */
	private static final String PKG = "com.dradetia.hot97summerjam";

	/** A row of the home menu's "More" popup (MainActivity, menu type -1), tapped. */
	private static Intent fromPopup(MainActivity home, String row) throws Exception {
		// "More" must be tapped first so that HomeMenu.popup() has a popup showing whose rows can
		// be tapped.
		HomeMenu.tap(home, "More");
		HomeMenu.tapRow(HomeMenu.popup().getContentView(), row);
		// Takes the oldest queued started intent off the queue, so each call uses up one intent;
		// it is null when the row started nothing yet, as with the dial rows, which ask for
		// confirmation first.
		return shadowOf(home).getNextStartedActivity();
	}

	/** A row of the "Contact" submenu (SubmenuDialogFragment, content: action 32), tapped. */
	private static Intent fromSubmenu(MainActivity home, String row) throws Exception {
		HomeMenu.tap(home, "Contact");
		// The submenu is found by its fragment tag; the cast and the getView call below depend on
		// the Contact row having added that fragment.
		SubmenuDialogFragment submenu = (SubmenuDialogFragment) home.getSupportFragmentManager().findFragmentByTag("submenu_fragment");
		HomeMenu.tapRow(submenu.getView(), row);
		return shadowOf(home).getNextStartedActivity();
	}

	/** What a chooser offers to the user's apps. */
	private static Intent chosen(Intent chooser) {
		// Fails here when the intent is not a chooser, so callers never go on to read an absent
		// extra.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A chooser wraps the real intent in EXTRA_INTENT, and that inner intent is what the tests
		// check.
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void submenuPopupListsItsChildrenAndRunsTheChosenOne() throws Exception {
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "More");
		PopupWindow popup = HomeMenu.popup();
		assertTrue(popup.isShowing());
		String rows = AppRunner.visibleText(popup.getContentView());
		// The expected string fixes both the popup's children and their order, each label followed
		// by " | ".
		assertEquals("Buy Tickets | Email Us | Call Us | Text Us | Directions | Slacker Radio | Lighter | Lineup |", rows);

		HomeMenu.tapRow(popup.getContentView(), "Buy Tickets");
		// Choosing a row dismisses the popup as well as running the row's action.
		assertFalse(popup.isShowing());
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8097/tickets.html"), web.getData());
	}

	@Test
	public void submenuDialogListsItsChildrenAndDispatchesTheChosenOne() throws Exception {
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Contact");
		SubmenuDialogFragment submenu = (SubmenuDialogFragment) home.getSupportFragmentManager().findFragmentByTag("submenu_fragment");
		assertEquals("Call the Box Office | Email the Team | Text the Team | Get Directions | Hot 97 Radio | Lighter App | Lineup Page |",
				AppRunner.visibleText(submenu.getView()));

		HomeMenu.tapRow(submenu.getView(), "Lineup Page");
		// The submenu dialog is removed once a row is chosen, so its tag no longer resolves.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("submenu_fragment"));
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8097/lineup.html"), web.getData());
	}

	@Test
	public void weatherShowsTheSelectedInstancesForecast() throws Exception {
		HomeMenu.withoutContentServer();
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Weather");
		// Gives the weather dialog time to load its rows and fill its views before its text is
		// read.
		AppRunner.settle(500);
		WeatherDialogFragment weather = (WeatherDialogFragment) home.getSupportFragmentManager().findFragmentByTag("weather_fragment");
		String text = AppRunner.visibleText(weather.getView());
		// The rendered text is passed as the message, so a failure shows the whole forecast.
		assertTrue(text, text.startsWith("East Rutherford, NJ | 88/72 | Heat Index | 91 |"));
		assertTrue(text, text.contains("10% | Sunny |"));
		// Each later day is shown as name, temperatures and condition, in date order after today's
		// block.
		assertTrue(text, text.contains("Mon | 84/70 | Cloudy | Tues | 79/66 | Showers |"));
	}

	@Test
	public void theWeatherPopupIsShownAgainWhenTheHomeScreenIsRebuilt() throws Exception {
		HomeMenu.withoutContentServer();
		// The same launch intent is reused, so the rebuilt activity gets the same extras as the
		// first one.
		Intent start = HomeMenu.open().getIntent();
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, start).setup();
		HomeMenu.tap(shown.get(), "Weather");
		AppRunner.settle(500);
		Bundle state = new Bundle();
		// Saving state before the activity is destroyed puts the fragment state into the Bundle;
		// setup(state) below restores it, and the weather dialog comes back under the same tag.
		shown.saveInstanceState(state).pause().stop().destroy();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, start).setup(state).get();
		AppRunner.settle(500);
		WeatherDialogFragment weather = (WeatherDialogFragment) home.getSupportFragmentManager().findFragmentByTag("weather_fragment");
		String text = AppRunner.visibleText(weather.getView());
		assertTrue(text, text.startsWith("East Rutherford, NJ | 88/72 |"));
	}

	@Test
	public void weatherWithTodaysForecastOnlyShowsThatDay() throws Exception {
		HomeMenu.withoutContentServer();
		// Keeps only weather row 1, today's, so no later day is left and "Cloudy", a later day's
		// condition in the full data, must not appear.
		StartTest.sql("DELETE FROM WeatherItems WHERE _id <> 1");
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Weather");
		AppRunner.settle(500);
		WeatherDialogFragment weather = (WeatherDialogFragment) home.getSupportFragmentManager().findFragmentByTag("weather_fragment");
		String text = AppRunner.visibleText(weather.getView());
		assertTrue(text, text.startsWith("East Rutherford, NJ | 88/72 |") && !text.contains("Cloudy"));
	}

	@Test
	public void theWeatherOverlayOpensTheForecastAndTheWeatherRowWarnsWhenOffline() throws Exception {
		HomeMenu.withoutContentServer();
		MainActivity home = HomeMenu.open();
		// The overlay on the home screen opens the same weather fragment that the Weather row
		// opens.
		home.findViewById(R.id.weather_overlay_layout).performClick();
		AppRunner.settle(200);
		WeatherDialogFragment weather = (WeatherDialogFragment) home.getSupportFragmentManager().findFragmentByTag("weather_fragment");
		assertTrue(AppRunner.visibleText(weather.getView()).contains("Tues | 79/66 | Showers |"));

		ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, "Weather Update" shows the no-network toast instead of updating.
		shadowOf(network).setActiveNetworkInfo(null);
		HomeMenu.tap(home, "Weather Update");
		assertEquals(home.getString(R.string.no_network_dialog_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videosPlayInTheSystemsPlayerOrTheAppsOwn() throws Exception {
		MainActivity home = HomeMenu.open();
		HomeMenu.tap(home, "Promo Video");
		Intent promo = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, promo.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8097/Videos/promo.mp4"), promo.getData());
		assertEquals("video/*", promo.getType());

		// Both rows play the raw intro resource in the app's own player rather than the system's.
		for (String row : new String[] { "Trailer", "Intro Video" }) {
			HomeMenu.tap(home, row);
			// Robolectric only records started intents, so the player is built from the recorded
			// intent.
			RawMediaPlayerActivity intro = HomeMenu.start(RawMediaPlayerActivity.class, shadowOf(home).getNextStartedActivity());
			ShadowVideoView introVideo = shadowOf((VideoView) intro.findViewById(R.id.surface));
			assertEquals("android.resource://" + PKG + "/" + R.raw.intro, introVideo.getVideoURIString());
			assertEquals(ShadowVideoView.START, introVideo.getCurrentVideoState());
		}

		HomeMenu.tap(home, "Promo in the App");
		MediaPlayerActivity player = HomeMenu.start(MediaPlayerActivity.class, shadowOf(home).getNextStartedActivity());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surface));
		assertEquals("http://127.0.0.1:8097/Videos/promo.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Simulating the end of playback finishes the player screen.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void dialAsksThenOpensTheDialerWithTheNumber() throws Exception {
		MainActivity home = HomeMenu.open();
		for (String row : new String[] { "Call Us", "Call the Box Office" }) {
			// "Call Us" is a row of the popup and "Call the Box Office" a row of the submenu; both
			// dial the same number.
			Intent none = row.startsWith("Call Us") ? fromPopup(home, row) : fromSubmenu(home, row);
			// Nothing starts until the user confirms in the dialog.
			assertNull(none);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Call 2125550197?", shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the work posted by the button click run before the dial intent is read.
			AppRunner.settle(100);
			Intent dial = shadowOf(home).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals(Uri.parse("tel:2125550197"), dial.getData());
		}
	}

	@Test
	public void emailOpensAMailAppWithRecipientAndSubject() throws Exception {
		MainActivity home = HomeMenu.open();
		// The mail intent arrives wrapped in a chooser, so the user picks the mail app.
		Intent mail = chosen(fromPopup(home, "Email Us"));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());
		assertEquals("Summer Jam", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		mail = chosen(fromSubmenu(home, "Email the Team"));
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());
		assertEquals("Summer Jam", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The submenu row also carries a body; the popup row above is checked for recipient and
		// subject only.
		assertEquals("Hello from the app", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A message without a subject is still written.
		ActionDispatcher.dispatch(home, home, SettingsStore.forSelectedSkin(home), home.getSupportFragmentManager(), "Mail",
				"content://" + PKG + "/18?json={\"email\":\"crew@example.com\",\"message\":\"See you at the gate\"}");
		// The path number selects the action, and the json query parameter carries its fields;
		// with no subject key the subject extra is an empty string rather than null.
		mail = chosen(shadowOf(home).getNextStartedActivity());
		assertEquals(Uri.parse("mailto:crew@example.com"), mail.getData());
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you at the gate", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsOpensAMessagingAppWithNumberAndText() throws Exception {
		MainActivity home = HomeMenu.open();
		Intent sms = chosen(fromPopup(home, "Text Us"));
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The mms-sms type, with the address and sms_body extras, opens a messaging app with the
		// number and text already filled in.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("2125550197", sms.getStringExtra("address"));
		assertEquals("See you at Summer Jam", sms.getStringExtra("sms_body"));

		sms = chosen(fromSubmenu(home, "Text the Team"));
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("2125550197", sms.getStringExtra("address"));
		assertEquals("See you there", sms.getStringExtra("sms_body"));
	}

	@Test
	public void directionsOpenTheMapsAppFromHere() throws Exception {
		MainActivity home = HomeMenu.open();
		// The expected explicit component pins the maps activity for the two menu rows.
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		Intent route = fromPopup(home, "Directions");
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals(maps, route.getComponent());
		// The destination goes into the daddr query parameter of the maps URL.
		assertEquals("http://maps.google.com/maps?daddr=MetLife+Stadium", route.getDataString());

		route = fromSubmenu(home, "Get Directions");
		assertEquals(maps, route.getComponent());
		// The submenu row's URL also has f=d, and its street is encoded, with plus signs written
		// as %2B.
		assertEquals("http://maps.google.com/maps?f=d&daddr=1%2BMetLife%2BStadium%2BDr", route.getDataString());

		// By coordinates the system picks the app.
		ActionDispatcher.dispatch(home, home, SettingsStore.forSelectedSkin(home), home.getSupportFragmentManager(), "Stage",
				"content://" + PKG + "/7?json={\"lat\":\"40.8135\",\"long\":\"-74.0745\"}");
		route = shadowOf(home).getNextStartedActivity();
		// No component is set, so the system resolves the URL.
		assertNull(route.getComponent());
		// Latitude and longitude are joined by a comma into daddr.
		assertEquals("http://maps.google.com/maps?daddr=40.8135,-74.0745", route.getDataString());
	}

	@Test
	public void slackerRadioAndLighterStartTheirPluginsByName() throws Exception {
		MainActivity home = HomeMenu.open();
		for (String row : new String[] { "Slacker Radio", "Hot 97 Radio" }) {
			Intent radio = row.startsWith("Slacker") ? fromPopup(home, row) : fromSubmenu(home, row);
			// The radio plugin is a component in the app's own package, and the station comes as
			// an extra.
			assertEquals(new ComponentName(PKG, "com.slacker.gui.SlackerRadioAndroidPlugin"), radio.getComponent());
			assertEquals("hot97", radio.getStringExtra("com.dradetia.slacker.stationid"));
		}
		for (String row : new String[] { "Lighter", "Lighter App" }) {
			Intent lighter = row.equals("Lighter") ? fromPopup(home, row) : fromSubmenu(home, row);
			assertEquals(new ComponentName(PKG, "com.dradetia.lighter.lighter"), lighter.getComponent());
		}

		// Without a station the menu row falls back to the SlackerId setting, and starts nothing without one.
		StartTest.sql("UPDATE MenuItems SET Custom = '' WHERE Name = 'Slacker Radio'");
		// The menu is reopened so that it reads the row with Custom cleared.
		home = HomeMenu.open();
		// Null means that no intent was started: there is no station in the row and none in the
		// settings.
		assertNull(fromPopup(home, "Slacker Radio"));
		// The setting is committed before the menu is reopened, so the new screen finds it.
		SettingsStore.forSelectedSkin(home).newEditor().putString("SlackerId", "jam").commit();
		home = HomeMenu.open();
		assertEquals("jam", fromPopup(home, "Slacker Radio").getStringExtra("com.dradetia.slacker.stationid"));
	}

	@Test
	public void homeAndRestartStartTheMainMenuAgain() throws Exception {
		MainActivity home = HomeMenu.open();
		// A different skin is selected first, so the assertion after Home shows that the selected
		// skin is set to EventApplication.getLastCode().
		SettingsStore.setSelectedSkin(home, "9701");
		HomeMenu.tap(home, "Home");
		Intent main = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The flags must match this exact set; any extra flag fails the assertion.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
		assertEquals(EventApplication.getLastCode(), SettingsStore.getSelectedSkin(home));
		// Home starts a fresh main menu and finishes the current one.
		assertTrue(home.isFinishing());

		home = HomeMenu.open();
		HomeMenu.tap(home, "Restart");
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void switchEventOffersTheInstancesAndSelectsTheChosenOne() throws Exception {
		MainActivity home = HomeMenu.open();
		// A second active instance is inserted after the screen opens but before the tap, so the
		// list shown by Switch Event has two entries.
		StartTest.sql("INSERT INTO Instances (_id, Name, TimeZone, AccessCode, Active, SortID) VALUES (2, 'Summer Jam After Party', 'America/New_York', '', 1, 2)");
		HomeMenu.tap(home, "Switch Event");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(2, choices.getAdapter().getCount());
		// Clicking position 1 picks the inserted instance, whose id is 2.
		shadowOf(choices).performItemClick(1);
		AppRunner.settle(200);
		// The choice is stored in the selected skin's settings.
		assertEquals(2, EventInstance.getSelectedInstanceId(SettingsStore.forSelectedSkin(home)));
	}

	@Test
	public void theEventListShownDuringATurnClosesAndIsOfferedAgainOnATap() throws Exception {
		Intent start = HomeMenu.open().getIntent();
		StartTest.sql("INSERT INTO Instances (_id, Name, TimeZone, AccessCode, Active, SortID) VALUES (2, 'Summer Jam After Party', 'America/New_York', '', 1, 2)");
		ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, start).setup();
		AppRunner.settle(500);
		HomeMenu.tap(shown.get(), "Switch Event");
		Bundle state = new Bundle();
		// State is saved while the event list dialog is open.
		shown.saveInstanceState(state).pause().stop().destroy();
		MainActivity home = Robolectric.buildActivity(MainActivity.class, start).setup(state).visible().get();
		AppRunner.settle(500);
		AlertDialog rebuilt = ShadowAlertDialog.getLatestAlertDialog();
		// After the rebuild the list must not be showing; no dialog at all and a hidden dialog
		// both pass.
		assertTrue(rebuilt == null || !rebuilt.isShowing());
		// A new tap opens a fresh list that still works.
		HomeMenu.tap(home, "Switch Event");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(choices).performItemClick(1);
		AppRunner.settle(200);
		assertEquals(2, EventInstance.getSelectedInstanceId(SettingsStore.forSelectedSkin(home)));
	}

	@Test
	public void contentUrisNameTheirActionByNumberAndCarryJsonParameters() throws Exception {
		MainActivity home = HomeMenu.open();
		SettingsStore settings = SettingsStore.forSelectedSkin(home);
		// A path that is not a number, an unknown action number, no path at all, and a plain phone
		// number: dispatch returns false for each of them.
		for (String bad : new String[] { "content://" + PKG + "/weather", "content://" + PKG + "/35", "content://" + PKG, "2125550197" }) {
			assertFalse(bad, ActionDispatcher.dispatch(home, home, settings, home.getSupportFragmentManager(), "x", bad));
		}
		// Action numbers map to ActionType values through fromValue.
		assertEquals(ActionType.Weather, ActionType.fromValue(28));
		assertEquals(ActionType.Timeline, ActionType.fromValue(34));
		// Spaces are dropped before the action number is read.
		assertTrue(ActionDispatcher.dispatch(home, home, settings, home.getSupportFragmentManager(), "x", "content://" + PKG + "/ 2 9"));

		// The json holds a number, a string and an array written as a string that contains a
		// non-number.
		UriParams params = new UriParams("content://" + PKG + "/13?json={\"id\":26,\"name\":\"Kids\",\"ids\":\"[1,2,x]\"}");
		assertEquals(26, params.getInt("id"));
		assertEquals(Long.valueOf(26), params.getLong("id"));
		assertEquals("Kids", params.getString("name"));
		// The entry "x" that is not a number is read as 0.
		assertArrayEquals(new int[] { 1, 2, 0 }, params.getIntArray("ids"));
		try {
			params.getString("phonenum");
			// A key missing from json that is present throws JSONException instead of returning a
			// default.
			fail("a missing parameter is an error");
		} catch (JSONException expected) {
		}
		UriParams none = new UriParams("content://" + PKG + "/11");
		// Without a json parameter, getInt gives -1 and getString gives an empty string.
		assertEquals(-1, none.getInt("id"));
		assertEquals("", none.getString("url"));
	}
}
