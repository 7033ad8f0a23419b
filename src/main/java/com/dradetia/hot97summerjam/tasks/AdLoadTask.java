/*
 * Fetches an ad off the main thread: doInBackground asks the AdManager for an ad of the given
 * types, and onPostExecute passes the result, which may be null, to the listener along with the
 * stored context. Both completion and cancellation then drop the context and types references.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.ads.Ad;
import com.dradetia.hot97summerjam.ads.AdManager;
import com.dradetia.hot97summerjam.ads.AdType;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class AdLoadTask extends AsyncTask<Void,Void,Ad> {
	private AdManager loader;
	private Context context;
	private SettingsStore settings;
	private AdManager.OnAdLoadListener callback;
	private AdType[] types;

	public AdLoadTask(AdManager manager, Context context, SettingsStore settings, AdManager.OnAdLoadListener callback, AdType[] types) {
		this.loader = manager;
		this.context = context;
		this.settings = settings;
		this.callback = callback;
		this.types = types;
	}

	@Override protected void onPreExecute() {
		super.onPreExecute();

		// With no context the task cancels before any work starts, so queryAd never runs and
		// onCancelled is called instead of onPostExecute.
		if (context == null) cancel(true);
	}

	@Override protected Ad doInBackground(Void... arg0) {
		return loader.queryAd(context, settings, types, true);
	}

	@Override protected void onPostExecute(Ad ad) {
		super.onPostExecute(ad);

		if (callback != null) {
			callback.onAdLoaded(context, ad);
		}

		context = null;
		types = null;
	}

	@Override protected void onCancelled() {
		super.onCancelled();

		context = null;
		types = null;
	}
}
