/*
 * Notifies that a review text was saved for a parent given by type and id.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface ReviewCallback {
    public void onReviewSaved(int clientEventID, int parentType, long parentID, String user, String text);
}
