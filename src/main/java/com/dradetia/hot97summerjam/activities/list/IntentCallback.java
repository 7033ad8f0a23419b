/*
 * Passes prepared intents to the host for opening or sharing.
 */
package com.dradetia.hot97summerjam.activities.list;

import android.content.Intent;

public interface IntentCallback {
	public void onOpen(Intent intent);
	public void onShare(Intent intent);
}
