/*
 * Events a detail screen reports to its host: page changes, loading and refresh state, dialog
 * button choices, saving an event, and rating votes.
 */
package com.dradetia.hot97summerjam.activities.list;

import android.view.View;

public interface DetailCallbacks {
    void onPageSelected(int position);
    void onLoadingChanged(boolean loading);
    void onDialogNegativeSelected(View target);
    void onDialogPositiveSelected(View target);
    void onEventSaved(long id, long parentID, long time, String listID, String tag, String messageID, boolean saved);
    void onRatingChanged(long id, long user, boolean vote);
    void onRefreshStart();
    void onRefreshEnd();
}
