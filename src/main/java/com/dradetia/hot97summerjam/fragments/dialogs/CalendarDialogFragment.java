/*
 * Asks whether to save an event and reports the answer through DetailCallbacks. The positive
 * button sends the calendar id, times and text fields stored by setEventDetails, plus the check
 * box state, to onEventSaved. The negative button sends only the check box state to
 * onLoadingChanged. Button labels come from the arguments written by newInstance, while the
 * message and check box live in an inflated custom view. setEventDetails and setListener should be
 * called before the dialog is shown, since only the click handlers read what they store.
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

public class CalendarDialogFragment extends DialogFragment {
	private DetailCallbacks listener;
	
	private String title;
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	
	private int titleResId;
	private int messageResId;
	private int positiveResId;
	private int negativeResId;
	
    private long calendarId;
	private long startTime;
	private long endTime;
	private String eventTitle;
	private String eventLocation;
	private String eventNotes;
	
	private TextView messageView;
	private CheckBox checkBox;
	
	public static CalendarDialogFragment newInstance(String title, String message, String positiveLabel, String negativeLabel) {
		CalendarDialogFragment fragment = new CalendarDialogFragment();
		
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
		
		// newInstance never writes the "...ID" keys, so getInt returns 0 here and the string
		// arguments are used. A caller that puts a nonzero string resource id under one of these
		// keys gets that resource instead. The same rule applies to the message and both labels.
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
		
		// A null title leaves the dialog with no title area.
		if (this.title != null){
			builder.setTitle(this.title);
		}
		
		builder.setPositiveButton(this.positiveLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Sends every field given to setEventDetails; if it was never called, the ids and
				// times are 0 and the strings null. The listener takes the notes (description)
				// before the location.
				listener.onEventSaved(calendarId, startTime, endTime, eventTitle, eventNotes, eventLocation, checkBox.isChecked());
				
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(this.negativeLabel, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Declining still reports the check box state, through a different callback from
				// the positive button.
				listener.onLoadingChanged(checkBox.isChecked());
				
				dialog.cancel();
			}
		});
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.schedule_calendar_dialog_fragment, null, false);
        
		builder.setView(dialogView);
		
		messageView = (TextView) dialogView.findViewById(R.id.dialog_message);
		// The message is set on the custom view's TextView, not with builder.setMessage, so it
		// shows in the same layout as the check box.
		messageView.setText(message);
		checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox);
		
		return builder.create();
	}
	
	public void setListener(DetailCallbacks listener) {
		this.listener = listener;
	}
	
	/**
	 * Only stores the values the positive button sends. Nothing is checked, so an end before the
	 * start, or null strings, pass through unchanged.
	 */
	public void setEventDetails(long calendarId, long startTime, long endTime,
            					String title, String location, String notes){
		this.calendarId = calendarId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.eventTitle = title;
		this.eventLocation = location;
		this.eventNotes = notes;
	}
}
