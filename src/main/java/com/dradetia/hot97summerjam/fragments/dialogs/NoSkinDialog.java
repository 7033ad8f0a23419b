/*
 * Builds an alert with a fixed no-skin message and an OK button.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.R;

/**
 * Tells the user that no skin is installed; the button only closes the dialog.
 */
public class NoSkinDialog extends DialogFragment {
	
	public static NoSkinDialog newInstance() {
		return new NoSkinDialog();
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(R.string.no_skin_dialog_message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
