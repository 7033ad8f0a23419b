/*
 * Builds an alert that shows a given text and can open an update url in whatever app handles
 * ACTION_VIEW. newInstance puts both values into the fragment arguments so they survive when the
 * system rebuilds the fragment.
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
 * Tells the user that a newer app version is required. The positive button opens the update url,
 * the negative one only closes the dialog.
 */
public class AppUpdateDialog extends DialogFragment {
	
	public static AppUpdateDialog newInstance(String updateUrl, String text) {
		AppUpdateDialog fragment = new AppUpdateDialog();
		
		Bundle args = new Bundle();
		args.putString("updateUrl", updateUrl);
		args.putString("text", text);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read into a final local so the click listener below can capture it.
		final String updateUrl = getArguments().getString("updateUrl");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(getArguments().getString("text"));
		
		builder.setPositiveButton("Update", new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Uri.parse does no checking, so the url must be a full one with its scheme, or no
				// app may be found to view it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
			}
		});
		
		// The alert dialog dismisses itself after the click.
		builder.setNegativeButton(android.R.string.cancel, null);
		
		return builder.create();
	}
}
