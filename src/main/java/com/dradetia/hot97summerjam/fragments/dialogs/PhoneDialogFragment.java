/*
 * Builds an alert asking whether to call a number, and hands the number to the dialer on
 * confirmation. The number is kept in the fragment arguments so it survives a rebuild of the
 * fragment.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Offers to call a phone number. The positive button opens the dialer with the number filled in,
 * the negative one only closes the dialog.
 */
public class PhoneDialogFragment extends DialogFragment {
	
	public static PhoneDialogFragment newInstance(String phoneNumber) {
		PhoneDialogFragment fragment = new PhoneDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("phoneNumber", phoneNumber);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String phoneNumber = getArguments().getString("phoneNumber");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The number is shown as given, for example "Call 123?" for "123".
		builder.setMessage(String.format("Call %1$s?", phoneNumber));
		
		builder.setPositiveButton("Call", new AlertDialog.OnClickListener() {
			
			// The "tel:" prefix makes the number a phone uri, for example "tel:123", which the
			// dialer accepts.
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_DIAL needs no CALL_PHONE permission; the user places the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
			}
		});
		
		// The alert dialog dismisses itself after the click.
		builder.setNegativeButton(android.R.string.cancel, null);
		
		return builder.create();
	}
}
