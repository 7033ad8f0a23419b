/*
 * Builds a dialog that shows the login layout with a title and positive and negative buttons. Each
 * button sends the inflated login view to a DetailCallbacks listener, so the receiver can read
 * what the user entered in that view.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;

public class WebSyncDialog extends DialogFragment {
	
	/**
	 * Assigned from the host activity in onCreateDialog, which replaces any value given to
	 * setListener before the dialog was built.
	 */
	private DetailCallbacks listener;
	
	public static WebSyncDialog newInstance() {
		return new WebSyncDialog();
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root because the dialog has no parent yet, so the layout's root layout
		// parameters are not applied.
		final View loginView = inflater.inflate(R.layout.login_dialog, null);
		
		// The host activity must implement DetailCallbacks, or this cast throws a
		// ClassCastException.
		this.listener = (DetailCallbacks) getActivity();
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.web_sync_dialog_title)
			.setPositiveButton(R.string.web_sync_dialog_positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// Passes the login view so the listener can read its input fields.
					WebSyncDialog.this.listener.onDialogPositiveSelected(loginView);
				}
			})
			.setNegativeButton(R.string.web_sync_dialog_negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					WebSyncDialog.this.listener.onDialogNegativeSelected(loginView);
				}
			})
			.setView(loginView)
			.create();
	}
		
	public void setListener(DetailCallbacks listener) {
		this.listener = listener;
	}
}
