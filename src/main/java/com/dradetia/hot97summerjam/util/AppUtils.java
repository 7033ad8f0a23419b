/*
 * Static helpers shared by screens and tasks: SQL fragments for list queries over the content
 * tables, network checks and dialogs, view cleanup, density scaling, hashing, and the favourite
 * and reminder flow. The SQL builders work together: buildJoinClause and buildParticipantJoin add
 * joins, and the Event/Item cases of buildParentFilter rely on the ParentParticipants alias that
 * the participant join sets up. Favouriting writes the UserData row through the content provider
 * and starts UserDataUpdateTask. It may then offer a reminder or calendar dialog, whose answer
 * ReminderActionHandler handles.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.fragments.dialogs.NoNetworkDialog;
import com.dradetia.hot97summerjam.tasks.WeatherSyncTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {

	/**
	 * The content tables are named after their data type in the plural, e.g. Item gives "Items"
	 * and List gives "Lists".
	 */
	public static String pluralTableName(DataType dataType) {
		// The enum constant's name is used as it stands, so renaming a DataType constant also
		// renames the table it points to.
		return dataType.name() + "s";
	}

	/**
	 * Joins the data type's table to Instances, with a leading space so it can follow other joins.
	 * Events reach their instance through their location; the other tables carry an InstanceID.
	 * Both joins are LEFT joins, so rows without an instance still come back with a null
	 * Instances._id.
	 */
	public static String buildJoinClause(DataType dataType) {
		// The Event case chains two joins, so queries over events can also read Locations columns.
		if (dataType == DataType.Event) {
			return " LEFT JOIN Locations ON Events.LocationID = Locations._id"
					+ " LEFT JOIN Instances ON Locations.InstanceID = Instances._id";
		}
		String table = pluralTableName(dataType);
		return " LEFT JOIN Instances ON " + table + ".InstanceID = Instances._id";
	}

	/**
	 * Events and items are linked through Participants. The table is joined under the alias
	 * ParentParticipants, so it does not clash with the Participants join used for item info.
	 * Other pairs need no join and give "".
	 */
	public static String buildParticipantJoin(DataType dataType, DataType parentType) {
		// Only the two Event/Item pairs get a join. buildParentFilter's matching cases name
		// ParentParticipants, so they only work when this join is in the query.
		if (dataType == DataType.Event && parentType == DataType.Item) {
			return " JOIN Participants AS ParentParticipants ON Events._id = ParentParticipants.EventID";
		}
		else if (dataType == DataType.Item && parentType == DataType.Event) {
			return " JOIN Participants AS ParentParticipants ON Items._id = ParentParticipants.ItemID";
		}
		return "";
	}

	/**
	 * Limits the rows to those belonging to the parent record, e.g. the sub-items of item 5 give
	 * "SubItems.ItemID = 5". A pair with no relation between the two types gives a condition that
	 * matches nothing.
	 */
	public static String buildParentFilter(DataType dataType, DataType parentType, int parentId) {
		// The numeric id is concatenated straight into the SQL; for example, the events of
		// location 7 give "Events.LocationID = 7".
		if (dataType == DataType.Event && parentType == DataType.Item) {
			return "ParentParticipants.ItemID = " + parentId;
		}
		else if (dataType == DataType.Item && parentType == DataType.Event) {
			return "ParentParticipants.EventID = " + parentId;
		}
		else if (dataType == DataType.Event && parentType == DataType.Location) {
			return "Events.LocationID = " + parentId;
		}
		else if (dataType == DataType.SubItem && parentType == DataType.Item) {
			return "SubItems.ItemID = " + parentId;
		}
		else if (dataType == DataType.VendorItem && parentType == DataType.Vendor) {
			return "VendorItems.VendorID = " + parentId;
		}
		// SQLite treats the literal 0 as false, so an unsupported pair yields an empty list rather
		// than every row.
		return "0";
	}

	/**
	 * The table whose Name column a list of this type shows: events that use item info show the
	 * names of their items, so they resolve to "Items".
	 */
	public static String resolveTableName(DataType dataType, int dataTypeIndex) {
		// The flag is looked up per entry index, so two event lists can differ: one with
		// UseItemInfo set reads Items, another reads Events.
		if (dataType == DataType.Event
				&& SettingsStore.hasFlagForEntry(DataType.Event, dataTypeIndex, CalendarFlags.UseItemInfo)) {
			return pluralTableName(DataType.Item);
		}
		return pluralTableName(dataType);
	}

	/** Starts the weather download from the event's content server into the weather table. */
	public static void fetchWeather(Context context, SettingsStore prefs) {
		// The feed path is appended to CloudDirectory, which must therefore end with a slash. With
		// no setting, the address is just "Feeds/weather.xml".
		new WeatherSyncTask().execute(prefs.getString("CloudDirectory", "") + "Feeds/weather.xml");
	}

	/** Frees the bitmaps of a screen's views, and their callbacks, when the screen goes away. */
	public static void recycleViewTree(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			// Clearing the callback stops the drawable from holding a reference back to this view.
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			// Only bitmap images are removed; other kinds of drawable stay on the view.
			if (image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null) {
				((ImageView) view).setImageDrawable(null);
			}
		}
		// The children of an AdapterView are not walked.
		if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycleViewTree(group.getChildAt(i));
			}
		}
	}

	/** Scales a size in pixels of a skin image, drawn for a medium density screen, to this screen. */
	public static int scaleForDensity(int pixels, Context context) {
		// Multiplies by the screen's density and rounds: 48 pixels at density 1.5 give 72, and 15
		// at 1.5 (22.5) gives 23.
		return Math.round(pixels * context.getResources().getDisplayMetrics().density);
	}

	public static int dpToPx(int dp, Context context) {
		// Identical to scaleForDensity, because one dp equals one pixel at medium density.
		return scaleForDensity(dp, context);
	}

	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two lower-case hex digits per byte. %02x prints a negative byte as its unsigned
				// value (-1 gives "ff"), so the result is always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these are only rethrown
			// unchecked.
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null info, which counts as offline; so does a network that
		// exists but is not yet connected.
		return info != null && info.isConnected();
	}

	/** Tells the user, in a toast, when there is no network. */
	public static boolean checkNetworkOrWarn(Context context) {
		boolean available = isNetworkAvailable(context);
		if (!available) {
			Toast.makeText(context, R.string.no_network_dialog_message, Toast.LENGTH_LONG).show();
		}
		return available;
	}

	/** The screen cannot work without the network: the dialog closes it. */
	public static void showNoNetworkDialog(Context context) {
		// The context must be a FragmentActivity, or the cast throws ClassCastException.
		NoNetworkDialog.newInstance().show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
	}

	public static void openUrl(Context context, String url) {
		openUrlWithFlags(context, url, 0);
	}

	public static void openUrlWithFlags(Context context, String url, int flags) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// openUrl passes 0, which adds no flags. startActivity throws ActivityNotFoundException
		// when no app can view the URL.
		intent.addFlags(flags);
		context.startActivity(intent);
	}

	public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8 * 1024];
		int read;
		// Copies until the end of the stream; neither stream is flushed or closed here.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Marks the record as one of the user's favourites in UserData, then sends the user's data
	 * for it to the user data table.
	 */
	public static void favoriteItem(Context context, SettingsStore settings, com.dradetia.hot97summerjam.viewholders.ItemData item, DataType dataType, int dataTypeIndex) {
		saveFavorite(context, item, dataType, dataTypeIndex, true);
		// The dialog comes after the write, so the record is already a favourite whichever answer
		// the user gives.
		offerReminder(context, settings, item, dataType, dataTypeIndex);
	}

	public static void unfavoriteItem(Context context, SettingsStore settings, com.dradetia.hot97summerjam.viewholders.ItemData item, DataType dataType, int dataTypeIndex) {
		saveFavorite(context, item, dataType, dataTypeIndex, false);
	}

	/** Updates the record's UserData row, or inserts one when it has none yet. */
	private static void saveFavorite(Context context, com.dradetia.hot97summerjam.viewholders.ItemData item, DataType dataType, int dataTypeIndex, boolean favorite) {
		// The URI is keyed by record index and type, so update touches only that record's row.
		// Zero updated rows means no row exists, and one is inserted with the same values.
		Uri uri = Uri.parse(String.format(context.getString(R.string.userdata_uri), context.getPackageName(), item.index, dataType));
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("ParentID", item.index);
		values.put("ParentType", dataType.getValue());
		values.put("ParentTypeIndex", dataTypeIndex);
		values.put("Favorite", favorite ? 1 : 0);
		if (context.getContentResolver().update(uri, values, null, null) == 0) {
			context.getContentResolver().insert(uri, values);
		}
		// Runs for both favouriting and unfavouriting, after the local row has been written.
		new com.dradetia.hot97summerjam.tasks.UserDataUpdateTask(context, item.index, dataType).execute();
	}

	/** The time zone of a list row (its TimeZone column), else the device's. */
	public static java.util.TimeZone timeZoneFrom(android.database.Cursor cursor) {
		int index = cursor.getColumnIndex("TimeZone");
		String id = index != -1 ? cursor.getString(index) : null;
		// A missing column or empty value falls back to the device zone. An unrecognised id makes
		// TimeZone.getTimeZone return GMT.
		return StringUtils.isEmpty(id) ? java.util.TimeZone.getDefault() : java.util.TimeZone.getTimeZone(id);
	}

	/**
	 * A new favourite event with a start time (the callers give it one when reminders or calendar
	 * items are on) is offered a reminder (RemindersEnabled and the alerts_reminders setting) or,
	 * failing that, a calendar item (CalendarItemsEnabled and alerts_calendar); the answer goes to
	 * ReminderActionHandler.
	 */
	private static void offerReminder(Context context, SettingsStore settings, com.dradetia.hot97summerjam.viewholders.ItemData item, DataType dataType, int dataTypeIndex) {
		// Only events with a positive start time, shown from a FragmentActivity, get a dialog.
		// startTime is in milliseconds here, as the division by 1000 below shows.
		if (dataType != DataType.Event || item.startTime <= 0 || !(context instanceof FragmentActivity)) {
			return;
		}
		android.content.res.Resources res = context.getResources();
		com.dradetia.hot97summerjam.alerts.ReminderActionHandler handler = new com.dradetia.hot97summerjam.alerts.ReminderActionHandler(context, settings);
		android.support.v4.app.FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
		// The reminder takes priority. The calendar dialog is considered only when the reminder
		// flag or setting is off, and both settings default to true when unset.
		if (SettingsStore.hasFlagForEntry(DataType.Event, dataTypeIndex, CalendarFlags.RemindersEnabled) && settings.getBoolean("alerts_reminders", true)) {
			com.dradetia.hot97summerjam.fragments.dialogs.AlarmDialogFragment dialog = com.dradetia.hot97summerjam.fragments.dialogs.AlarmDialogFragment.newInstance(
					res.getString(R.string.remind_me_dialog_title), res.getString(R.string.remind_me_dialog_message),
					res.getString(R.string.remind_me_dialog_positive), res.getString(R.string.remind_me_dialog_negative));
			dialog.setListener(handler);
			// The event's id and its start in seconds, as the reminder takes them.
			dialog.setTimes(item.index, item.startTime / 1000);
			dialog.show(fm, "dialog");
		} else if (SettingsStore.hasFlagForEntry(DataType.Event, dataTypeIndex, CalendarFlags.CalendarItemsEnabled) && settings.getBoolean("alerts_calendar", true)) {
			com.dradetia.hot97summerjam.fragments.dialogs.CalendarDialogFragment dialog = com.dradetia.hot97summerjam.fragments.dialogs.CalendarDialogFragment.newInstance(
					res.getString(R.string.calendar_dialog_title), res.getString(R.string.calendar_dialog_message),
					res.getString(R.string.calendar_dialog_positive), res.getString(R.string.calendar_dialog_negative));
			dialog.setListener(handler);
			// The item's url is the event's location and its subtitle the description.
			dialog.setEventDetails(item.index, item.startTime, item.endTime, item.title, item.url, item.subtitle);
			dialog.show(fm, "dialog");
		}
	}

	/**
	 * Sets an alarm that wakes EventReminderReceiver for the event the given minutes before its
	 * start (seconds, as stored); 0 minutes means 15, as the reminder's text says.
	 */
	public static void scheduleReminder(long eventId, long startTime, int minutesBefore) {
		Context context = com.dradetia.hot97summerjam.EventApplication.getInstance();
		Intent intent = new Intent(context, com.dradetia.hot97summerjam.receivers.EventReminderReceiver.class);
		intent.putExtra("com.dradetia.id", eventId);
		// The event id doubles as the request code, so with FLAG_UPDATE_CURRENT a second reminder
		// for the same event replaces the first instead of adding another. The int cast keeps only
		// the id's low 32 bits.
		android.app.PendingIntent alarm = android.app.PendingIntent.getBroadcast(context, (int) eventId, intent,
				android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
		// The long literal keeps the product in long arithmetic. A start of 1,000,000 s with 10
		// minutes triggers at 1,000,000,000 ms minus 600,000 ms, which is 999,400,000 ms.
		long before = (minutesBefore == 0 ? 15 : minutesBefore) * 60000L;
		((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(android.app.AlarmManager.RTC_WAKEUP, startTime * 1000 - before, alarm);
	}

	/**
	 * Colours the action bar's title: the screens call this as ActionBar.setTitleTextColor, which
	 * the served ActionBarSherlock ActionBar does not have.
	 */
	public static void setTitleTextColor(com.actionbarsherlock.app.ActionBar bar, int color) {
		// A null title becomes empty, and the span covers the whole title; an empty title gets a
		// zero-length span.
		android.text.SpannableString title = new android.text.SpannableString(bar.getTitle() == null ? "" : bar.getTitle());
		title.setSpan(new android.text.style.ForegroundColorSpan(color), 0, title.length(), 0);
		bar.setTitle(title);
	}

	/** Sets the record's Favorite user data to 1, inserting its UserData row when it has none. */
	public static void markFavorite(Context context, long id, DataType dataType) {
		setFavorite(context, id, dataType, 1);
	}

	public static void unmarkFavorite(Context context, long id, DataType dataType) {
		setFavorite(context, id, dataType, 0);
	}

	private static void setFavorite(Context context, long id, DataType dataType, int favorite) {
		// Unlike saveFavorite, this leaves ParentTypeIndex unset and starts no UserDataUpdateTask,
		// so only the local row changes.
		Uri uri = Uri.parse(String.format(context.getResources().getString(R.string.userdata_uri), context.getPackageName(), id, dataType));
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("ParentID", id);
		values.put("ParentType", dataType.getValue());
		values.put("Favorite", favorite);
		if (context.getContentResolver().update(uri, values, null, null) == 0) {
			context.getContentResolver().insert(uri, values);
		}
	}

	/** The points of the whole scavenger hunt: the sum of the items' point values. */
	public static int getScavengerTotal() {
		Context context = com.dradetia.hot97summerjam.EventApplication.getInstance();
		Uri uri = Uri.parse(String.format(context.getResources().getString(R.string.sql_uri), context.getPackageName()));
		// The selection argument carries a complete SQL statement, which is run through the
		// provider's sql URI.
		android.database.Cursor cursor = context.getContentResolver().query(uri, null,
				"SELECT SUM(PointValue) AS Total FROM ScavengerItems", null, null);
		int total = 0;
		// An empty result leaves the total at 0.
		if (cursor.moveToFirst()) {
			total = cursor.getInt(0);
		}
		cursor.close();
		return total;
	}

	/**
	 * Sets the colour of the action bar's title (the ActionBar the screens get from
	 * ActionBarSherlock has no setter for it): the title view of the window's action bar.
	 */
	public static void setTitleTextColor(android.app.Activity activity, int color) {
		// Looks up the platform's own title view id. When no such view is found, or it is not a
		// TextView, the title is left as it was.
		int titleId = android.content.res.Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		View title = activity.getWindow().getDecorView().findViewById(titleId);
		if (title instanceof android.widget.TextView) {
			((android.widget.TextView) title).setTextColor(color);
		}
	}
}
