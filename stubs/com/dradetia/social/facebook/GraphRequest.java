// Stand-in for the Facebook wrapper's asynchronous Graph requests (com.dradetia.social.facebook,
// not served). Only logout is called: it ends the local session on a worker thread, as the
// wrapper's requests run, and reports Facebook's logout answer "true".
package com.dradetia.social.facebook;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class GraphRequest {
	private final FacebookSession session;

	public GraphRequest(FacebookSession session) {
		this.session = session;
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				session.setAccessToken(null);
				session.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	public static interface RequestListener {
		void onComplete(String response, Object state);

		void onRequestError(GraphException e, Object state);

		void onFileNotFound(FileNotFoundException e, Object state);

		void onIoError(IOException e, Object state);

		void onMalformedUrl(MalformedURLException e, Object state);
	}
}
