/*
 * Opens the calendar's event editor prefilled with a timed event by building an ACTION_EDIT intent
 * on the event item type and starting it through the context held by EventLogger.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.dradetia.hot97summerjam.util.itemmatchers.EventLogger;

public class EditEventAction extends EventLogger {

    protected EditEventAction(Context context) {
        super(context);
    }

    @Override
    public void logEvent(long startMin, long endMin, String title, String description,
                         String location) {
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMin)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                .putExtra(CalendarContract.Events.TITLE, title);

        // Description and location extras are added only when non-empty, so blank values leave
        // those editor fields untouched.
        if (!StringUtils.isEmpty(description))
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        if (!StringUtils.isEmpty(location))
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

        context.startActivity(intent);
    }

}
