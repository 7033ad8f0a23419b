// Stand-in for the Facebook wrapper's session (com.dradetia.social.facebook, not served): a plain
// session for the local user. There is no Facebook here, so authorize signs the local user in at
// once with a token made on this machine and reports it as the login dialog would.
package com.dradetia.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class FacebookSession {
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60 * 1000;

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public FacebookSession(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, AuthListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, AuthListener listener) {
		accessToken = "local-" + appId + "-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + EXPIRES_IN;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN / 1000));
		listener.onComplete(values);
	}

	/** Nothing to finish: authorize completes without starting an activity. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface AuthListener {
		void onComplete(Bundle values);

		void onGraphError(GraphException error);

		void onAuthError(AuthError error);

		void onCancel();
	}
}
