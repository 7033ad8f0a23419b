/*
 * Relays login results and session start and end events from whoever triggers them to registered
 * listeners. It keeps two separate static lists that are shared across the whole process, so a
 * listener stays reachable until it is removed.
 */
package com.dradetia.hot97summerjam.fb;

import java.util.LinkedList;

/**
 * Static registry: listeners fire in the order they were added, once for each registration, until
 * they are removed.
 */
public class LoginNotifier
{
	private static LinkedList<LoginListener> loginListeners = new LinkedList<LoginListener>();
	private static LinkedList<SessionListener> stateListeners = new LinkedList<SessionListener>();
	
	public static void addLoginListener(LoginListener listener)
	{
		// Adding the same listener twice makes it fire twice, so callers that may register
		// repeatedly remove it first.
		loginListeners.add(listener);
	}
	
	public static void addStateListener(SessionListener listener)
	{
		stateListeners.add(listener);
	}
	
	public static void removeLoginListener(LoginListener listener)
	{
		// LinkedList.remove drops only the first entry equal to the listener; removing one that is
		// absent does nothing.
		loginListeners.remove(listener);
	}
	
	public static void removeStateListener(SessionListener listener)
	{
		stateListeners.remove(listener);
	}
	
	public static void notifyLoggedIn()
	{
		// Runs on the caller's thread; a listener that adds or removes listeners inside its
		// callback makes the iterator throw ConcurrentModificationException.
		for (LoginListener listener : loginListeners)
		{
			listener.onLoggedIn();
		}
	}
	
	public static void notifyLoginError(String message)
	{
		for (LoginListener listener : loginListeners)
		{
			listener.onLoginError(message);
		}
	}
	
	/**
	 * Session start and end reach only session listeners; login listeners are not told.
	 */
	public static void notifyStarted()
	{
		for (SessionListener listener : stateListeners)
		{
			listener.onSessionStart();
		}
	}
	
	public static void notifyEnded()
	{
		for (SessionListener listener : stateListeners)
		{
			listener.onSessionEnd();
		}
	}
	
	public static interface SessionListener
	{
		void onSessionStart();
		
		void onSessionEnd();
	}
	
	public static interface LoginListener
	{
		void onLoggedIn();
		
		void onLoginError(String message);
	}
}
