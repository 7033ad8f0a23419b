/*
 * Shows a dialog with a message and a check box, and reports the choice through DetailCallbacks.
 * The positive button sends the times stored by setTimes plus the check box state. The negative
 * button sends only the check box state. newInstance packs the four strings into the arguments,
 * and onCreateDialog reads them back, builds the AlertDialog and inflates the custom view that
 * holds the message and the check box. setListener must be called before a button is pressed,
 * because both click handlers call the listener directly.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;

public class AlarmDialogFragment extends DialogFragment {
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
	 * Passed unchanged to onRatingChanged; both stay 0 unless setTimes is called before the
	 * positive button is pressed.
	 */
	private long startTime;
	private long endTime;
	
	private TextView messageView;
	private CheckBox checkBox;
	
	public static AlarmDialogFragment newInstance(String title, String message, String positiveLabel, String negativeLabel) {
		AlarmDialogFragment fragment = new AlarmDialogFragment();
		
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
		
		// newInstance writes only the string keys, so getInt finds no "titleID" and returns 0, and
		// the string argument is used. A caller that puts a nonzero string resource id under this
		// key gets that resource instead. The message and the two button labels follow the same
		// rule.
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
		
		// A null title leaves the dialog without a title.
		if (this.title != null){
			builder.setTitle(this.title);
		}
		
		builder.setPositiveButton(this.positiveLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// checkBox is read when the button is clicked, not when this listener is made, so
				// it is already the view found after inflation below.
				listener.onRatingChanged(startTime, endTime, checkBox.isChecked());
				
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(this.negativeLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				listener.onLoadingChanged(checkBox.isChecked());
				
				dialog.cancel();
			}
		});
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The message goes into this layout's TextView rather than through builder.setMessage, so
		// it appears in the same custom view as the check box.
		View dialogView = inflater.inflate(R.layout.schedule_alarm_dialog_fragment, null, false);
        
		builder.setView(dialogView);
		
		messageView = (TextView) dialogView.findViewById(R.id.dialog_message);
		messageView.setText(message);
		checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox);
		
		return builder.create();
	}
	
	public void setListener(DetailCallbacks listener) {
		this.listener = listener;
	}
	
	public void setTimes(long startTime, long endTime){
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
