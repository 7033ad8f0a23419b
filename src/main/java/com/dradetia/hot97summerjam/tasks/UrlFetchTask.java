/*
 * Fetches a URL's body off the main thread through HttpHelper, returning the trimmed response for
 * status 200 and an empty string otherwise. The URL is stored so that subclasses can read it
 * through getUrl once the fetch is done.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.net.HttpHelper;

public class UrlFetchTask extends AsyncTask<Object, Integer, String> {

    private String url;

    protected String fetchBody(String... params) {
        url = params[0];

        HttpHelper agent = new HttpHelper();
        Bundle result = agent.getBundle(url, null, null, null);

        String response = "";

        if (result.getInt("STATUSCODE") == 200) {
            response = result.getString("RESPONSE").trim();
        }

        return response;
    }

    protected String getUrl() {
        return url;
    }

    @Override protected String doInBackground(Object... objects) {
        return fetchBody((String[])objects);
    }
}
