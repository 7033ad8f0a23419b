/*
 * Insert action whose logEvent override only calls InsertEventAction's version, so it starts the
 * same insert intent with the same extras.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;

public class DefaultInsertEventAction extends InsertEventAction {

    public DefaultInsertEventAction(Context context) {
        super(context);
    }

    @Override
    public void logEvent(long startMin, long endMin, String title, String description,
                         String location) {
        super.logEvent(startMin, endMin, title, description, location);
    }

}
