/*
 * Robolectric tests that drive the app from its launcher to the settings screen and to each screen
 * it leads to, then check the views, stored settings, dialogs and local test servers. Most tests
 * start from home(), which runs the launcher to the home menu, and use started() to build
 * whichever activity the previous step launched. Dialog checks rely on the app showing its dialog
 * fragments under the tag "dialog". Feedback and web sync tests first start the matching local
 * server. stopServers() shuts those servers down after every test.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.activities.NotificationsPreferencesActivity;
import com.dradetia.hot97summerjam.activities.SecretPreferencesActivity;
import com.dradetia.hot97summerjam.activities.SettingsActivity;
import com.dradetia.hot97summerjam.activities.SplashActivity;
import com.dradetia.hot97summerjam.activities.SyncActivity;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.fb.FacebookHelper;
import com.dradetia.hot97summerjam.fb.LoginNotifier;
import com.dradetia.hot97summerjam.fragments.dialogs.PushNotificationDialog;
import com.dradetia.hot97summerjam.receivers.IntentReceiver;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.social.facebook.FacebookSession;
import com.urbanairship.push.d;
import com.urbanairship.push.g;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.FeedbackFormServer;
import server.WebSyncServer;

/** The settings screen and what it leads to: feedback, web sync, favourites sync, push and hidden preferences, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Null unless the test starts the feedback server, so stopServers() can tell which servers to
	 * stop.
	 */
	private FeedbackFormServer feedbackServer;
	private WebSyncServer webSync;

	/**
	 * JUnit makes a new instance for each test, so these fields only hold servers started by the
	 * test that just ran; both null checks cover tests that start no server.
	 */
	@After
	public void stopServers() {
		if (feedbackServer != null) {
			feedbackServer.stop();
		}
		if (webSync != null) {
			webSync.stop();
		}
	}

	/** Runs the app from its launcher to the home menu. */
	private static MainActivity home() throws Exception {
		// The cast makes a run that ends on any other screen fail with a ClassCastException
		// instead of a later, less clear failure.
		return (MainActivity) new AppRunner().run(AppRunner.launcherIntent(), 3, false);
	}

	/** Builds the activity the given one started last, as the system would. */
	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) throws Exception {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
		// one launch and a second call for the same launch finds nothing.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		// Only the launch is recorded, so the test compares class names and builds the activity
		// itself from the same intent, keeping any extras the app put in it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, and visible() attaches its
		// window, which view checks such as getGlobalVisibleRect in sliderButton need.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
		AppRunner.settle(300);
		return controller;
	}

	/** The home menu's settings button, then the settings screen. */
	private static SettingsActivity settings() throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.main_settings).performClick();
		return started(home, SettingsActivity.class).get();
	}

	/**
	 * Finds a tab of the top slider by its label, searching the first child of the scroll bar in
	 * order, and fails with an AssertionError naming the label when no tab matches.
	 */
	private static Button sliderButton(Activity activity, String name) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.filter_scoll);
		ViewGroup buttons = (ViewGroup) bar.getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(name)) {
				// The tab is drawn on screen, where a user can tap it.
				assertTrue(name, buttons.getChildAt(i).getGlobalVisibleRect(new Rect()));
				return (Button) buttons.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/** The message of the dialog fragment shown under the tag "dialog". */
	private static String dialogMessage(FragmentActivity activity) {
		// Fails with an assertion when no fragment is showing under that tag, so a missing dialog
		// is reported here and not as a null pointer later.
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(fragment);
		// Assumes the fragment's dialog is an AlertDialog; the message is read from the shadow
		// because AlertDialog has no public getter for it.
		return shadowOf((AlertDialog) fragment.getDialog()).getMessage().toString();
	}

	/**
	 * which is one of the DialogInterface.BUTTON_* constants; there is no null check, so a missing
	 * dialog ends in a NullPointerException.
	 */
	private static void pressDialogButton(FragmentActivity activity, int which) throws Exception {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		((AlertDialog) fragment.getDialog()).getButton(which).performClick();
		AppRunner.settle(300);
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose text matches
	 * exactly, or null when none does; callers click the result at once, so a missing label fails
	 * with a NullPointerException.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Sends only an ACTION_DOWN with no matching UP, so these taps only reach code that reacts to
	 * the down event; x and y are relative to the view.
	 */
	private static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static boolean isFavorite(long eventId) {
		// Builds the user-data URI from the string resource's format with the package name, the
		// event id and DataType.Event, then reads the Favorite column.
		Context context = RuntimeEnvironment.getApplication();
		Cursor cursor = context.getContentResolver().query(Uri.parse(String.format(context.getString(R.string.userdata_uri),
				context.getPackageName(), eventId, DataType.Event)), null, null, null, null);
		// An empty cursor gives false, so an event with no user-data row counts as not a
		// favourite.
		boolean favorite = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("Favorite")) == 1;
		cursor.close();
		return favorite;
	}

	@Test
	public void theSettingsButtonOpensTheSettingsWithTheirSectionsAndTheTermsPage() throws Exception {
		// The two stored values are written before the settings button is clicked, so the settings
		// screen sees them as soon as it is created.
		MainActivity home = home();
		SettingsStore.SettingsEditor editor = SettingsStore.forSelectedSkin(home).newEditor();
		editor.putInt("EventFlags", 32);
		editor.putInt("PushTopicsActiviated", 1);
		editor.commit();
		home.findViewById(R.id.main_settings).performClick();
		SettingsActivity settings = started(home, SettingsActivity.class).get();
		String text = AppRunner.visibleText(settings.getWindow().getDecorView());
		// The tab labels appear in one string because visibleText joins the visible text of the
		// screen with the separators shown here.
		assertTrue(text, text.contains("General | Send Feedback | Terms of Use | Privacy Policy"));
		assertTrue(text, text.contains("Web Sync"));
		assertTrue(text, text.contains("Sign in with Facebook"));
		assertTrue(text, text.contains("1.0  "));

		// Choosing the terms tab hides the general section and shows the web section, whose first
		// child is the WebView that loads the terms page from the local server.
		sliderButton(settings, "Terms of Use").performClick();
		assertEquals(View.GONE, settings.findViewById(R.id.settings_general).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_web).getVisibility());
		WebView web = (WebView) ((ViewGroup) settings.findViewById(R.id.settings_web)).getChildAt(0);
		assertEquals("http://127.0.0.1:8097/settings/terms.html", shadowOf(web).getLastLoadedUrl());

		sliderButton(settings, "General").performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_general).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_web).getVisibility());

		// With the values stored above, the favourite alerts toggle shows and the calendar option
		// stays hidden.
		View toggle = settings.findViewById(R.id.settings_favorite_alerts);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_favorite_calendar).getVisibility());
		toggle.performClick();
		// The default given here is true, so reading false proves that the click stored false and
		// did not just leave the key unset.
		assertFalse(SettingsStore.forSelectedSkin(settings).getBoolean("alerts_reminders", true));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_push_messages_button).getVisibility());
	}

	@Test
	public void feedbackIsStoredByTheFormReplacementAndTheSuccessDialogShows() throws Exception {
		// Started before settings() so the form post made by the send button has a server to
		// reach.
		feedbackServer = FeedbackFormServer.start(FeedbackFormServer.PORT);
		SettingsActivity settings = settings();
		sliderButton(settings, "Send Feedback").performClick();
		AppRunner.settle(200);
		((EditText) settings.findViewById(R.id.settings_feedback_email)).setText("fan@example.com");
		((EditText) settings.findViewById(R.id.settings_feedback_text)).setText("Great lineup!");
		settings.findViewById(R.id.settings_feedback_send).performClick();
		AppRunner.settle(1000);

		// Exactly one submission: a send that posted twice, or not at all, fails here.
		assertEquals(1, feedbackServer.submissions.size());
		Map<String, String> entry = feedbackServer.submissions.get(0);
		// The form keys are checked one by one: app name, platform, feedback type, then the
		// entered address and text.
		assertEquals("Hot 97 Summer Jam", entry.get("entry.0.single"));
		assertEquals("Android", entry.get("entry.2.single"));
		assertEquals("Compliment", entry.get("entry.5.single"));
		assertEquals("fan@example.com", entry.get("entry.6.single"));
		assertEquals("Great lineup!", entry.get("entry.7.single"));
		assertEquals("Your feedback has been sent.", dialogMessage(settings));
	}

	@Test
	public void feedbackNeedsAnAddressAndAFailedPostShowsTheFailureDialog() throws Exception {
		// No feedback server is started in this test, so once an address is entered the post has
		// nothing to reach and the failure dialog is expected.
		SettingsActivity settings = settings();
		sliderButton(settings, "Send Feedback").performClick();
		AppRunner.settle(200);
		((EditText) settings.findViewById(R.id.settings_feedback_text)).setText("Great lineup!");
		settings.findViewById(R.id.settings_feedback_send).performClick();
		AppRunner.settle(200);
		// Sending with text but no address stops at the address check, before any post is made.
		assertEquals("Please enter your email address.", dialogMessage(settings));

		((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		((EditText) settings.findViewById(R.id.settings_feedback_email)).setText("fan@example.com");
		settings.findViewById(R.id.settings_feedback_send).performClick();
		AppRunner.settle(1000);
		// The earlier dialog was dismissed above, so the fragment found under the tag is the new
		// failure dialog.
		assertEquals("Your feedback could not be sent. Please try again later.", dialogMessage(settings));
	}

	/**
	 * Opens the web sync login dialog from the settings screen, fills its username and password
	 * fields and presses the positive button; the result dialog, if any, replaces the login dialog
	 * under the same tag.
	 */
	private static void logIn(SettingsActivity settings, String user, String password) throws Exception {
		settings.findViewById(R.id.settings_web_sync).performClick();
		AppRunner.settle(200);
		DialogFragment login = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
		View form = shadowOf((AlertDialog) login.getDialog()).getView();
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		pressDialogButton(settings, DialogInterface.BUTTON_POSITIVE);
		AppRunner.settle(1000);
	}

	@Test
	public void webSyncLoginRefusesABlankOrWrongPasswordAndStoresTheIdOfTheRightOne() throws Exception {
		// The server knows one account, jamfan with password summer97, whose sync id is 4242.
		webSync = WebSyncServer.start(WebSyncServer.PORT);
		webSync.addUser("jamfan", "summer97", "4242");
		SettingsActivity settings = settings();

		// An empty password is refused with a prompt, before any request reaches the server.
		logIn(settings, "jamfan", "");
		assertEquals("Please enter your user name and password.", dialogMessage(settings));
		((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		AppRunner.settle(200);
		logIn(settings, "jamfan", "winter");
		assertEquals("The user name or password is not right.", dialogMessage(settings));
		// A wrong password stores no sync id and leaves the settings screen open, so the user can
		// retry.
		assertNull(SettingsStore.forSelectedSkin(settings).getString("web_sync_id", null));
		assertFalse(settings.isFinishing());

		((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		AppRunner.settle(200);
		logIn(settings, "jamfan", "summer97");
		// The right password stores both the account's sync id and the user name and then finishes
		// the settings screen.
		assertEquals("4242", SettingsStore.forSelectedSkin(settings).getString("web_sync_id", null));
		assertEquals("jamfan", SettingsStore.forSelectedSkin(settings).getString("web_sync_username", null));
		assertTrue(settings.isFinishing());
	}

	/**
	 * Launches the sync screen from the home menu through ActivityNavigator; the sync id is
	 * written first, and only when one is given, so a null id tests the screen without a login.
	 */
	private static ActivityController<SyncActivity> syncScreen(String webSyncId) throws Exception {
		MainActivity home = home();
		SettingsStore prefs = SettingsStore.forSelectedSkin(home);
		if (webSyncId != null) {
			prefs.newEditor().putString("web_sync_id", webSyncId).commit();
		}
		ActivityNavigator.launch(home, prefs, home.getSupportFragmentManager(), 119, 0, "Sync Favorites", "");
		return started(home, SyncActivity.class);
	}

	@Test
	public void pullMarksTheAccountsFavouritesAndPushSendsTheLocalOnes() throws Exception {
		webSync = WebSyncServer.start(WebSyncServer.PORT);
		webSync.addUser("jamfan", "summer97", "4242");
		// Before the pull, the account holds only event 2 as a favourite while the device holds
		// only event 1.
		webSync.favorites("4242").add("2");
		SyncActivity sync = syncScreen("4242").get();
		AppUtils.markFavorite(sync, 1, DataType.Event);

		sync.findViewById(R.id.sync_pull).performClick();
		AppRunner.settle(200);
		// Pull and push each ask for confirmation first; pressing the positive button runs the
		// request.
		pressDialogButton(sync, DialogInterface.BUTTON_POSITIVE);
		AppRunner.settle(1000);
		assertEquals("Your favorites are in sync.", dialogMessage(sync));
		// A pull makes the local favourites match the account: event 1, known only locally, is
		// cleared and event 2 is marked.
		assertFalse(isFavorite(1));
		assertTrue(isFavorite(2));

		((DialogFragment) sync.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		AppRunner.settle(200);
		// After this step the device holds only event 1, so the push must leave the account with
		// exactly ["1"], dropping the 2 it held before.
		AppUtils.markFavorite(sync, 1, DataType.Event);
		AppUtils.unmarkFavorite(sync, 2, DataType.Event);
		sync.findViewById(R.id.sync_push).performClick();
		AppRunner.settle(200);
		pressDialogButton(sync, DialogInterface.BUTTON_POSITIVE);
		AppRunner.settle(1000);
		assertEquals("Your favorites are in sync.", dialogMessage(sync));
		assertEquals(Arrays.asList("1"), Arrays.asList(webSync.favorites("4242").toArray()));
	}

	@Test
	public void syncWithoutALoginOffersTheSettingsAnUnknownAccountIsNotFoundAndAnEmptyOneKeepsTheFavourites() throws Exception {
		SyncActivity sync = syncScreen(null).get();
		// With no sync id stored, the sync screen's dialog offers the settings, and its positive
		// button starts SettingsActivity.
		pressDialogButton(sync, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());

		webSync = WebSyncServer.start(WebSyncServer.PORT);
		webSync.addUser("jamfan", "summer97", "4242");
		// The server knows only account 4242, so a pull for 9999 must show the no-account message.
		ActivityController<SyncActivity> controller = syncScreen("9999");
		sync = controller.get();
		sync.findViewById(R.id.sync_pull).performClick();
		AppRunner.settle(200);
		pressDialogButton(sync, DialogInterface.BUTTON_POSITIVE);
		AppRunner.settle(1000);
		assertEquals("It looks like you don't have an account setup. You can go to Hot 97 Summer Jam to create one.", dialogMessage(sync));

		((DialogFragment) sync.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		SettingsStore.forSelectedSkin(sync).newEditor().putString("web_sync_id", "4242").commit();
		AppUtils.markFavorite(sync, 1, DataType.Event);
		// The new sync id is stored while the screen is running, so it is paused and resumed
		// before the next pull uses that id.
		controller.pause().resume();
		sync.findViewById(R.id.sync_pull).performClick();
		AppRunner.settle(200);
		pressDialogButton(sync, DialogInterface.BUTTON_POSITIVE);
		AppRunner.settle(1000);
		assertEquals("Your account has no favorites yet. You can add some at http://127.0.0.1:8097/.", dialogMessage(sync));
		// An account with no favourites shows its own message and leaves the local favourite of
		// event 1 as it was.
		assertTrue(isFavorite(1));
	}

	@Test
	public void pushPreferencesMirrorThePushSettingsAndAreWrittenBack() throws Exception {
		SettingsActivity settings = settings();
		g push = d.b().h();
		d.d();
		push.b(false);
		push.c(true);
		push.e(true);
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 22);
		start.set(Calendar.MINUTE, 5);
		push.a(start.getTime(), start.getTime());

		// The alert preferences entry is found by its visible label and clicked, which launches
		// the notifications preference screen.
		withText(settings.getWindow().getDecorView(), "Alert Preferences").performClick();
		ActivityController<NotificationsPreferencesActivity> controller = started(settings, NotificationsPreferencesActivity.class);
		PreferenceActivity alerts = controller.get();
		assertTrue(((CheckBoxPreference) alerts.findPreference("push_enabled")).isChecked());
		assertFalse(((CheckBoxPreference) alerts.findPreference("sound_enabled")).isChecked());
		assertTrue(((CheckBoxPreference) alerts.findPreference("vibrate_enabled")).isChecked());
		assertTrue(((CheckBoxPreference) alerts.findPreference("quiet_time_enabled")).isChecked());
		// The summary is accepted in 24-hour or 12-hour form because the format follows the
		// locale's time setting.
		assertTrue(alerts.findPreference("quiet_time_start").getSummary().toString().matches("22:05|10:05 PM"));
		assertEquals(push.e(), alerts.findPreference("apid").getSummary());

		// performItemClick picks rows by position in the list, so changing the order of the
		// preferences changes which ones these clicks toggle.
		shadowOf(alerts.getListView()).performItemClick(1);
		shadowOf(alerts.getListView()).performItemClick(4);
		// The second click opens the quiet time start picker; it is set to 6:30 and confirmed with
		// its positive button.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The values are checked only after pause and stop, so the screen is expected to have
		// written them back by then.
		controller.pause().stop();
		assertTrue(push.a());
		assertTrue(push.b());
		assertTrue(push.f());
		assertEquals(6, push.h()[0].getHours());
		assertEquals(30, push.h()[0].getMinutes());
		// Only the start time was changed, so the end keeps the 22 o'clock set before the screen
		// opened.
		assertEquals(22, push.h()[1].getHours());
	}

	@Test
	public void uncheckingPushUnchecksItsDependentsAndAPushOpensTheApp() throws Exception {
		SettingsActivity settings = settings();
		g push = d.b().h();
		d.d();
		push.c(true);
		withText(settings.getWindow().getDecorView(), "Alert Preferences").performClick();
		ActivityController<NotificationsPreferencesActivity> controller = started(settings, NotificationsPreferencesActivity.class);
		// Row 0 is the push checkbox; unchecking it is expected to uncheck vibrate as well, which
		// depends on it.
		shadowOf(controller.get().getListView()).performItemClick(0);
		assertFalse(((CheckBoxPreference) controller.get().findPreference("push_enabled")).isChecked());
		assertFalse(((CheckBoxPreference) controller.get().findPreference("vibrate_enabled")).isChecked());
		controller.pause().stop();
		assertFalse(push.a());
		assertFalse(push.c());

		Context context = RuntimeEnvironment.getApplication();
		// The receiver is called directly with the notification-opened action, as the push library
		// would deliver it.
		new IntentReceiver().onReceive(context, new Intent("com.urbanairship.push.NOTIFICATION_OPENED"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
		// The splash screen is started from the application context, which is not an activity, and
		// Android requires FLAG_ACTIVITY_NEW_TASK for such a start.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The dialog is shown under the "dialog" tag so dialogMessage can find it on the settings
		// screen.
		PushNotificationDialog.newInstance("Doors open at 5").show(settings.getSupportFragmentManager(), "dialog");
		AppRunner.settle(200);
		assertEquals("Doors open at 5", dialogMessage(settings));
	}

	@Test
	public void theLogoCornersInTurnOpenTheHiddenScreenWhichCopiesAndResetsTheDatabase() throws Exception {
		SettingsActivity settings = settings();
		View logo = settings.findViewById(R.id.dradetia_logo);
		// Taps land 5 pixels in from the left and right edges of the screen width; the logo is
		// assumed to span the width at its top.
		int right = settings.getResources().getDisplayMetrics().widthPixels - 5;
		tap(logo, 5, 5);
		tap(logo, right, 5);
		// Left, right, then a tap near neither corner (x 100) breaks the sequence, and the logo
		// instead starts an ACTION_VIEW intent.
		tap(logo, 100, 5);
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		tap(logo, 5, 5);
		tap(logo, right, 5);
		tap(logo, 5, 5);
		// Left, right, left is not yet enough: nothing starts until the fourth tap on the right
		// completes the left, right, left, right sequence.
		assertNull(shadowOf(settings).getNextStartedActivity());
		tap(logo, right, 5);
		PreferenceActivity secret = started(settings, SecretPreferencesActivity.class).get();
		// The hidden screen's summaries show the installation id and the version name.
		assertEquals(InstallationId.getInstallationId(secret), secret.findPreference("userid").getSummary());
		assertEquals("1.0", secret.findPreference("version").getSummary());

		File database = secret.getDatabasePath("97.sqlite");
		Preference copy = secret.findPreference("copy_db");
		// The listeners are called directly because only their effect is under test, not the click
		// on the list row.
		copy.getOnPreferenceClickListener().onPreferenceClick(copy);
		File export = new File(FileUtils.getDir(secret, "database", true, false), "eventdata.sql");
		// The export must match the live database byte for byte.
		assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(export.toPath()));
		assertEquals("Database successfully copied", ShadowToast.getTextOfLatestToast());

		// Storing 7 first means reading 0 after the reset proves the reset wrote it; the -1
		// default would show a missing key.
		SettingsStore.forSelectedSkin(secret).newEditor().putInt("DynamicDBVersion", 7).commit();
		Preference reset = secret.findPreference("reset_db");
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertFalse(database.exists());
		assertEquals(0, SettingsStore.forSelectedSkin(secret).getInt("DynamicDBVersion", -1));
		// After the reset deletes the file, ensureDatabase is expected to create it again.
		new DatabaseHelper(secret, EventApplication.getLastCode()).ensureDatabase();
		assertTrue(database.exists());
	}

	@Test
	public void facebookSignInSavesTheSessionAndSignOutClearsIt() throws Exception {
		// The listener lists are static, so they outlive activities; counting them first lets the
		// end of the test check that closing the screen removed everything it added.
		int listening = listeners("loginListeners") + listeners("stateListeners");
		MainActivity home = home();
		home.findViewById(R.id.main_settings).performClick();
		ActivityController<SettingsActivity> screen = started(home, SettingsActivity.class);
		SettingsActivity settings = screen.get();
		// A stored FBID is set before the first click so the screen has an id when it saves the
		// session.
		SettingsStore.forSelectedSkin(settings).newEditor().putString("FBID", "1001").commit();
		View button = settings.findViewById(R.id.settings_fb);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		FacebookSession restored = new FacebookSession("");
		// After the first click, a session can be restored from what the screen saved, with an
		// access token.
		assertTrue(FacebookHelper.restoreSession(restored, settings));
		assertNotNull(restored.getAccessToken());

		button.performClick();
		AppRunner.settle(500);
		// The second click signs out: no session can be restored and FBID is set to the empty
		// string, not removed.
		assertFalse(FacebookHelper.restoreSession(new FacebookSession(""), settings));
		assertEquals("", SettingsStore.forSelectedSkin(settings).getString("FBID", null));

		// Closed, the screen and its button leave no sign-in listener behind.
		screen.pause().stop().destroy();
		assertEquals(listening, listeners("loginListeners") + listeners("stateListeners"));
	}

	private static int listeners(String list) {
		// Reads the private static list by reflection and counts its entries; the cast assumes the
		// field holds a List.
		return ((List<?>) ReflectionHelpers.getStaticField(LoginNotifier.class, list)).size();
	}
}
