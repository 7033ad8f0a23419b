/*
 * Gives Graph request listeners a default for every failure callback: each one logs the exception
 * message under the "Facebook" tag and prints the stack trace. Subclasses then supply only the
 * success callback, and the state argument is ignored throughout.
 */
package com.dradetia.hot97summerjam.fb;

import android.util.Log;

import com.dradetia.social.facebook.GraphException;
import com.dradetia.social.facebook.GraphRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class RequestErrorHandler implements GraphRequest.RequestListener
{
	@Override
	public void onRequestError(GraphException e, Object state)
	{
		// String.valueOf keeps a null message from reaching Log.e and logs the text "null"
		// instead.
		Log.e("Facebook", String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	
	@Override
	public void onFileNotFound(FileNotFoundException e, Object state)
	{
		Log.e("Facebook", String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	
	@Override
	public void onIoError(IOException e, Object state)
	{
		Log.e("Facebook", String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
	
	@Override
	public void onMalformedUrl(MalformedURLException e, Object state)
	{
		Log.e("Facebook", String.valueOf(e.getMessage()));
		e.printStackTrace();
	}
}
