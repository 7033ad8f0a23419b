/*
 * Robolectric tests that drive the festival app's schedule through its real screens and content
 * database, then read back what a user would see and what the app stored. The helpers turn screen
 * state into strings that the assertions compare whole: blocks gives each set's title, stage
 * column and hour span, and hours gives the ruler's range. A test usually opens the grid through
 * grid, taps tabs or blocks, answers the dialog the app shows, and then checks the UserData table,
 * the settings store and the shadow alarm and notification managers. SQL passed to grid edits the
 * database before the screen opens, and a later grid call in the same test still sees those edits.
 */
package com.dradetia.hot97summerjam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dradetia.hot97summerjam.activities.DataDetailActivity;
import com.dradetia.hot97summerjam.activities.DataListActivity;
import com.dradetia.hot97summerjam.activities.EventInfoActivity;
import com.dradetia.hot97summerjam.activities.MainActivity;
import com.dradetia.hot97summerjam.fragments.GridScheduleFragment;
import com.dradetia.hot97summerjam.fragments.SlackerRadioDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.AlarmDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.CalendarDialogFragment;
import com.dradetia.hot97summerjam.receivers.EventReminderReceiver;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.BlockView;
import com.dradetia.hot97summerjam.views.BlocksLayout;
import com.dradetia.hot97summerjam.views.TimeRulerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The schedule grid, the event info, reminders, calendar items and the Slacker Radio favourite:
 * each from the home menu, or from the alarm or the broadcast the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	/**
	 * Start of the Headliner set in epoch seconds, the unit the StartDate extra uses; the reminder
	 * checks multiply it by 1000 to compare it with alarm times in milliseconds.
	 */
	private static final long HEADLINER_START = 1906668000L;

	/** The home menu's Schedule, after the given SQL on the content database. */
	private static DataListActivity grid(String... sql) throws Exception {
		// Each statement runs in order before the screen opens, so a later statement sees what an
		// earlier one changed; with no arguments the database is opened as it stands.
		for (String statement : sql) {
			StartTest.sql(statement);
		}
		return (DataListActivity) DataListTest.openFromHome(new AppRunner(), "Schedule");
	}

	/** The grid's blocks as "name@column:top-bottom", top and bottom in hours below the ruler's first hour. */
	private static List<String> blocks(Activity grid) {
		BlocksLayout layout = (BlocksLayout) grid.findViewById(R.id.blocks);
		// Pixel sizes of one hour and one stage column, used to turn a block's position back into
		// hours and a column index.
		int hour = grid.getResources().getDimensionPixelSize(R.dimen.schedule_y_height);
		int column = grid.getResources().getDimensionPixelSize(R.dimen.schedule_x_width);
		List<String> blocks = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Only BlockView children are counted; any other child of the layout is skipped, and
			// the list keeps the layout's child order.
			if (layout.getChildAt(i) instanceof BlockView) {
				BlockView block = (BlockView) layout.getChildAt(i);
				// Integer division gives the column and float division gives the hours. For
				// example, Freestyle Cypher@1:2.5-3.5 on a 12-16 ruler has its left edge one
				// column width in and its top 2.5 hour heights down, so it runs 14:30 to 15:30.
				blocks.add(block.getTitle() + "@" + block.getLeft() / column + ":" + (float) block.getTop() / hour + "-"
						+ (float) block.getBottom() / hour);
			}
		}
		return blocks;
	}

	private static String hours(Activity grid) {
		TimeRulerView ruler = (TimeRulerView) grid.findViewById(R.id.y_axis_ruler);
		// Formats the ruler as "start-end", for example "12-16" for the Afternoon tab.
		return ruler.getStartHour() + "-" + ruler.getEndHour();
	}

	private static void tap(Activity screen, String text) throws Exception {
		// Finds the first view showing the text, as a user would, and clicks it; the settle
		// afterwards lets the click's work finish before the test reads the screen.
		HomeMenu.findText(screen.getWindow().getDecorView(), text).performClick();
		AppRunner.settle(500);
	}

	private static BlockView block(Activity grid, String title) {
		BlocksLayout layout = (BlocksLayout) grid.findViewById(R.id.blocks);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// The first block whose title matches exactly wins, and the match is case-sensitive.
			if (layout.getChildAt(i) instanceof BlockView && title.equals(((BlockView) layout.getChildAt(i)).getTitle())) {
				return (BlockView) layout.getChildAt(i);
			}
		}
		// Failing here names the missing title, rather than leaving a null for the caller to trip
		// on.
		throw new AssertionError("no block " + title);
	}

	private static void tapBlock(Activity grid, String title) throws Exception {
		block(grid, title).performClick();
		AppRunner.settle(300);
	}

	/** The dialog fragment the app shows (tag "dialog"), or null. */
	private static DialogFragment dialog(FragmentActivity activity) {
		// findFragmentByTag returns null when no fragment carries the tag, which lets a test
		// assert that no offer was shown.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * Ticks or clears the dialog's checkbox before pressing the button, because in these tests a
	 * ticked box turns the offer off for later favourites.
	 */
	private static void answer(DialogFragment dialog, boolean checked, int button) throws Exception {
		((CheckBox) dialog.getDialog().findViewById(R.id.dialog_checkbox)).setChecked(checked);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		AppRunner.settle(300);
	}

	private static String favorite(int parentId, int parentType) {
		// The value comes back as text, so the tests compare it with "1" and "0". In these tests
		// ParentType 2 holds sets, and 3 and 4 hold the artist and the release.
		return DataListTest.value("SELECT Favorite FROM UserData WHERE ParentID = " + parentId + " AND ParentType = " + parentType);
	}

	private static SettingsStore settings() {
		// The same store the app reads, so a value written here changes what the next screen
		// shows.
		return SettingsStore.forSelectedSkin(RuntimeEnvironment.getApplication());
	}

	private static ShadowAlarmManager alarms() {
		// The shadow records alarms set through the app's AlarmManager instead of scheduling them,
		// so a test can inspect them and fire them.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void theScheduleIsAGridOfTheFirstIntervalsSetsByTimeAndStageAndATabShowsTheNext() throws Exception {
		DataListActivity grid = grid();
		assertTrue(grid.getSupportFragmentManager().findFragmentById(R.id.schedule_grid_container) instanceof GridScheduleFragment);
		String text = AppRunner.visibleText(grid.getWindow().getDecorView());
		// The tabs and stage names must appear in this order as one run of visible text.
		assertTrue(text, text.contains("Afternoon | Evening | Main Stage | Festival Stage | Artist Village"));

		// Afternoon: its sets run 12:00 to 16:00 (New York); each stage is a column.
		assertEquals("12-16", hours(grid));
		// Opening Set at 2.0-4.0 in column 0 runs 14:00 to 16:00, filling the end of the ruler.
		assertEquals("[DJ Battle@1:0.0-1.5, Signing Session@2:1.0-2.0, Opening Set@0:2.0-4.0, Freestyle Cypher@1:2.5-3.5]",
				blocks(grid).toString());

		tap(grid, "Evening");
		assertEquals("16-21", hours(grid));
		// The Evening ruler starts at 16, so Headliner at 2.0-3.5 runs 18:00 to 19:30.
		assertEquals("[Meet and Greet@2:0.5-1.5, Headliner@0:2.0-3.5, Reggae Hour@1:3.5-5.0]", blocks(grid).toString());
	}

	@Test
	public void aScheduleOfOneIntervalShowsItsSets() throws Exception {
		// Interval 2 is removed, so the grid has only one interval left to show.
		DataListActivity grid = grid("DELETE FROM TimeIntervals WHERE _id = 2");
		assertEquals("12-16", hours(grid));
		assertTrue(blocks(grid).toString(), blocks(grid).toString().contains("Opening Set@0:2.0-4.0"));
	}

	@Test
	public void setsThatStartedLongerAgoThanTheSettingAllowsAreLeftOut() throws Exception {
		// DJ Battle moved into the past, at the same time of day, its interval stretched to hold it.
		long days = (1906646400L - System.currentTimeMillis() / 1000) / 86400 + 2;
		String past = "UPDATE Events SET StartDate = StartDate - " + days * 86400 + ", EndDate = EndDate - " + days * 86400 + " WHERE _id = 3";
		// A StartDate of 0 stretches interval 1 back so the shifted set still falls inside it.
		String interval = "UPDATE TimeIntervals SET StartDate = 0 WHERE _id = 1";
		// Before the setting is written, the old set still shows.
		assertTrue(blocks(grid(past, interval)).toString().contains("DJ Battle"));

		// Written after the first grid was read, so the next grid call reopens the schedule under
		// the new setting.
		settings().newEditor().putInt("HidePastEvents", 1).commit();
		// No SQL this time: the edits from the first call are still in the database, so only the
		// setting differs.
		List<String> shown = blocks(grid());
		assertFalse(shown.toString(), shown.toString().contains("DJ Battle"));
		assertTrue(shown.toString(), shown.toString().contains("Opening Set"));
	}

	@Test
	public void aTappedSetBecomesAFavouriteWhoseReminderAlarmPostsTheNotificationThatOpensIt() throws Exception {
		DataListActivity grid = grid();
		tap(grid, "Evening");
		tapBlock(grid, "Headliner");
		// ParentID 2 is the Headliner event. The notification is posted under the same id, and the
		// Slacker offer carries it as EventID.
		assertEquals("1", favorite(2, 2));
		assertTrue(block(grid, "Headliner").getContainsStarred());

		// The reminder is offered and set 15 minutes before the start.
		DialogFragment offer = dialog(grid);
		assertTrue(offer instanceof AlarmDialogFragment);
		// The box is cleared and the positive button pressed, so the reminder is set and later
		// offers stay on.
		answer(offer, false, DialogInterface.BUTTON_POSITIVE);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The start in seconds times 1000, less 900,000 ms, puts the alarm 15 minutes before the
		// set.
		assertEquals(HEADLINER_START * 1000 - 15 * 60000, alarm.triggerAtTime);
		// The alarm's PendingIntent targets EventReminderReceiver, which is where fireAlarm
		// delivers it.
		assertEquals(EventReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// fireAlarm sends the alarm's intent at once, so the receiver posts the notification as it
		// would at trigger time.
		alarms().fireAlarm(alarm);
		AppRunner.settle(300);
		NotificationManager manager = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 2, the event's id.
		Notification notification = shadowOf(manager).getNotification(2);
		assertEquals("Headliner", shadowOf(notification).getContentTitle().toString());
		assertEquals("Starts in 15 minutes", shadowOf(notification).getContentText().toString());

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's own intent, started as the system would, must reach the detail screen
		// for the same set.
		DataDetailActivity detail = HomeMenu.start(DataDetailActivity.class, open);
		String text = AppRunner.visibleText(detail.getWindow().getDecorView());
		assertTrue(text, text.contains("Headliner") && text.contains("The closing performance."));

		// Tapped again, it is no longer a favourite, and nothing is offered.
		tapBlock(grid, "Headliner");
		assertEquals("0", favorite(2, 2));
		assertFalse(block(grid, "Headliner").getContainsStarred());
	}

	@Test
	public void theReminderOfferCanBeDeclinedAndTurnedOffWhichTheSettingKeeps() throws Exception {
		DataListActivity grid = grid();
		tap(grid, "Evening");
		tapBlock(grid, "Reggae Hour");
		// The box is ticked and the negative button pressed: no alarm is set, and the reminders
		// setting is stored as false.
		answer(dialog(grid), true, DialogInterface.BUTTON_NEGATIVE);
		assertNull(alarms().peekNextScheduledAlarm());
		// With true as the default, this only passes if the app wrote false.
		assertFalse(settings().getBoolean("alerts_reminders", true));

		tapBlock(grid, "Meet and Greet");
		assertEquals("1", favorite(4, 2));
		// With reminders off, a new favourite brings up no dialog at all.
		assertNull(dialog(grid));
	}

	@Test
	public void withCalendarItemsAFavouriteSetOpensTheCalendarsNewEventFilledIn() throws Exception {
		// ShowGridHorizontal 8 and CalendarItemsEnabled 64 instead of RemindersEnabled.
		DataListActivity grid = grid("UPDATE Settings SET Value = '" + (3714 + 8 + 64) + "' WHERE Name = 'EventFlags'");
		// Opening Set is in the Afternoon tab, which shows first, so no tab tap is needed.
		tapBlock(grid, "Opening Set");
		DialogFragment offer = dialog(grid);
		assertTrue(offer instanceof CalendarDialogFragment);
		answer(offer, true, DialogInterface.BUTTON_POSITIVE);

		Intent insert = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
		// Begin and end are in milliseconds and differ by 7,200,000, the two hours the block spans
		// from 2.0 to 4.0.
		assertEquals(1906653600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1906660800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Opening Set", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("The show opens on the main stage.", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
		assertEquals("Main Stage", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// The ticked box turns the offers off.
		assertFalse(settings().getBoolean("alerts_calendar", true));
	}

	@Test
	public void eventInfoRowsOpenTheirLinkOrTheirNextLevel() throws Exception {
		AppRunner runner = new AppRunner();
		// Event Info is opened from the home menu in the same way as the Schedule.
		Activity info = DataListTest.openFromHome(runner, "Event Info");
		assertTrue(info instanceof EventInfoActivity);
		assertEquals("[Getting There, Festival Rules]", DataListTest.names(info).toString());

		ListView rows = DataListTest.find(info.getWindow().getDecorView(), ListView.class);
		// Row 1 carries a link, so clicking it starts a VIEW intent rather than a new level.
		shadowOf(rows).performItemClick(1);
		Intent link = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:8097/rules.html", link.getDataString());

		shadowOf(rows).performItemClick(0);
		// Row 0 has children, so the click opens the next level, which DataListTest.next returns.
		Activity level = DataListTest.next(runner, info);
		assertEquals("[Subway, Parking]", DataListTest.names(level).toString());
		ListView children = DataListTest.find(level.getWindow().getDecorView(), ListView.class);
		shadowOf(children).performItemClick(0);
		// Subway has neither a link nor children, so clicking it starts nothing.
		assertNull(shadowOf(level).getNextStartedActivity());
		shadowOf(children).performItemClick(1);
		assertEquals("http://127.0.0.1:8097/parking.html", shadowOf(level).getNextStartedActivity().getDataString());

		// A menu item (type 116) names the level by its id as text.
		ActivityNavigator.launch(info, settings(), null, 116, 0, "Getting There", "1");
		assertEquals("[Subway, Parking]", DataListTest.names(DataListTest.next(runner, info)).toString());
	}

	@Test
	public void aSlackerRadioFavouriteMarksTheSetAndOffersItsReminderOrMarksTheArtistOrRelease() throws Exception {
		MainActivity home = HomeMenu.open();
		Context app = RuntimeEnvironment.getApplication();
		// The artist name arrives in lower case and still matches the Headliner set, which becomes
		// a favourite.
		app.sendBroadcast(new Intent("com.Slacker.sdk.Broadcast.AddFavorite").putExtra("ArtistName", "headliner"));
		AppRunner.settle(300);
		assertEquals("1", favorite(2, 2));

		// The offer is started from the application context and carries the event's id and its
		// start in seconds.
		Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SlackerRadioDialogFragment.class.getName(), offer.getComponent().getClassName());
		assertEquals(2, offer.getLongExtra("EventID", 0));
		assertEquals(HEADLINER_START, offer.getLongExtra("StartDate", 0));
		// SlackerRadioDialogFragment is built as an activity from the offer intent, and its
		// reminder dialog is answered the same way as the grid's.
		SlackerRadioDialogFragment activity = Robolectric.buildActivity(SlackerRadioDialogFragment.class, offer).setup().get();
		AppRunner.settle(300);
		answer(dialog(activity), false, DialogInterface.BUTTON_POSITIVE);
		assertEquals(HEADLINER_START * 1000 - 15 * 60000, alarms().getNextScheduledAlarm().triggerAtTime);
		// Once answered, the offer activity finishes itself.
		assertTrue(activity.isFinishing());

		// No set of that name: the artist, else the release.
		app.sendBroadcast(new Intent("com.Slacker.sdk.Broadcast.AddFavorite").putExtra("ArtistName", "Nova"));
		// Both broadcasts are handled before the settle, and neither name matches a set.
		app.sendBroadcast(new Intent("com.Slacker.sdk.Broadcast.AddFavorite").putExtra("ArtistName", "Night Shift"));
		AppRunner.settle(300);
		assertEquals("1", favorite(2, 3));
		assertEquals("1", favorite(1, 4));
		// The queue was emptied when the offer was read, so null shows that the later broadcasts
		// started nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
