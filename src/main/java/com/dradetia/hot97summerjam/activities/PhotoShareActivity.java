/*
 * Shares one photo through the system share chooser with an optional message, then finishes.
 * onCreate reads the intent extras and takes the first source present: a content URI, a file path,
 * or a drawable name (which is only displayed). With no source it shows a chooser dialog, and the
 * selection arrives in onPageSelected, which starts the camera or gallery. onActivityResult
 * resolves the chosen file and calls sharePhoto. For camera shots it rebuilds the file from the
 * saved photoName instead of reading the result intent, and it asks the media scanner to index the
 * new file.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.fragments.dialogs.PhotoChooserDialog;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.File;
import java.util.Date;

public class PhotoShareActivity extends BaseFragmentActivity
		implements DetailCallbacks {

	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture; any
	 * other code just finishes.
	 */
	private final int REQUEST_PICK = 0;
	private final int REQUEST_CAMERA = 1;

	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * Each branch sets photoPath and photoFile together just before calling sharePhoto, which
	 * reads only photoFile.
	 */
	private String photoPath;
	private String photoName;
	private File photoFile;
	private String shareMessage;

	private ImageView photoImage;

	private MediaScannerConnection mediaScanner;
	/**
	 * On connect it scans the current photoFile and disconnects once the scan completes, so
	 * photoFile must be assigned before connect() is called.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

		@Override
		public void onMediaScannerConnected() {
			mediaScanner.scanFile(photoFile.getPath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mediaScanner.disconnect();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept for FileUtils.getDir and the scanner connection, which run from callbacks.
		context = this;

		setFlurryEventName("Post Photo");

		super.onCreate(savedInstanceState);

		// Restores the timestamp name so a camera result delivered after the activity was
		// recreated still points at the file the camera wrote.
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("com.dradetia.photo_name");
		}

		setContentView(R.layout.photo_share);

		Bundle args = getIntent().getExtras();
		Uri photoUri = null;
		String photoUrl = null;
		String photoResource = null;
		if (args != null) {
			photoUri = args.getParcelable("com.dradetia.photo_uri");
			photoUrl = args.getString("com.dradetia.photo_path");
			photoResource = args.getString("com.dradetia.photo_resource");
			shareMessage = args.getString("com.dradetia.message");
		}

		Resources skinResources = getResources();

		View rootView = findViewById(R.id.photo_layout_root);
		// The skin path pattern is formatted with the file name to give the bitmap's path.
		rootView.setBackgroundDrawable(new BitmapDrawable(skinResources, String
				.format(getSkinPathPattern(), "back_detail.png")));
		setRootView(rootView);
		photoImage = (ImageView) findViewById(R.id.photos_image);

		// Looks up the URI's DATA column to get a file path; if no row comes back, nothing is
		// shared and the activity stays open.
		if (photoUri != null) {
			String[] fileColumn = { MediaStore.Images.Media.DATA };
			Cursor imageCursor = getContentResolver().query(photoUri,
					fileColumn, null, null, null);

			if (imageCursor.moveToFirst()) {
				photoPath = imageCursor.getString(0);
				photoFile = new File(photoPath);

				sharePhoto();
			}

			imageCursor.close();
		} else if (!StringUtils.isEmpty(photoUrl)) {
			photoPath = photoUrl;
			photoFile = new File(photoPath);

			sharePhoto();
		} else if (!StringUtils.isEmpty(photoResource)) {
			loadResourceImage(photoResource);
		} else {
			// This activity is the dialog's listener, so the user's choice comes back through
			// onPageSelected.
			PhotoChooserDialog chooser = PhotoChooserDialog.newInstance();
			chooser.setListener(this);
			chooser.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dismisses the loading dialog from onPageSelected whichever result arrives.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (requestCode == REQUEST_PICK) {
			if (resultCode == RESULT_OK) {
				Uri photoUri = data.getData();
				if (photoUri != null) {
					String[] fileColumn = { MediaStore.Images.Media.DATA };

					Cursor imageCursor = getContentResolver().query(photoUri,
							fileColumn, null, null, null);

					// Move to first row
					if (imageCursor != null && imageCursor.moveToFirst() && imageCursor.getString(0) != null) {
						photoPath = imageCursor.getString(0);
						photoFile = new File(photoPath);

						sharePhoto();
					}

					if (imageCursor != null) {
						imageCursor.close();
					}
				}
			} else {
				finish();
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				// Uses the same directory and "%s.jpg" pattern as onPageSelected, so a name of
				// 1234 gives the file 1234.jpg that the camera was told to write.
				String photoName = this.photoName;
				String photoFileName = String.format("%s.jpg", photoName);
				photoFile = new File(FileUtils.getDir(context, getEventName(),
						false, false), photoFileName);
				photoPath = photoFile.getPath();

				// Scanning is asynchronous and runs alongside the share chooser.
				mediaScanner = new MediaScannerConnection(context,
						scannerClient);
				mediaScanner.connect();

				sharePhoto();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	private void loadResourceImage(String photoResource) {
		// Resolves the drawable ID by name within this package.
		int resourceId = getResources().getIdentifier(photoResource, "drawable",
				getPackageName());
		photoImage.setImageResource(resourceId);
	}

	private void sharePhoto() {
		// If the file does not exist, nothing is shared and the activity stays open. Otherwise it
		// shares a file URI, adds a non-empty message as text, subject and title, and finishes
		// after starting the chooser.
		if (photoFile.exists()) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile));
			if (!StringUtils.isEmpty(shareMessage)) {
				share.putExtra(Intent.EXTRA_TEXT, shareMessage);
				share.putExtra(Intent.EXTRA_SUBJECT, shareMessage);
				share.putExtra(Intent.EXTRA_TITLE, shareMessage);
			}
			startActivity(Intent.createChooser(share, "Share via"));
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the timestamp name that the camera branch of onActivityResult needs.
		outState.putString("com.dradetia.photo_name", photoName);
	}

	@Override
	protected void onDestroy() {
		// Recycles the views while the root reference is still set, then clears it before the base
		// teardown.
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();

		SQLiteDatabase.releaseMemory();
	}

	@Override
	public void onPageSelected(int position) {
		// An indeterminate, cancelable dialog that stays up until onActivityResult dismisses it.
		progressDialog = ProgressDialog.show(this, "", "Loading...", true,
				true);

		// The current time in milliseconds names the file, e.g. 1234 becomes 1234.jpg in the
		// event's directory.
		photoName = String.valueOf(new Date().getTime());
		String photoFileName = String.format("%s.jpg", photoName);
		photoFile = new File(FileUtils.getDir(context, getEventName(), false,
				false), photoFileName);

		if (position == 0) {
			// Camera
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(camera, REQUEST_CAMERA);
		} else {
			// Gallery
			try {
				Intent gallery = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.INTERNAL_CONTENT_URI);
				if (Build.VERSION.SDK_INT >= 11) {
					gallery.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					gallery.setType("image/*");
				}
				startActivityForResult(gallery, REQUEST_PICK);
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Callbacks required by DetailCallbacks; this screen does nothing with them.
	 */
	@Override
	public void onDialogPositiveSelected(View v) {
	}

	@Override
	public void onDialogNegativeSelected(View v) {
	}

	@Override
	public void onLoadingChanged(boolean loading) {
	}

	@Override
	public void onRatingChanged(long itemId, long rating, boolean voted) {
	}

	@Override
	public void onEventSaved(long itemId, long imageId, long timestamp,
			String title, String subtitle, String link, boolean save) {
	}

	@Override
	public void onRefreshStart() {
	}

	@Override
	public void onRefreshEnd() {
	}

	/**
	 * The event name from preferences, defaulting to "photos"; it names the directory where new
	 * photos are stored.
	 */
	public String getEventName() {
		return getPrefs().getString("EventName", "photos");
	}

}
