package com.dradetia.hot97summerjam.photoflair.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class FrameImageTask extends AsyncTask<File, Object, Boolean> {

	private Context context;
	private ProgressDialog progressDialog;
	private File outputFile;
	private ProcessListener listener;

	@Override
	protected Boolean doInBackground(File... files) {
		return applyFrames(files);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	public FrameImageTask(Context context, File outputFile) {
		setContext(context);
		setOutputFile(outputFile);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (getDialog() != null && getDialog().isShowing()) {
			getDialog().dismiss();
		}
		setDialog(createProgressDialog(getContext()));
	}

	/**
	 * Executes applying frames on the target bitmaps. If there was problem
	 * creating a bitmap from the file, the task is cancelled.
	 * 
	 * @return True if successful, false otherwise
	 */
	protected Boolean applyFrames(File... files) {
		if (getOutputFile() != null && files != null) {
			// Each input file is overwritten in place by its framed version; a decode or write
			// failure cancels the whole task and stops at that file.
			for (int i = 0; !isCancelled() && i < files.length; i++) {
				Bitmap bitmap = decodeBitmap(files[i]);
				if (bitmap == null) {
					cancel(true);
					return false;
				}

				// Checked again after decoding, which can take long, so a cancel requested
				// meanwhile skips the write.
				if (isCancelled()) {
					bitmap.recycle();
					return false;
				}

				boolean success = writeBitmap(bitmap, files[i]);
				bitmap.recycle();
				if (!success) {
					cancel(true);
					return false;
				} else {
					if (!isCancelled() && getListener() != null) {
						getListener().onFileSaved(files[i]);
					}
				}
			}
		} else {
			cancel(true);
			return false;
		}
		// Also false when cancelled from outside, so onPostExecute is not reached in that case.
		return !isCancelled();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (getDialog() != null) {
			getDialog().dismiss();
			setDialog((ProgressDialog) null);
		}
		if (getListener() != null) {
			getListener().onTaskCancelled();
		}
	}

	/**
	 * Calls onProcessed on the listener. Overriding classes need to call this
	 * method in onPostExecute.
	 */
	protected void deliverResult(Boolean result) {
		// Subclasses that override onPostExecute must call this, or the dialog stays up and the
		// listener never hears the result.
		super.onPostExecute(result);
		if (getDialog() != null) {
			getDialog().dismiss();
			setDialog((ProgressDialog) null);
		}
		if (getListener() != null) {
			getListener().onProcessed(result);
		}

	}

	/**
	 * Writes the bitmap to a file.
	 * 
	 * @return True if successful. False otherwise
	 */
	protected boolean writeBitmap(Bitmap bitmap, File file) {
		if (bitmap != null && file != null) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				// Written as JPEG at quality 100 whatever the file's original format.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				MediaScannerConnection.scanFile(getContext().getApplicationContext(),
						new String[] { file.getAbsolutePath() }, null, null);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Attempts to load the file into a bitmap and draws the image of the
	 * output file over it. If at any stage of the loading process, there is an
	 * out of memory error, try to load the bitmap with a larger inSampleSize.
	 * If inSampleSize exceeds 32, this function assumes that there is no
	 * remedy and subsequently fails.
	 * 
	 * @return Bitmap if successful, null if not.
	 */
	protected Bitmap decodeBitmap(File file) {
		return decodeBitmapSampled(file, 1);
	}

	/**
	 * Helper method for 'decodeBitmap'. A new recursion with a larger
	 * inSampleSize is triggered whenever there is an error caught.
	 * 
	 * @param file
	 *            File to decode
	 * @param sampleSize
	 *            BitmapFactory.Options.inSampleSize
	 * @return Bitmap if successful, or null if not.
	 */
	protected Bitmap decodeBitmapSampled(File file, int sampleSize) {
		// Every failure doubles the sample size and tries again: 1, 2, 4, 8, 16, 32; a failure at
		// 32 gives null.
		Bitmap src = null, mutable = null, stamp = null;

		try {
			if (sampleSize > 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} else {
				src = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

			if (src == null) {
				int newSampleSize = sampleSize * 2;
				// at this point, if it still fails, it is quite safe
				// to assume that it is not memory related
				if (newSampleSize > 32) {
					return null;
				} else {
					return decodeBitmapSampled(file, newSampleSize);
				}
			}

			// A new ARGB_8888 bitmap is made because the decoded source may be immutable and
			// cannot be drawn on.
			mutable = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

			if (mutable == null) {
				// not enough memory to make a mutable bitmap. try again
				// with a larger inSampleSize
				src.recycle();
				int newSampleSize = sampleSize * 2;
				if (newSampleSize > 32) {
					return null;
				} else {
					return decodeBitmapSampled(file, newSampleSize);
				}
			}

			Canvas canvas = new Canvas(mutable);
			canvas.drawBitmap(src, 0, 0, new Paint());
			src.recycle();
			src = null;

			if (sampleSize > 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				// The frame image is decoded with the same sample size, then stretched over the
				// whole canvas, so its original proportions are not kept.
				stamp = BitmapFactory.decodeFile(getOutputFile().getAbsolutePath(), options);
			} else {
				stamp = BitmapFactory.decodeFile(getOutputFile().getAbsolutePath());
			}

			if (stamp != null) {
				canvas.drawBitmap(stamp, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint());
				stamp.recycle();
				stamp = null;
			} else {
				// not enough memory to decode an image.
				// try again with a larger inSampleSize
				mutable.recycle();
				int newSampleSize = sampleSize * 2;
				if (newSampleSize > 32) {
					return null;
				} else {
					// mutable is nulled before recursing so the catch block cannot recycle it a
					// second time.
					mutable = null;
					return decodeBitmapSampled(file, newSampleSize);
				}
			}

			return mutable;
		} catch (OutOfMemoryError e) {
			// recycle all bitmaps and retry with a larger inSampleSize
			if (src != null) src.recycle();
			if (stamp != null) stamp.recycle();
			if (mutable != null) mutable.recycle();

			int newSampleSize = sampleSize * 2;
			if (newSampleSize > 32) {
				return null;
			} else {
				return decodeBitmapSampled(file, newSampleSize);
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	protected ProgressDialog createProgressDialog(Context context) {
		return ProgressDialog.show(context, "", "Applying frame...", true, false);
	}

	public ProgressDialog getDialog() {
		return progressDialog;
	}

	public void setDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void setListener(ProcessListener listener) {
		this.listener = listener;
	}

	public ProcessListener getListener() {
		return listener;
	}

	public interface ProcessListener {

		public void onProcessed(Boolean success);

		public void onFileSaved(File file);

		public void onTaskCancelled();

	}

}
