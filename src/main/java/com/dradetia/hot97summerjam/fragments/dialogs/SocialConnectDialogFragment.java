/*
 * Offers to open the settings screen so the user can connect one of three social accounts. The
 * message and both button labels are chosen from the type passed to newInstance. The type is
 * stored in the fragment arguments, so onCreateDialog can read it again whenever the dialog is
 * rebuilt.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.SettingsActivity;

public class SocialConnectDialogFragment extends DialogFragment {

	private int messageResId;
	private int positiveResId;
	private int negativeResId;
		
	public static SocialConnectDialogFragment newInstance(int socialType){
		SocialConnectDialogFragment fragment = new SocialConnectDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("type", socialType);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int type = getArguments().getInt("type");
		
		// 0 = Facebook, 1 = Twitter, 2 = GroupMe
		switch (type) {
			// Each case sets all three resource ids together. A type outside 0 to 2 matches no
			// case and leaves them at their initial 0.
			case 0:
			{
				this.messageResId = R.string.facebook_connect_dialog_message;
				this.positiveResId = R.string.facebook_connect_dialog_positive;
				this.negativeResId = R.string.facebook_connect_dialog_negative;				
			}
			break;
			case 1:
			{
				this.messageResId = R.string.twitter_connect_dialog_message;
				this.positiveResId = R.string.twitter_connect_dialog_positive;
				this.negativeResId = R.string.twitter_connect_dialog_negative;				
			}
			break;
			case 2:
			{
				this.messageResId = R.string.groupme_connect_dialog_message;
				this.positiveResId = R.string.groupme_connect_dialog_positive;
				this.negativeResId = R.string.groupme_connect_dialog_negative;
			}
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(this.messageResId);
		
		builder.setPositiveButton(this.positiveResId, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Opens SettingsActivity with a page title extra and a skin extra. The handler
				// does not cancel the dialog, because an AlertDialog closes itself after a
				// button's handler runs.
				Intent myIntent = new Intent(getActivity(), SettingsActivity.class);
			    myIntent.putExtra("com.dradetia.pagetitle", "Settings");
			    myIntent.putExtra("com.dradetia.hot97summerjam.skin", "");
			    
			    startActivity(myIntent);
			}
		});
		
		builder.setNegativeButton(this.negativeResId, new AlertDialog.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only closes the dialog; nothing is reported.
				dialog.cancel();
			}
		});
		
		return builder.create();
	}	
}
