/*
 * Rewrites the shared text of an Intent off the main thread. Every http or https run up to the
 * next whitespace is sent to the configured shortening endpoint and replaced by the link it
 * returns. The same Intent object is changed in place and returned as the task result. Each link
 * costs one blocking HTTP request, made in order, with ten-second connect and read limits.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a share Intent and hands it back with each link in its text replaced by a short link from
 * the shortening service the ShortenUrlService setting names. A link the service does not shorten,
 * or any link when no service is set, stays as it was.
 */
public class ShortenUrlTask extends AsyncTask<Intent, Void, Object> {
	/**
	 * The match runs from the scheme to the next whitespace, so a trailing full stop or closing
	 * bracket becomes part of the link that is sent.
	 */
	private static final Pattern LINK = Pattern.compile("https?://\\S+");

	@Override
	protected Object doInBackground(Intent... intents) {
		Intent intent = intents[0];
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		String service = SettingsStore.lookupSetting("ShortenUrlService");
		if (text == null || StringUtils.isNullOrEmpty(service)) {
			return intent;
		}

		StringBuffer shortened = new StringBuffer();
		Matcher matcher = LINK.matcher(text);
		while (matcher.find()) {
			// quoteReplacement stops a $ or backslash in the short link from being read by
			// appendReplacement as a group reference.
			matcher.appendReplacement(shortened, Matcher.quoteReplacement(shorten(service, matcher.group())));
		}
		// Copies the text after the last link, which would otherwise be dropped.
		matcher.appendTail(shortened);
		intent.putExtra(Intent.EXTRA_TEXT, shortened.toString());
		return intent;
	}

	/**
	 * Returns the service's short link for the link, or the link itself when the service fails.
	 */
	protected String shorten(String service, String link) {
		try {
			// The query is joined with & when the service address already has one. A service
			// ending in ?k=1 gets &format=txt&longUrl=..., and one with no query gets
			// ?format=txt&longUrl=...; the link itself is URL-encoded.
			URL url = new URL(service + (service.contains("?") ? "&" : "?") + "format=txt&longUrl=" + URLEncoder.encode(link, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return link;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			connection.disconnect();
			String shortLink = out.toString("UTF-8").trim();
			// The reply body counts as the short link only when it starts with http. An error text
			// or an empty body falls back to the original link.
			return shortLink.startsWith("http") ? shortLink : link;
		} catch (Exception e) {
			Log.e("ShortenUrlTask", "Unable to shorten " + link, e);
			return link;
		}
	}
}
