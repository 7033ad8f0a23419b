/*
 * Builds an alert showing the message stored in the fragment arguments.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the text of a push notification with an OK button.
 */
public class PushNotificationDialog extends DialogFragment {
	
	/**
	 * The message goes into the arguments so it survives a rebuild of the fragment.
	 */
	public static PushNotificationDialog newInstance(String message) {
		PushNotificationDialog fragment = new PushNotificationDialog();
		
		Bundle args = new Bundle();
		args.putString("message", message);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(getArguments().getString("message"));
		
		// The alert dialog dismisses itself after the click.
		builder.setPositiveButton(android.R.string.ok, null);
		
		return builder.create();
	}
}
