/*
 * Fetches one account's JSON with HttpHelper.getBundle on a background thread and delivers it to a
 * ResultCallback on the main thread through onPostExecute. Only a bundle whose STATUSCODE is 200
 * yields the RESPONSE text; anything else gives null, which the callback must handle. userUrl is
 * shared with VotesUploadTask, which builds its upload address the same way.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.activities.list.ResultCallback;
import com.dradetia.hot97summerjam.models.SyncRequest;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Pulls the web-sync account's favourites: GETs users/&lt;id&gt;.json from the web-sync API (the
 * request's zip code is the account id, its token the API key, enabled marks a Facebook id) and
 * hands the JSON text, or null when the request did not succeed, to the callback.
 */
public class UserFetchTask extends AsyncTask<SyncRequest, Void, String> {
	private final ResultCallback callback;

	public UserFetchTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(SyncRequest... requests) {
		Bundle bundle = new HttpHelper().getBundle(userUrl(requests[0], ".json"), null, null, null);
		// A missing bundle and any status other than exactly 200, other 2xx codes included, both
		// give null.
		return bundle != null && bundle.getInt("STATUSCODE") == 200 ? bundle.getString("RESPONSE") : null;
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onResult(result);
	}

	/** The API's address for the request's account, e.g. http://host/users/42.json?key=k&facebook=false. */
	static String userUrl(SyncRequest request, String resource) {
		// The API base comes from the selected skin's settings, with the built-in default when the
		// setting is absent. It must end with a slash, because "users/" is appended directly.
		String api = SettingsStore.forSelectedSkin(EventApplication.getInstance()).getString("WebSyncAPIURL", "https://api.dostuffmedia.com/");
		try {
			// The id and key are URL-encoded, so spaces or & cannot break the query. The resource
			// suffix is appended raw, so callers include its own dot or slash: id 42 with
			// "/votes.xml" gives users/42/votes.xml?key=...&facebook=....
			return new StringBuilder(api).append("users/").append(URLEncoder.encode(request.getZipCode(), "UTF-8")).append(resource)
					.append("?key=").append(URLEncoder.encode(request.getToken(), "UTF-8")).append("&facebook=").append(request.isEnabled())
					.toString();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this checked exception is only rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
}
