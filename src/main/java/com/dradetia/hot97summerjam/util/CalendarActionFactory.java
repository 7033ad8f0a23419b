/*
 * Chooses the calendar action returned as an EventLogger by testing the AppConstants flags from
 * sdkAtLeast16 downward, so the first flag that is set decides; EditEventAction is the fallback.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.util.itemmatchers.EventLogger;

public class CalendarActionFactory {

    public static EventLogger createCalendarAction(Context context) {
        if (AppConstants.sdkAtLeast16) {
            return new DefaultInsertEventAction(context);
        } else if (AppConstants.sdkAtLeast14) {
            return new InsertEventAction(context);
        } else {
            return new EditEventAction(context);
        }
    }
}
