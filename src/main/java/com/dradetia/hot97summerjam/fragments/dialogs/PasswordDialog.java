/*
 * Builds a password-style text field inside an alert titled with the instance name. The typed text
 * goes to the listeners only when OK is pressed, and every way of closing without OK ends in
 * onCancel, so each listener gets exactly one of its two callbacks.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.ArrayList;

/**
 * Asks for an event instance's access code. The positive button reports the entered text to
 * every PasswordListener; the negative button, back and touching outside report onCancelled.
 * Checking the code is left to the listener.
 */
public class PasswordDialog extends DialogFragment {
	/**
	 * Held only in memory; listeners must be added again if the fragment is rebuilt.
	 */
	private ArrayList<PasswordListener> listeners = new ArrayList<PasswordListener>();
	
	/**
	 * settings is accepted as EventInstance passes it; the dialog reads nothing from it.
	 */
	public static PasswordDialog newInstance(SettingsStore settings, String name) {
		PasswordDialog fragment = new PasswordDialog();
		
		Bundle args = new Bundle();
		args.putString("name", name);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText passwordField = new EditText(getActivity());
		passwordField.setSingleLine(true);
		// The password variation hides the typed characters; single line keeps the enter key from
		// adding new lines.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// The title is the instance's name, so the user knows which code is asked for.
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString("name"))
			.setMessage(R.string.password_dialog_message)
			.setView(passwordField)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The text is read when OK is pressed; an empty field is reported as an empty
					// string, not as null.
					String enteredPassword = passwordField.getText().toString();
					for (PasswordListener listener : listeners) {
						listener.onPasswordEntered(enteredPassword);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Calling cancel rather than dismiss routes the negative button through
					// onCancel, so the listeners hear onCancelled.
					dialog.cancel();
				}
			})
			.create();
	}
	
	/**
	 * Reached from the negative button as well as from back and touching outside.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		for (PasswordListener listener : listeners) {
			listener.onCancelled();
		}
	}
	
	public void addListener(PasswordListener listener) {
		listeners.add(listener);
	}
	
	public interface PasswordListener {
		public void onPasswordEntered(String enteredPassword);
		
		public void onCancelled();
	}
}
