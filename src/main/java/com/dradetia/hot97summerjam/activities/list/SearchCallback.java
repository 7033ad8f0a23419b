/*
 * Receives a search query, or notice that the search was dismissed.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface SearchCallback {
	public void onSearch(String query);
	public void onDismiss();
}
