/*
 * Abstract base for loggers that keep the Context given at construction; subclasses define how
 * logEvent records an event.
 */
package com.dradetia.hot97summerjam.util.itemmatchers;

import android.content.Context;

public abstract class EventLogger {
    protected Context context;

    protected EventLogger(Context context) {
        this.context = context;
    }

    public abstract void logEvent(long eventId, long eventInstanceId, String tracking, String action, String label);
}
