/*
 * A plain button that toggles Facebook login: a click logs out when the session is valid and
 * otherwise starts authorization with the stored permissions. Results are fanned out through
 * LoginNotifier, and the button's own StateHandler, registered there by setup, saves the session
 * after login and clears it once logout completes. setup must run before the first click, because
 * the click handler reads the session, activity and permissions it stores; setActivityCode is
 * optional.
 */
package com.dradetia.hot97summerjam.fb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dradetia.hot97summerjam.fb.LoginNotifier.LoginListener;
import com.dradetia.hot97summerjam.fb.LoginNotifier.SessionListener;
import com.dradetia.social.facebook.AuthError;
import com.dradetia.social.facebook.FacebookSession;
import com.dradetia.social.facebook.GraphException;
import com.dradetia.social.facebook.GraphRequest;

public class SeedLoginButton extends Button
{
	private StateHandler stateHandler;
	private FacebookSession session;
	private String[] permissions;
	private Handler handler;
	private Activity activity;
	/**
	 * Stays null until setActivityCode is called, and null selects the authorize overload without
	 * a request code.
	 */
	private Integer activityCode;
	
	
	public SeedLoginButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		stateHandler = new StateHandler();
	}
	
	public SeedLoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		stateHandler = new StateHandler();
	}
	
	public SeedLoginButton(Context context)
	{
		super(context);
		
		stateHandler = new StateHandler();
	}
	
	public void setup(Activity activity, FacebookSession session, String[] permissions)
	{
		this.activity = activity;
		this.session = session;
		this.permissions = permissions;
		// A Handler built with no looper binds to the thread calling setup, so posts from request
		// callbacks run there.
		this.handler = new Handler();
		
		// The static lists hold the handler until the button leaves its window; a second call
		// registers it once only.
		LoginNotifier.removeLoginListener(stateHandler);
		LoginNotifier.removeStateListener(stateHandler);
		LoginNotifier.addLoginListener(stateHandler);
		LoginNotifier.addStateListener(stateHandler);
		
		setOnClickListener(new ClickHandler());
	}
	
	/**
	 * Unregistering lets the static lists drop this view; a button shown again needs setup called
	 * again to receive events.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		LoginNotifier.removeLoginListener(stateHandler);
		LoginNotifier.removeStateListener(stateHandler);
	}
	
	public void setActivityCode(int code)
	{
		this.activityCode = code;
	}
	
	private final class ClickHandler implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (session.isSessionValid())
			{
				// Session listeners hear that logout has begun before the request is sent.
				LoginNotifier.notifyStarted();
				
				new GraphRequest(session).logout(getContext(), new RequestCallback());
			}
			else
			{
				// A code set through setActivityCode picks the authorize overload that takes it;
				// otherwise the shorter overload is used.
				if (activityCode != null)
					session.authorize(activity, permissions, activityCode, new LoginCallback());
				else
					session.authorize(activity, permissions, new LoginCallback());
			}
		}
	}
	
	private final class LoginCallback implements FacebookSession.AuthListener
	{
		@Override
		public void onComplete(Bundle values)
		{
			LoginNotifier.notifyLoggedIn();
		}
		
		@Override
		public void onGraphError(GraphException error)
		{
			LoginNotifier.notifyLoginError(error.getMessage());
		}
		
		@Override
		public void onAuthError(AuthError fberror)
		{
			LoginNotifier.notifyLoginError(fberror.getMessage());
		}
		
		@Override
		public void onCancel()
		{
			// Cancellation is reported as a login error with fixed text, so listeners can tell it
			// apart only by the message.
			LoginNotifier.notifyLoginError("Action Canceled");
		}
		
	}
	
	/**
	 * Handles only success; failures fall to the base class, which logs them, so onSessionEnd does
	 * not fire and the saved session remains.
	 */
	private class RequestCallback extends RequestErrorHandler
	{
		@Override
		public void onComplete(String response, Object state)
		{
			// The response is not inspected, and any completion counts as logged out; posting
			// moves notifyEnded onto the handler's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					LoginNotifier.notifyEnded();
				}
			});
		}
	}
	
	private class StateHandler implements LoginListener, SessionListener
	{
		@Override
		public void onLoggedIn()
		{
			FacebookHelper.saveSession(session, SeedLoginButton.this.getContext());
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
		}
	}
}
