/*
 * Builds an opt-in question naming the event of a given skin. Yes turns on push through the push
 * library and then calls the optional callback; no only closes the dialog.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * Asks the user to opt in to push notifications for the event of the given skin. Yes enables push
 * and reports onRegistered to the callback; no only closes the dialog.
 */
public class PushRegistrationDialog extends DialogFragment {
	
	public interface RegistrationCallback {
		void onRegistered();
	}
	
	// Kept in a field like ConfirmDialogFragment's listener, since it cannot go into the arguments.
	private RegistrationCallback callback;
	
	public static PushRegistrationDialog newInstance(String skinName, RegistrationCallback callback) {
		PushRegistrationDialog fragment = new PushRegistrationDialog();
		// The callback is not restored when the system rebuilds the fragment, so it may be null by
		// the time yes is pressed.
		fragment.callback = callback;
		
		Bundle args = new Bundle();
		args.putString("skinName", skinName);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The event name comes from the settings of the given skin.
		String eventName = SettingsStore.forSkin(getActivity(), getArguments().getString("skinName")).getString("EventName", "");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(String.format("Would you like to receive push notifications from %1$s?", eventName));
		
		builder.setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// The push library can fail in its static initialiser; the error is only logged,
				// as in UrbanAirshipUtils. d.d() does nothing before takeOff.
				try {
					com.urbanairship.push.d.d();
				} catch (ExceptionInInitializerError e) {
					e.printStackTrace();
				}
				// The null check covers a fragment built without a callback or rebuilt after one
				// was given.
				if (callback != null) {
					callback.onRegistered();
				}
			}
		});
		
		// The alert dialog dismisses itself after the click.
		builder.setNegativeButton(android.R.string.no, null);
		
		return builder.create();
	}
}
