/*
 * Saves, restores and clears a Facebook session's access token and expiry in a private preferences
 * file, and restoreSession reports whether the restored session is valid.
 */
package com.dradetia.hot97summerjam.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradetia.social.facebook.FacebookSession;

/**
 * Keeps the Facebook session's token and expiry in their own preferences file, so a later screen
 * can restore the sign-in.
 */
public class FacebookHelper
{
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	
	public static boolean saveSession(FacebookSession session, Context context)
	{
		// The commit is synchronous, and its result is returned: true once both values are
		// written.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}
	
	public static boolean restoreSession(FacebookSession session, Context context)
	{
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Without a saved session the defaults are a null token and expiry 0, so isSessionValid
		// decides what counts as signed out.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
	
	public static void clearSession(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Clearing the whole file removes both keys; the commit result is not reported.
		editor.clear();
		editor.commit();
	}
}
