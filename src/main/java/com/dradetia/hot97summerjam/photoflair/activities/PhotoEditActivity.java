/*
 * Runs a photo editing session that moves between chooser, cropper and editor tools, with one
 * EditorTool fragment in the container at a time. The output file path and the active mode are
 * kept in shared preferences: onResume restores them, and onPause saves the mode or drops it when
 * finishing. Tools change mode through setMode, which holds the fragment switch as a pending
 * action until the activity is resumed. Cancel deletes the output file and forgets its path. Done
 * hands a callback to the current tool, then returns to the chooser and shows a save dialog on
 * success.
 */
package com.dradetia.hot97summerjam.photoflair.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.photoflair.editor.ChooserFragment;
import com.dradetia.hot97summerjam.photoflair.editor.CropperFragment;
import com.dradetia.hot97summerjam.photoflair.editor.PhotoEditorFragment;
import com.dradetia.hot97summerjam.photoflair.editor.dialogs.SaveDialog;
import com.dradetia.hot97summerjam.photoflair.interfaces.EditorTool;
import com.dradetia.hot97summerjam.photoflair.interfaces.ImageSession;
import com.dradetia.hot97summerjam.photoflair.enums.EditMode;

import java.io.File;

public class PhotoEditActivity extends BaseFragmentActivity implements ImageSession {

	/**
	 * Both keys use PhotoEditActivity's own simple name, so subclasses share the same preference
	 * entries.
	 */
	protected final static String imageFileKey = "PREF_KEY_IMAGE_FILE_" + PhotoEditActivity.class.getSimpleName();
	protected final static String fragTypeKey = "PREF_KEY_FRAG_TYPE_" + PhotoEditActivity.class.getSimpleName();

