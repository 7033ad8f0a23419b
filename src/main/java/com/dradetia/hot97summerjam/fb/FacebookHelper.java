package com.dradetia.hot97summerjam.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradetia.social.facebook.FacebookSession;

/**
 * Keeps the signed-in Facebook session's token and expiry in the app's preferences, so a session
 * made on one screen can be restored on another.
 */
public class FacebookHelper
{
	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	
	public static boolean saveSession(FacebookSession session, Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}
	
	public static boolean restoreSession(FacebookSession session, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
	
	public static void clearSession(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
