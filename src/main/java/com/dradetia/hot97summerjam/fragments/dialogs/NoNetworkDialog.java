/*
 * Builds an alert with a fixed no-network message whose only button ends the activity that shows
 * it.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.R;

/**
 * Tells the user that there is no network connection. The button finishes the hosting activity,
 * which has nothing to show without the network.
 */
public class NoNetworkDialog extends DialogFragment {
	
	public static NoNetworkDialog newInstance() {
		return new NoNetworkDialog();
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.no_network_dialog_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Finishing the activity also removes this dialog with it.
				public void onClick(DialogInterface dialog, int id) {
					getActivity().finish();
				}
			})
			.create();
	}
}
