/*
 * Reports loaded item strings with their load index, and refresh requests.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface ListCallback {
    public void onItemsLoaded(String[] items, long loadIndex);
    public void onRefresh();
}
