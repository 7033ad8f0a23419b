/*
 * Builds a titled list of photo sources from a string array resource and forwards the tapped row's
 * index to a DetailCallbacks listener.
 */
package com.dradetia.hot97summerjam.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;

/**
 * Asks where the photo comes from; the choice goes to the listener's onPageSelected as a position,
 * 0 for the camera and 1 for the gallery.
 */
public class PhotoChooserDialog extends DialogFragment {
	/**
	 * Must be set with setListener before the user taps a row; it is not kept in the arguments.
	 */
	private DetailCallbacks listener;

	public static PhotoChooserDialog newInstance() {
		return new PhotoChooserDialog();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.photo_chooser_dialog_title);

		builder.setItems(R.array.photo_chooser_dialog_items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of the photo_chooser_dialog_items array, so
				// reordering that array changes which source each value means.
				listener.onPageSelected(which);
			}
		});

		return builder.create();
	}

	public void setListener(DetailCallbacks listener) {
		this.listener = listener;
	}
}
