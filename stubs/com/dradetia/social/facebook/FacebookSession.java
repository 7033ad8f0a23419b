// Stand-in for the Facebook wrapper's session (com.dradetia.social.facebook.FacebookSession), which
// no registry serves: a plain session for the local user. Authorizing signs the local user in at
// once with a token of its own (no Facebook dialog); the Graph requests made with it go to the
// local Graph replacement (GraphRequest.GRAPH_URL).
package com.dradetia.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookSession {

	public interface AuthListener {
		void onComplete(Bundle values);

		void onGraphError(GraphException error);

		void onAuthError(AuthError error);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public FacebookSession(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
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

	public void authorize(Activity activity, String[] permissions, AuthListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	/** Signs the local user in: a token for this app and user, which does not expire. */
	public void authorize(Activity activity, String[] permissions, int activityCode, AuthListener listener) {
		accessToken = "local-" + appId + "-" + System.currentTimeMillis();
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/** No sign-in activity is started, so there is no result to take. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	void clear() {
		accessToken = null;
		accessExpires = 0;
	}
}
