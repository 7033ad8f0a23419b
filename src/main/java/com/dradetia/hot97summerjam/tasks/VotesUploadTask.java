/*
 * Uploads one SyncRequest's votes document with HttpHelper.postBundle off the main thread and
 * reports to a ResultCallback on the main thread. The address comes from UserFetchTask.userUrl
 * with the "/votes.xml" suffix, so it carries the same key and facebook query as the fetch. A
 * missing bundle or a STATUSCODE other than 200 reaches the callback as null.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.activities.list.ResultCallback;
import com.dradetia.hot97summerjam.models.SyncRequest;
import com.dradetia.hot97summerjam.net.HttpHelper;

import java.util.HashMap;

/**
 * Pushes the local favourites: POSTs the request's votes document (its region) as the form field
 * votes to users/&lt;id&gt;/votes.xml of the web-sync API and hands the reply text, or null when
 * the request did not succeed, to the callback.
 */
public class VotesUploadTask extends AsyncTask<SyncRequest, Void, String> {
	private final ResultCallback callback;

	public VotesUploadTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(SyncRequest... requests) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The votes document travels in the SyncRequest's region field, and this map supplies the
		// POST's parameters.
		params.put("votes", requests[0].getRegion());
		Bundle bundle = new HttpHelper().postBundle(UserFetchTask.userUrl(requests[0], "/votes.xml"), null, null, null, params);
		return bundle != null && bundle.getInt("STATUSCODE") == 200 ? bundle.getString("RESPONSE") : null;
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onResult(result);
	}
}