	/** Currently active tool, i.e. chooser, cropper or editor. */
	private EditorTool fragment;
	/** Target file output image during edit */
	private File imageFile;
	/** Input file during edit */
	private File chosenFile;
	/**
	 * A fragment switch waiting for the activity to be resumed. Each setMode call overwrites it,
	 * so while paused only the last requested mode survives.
	 */
	private Runnable pendingAction;
	/**
	 * True between onResume and onPause; setMode checks it to decide whether to switch now or
	 * wait.
	 */
	private boolean resumed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_edit_activity);

		View rootView = findViewById(getRootViewId());
		super.setRootView(rootView);

		applyBackground(rootView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before the restore below, so a setMode reached through clear() switches immediately
		// instead of being queued.
		setResumed(true);

		// Reads the path that setFile stored; an empty default means no session file.
		String file = getPrefs().getString(imageFileKey, "");
		if (!TextUtils.isEmpty(file)) {
			setFile(new File(file));
			// If the stored file is gone, the session is reset to the chooser and its key is
			// removed.
			if (!imageFile.exists()) {
				clear();
			}
		}

		// A mode requested while paused takes priority; otherwise the mode saved in onPause is
		// restored, defaulting to CHOOSER.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		} else {
			switchFragment(EditMode.fromValue(getPrefs().getInt(fragTypeKey, EditMode.CHOOSER.getValue())));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;

		SharedPreferences.Editor editor = getPrefs().edit();
		// When finishing, the mode is removed, so the next start falls back to CHOOSER.
		if (isFinishing()) {
			editor.remove(fragTypeKey);
		} else {
			editor.putInt(fragTypeKey, fragment.getMode().getValue());
		}
		editor.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;

		item = menu.add(Menu.NONE, R.id.pe_cancel_action_item, 0, "Cancel");
		item.setTitle(R.string.pe_default_menu_cancel_text);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Cancel shows in the cropper and editor, Done only in the editor; switchFragment calls
		// invalidateOptionsMenu, so this runs again on each tool change.
		if (fragment != null && fragment.getMode() != EditMode.CHOOSER) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		item = menu.add(Menu.NONE, R.id.pe_done_action_item, 1, "Done");
		item.setTitle(R.string.pe_default_menu_done_text);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (fragment != null && fragment.getMode() == EditMode.EDITOR) {
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home cancels and finishes the activity, while Cancel cancels and goes back to the
		// chooser; returning false passes other items on to the framework.
		if (itemId == android.R.id.home) {
			cancelEditing(true);
		} else if (itemId == R.id.pe_cancel_action_item) {
			cancelEditing(false);
		} else if (itemId == R.id.pe_done_action_item) {
			saveEdit();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Creates and returns an image chooser.
	 */
	public EditorTool createChooser() {
		return new ChooserFragment();
	}

	/**
	 * Creates and returns an image cropper.
	 */
	public EditorTool createCropper() {
		return new CropperFragment();
	}

	/**
	 * Creates and returns an image editor.
	 */
	public EditorTool createEditor() {
		return new PhotoEditorFragment();
	}

	/**
	 * Return id of the layout that houses this activity.
	 */
	protected int getRootViewId() {
		return R.id.layout_root;
	}

	/**
	 * Return id of the layout container where fragments will be added.
	 */
	protected int getFragmentContainerId() {
		return R.id.pe_chooser_fragment_container;
	}

	/**
	 * Extending class may do custom transactions here.
	 */
	protected void onPrepareTransaction(FragmentTransaction transaction) {
	}

	/**
	 * Retrieves the directory name used for image editing.
	 */
	public String getDirectoryName() {
		// Tries three keys in turn and uses the first that is not empty. For example, an empty
		// PFDirectoryName and a PhotosDirectoryName of "x" give "x"; if all are unset the result
		// is "photos".
		String dir = getPrefs().getString("PFDirectoryName", "");
		if (TextUtils.isEmpty(dir)) {
			dir = getPrefs().getString("PhotosDirectoryName", "");
			if (TextUtils.isEmpty(dir)) {
				dir = getPrefs().getString("EventName", "photos");
			}
		}
		return dir;
	}

	/**
	 * Sets the rootView background from the skin's list background image.
	 */
	protected void applyBackground(View rootView) {
		// The skin path pattern is filled with the file name by String.format, and BitmapDrawable
		// loads the image from the resulting path.
		rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(getSkinPathPattern(),
				"back_list.png")));
	}

	/**
	 * Sets the editing mode.
	 */
	@Override
	public void setMode(final EditMode editMode) {
		// The switch is always wrapped; when paused it runs on the next onResume instead of
		// committing a transaction now.
		pendingAction = new Runnable() {
			@Override
			public void run() {
				switchFragment(editMode);
			}
		};
		if (resumed) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * Switches 'fragment' to the specified 'mode'. Returns the fragment
	 * transaction id, or -1 if 'mode' is already active.
	 */
	protected int switchFragment(EditMode mode) {
		// Returns early without touching the fragment or the menu, so repeated requests for the
		// same mode do nothing.
		if (fragment != null && mode == fragment.getMode()) return -1;

		// The new tool is stored before the transaction, so getMode and the menu already reflect
		// it.
		setFragment(EditMode.getToolFor(this, mode));

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		onPrepareTransaction(ft);
		// The tool must also be a support Fragment for this cast; replace swaps out whatever tool
		// the container held.
		ft.replace(getFragmentContainerId(), (Fragment) fragment);
		invalidateOptionsMenu();
		return ft.commit();
	}

	/**
	 * Clears the picture editing session, prompting the user to start over with
	 * a new picture.
	 */
	@Override
	public void clear() {
		cancelEditing(false);
	}

	/**
	 * Cancel picture editing session, prompting the user to start over with a
	 * new picture.
	 */
	public void cancelEditing(boolean finish) {
		/*
		 * deletes the outputfile
		 */
		if (getOutputFile() != null) {
			// Scanning the deleted path lets the media store update its entry for it.
			getOutputFile().delete();
			MediaScannerConnection.scanFile(this, new String[] { getOutputFile().getAbsolutePath() }, null, null);
		}
		/*
		 * clear the shared preferences
		 */
		getPrefs().edit().remove(imageFileKey).commit();
		// The key is removed before finish or setMode, so a later onResume will not reload the
		// discarded file.
		if (finish)
			finish();
		else
			setMode(EditMode.CHOOSER);
	}

	protected void saveEdit() {
		// The tool reports its outcome through this callback, which forwards to onSaveComplete.
		fragment.canHandle(new PhotoEditorFragment.EditCallback() {
			@Override
			public void onEditResult(boolean success) {
				PhotoEditActivity.this.onSaveComplete(success);
			}
		});
	}

	protected void onSaveComplete(boolean success) {
		// The stored path is cleared and the chooser requested whatever the result, but the
		// imageFile field still holds the file passed to SaveDialog.
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(imageFileKey);
		editor.commit();
		setMode(EditMode.CHOOSER);

		if (!success) return;

		// The last argument is the inverse of shouldSkipDialog.
		SaveDialog save = new SaveDialog(getPrefs(), getSkinPathPattern(), imageFile, !shouldSkipDialog());
		save.show(getSupportFragmentManager(), null);
	}

	@Override
	public void onBackPressed() {
		// In the editor or cropper, Back abandons the session through clear() instead of leaving
		// the activity.
		switch (fragment.getMode()) {
		case EDITOR:
		case CROPPER:
			clear();
			break;
		default:
			super.onBackPressed();
		}
	}

	/**
	 * Subclasses can override this to return true, which passes false to SaveDialog.
	 */
	protected boolean shouldSkipDialog() {
		return false;
	}

	public static void shareImage(Activity activity, File imageFile, boolean finish) {
		shareImage(activity, imageFile, null, finish);
	}

	public static void shareImage(Activity activity, File imageFile, String title, boolean finish) {
		// If the file does not exist, nothing is sent and the activity is not finished.
		if (imageFile.exists()) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			shareIntent.setType("image/*");
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
			// A non-empty title is copied into the text, subject and title extras.
			if (!StringUtils.isEmpty(title)) {
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
			}
			activity.startActivity(Intent.createChooser(shareIntent, "Share via"));

			if (finish) activity.finish();
		}
	}

	protected void setFragment(EditorTool fragment) {
		this.fragment = fragment;
	}

	@Override
	public File getInputFile() {
		// When no chosen file is set or it no longer exists, falls back to what FileUtils.getDir
		// returns for getDirectoryName.
		if (chosenFile == null || !chosenFile.exists()) {
			setChosenFile(FileUtils.getDir(this, getDirectoryName(), false, false));
		}
		return chosenFile;
	}

	/**
	 * Set chosen file.
	 */
	public void setChosenFile(File file) {
		chosenFile = file;
	}

	@Override
	public File getOutputFile() {
		return imageFile;
	}

	/**
	 * Set output file.
	 */
	@Override
	public void setFile(File file) {
		// Null is ignored and keeps the previous file and key; the path is saved at once so
		// onResume can restore it.
		if (file != null) {
			imageFile = file;
			getPrefs().edit().putString(imageFileKey, imageFile.getAbsolutePath()).commit();
		}
	}

	/**
	 * Only onResume calls this; onPause resets the flag directly.
	 */
	protected void setResumed(boolean resumed) {
		this.resumed = resumed;
	}

}
