/*
 * Builds a ProgressDialog from the message and indeterminate flag stored in the fragment
 * arguments.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Wraps a horizontal ProgressDialog (0 to 100) showing a message; callers reach the
 * ProgressDialog through getDialog() to set the progress, message and indeterminate state.
 */
public class ProgressMessageDialog extends DialogFragment {
	
	/**
	 * The values go into the arguments so a rebuilt fragment shows the same message and mode.
	 */
	public static ProgressMessageDialog newInstance(String message, boolean indeterminate) {
		ProgressMessageDialog fragment = new ProgressMessageDialog();
		
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putBoolean("indeterminate", indeterminate);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(getArguments().getBoolean("indeterminate"));
		// A maximum of 100 lets callers pass a percent straight to setProgress, for example 25 for
		// a quarter done.
		dialog.setMax(100);
		
		return dialog;
	}
	
	/**
	 * Closing the dialog makes the base class's onDismiss remove this fragment with
	 * commitAllowingStateLoss, so this is safe after the activity has saved its state.
	 */
	public void dismissAllowingStateLoss() {
		getDialog().dismiss();
	}
}
