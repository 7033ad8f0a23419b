/*
 * Handles the AddFavorite broadcast by marking the first local record whose name contains the
 * broadcast artist name as a favorite. It searches events, then items, then sub-items, stopping at
 * the first type with a match. It uses the same list-URI template each time, with only the data
 * type changed. When an event matches and reminders are enabled, it also opens the reminder dialog
 * screen for that event with its start date.
 */
package com.dradetia.hot97summerjam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.fragments.SlackerRadioDialogFragment;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class SlackerRadioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The action name is compared case-insensitively, so any casing of the action string is
        // handled.
        if(action.equalsIgnoreCase("com.Slacker.sdk.Broadcast.AddFavorite")) {

            final Bundle bundle = intent.getExtras();
            final String artistName = bundle.getString("ArtistName");
            // A name that is blank after trimming skips all lookups, so a LIKE '%%' pattern, which
            // would match every row, is never built.
            if(artistName.trim().length() > 0) {
                // quote-escaped for use inside the SQL string literals below
                final String escapedName = artistName.replace("'", "''");
                Context newContext = null;
                String packageName = context.getApplicationInfo().packageName;
                try {
                    newContext = context.createPackageContext(packageName, 0);
                } catch(Exception ex) {
                    // ignore exception
                }

                final SettingsStore settings = SettingsStore.forSelectedSkin(newContext);
                long id = -1;
                long dateTimeStart = -1;
                boolean eventFound = false;
                DataType dataType = DataType.None;
                final Resources resources = newContext.getResources();

                // check events
                String uri = resources.getString(R.string.data_type_list_uri);
                String packageName3 = newContext.getPackageName();
                long instanceId = settings.getLong("Selected_InstanceID", -1);
                int dataType2 = DataType.Event.getValue();
                // The template gets, in order, the package name, the selected instance id (-1 when
                // none is stored), the data type value and 0.
                Uri eventListUri = Uri.parse(String.format(uri, packageName3, instanceId, dataType2, 0));
                String[] projection = resources.getStringArray(R.array.events_projection);

                // The % on both sides makes this a substring match, and only the first returned
                // row is used.
                Cursor cursor = newContext.getContentResolver().query(eventListUri, projection, "Events.Name like '%" + escapedName + "%' ", null, null);
                if(cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    dateTimeStart = cursor.getLong(cursor.getColumnIndex("StartDate"));
                    dataType = DataType.Event;
                    AppUtils.unmarkFavorite(newContext, id, DataType.Event);
                    // Calling unmark before mark means markFavorite is the last call applied to
                    // the matched record.
                    AppUtils.markFavorite(newContext, id, DataType.Event);
                    eventFound = true;
                }

                cursor.close();

                // The dialog opens only when an event matched. The reminders setting defaults to
                // true when it has never been stored.
                if (dataType == DataType.Event && eventFound && settings.getBoolean("alerts_reminders", true)) {
                    final Intent newIntent = new Intent(newContext, SlackerRadioDialogFragment.class);
                    // NEW_TASK is needed because startActivity is called from a receiver's context
                    // rather than from an activity.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("EventID", id);
                    newIntent.putExtra("StartDate", dateTimeStart);
                    newContext.startActivity(newIntent);
                }

                // eventFound serves as "any match so far", so a match here also stops the sub-item
                // search below.
                if(!eventFound) {
                    String uri2 = resources.getString(R.string.data_type_list_uri);
                    int dataType3 = DataType.Item.getValue();
                    Uri uri3 = Uri.parse(String.format(uri2, packageName3, instanceId, dataType3, 0));
                    String[] projection2 = resources.getStringArray(R.array.items_projection);
                    Cursor cursor2 = newContext.getContentResolver().query(uri3, projection2, "Items.Name like '%" + escapedName + "%' ", null, null);
                    if (cursor2.moveToFirst()) {
                        long itemId = cursor2.getLong(cursor2.getColumnIndex(BaseColumns._ID));
                        AppUtils.unmarkFavorite(newContext, itemId, DataType.Item);
                        AppUtils.markFavorite(newContext, itemId, DataType.Item);
                        eventFound = true;
                    }
                    cursor2.close();
                }

                if(!eventFound) {
                    String uri4 = resources.getString(R.string.data_type_list_uri);
                    int dataType4 = DataType.SubItem.getValue();
                    Uri uri5 = Uri.parse(String.format(uri4, packageName3, instanceId, dataType4, 0));
                    String[] projection3 = resources.getStringArray(R.array.subitems_projection);
                    // Sub-items are the last fallback and never open the dialog, even when one
                    // matches.
                    Cursor cursor3 = newContext.getContentResolver().query(uri5, projection3, "SubItems.Name like '%" + escapedName + "%' ", null, null);
                    if (cursor3.moveToFirst()) {
                        long subItemId = cursor3.getLong(cursor3.getColumnIndex(BaseColumns._ID));
                        AppUtils.unmarkFavorite(newContext, subItemId, DataType.SubItem);
                        AppUtils.markFavorite(newContext, subItemId, DataType.SubItem);
                    }
                    cursor3.close();
                }
            }
        }
    }
}
