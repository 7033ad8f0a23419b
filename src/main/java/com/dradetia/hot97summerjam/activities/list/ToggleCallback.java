/*
 * Reports a toggle's new state and whether that state is the default.
 */
package com.dradetia.hot97summerjam.activities.list;

public interface ToggleCallback {
	public void onToggle(boolean toggleState, boolean isDefault);
}
