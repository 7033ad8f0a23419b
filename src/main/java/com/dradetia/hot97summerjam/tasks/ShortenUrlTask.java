package com.dradetia.hot97summerjam.tasks;

import android.content.Intent;
import android.os.AsyncTask;

/**
 * Prepares a share intent that carries a link in its text, off the main thread. No link
 * shortening service can be reached, so the link is shared as it is.
 */
public class ShortenUrlTask extends AsyncTask<Intent, Void, Object> {
	@Override
	protected Object doInBackground(Intent... params) {
		return params[0];
	}
}
