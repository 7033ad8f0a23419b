/*
 * Shows the saved photo with skin-specific texts from preferences and a share button, or goes
 * straight to sharing when showDialog is false. The main constructor supplies the state; after a
 * rebuild onCreate reloads it from the saved bundle and the selected skin's settings.
 */
package com.dradetia.hot97summerjam.photoflair.editor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;

/**
 * Tells the user the edited photo was saved, shows it, and offers to share it. With showDialog
 * false the photo goes straight to the share chooser instead.
 */
public class SaveDialog extends DialogFragment {
	/**
	 * A null value shows that the fragment was rebuilt through the no-argument constructor.
	 */
	private SharedPreferences prefs;
	private String skinPathPattern;
	private File imageFile;
	private boolean showDialog;

	/**
	 * The system needs a no-argument constructor to rebuild the fragment; onCreate then fills the
	 * fields.
	 */
	public SaveDialog() {
	}

	public SaveDialog(SharedPreferences prefs, String skinPathPattern, File imageFile, boolean showDialog) {
		this.prefs = prefs;
		this.skinPathPattern = skinPathPattern;
		this.imageFile = imageFile;
		this.showDialog = showDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (prefs == null) {
			// Rebuilt by the system while it was shown: the saved photo is offered again.
			prefs = SettingsStore.forSelectedSkin(getActivity());
			// savedInstanceState must be present here, since the rebuild path reads both values
			// from it.
			skinPathPattern = savedInstanceState.getString("skinPathPattern");
			imageFile = new File(savedInstanceState.getString("imageFile"));
			// Forced to true so a rebuilt fragment shows the dialog again instead of sharing a
			// second time.
			showDialog = true;
		}
		if (!showDialog) {
			// Turning dialog display off before onCreateDialog would run means no dialog is built;
			// the share chooser opens and the fragment is removed at once.
			setShowsDialog(false);
			PhotoEditActivity.shareImage(getActivity(), imageFile, prefs.getString("PFShareMessage", null), false);
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("skinPathPattern", skinPathPattern);
		// prefs is not saved; it is read again from the selected skin's settings on rebuild.
		outState.putString("imageFile", imageFile.getPath());
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ImageView photo = new ImageView(getActivity());
		// The preview is sampled to 200 dp on each side in pixels, so its size matches the screen
		// density.
		int size = AppUtils.dpToPx(200, getActivity());
		photo.setImageBitmap(ImageLoader.decodeSampledFile(imageFile, size, size));
		photo.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(skinPathPattern, "back_detail.png")));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Each skin can override the message and button texts; the string resources are the
		// defaults.
		builder.setMessage(prefs.getString("PFSavedText", getString(R.string.pe_default_saved_dialog_message)));
		builder.setView(photo);

		builder.setPositiveButton(prefs.getString("PFShareText", getString(R.string.pe_default_saved_dialog_share)), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				PhotoEditActivity.shareImage(getActivity(), imageFile, prefs.getString("PFShareMessage", null), false);
			}
		});

		builder.setNegativeButton(prefs.getString("PFDoneText", getString(R.string.pe_default_saved_dialog_done)), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}
}
