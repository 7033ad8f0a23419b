/*
 * Delivers a single result whose type T each caller chooses.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface ResultCallback {
	public <T> void onResult(T result);
}
