/*
 * Squares image files in place on a background thread. Each file is decoded, center-cropped to its
 * shorter side and written back as a JPEG. The files given to execute are processed in order, and
 * the first failed decode or save, or a cancellation, ends the run with false. A modal progress
 * dialog covers the work, and the result or the cancellation reaches the CropCallback on the UI
 * thread.
 */
package com.dradetia.hot97summerjam.photoflair.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Handles cropping an input file, and overwrites the file when it is done. 
 *
 */
public class CropTask extends AsyncTask<File, Integer, Boolean> {

	public interface CropCallback {
		void onCropResult(Boolean result);
		void onCropCancelled();
	}
	
	private Context context;
	private ProgressDialog progressDialog;
	private CropCallback callback;
	
	@Override
	protected Boolean doInBackground(File... files) {
		return cropFiles(files);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}
	
	public CropTask(Context context) {
		setContext(context);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(getProgressDialog() != null && getProgressDialog().isShowing()) {
			getProgressDialog().dismiss();
		}
		setProgressDialog(createProgressDialog(getContext()));
	}
	
	protected Boolean cropFiles(File... files) {
		boolean success = true;
		// An empty file list skips the loop and reports success.
		for(int i = 0; i < files.length && !isCancelled(); ++i) {
			Bitmap result = cropFile(files[i]);
			if(result == null) {
				success = false;
				break;
			} else if(isCancelled()) {
				if(result != null) {
					result.recycle();
				}
				success = false;
				break;
			}
			
			// The bitmap is recycled whether or not the save worked, and a failed save stops the
			// remaining files.
			success = saveBitmap(result, files[i]);
			result.recycle();
			if(!success) {
				break;
			}
		}
		return success;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(getProgressDialog() != null) {
			getProgressDialog().dismiss();
			setProgressDialog(null);
		}
		if(callback != null) {
			callback.onCropCancelled();
		}
	}

	protected void deliverResult(Boolean success) {
		super.onPostExecute(success);
		if(getProgressDialog() != null) {
			getProgressDialog().dismiss();
			setProgressDialog(null);
		}
		if(callback != null) {
			callback.onCropResult(success);
		}
	}
	
	protected Bitmap cropFile(File file) {
		return cropFileSampled(file, 1);
	}
	// Center-crops to a square; on failure retries with a doubled sample size up to 32.
	private Bitmap cropFileSampled(File file, int scalingFactor) {
		Bitmap cropped = null, unscaledBitmap = null;
		
		try {
			// An inSampleSize of 2, 4 or 8 decodes at 1/2, 1/4 or 1/8 of each dimension, which is
			// how each retry cuts memory. Factor 1 decodes at full size.
			if(scalingFactor > 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scalingFactor;
				unscaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} else {
				unscaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
			
			// A null decode is handled the same way as running out of memory.
			if(unscaledBitmap == null) {
				if(scalingFactor < 32) {
					return cropFileSampled(file, scalingFactor * 2);
				} else {
					return null;
				}
			}
			
			
			// The side is the shorter dimension, so a 4000 by 3000 photo gives a 3000 by 3000
			// bitmap.
			cropped = Bitmap.createBitmap((unscaledBitmap.getWidth() < unscaledBitmap.getHeight()) ? unscaledBitmap.getWidth() : unscaledBitmap.getHeight(), 
					(unscaledBitmap.getWidth() < unscaledBitmap.getHeight()) ? unscaledBitmap.getWidth() : unscaledBitmap.getHeight(), 
					Bitmap.Config.ARGB_8888);
			
			if(cropped != null) {
				Canvas mCanvas = new Canvas(cropped);
				// Negative offsets shift the image so its middle lands in the square. For 4000 by
				// 3000 the x offset is -(4000-3000)/2 = -500 and y is 0, which drops 500 pixels
				// from each side.
				mCanvas.drawBitmap(unscaledBitmap, 
						0 - (unscaledBitmap.getWidth() - cropped.getWidth()) / 2, 
						0 - (unscaledBitmap.getHeight() - cropped.getHeight()) / 2, 
						new Paint());
				unscaledBitmap.recycle();
				unscaledBitmap = null;
			} else {
				unscaledBitmap.recycle();
				unscaledBitmap = null;
				if(scalingFactor < 32) {
					return cropFileSampled(file, scalingFactor * 2);
				} else {
					return null;
				}
			}
		} catch(OutOfMemoryError e) {
			if(unscaledBitmap != null) {
				unscaledBitmap.recycle();
				unscaledBitmap = null;
			}
			if(cropped != null) {
				cropped.recycle();
				cropped = null;
			}
			if(scalingFactor < 32) {
				return cropFileSampled(file, scalingFactor * 2);
			} else {
				return null;
			}
		}
		
		return cropped;
	}
	
	protected boolean saveBitmap(Bitmap bitmap, File file) {
		boolean success = false;
		try {
			FileOutputStream stream = new FileOutputStream(file);
			// Writes the bitmap over the given file as a quality-90 JPEG, then asks for a media
			// scan. Any exception yields false, which stops cropFiles.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.flush();
			stream.close();
			
			MediaScannerConnection.scanFile(
					getContext().getApplicationContext(),
					new String[] { file.getAbsolutePath() },
					null, null);
			
			success = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}

	protected Context getContext() {
		return context;
	}
	protected void setContext(Context context) {
		this.context = context;
	}
	
	protected ProgressDialog createProgressDialog(Context context) {
		return ProgressDialog.show(context, "", "Cropping Image...", true, false);
	}
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	public void setCallback(CropCallback callback) {
		this.callback = callback;
	}
}
