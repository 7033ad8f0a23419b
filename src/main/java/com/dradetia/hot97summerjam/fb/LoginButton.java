/*
 * An image button whose picture follows Facebook login state. Its inner handler, acting as both
 * login and session listener, shows the logout image and saves the session on login. When the
 * session ends, it clears the stored session and restores the login image.
 */
package com.dradetia.hot97summerjam.fb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.fb.LoginNotifier.LoginListener;
import com.dradetia.hot97summerjam.fb.LoginNotifier.SessionListener;
import com.dradetia.social.facebook.FacebookSession;

public class LoginButton extends ImageButton
{
	private LoginStateHandler stateHandler;
	private FacebookSession session;
	
	public LoginButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		stateHandler = new LoginStateHandler();
	}
	
	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		stateHandler = new LoginStateHandler();
	}
	
	/**
	 * Only onLoggedIn and onSessionEnd act; a login error or session start leaves the button and
	 * stored session unchanged.
	 */
	private class LoginStateHandler implements LoginListener, SessionListener
	{
		@Override
		public void onLoggedIn()
		{
			setImageResource(R.drawable.fb_logout_button);
			
			// Saves whatever the session field holds at this moment, after the image has already
			// switched.
			FacebookHelper.saveSession(session, LoginButton.this.getContext());
		}
		
		@Override
		public void onLoginError(String message)
		{
		}
		
		@Override
		public void onSessionStart()
		{
		}
		
		@Override
		public void onSessionEnd()
		{
			FacebookHelper.clearSession(getContext());
			
			setImageResource(R.drawable.fb_login_button);
		}
	}
}
