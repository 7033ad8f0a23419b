/*
 * Replaces the edit flow with an ACTION_INSERT intent on the calendar events content URI, carrying
 * the same begin, end, all-day and title extras.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

public class InsertEventAction extends EditEventAction {
    public InsertEventAction(Context context) {
        super(context);
    }

    @Override
    public void logEvent(long startMin, long endMin, String title, String description,
                         String location) {
        // Unlike EditEventAction, description and location are put in even when empty or null.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMin)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location);

        context.startActivity(intent);
    }

}
