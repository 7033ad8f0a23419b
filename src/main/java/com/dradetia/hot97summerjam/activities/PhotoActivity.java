/*
 * Lets the user choose or take a photo, shows it, rotates it in quarter turns and posts it with a
 * caption to the Facebook Graph "me/photos" edge. onCreate takes the image source from the intent
 * extras in this order: a content URI, a file path, then a drawable name. With none of these it
 * opens a chooser whose pick reaches onPageSelected, which launches the camera or gallery, and
 * onActivityResult loads the result. photoPath and photoFile are shared by loading, posting and
 * media scanning. photoName survives recreation so the camera's output file can be rebuilt.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.f;
import com.dradetia.facebook.api.FacebookSession;
import com.dradetia.facebook.api.GraphException;
import com.dradetia.facebook.api.GraphRequest;
import com.dradetia.facebook.api.GraphResponseParser;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.config.FeatureFlags;
import com.dradetia.hot97summerjam.fb.FacebookHelper;
import com.dradetia.hot97summerjam.fb.RequestErrorHandler;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PhotoChooserDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.SocialConnectDialogFragment;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import org.json.JSONException;

public class PhotoActivity extends BaseFragmentActivity implements DetailCallbacks {
	private Context context;
	private File photoFile;
	private MediaScannerConnection mediaScanner;
	/**
	 * onActivityResult compares the request code with the literals 0 and 1, which match these two
	 * values.
	 */
	private final int pickRequestCode = 0;
	private final int cameraRequestCode = 1;
	/**
	 * This is the rotation applied to the uploaded image. The on-screen preview is instead turned
	 * 90 degrees per tap.
	 */
	private int rotationDegrees = 0;
	private ProgressDialog progressDialog;
	private EditText captionField;
	private ImageView photoView;
	private String photoPath;
	private String photoName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		setFlurryEventName("Post Photo");
		super.onCreate(savedInstanceState);
		// Restored before anything else, because a camera result may arrive in a rebuilt activity
		// and needs this name to locate its file.
		if (savedInstanceState != null) {
			photoName = savedInstanceState.getString("com.dradetia.photo_name");
		}
		setContentView(R.layout.photo);

		String title = "Photo";
		String message = null;
		Uri photoUri = null;
		String photoCacheKey = null;
		String photoResource = null;

		Bundle extras = this.getIntent().getExtras();
		captionField = (EditText) findViewById(R.id.photos_caption);
		if (extras != null) {
			if (extras.getString("com.dradetia.pagetitle") != null) {
				title = extras.getString("com.dradetia.pagetitle");
			}
			message = extras.getString("com.dradetia.message");
			captionField.setText(message);
			photoUri = (Uri) extras.getParcelable("com.dradetia.photo_uri");
			photoCacheKey = extras.getString("com.dradetia.photo_path");
			photoResource = extras.getString("com.dradetia.photo_resource");
		}

		Resources res = getResources();
		View rootView = findViewById(R.id.photo_layout_root);
		// The skin path pattern is a format string. Filling it with a file name gives the image
		// file that BitmapDrawable decodes.
		rootView.setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_detail.png")));
		setRootView(rootView);
		getSupportActionBar().setBackgroundDrawable(new BitmapDrawable(res, String.format(getSkinPathPattern(), "back_title.png")));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The title is shown unless the HideTitles flag is set. Its colour comes from the
		// "TitleColor" pref, with "FF40FF00" as the default.
		if (!SettingsStore.isGeneralFlagSet(FeatureFlags.HideTitles)) {
            getSupportActionBar().setTitle(title);
            AppUtils.setTitleTextColor(this, ColorUtils.parseHexColor(getPrefs().getString("TitleColor", "FF40FF00")));
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

		Button fbButton = (Button) findViewById(R.id.photos_fb_button);
		fbButton.setOnClickListener(facebookClickListener);

		ImageButton rotateButton = (ImageButton) findViewById(R.id.photos_rotate);
		rotateButton.setOnClickListener(rotateClickListener);

		photoView = (ImageView) findViewById(R.id.photos_image);

		if (photoUri != null) {
			// Reads the MediaStore DATA column to turn the URI into a file path. If the cursor has
			// no row, no image is loaded.
			Cursor cursor = getContentResolver().query(photoUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

			if (cursor.moveToFirst()) {
				photoPath = cursor.getString(0);
				photoFile = new File(photoPath);
				loadPhoto();
			}

			cursor.close();
		} else if (!StringUtils.isNullOrEmpty(photoCacheKey)) {
			photoPath = photoCacheKey;
			photoFile = new File(photoPath);
			loadPhoto();
		} else if (!StringUtils.isNullOrEmpty(photoResource)) {
			showResourceImage(photoResource);
		} else {
			// The chooser reports back through this activity's DetailCallbacks, and its pick
			// arrives in onPageSelected.
			PhotoChooserDialog dialog = PhotoChooserDialog.newInstance();

			dialog.setListener(this);
			dialog.show(getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Close the loading dialog if it is visible
		if (progressDialog != null) {
			// onPageSelected shows this dialog before launching the camera or gallery, so it is
			// closed whatever the result.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		// Gallery
		if (requestCode == 0) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// The picked URI is resolved to a path through the DATA column. A missing row or a
				// null path leaves the view unchanged. Cancelling the gallery closes the activity.
				Uri photoIntentUri = data.getData();

				if (photoIntentUri != null) {
					Cursor cursor = this.getContentResolver().query(photoIntentUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);

					if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
						photoPath = cursor.getString(0);
						photoFile = new File(photoPath);
						loadPhoto();
					}

					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				finish();
			}
		} else if (requestCode == 1) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// The camera result carries no path, so the file is rebuilt from photoName. That
				// name was set in onPageSelected or restored in onCreate. Connecting the scanner
				// leads to onMediaScannerConnected, which scans the new file.
				String photoFileName = photoName;
				photoFile = new File(FileUtils.getDir(context, this.getEventName(), false, false), photoFileName + ".jpg");
				photoPath = photoFile.getPath();

				mediaScanner = new MediaScannerConnection(this, mediaScannerClient);
				mediaScanner.connect();

				loadPhoto();
			} else {
				finish();
			}
		} else {
			// Any other request code also closes the activity.
			finish();
		}
	}

	private void showResourceImage(String key) {
		// The lookup uses the "drawable" resource type. An unknown name gives 0.
		photoView.setImageResource(getResources().getIdentifier(key, "drawable", getPackageName()));
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Private Method
	// //////////////////////////////////////////////////////////////////////////////////
	private void loadPhoto() {
		// The preview decodes at a quarter of each side, for example 3264x2448 becomes 816x612.
		// Nothing is shown if the file is missing.
		if (photoFile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 4;
			Bitmap bm = BitmapFactory.decodeFile(photoPath, options);
			photoView.setImageBitmap(bm);
		}
	}

	/**
	 * Returns true only when a request was sent, and the click listener shows the progress dialog
	 * only in that case. With no path it returns false. With an invalid session it opens the
	 * connect dialog and returns false.
	 */
	public boolean postToFacebook(String message) {
		boolean wasPosting = false;
		if (photoPath == null) {
			return wasPosting;
		}
		FacebookSession session = new FacebookSession(this.getPrefs().getString("FacebookKey", ""));
		GraphRequest request = new GraphRequest(session);
		FacebookHelper.restoreSession(session, this);

		if (session.isSessionValid()) {
			if (!StringUtils.isNullOrEmpty(this.getFlurryApiKey())) {
				// f.a is called with this label only when a Flurry API key is configured.
				f.a("Post Photo");
			}
			Bundle postPhotoParams = new Bundle();
			postPhotoParams.putString("message", message);
			// The bytes come from compressPhoto at the current rotationDegrees. They may be null
			// if decoding failed.
			postPhotoParams.putByteArray("picture", compressPhoto(photoPath));
			request.request("me/photos", postPhotoParams, "POST", new PostCallback(), null);
			
			wasPosting = true;
		} else {
			SocialConnectDialogFragment.newInstance(0).show(getSupportFragmentManager(), "dialog");
		}

		return wasPosting;
	}

	public class PostCallback extends RequestErrorHandler {
		@Override
		public void onComplete(String jsonResponse, Object state) {
			try {
				// Any non-empty "id" in the response leads to the success dialog. A JSONException
				// is only printed.
				final String postId = GraphResponseParser.parseJson(jsonResponse).getString("id");
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (!StringUtils.isNullOrEmpty(PhotoActivity.this.getFlurryApiKey())) {
							f.a("Post Photo Success");
						}

						if (postId != null && postId.length() > 0) {
							// show throws IllegalStateException once the activity's state has been
							// saved. Here it is caught and printed.
							try {
								MessageDialog dialog = MessageDialog.newInstanceFromIds(R.string.social_success_dialog_message, R.string.social_success_dialog_positive);
								
								dialog.show(getSupportFragmentManager(), "dialog");
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (GraphException e) {
				final String message = e.getMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						MessageDialog dialog = null;
						// Errors whose message starts with "(#506)" get the duplicate-post dialog,
						// and all others get the general error dialog. Neither dialog can be
						// cancelled.
						if (message.startsWith("(#506)")) {
							dialog = MessageDialog.newInstanceFromIds(R.string.social_dup_error_dialog_message, R.string.social_dup_error_dialog_positive);
							dialog.setCancelable(false);
							dialog.show(getSupportFragmentManager(), "dialog");
						} else {
							dialog = MessageDialog.newInstanceFromIds(R.string.social_error_dialog_message, R.string.social_error_dialog_positive);
							dialog.setCancelable(false);
							dialog.show(getSupportFragmentManager(), "dialog");
						}
					}
				});
			}
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////
	// On Click Listeners
	// //////////////////////////////////////////////////////////////////////////////////
	View.OnClickListener facebookClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The progress dialog is indeterminate and cancelable, and appears only when a request
			// actually went out.
			if (postToFacebook(captionField.getText().toString())) {
				progressDialog = ProgressDialog.show(PhotoActivity.this, "", "Updating Facebook...", true, true);
			}
		}
	};

	View.OnClickListener rotateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps do nothing unless the view holds a BitmapDrawable.
			if (!(photoView.getDrawable() instanceof BitmapDrawable)) {
				return;
			}
			// Steps run 90, 180, 270, 360, then back to 90. compressPhoto treats 360 the same as
			// no rotation.
			if (rotationDegrees == 360) {
				rotationDegrees = 90;
			} else {
				rotationDegrees += 90;
			}
			Drawable drawable = photoView.getDrawable();
			Bitmap rotatedBitmap = rotateBitmap((((BitmapDrawable) drawable).getBitmap()));
			photoView.setImageBitmap(rotatedBitmap);
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////
	// Helper Functions
	// //////////////////////////////////////////////////////////////////////////////////
	private Bitmap rotateBitmap(Bitmap source) {
		// Always turns the given bitmap 90 degrees clockwise into a new bitmap, with filtering on.
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

	}

	private byte[] compressPhoto(String filePath) {
		// PNG output is chosen when "png" appears anywhere in the path, matched case-sensitively.
		// Otherwise the output is JPEG. Both use quality 100.
		boolean isPNG = filePath.indexOf("png") != -1 ? true : false;
		filePath.substring(0, filePath.lastIndexOf("/"));

		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without loading pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		// Find the correct scale value. It should be the power of 2.
		final int IMAGE_MAX_SIZE = 720;
		// The side farther from 720 drives the scale, which is the largest power of two not above
		// that side / 720 in integer division. For 3264x2448, width is farther (2544 vs 1728),
		// 3264/720 = 4, so the scale is 4. If that quotient is 0, the result is 0, which
		// BitmapFactory treats as 1.
		Boolean finalHeight = Math.abs(o.outHeight - IMAGE_MAX_SIZE) >= Math.abs(o.outWidth - IMAGE_MAX_SIZE);
		int scale = 1;

		// Images under 8192 pixels keep scale 1.
		if ((o.outHeight * o.outWidth * 2) >= 16384) {
			scale = (int) Math.pow(2, Math.floor(Math.log(finalHeight ? (o.outHeight / IMAGE_MAX_SIZE) : (o.outWidth / IMAGE_MAX_SIZE)) / Math.log(2)));
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inJustDecodeBounds = false;

		try {
			byte[] result = null;
			// A 16 KB scratch buffer is used for decoding.
			o2.inTempStorage = new byte[16 * 1024];
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, o2);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix rotate = new Matrix();
			// Rotation is added only when positive. A full 360 leaves the orientation unchanged.
			if (rotationDegrees > 0) {
				rotate.postRotate(rotationDegrees);
			}

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotate, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (isPNG) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			// The rotated bitmap is recycled once its bytes are in the stream.
			bitmap.recycle();
			result = out.toByteArray();
			return result;
		} catch (OutOfMemoryError e) {
			// Running out of memory shows a non-cancelable dialog. Other exceptions are printed.
			// Both cases fall through and return null.
			MessageDialog dialog = MessageDialog.newInstanceFromIds(R.string.social_out_of_memory_dialog_message, R.string.social_out_of_memory_dialog_positive);

			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera file name for onActivityResult after recreation.
		outState.putString("com.dradetia.photo_name", photoName);
	}

	@Override
	protected void onDestroy() {
		// The view tree is recycled while the root view is still set, and only then is the
		// reference cleared and the base class destroyed.
		AppUtils.recycleViewTree(this.getRootView());
		this.setRootView((View) null);
		super.onDestroy();
		SQLiteDatabase.releaseMemory();
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Event Handlers
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onPageSelected(int position) {
		Intent imageIntent;
		// onActivityResult dismisses this dialog when the chosen app returns.
		progressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
		// The current time in milliseconds makes each capture a new "<millis>.jpg" name.
		photoName = String.valueOf(new Date().getTime());
        String photoFileName = photoName;
        photoFile = new File(FileUtils.getDir(context, this.getEventName(), false), photoFileName + ".jpg");
		
        // Position 0 starts the camera with EXTRA_OUTPUT pointing at photoFile. Any other position
        // opens the gallery, and if no app can handle it the error is only printed.
        if (position == 0) {
            imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            
            startActivityForResult(imageIntent, cameraRequestCode);
        } else {
        	try {
        		imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            	
        		startActivityForResult(imageIntent, pickRequestCode);
        	} catch (ActivityNotFoundException e) {
        		e.printStackTrace();
        	}
        }
	}

	/**
	 * The DetailCallbacks members from here on that have empty bodies are not used by this screen.
	 */
	@Override
	public void onDialogPositiveSelected(View dialogView) {

	}

	@Override
	public void onDialogNegativeSelected(View dialogView) {

	}

	@Override
	public void onEventSaved(long entityId, long userId, long fanCount, String status, String title, String errorMessage, boolean cached) {
		
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // The action bar's home button closes the screen. Other items return false, so they stay
        // unhandled.
        case android.R.id.home:
            finish();
            return true;
        default:
            return false;
        }
    }
	
	@Override
	public void onRatingChanged(long eventId, long entityId, boolean started) {
		
	}

	public String getEventName() {
		// The "EventName" pref, defaulting to "photos", is passed to FileUtils.getDir to pick
		// where photo files go.
		return this.getPrefs().getString("EventName", "photos");
	}

	@Override
	public void onRefreshStart() {

	}

	@Override
	public void onRefreshEnd() {

	}

	/**
	 * Reads photoFile only when the connection arrives, so it scans whatever file is current then.
	 * It disconnects after the scan completes.
	 */
	private MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
		public void onMediaScannerConnected() {
			mediaScanner.scanFile(photoFile.getPath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			mediaScanner.disconnect();
		}
	};
}
