/*
 * Turns a broadcast carrying an event id into a notification for that event. It picks the event
 * query from two resource flags: whether notes are shown and whether the item-info variant is
 * used. It queries that single event and builds an intent for the detail screen, passing along the
 * same URI and projection. It then posts the notification under the event id, with text showing
 * the reminder lead time.
 */
package com.dradetia.hot97summerjam.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.ArrayUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * Posts event reminder notifications.
 */
public class EventReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Bundle.getLong returns 0 when the extra is absent, so a missing id still produces a
        // query, for event 0.
        Long id = intent.getExtras().getLong("com.dradetia.id");
        Resources res = context.getResources();
        SettingsStore settings = SettingsStore.forSelectedSkin(context);
        String[] append;

        // The favorite column is always appended. The notes column is added only when the event
        // entry has UseNotes, so the projection is two or three columns longer than the resource
        // array.
        if (SettingsStore.hasFlagForEntry(DataType.Event, 0,
                ActionFlags.UseNotes))
        {
            append = new String[] {
                    "IFNULL(UserData.Favorite > 0, 0) AS Favorite",
                    "Notes.Note AS Notes"
            };
        }
        else {
            append = new String[] {
                    "IFNULL(UserData.Favorite > 0, 0) AS Favorite"
            };
        }

        String uri;
        String projection[];
        if (SettingsStore.hasFlagForEntry(DataType.Event, 0,
                CalendarFlags.UseItemInfo)) {
            projection = ArrayUtils.concat(
                    res.getStringArray(R.array.event_w_item_info_projection),
                    append);
            uri = res.getString(R.string.event_w_item_info_uri);
        } else {
            projection = ArrayUtils.concat(
                    res.getStringArray(R.array.event_projection),
                    append);
            uri = res.getString(R.string.event_uri);
        }

        final ContentResolver resolver = context.getContentResolver();
        // The URI template takes the package name first and the event id second, so each broadcast
        // reads exactly one event row.
        Cursor cursor = resolver.query(Uri.parse(String.format(uri, context.getPackageName(), id)),
                projection, null, null, null);

        // An empty cursor posts nothing, and the cursor is still closed below.
        if (cursor.moveToFirst()) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String name = cursor.getString(cursor.getColumnIndex("Name"));

            Intent newIntent = new Intent();
            newIntent.setClassName(context.getPackageName(), String
                    .format(context.getPackageName() + ".activities." + "%1$s",
                            "DataDetailActivity"));
            newIntent.putExtra("com.dradetia.activity_layout",
                    R.layout.data_detail);
            newIntent.putExtra("com.dradetia.detail_type",
                    DataType.Event.getValue());
            newIntent.putExtra("com.dradetia.data_uri", uri);
            // The detail activity gets the same URI template and projection, so it reads the
            // columns chosen here, notes included when enabled.
            newIntent.putExtra("com.dradetia.projection", projection);
            newIntent.putExtra("com.dradetia.detail_fragment_layout",
                    R.layout.data_detail_fragment);
            newIntent.putExtra("com.dradetia.reminder", true);
            newIntent.putExtra("com.dradetia.id", id);

            // Using the event id as the request code keeps one distinct PendingIntent per event,
            // so the extras of different events' reminders do not overwrite each other.
            PendingIntent intentPending = PendingIntent.getActivity(context, id.intValue(),
                    newIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
                    .setTicker(name).setWhen(System.currentTimeMillis()).setContentTitle(name)
                    .setContentText(String.format(
                            res.getString(R.string.reminder_alert_text),
                            (settings.getInt("CustomReminderTime", 15) == 0) ? 15 :
                                    settings.getInt("CustomReminderTime", 15)))
                    .setContentIntent(intentPending).build();

            notification.defaults = 16;

            // The notification id is also the event id, so a second reminder for the same event
            // replaces the first instead of stacking.
            manager.notify(id.intValue(), notification);
        }
        cursor.close();
    }
}
