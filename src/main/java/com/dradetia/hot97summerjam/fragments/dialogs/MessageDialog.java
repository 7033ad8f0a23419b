/*
 * Offers two ways to build a one-button alert, each storing its values in the fragment arguments:
 * the string factories chain down to newInstanceFromOptions with strings, and the id factories use
 * the Integer overload. onCreateDialog reads the arguments back and resolves each text from a
 * resource id when one is set, otherwise from the string argument.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * One-button message dialog. The texts are given either as strings or as string resource ids;
 * when finishActivity is true, the button also finishes the hosting activity.
 */
public class MessageDialog extends DialogFragment {
	
	/**
	 * Builds a dialog with no title whose button only closes it.
	 */
	public static MessageDialog newInstance(String message, String positiveLabel) {
		return newInstanceWithDismiss(message, positiveLabel, false);
	}
	
	public static MessageDialog newInstanceWithDismiss(String message, String positiveLabel, boolean finishActivity) {
		// A null title builds the dialog without a title bar.
		return newInstanceWithPositive(null, message, positiveLabel, finishActivity);
	}
	
	public static MessageDialog newInstanceWithPositive(String title, String message, String positiveLabel, boolean finishActivity) {
		return newInstanceFromOptions(title, message, positiveLabel, finishActivity);
	}
	
	/**
	 * All three string arguments may be null; a null message or label simply leaves that part
	 * empty.
	 */
	public static MessageDialog newInstanceFromOptions(String title, String message, String positiveLabel, boolean finishActivity) {
		MessageDialog fragment = new MessageDialog();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive", positiveLabel);
		args.putBoolean("finishActivity", finishActivity);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * A null titleId builds the dialog without a title bar.
	 */
	public static MessageDialog newInstanceFromOptions(Integer titleId, int messageId, int positiveId, boolean finishActivity) {
		MessageDialog fragment = new MessageDialog();
		
		Bundle args = new Bundle();
		if (titleId != null){
			// The title key is left out rather than stored, so getInt reads 0 and the title falls
			// back to the null string argument.
			args.putInt("titleID", titleId);
		}
		args.putInt("messageID", messageId);
		args.putInt("positiveID", positiveId);
		args.putBoolean("finishActivity", finishActivity);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * With int arguments and a null title, the call resolves to the Integer overload, so no title
	 * is shown and the button does not finish the activity.
	 */
	public static MessageDialog newInstanceFromIds(int messageId, int positiveId) {
		return newInstanceFromOptions(null, messageId, positiveId, false);
	}
	
	/**
	 * Each text comes from its string resource when a nonzero "...ID" argument is present,
	 * otherwise from the matching string argument.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources res = getActivity().getResources();
		Bundle args = getArguments();
		
		// getInt gives 0 for a missing key, and 0 is never a valid resource id. For example, a
		// dialog from newInstance has no "titleID", so the title is read from "title".
		int titleResId = args.getInt("titleID");
		String title = titleResId == 0 ? args.getString("title") : res.getString(titleResId);
		
		int messageResId = args.getInt("messageID");
		String message = messageResId == 0 ? args.getString("message") : res.getString(messageResId);
		
		int positiveResId = args.getInt("positiveID");
		String positiveLabel = positiveResId == 0 ? args.getString("positive") : res.getString(positiveResId);
		
		// Read into a final local so the button listener can capture it.
		final boolean finishActivity = args.getBoolean("finishActivity");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (title != null){
			builder.setTitle(title);
		}
		
		builder.setMessage(message);
		
		builder.setPositiveButton(positiveLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// The alert dialog dismisses itself after the click.
				if (finishActivity){
					getActivity().finish();
				}
			}
		});
		
		return builder.create();
	}
}
