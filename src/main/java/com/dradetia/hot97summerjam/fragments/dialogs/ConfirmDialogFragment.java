/*
 * Shows a plain two-button dialog whose text comes from string arguments, and reports the answer
 * to DetailCallbacks. The positive button calls onRefreshStart and the negative button calls
 * onRefreshEnd; each then cancels the dialog. Unlike the other dialogs here, it uses the builder's
 * own message area and has no custom view or check box. setListener must be called before a button
 * is pressed.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;

public class ConfirmDialogFragment extends DialogFragment {
	private DetailCallbacks listener;
	
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	
	private int titleResId;
	private int messageResId;
	private int positiveResId;
	private int negativeResId;
	
	/**
	 * Passes a null title, so onCreateDialog skips setTitle and the dialog shows no title area.
	 */
	public static ConfirmDialogFragment newInstance(String message, String positiveLabel, String negativeLabel){
		return newInstance(null, message, positiveLabel, negativeLabel);
	}
	
	public static ConfirmDialogFragment newInstance(String title, String message, String positiveLabel, String negativeLabel) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive", positiveLabel);
		args.putString("negative", negativeLabel);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources res = getActivity().getResources();
		
		// newInstance never writes "titleID" or the other "...ID" keys, so getInt returns 0 and
		// the string argument is used. A nonzero string resource id added under one of these keys
		// takes precedence over the string.
		titleResId = getArguments().getInt("titleID");
		
		if (titleResId == 0){
			this.title = getArguments().getString("title");
		}else {
			this.title = res.getString(titleResId);
		}
		
		messageResId = getArguments().getInt("messageID");
		
		if (messageResId == 0){
			this.message = getArguments().getString("message");
		}else {
			this.message = res.getString(messageResId);
		}
		
		positiveResId = getArguments().getInt("positiveID");
		
		if (positiveResId == 0){
			this.positiveLabel = getArguments().getString("positive");
		}else {
			this.positiveLabel = res.getString(positiveResId);
		}
		
		negativeResId = getArguments().getInt("negativeID");
		
		if (negativeResId == 0){
			this.negativeLabel = getArguments().getString("negative");
		}else {
			this.negativeLabel = res.getString(negativeResId);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		if (this.title != null){
			builder.setTitle(this.title);
		}
		
		// The message is always set, even when null, because only the title is guarded.
		builder.setMessage(this.message);
		
		builder.setPositiveButton(this.positiveLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				listener.onRefreshStart();
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(this.negativeLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				listener.onRefreshEnd();
				dialog.cancel();
			}
		});
		
		return builder.create();
	}

	public void setListener(DetailCallbacks listener) {
		this.listener = listener;
	}
}
