/*
 * Flattens overlay views onto the main image on a background thread and, when a file is set, saves
 * the result as a JPEG. The view field holds the main image, and the overlays passed to execute
 * are drawn onto it in order. Each overlay is placed at its on-screen position and size multiplied
 * by the view's scale ratio, so it lands in image pixels. A modal progress dialog is shown from
 * onPreExecute until the result or the cancellation reaches the OverlayCallback, which gets null
 * when rendering or saving fails.
 */
package com.dradetia.hot97summerjam.photoflair.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dradetia.hot97summerjam.photoflair.views.PEImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ApplyOverlayTask extends AsyncTask<PEImageView, Integer, Bitmap>{

	public interface OverlayCallback {
		void onOverlayResult(Bitmap result);
		void onOverlayCancelled();
	}

	/**
	 * Main image view. Its bitmap is the base for the first render, and its scale ratio maps
	 * screen coordinates to image pixels; composeViews returns null while it is unset.
	 */
	private PEImageView view;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Optional destination; when it is null, the composite is returned without being saved.
	 */
	private File file;
	private OverlayCallback callback;
	/**
	 * Cached from the view's scale ratio on first use, with index 0 for x and index 1 for y.
	 */
	private float[] scale;
	
	@Override
	protected Bitmap doInBackground(PEImageView... overlays) {
		return composeViews(overlays);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		deliverResult(result);
	}
	
	public ApplyOverlayTask(Context context) {
		this(context, null, null);
	}
	public ApplyOverlayTask(Context context, PEImageView view, File outputFile) {
		setContext(context);
		setView(view);
		setFile(outputFile);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Dismisses any dialog left from an earlier run before showing a new one that is
		// indeterminate and cannot be cancelled.
		if(getProgressDialog() != null && getProgressDialog().isShowing()) {
			getProgressDialog().dismiss();
		}
		setProgressDialog(createProgressDialog(getContext()));
	}
	
	protected Bitmap composeViews(PEImageView... overlays) {
		Bitmap result = null;
		if(getView() != null) {
			// Each overlay is drawn onto the composite of the ones before it, which is then freed.
			for(int i = 0; i < overlays.length && !isCancelled(); ++i) {
				// Only the newest composite survives each step, because the one it was drawn from
				// is recycled right after.
				Bitmap previous = result;
				result = renderView(overlays[i], previous);
				if(previous != null) {
					previous.recycle();
				}
				if(result == null) {
					return null;
				} else if(isCancelled()) {
					result.recycle();
					return null;
				}
			}
			// A failed save recycles the bitmap, so the callback sees null rather than an unsaved
			// image.
			if(!isCancelled() && getFile() != null && !saveBitmap(result)) {
				result.recycle();
				result = null;
			}
		}
		
		return result;
	}
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(getProgressDialog() != null) {
			getProgressDialog().dismiss();
			setProgressDialog(null);
		}
		if(callback != null) {
			callback.onOverlayCancelled();
		}
	}

	protected void deliverResult(Bitmap result) {
		// Reached through onPostExecute on the UI thread, so the dialog dismissal and the callback
		// both happen there.
		super.onPostExecute(result);
		if(getProgressDialog() != null) {
			getProgressDialog().dismiss();
			setProgressDialog(null);
		}
		if(callback != null) {
			callback.onOverlayResult(result);
		}
	}
	
	/**
	 * Example: a scale of {2.0, 2.0} and a view at left 10, top 20 give {20, 40}. A null scale
	 * gives null.
	 */
	protected int[] getScaledPosition(PEImageView view) {
		int[] result = null;
		float[] scale = getScale();
		if(scale != null) {
			int x = view.getLeft();
			int y = view.getTop();
			
			result = new int[] { 
					Math.round(x * scale[0]),
					Math.round(y * scale[1])
				};
		}
		return result;
	}
	
	/**
	 * Uses the same rounding as the position, so a 100 by 50 view at scale {2.0, 2.0} becomes
	 * {200, 100}.
	 */
	protected int[] getScaledSize(PEImageView view) {
		int[] result = null;
		float[] scale = getScale();
		if(scale != null) {
			int width = view.getWidth();
			int height = view.getHeight();
			result = new int[] { 
					Math.round(width * scale[0]),
					Math.round(height * scale[1])
				};
		}
		return result;
	}
	
	protected Bitmap renderView(PEImageView view, Bitmap base) {
		return renderViewOnBitmap(view, base, 1);
	}
	
	private Bitmap renderViewOnBitmap(PEImageView view, Bitmap base, int scalingFactor) {
		Bitmap composite = null;
		try {
			final int[] pos = getScaledPosition(view);
			final int[] dim = getScaledSize(view);
			
			// The composite takes the image bitmap's size, not the screen size, which is why
			// positions and sizes are scaled. It starts from the given base, else the main image.
			Bitmap bitmap = base != null ? base : getView().getImageBitmap();
			composite = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(composite);
			mCanvas.drawBitmap(bitmap, 0, 0, new Paint());
			
			final PEImageView overlay = view;
			// Views must be drawn on the main thread, so the drawing-cache capture is posted there
			// as a FutureTask, and this background thread blocks on get() until it is done. The
			// cache bitmap is copied before the cache is disabled.
			FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
				@Override
				public Bitmap call() {
					overlay.setDrawingCacheEnabled(true);
					overlay.buildDrawingCache();
					Bitmap copy = Bitmap.createBitmap(overlay.getDrawingCache(true));
					overlay.setDrawingCacheEnabled(false);
					return copy;
				}
			});
			new Handler(Looper.getMainLooper()).post(capture);
			bitmap = capture.get();
			
			// With the example numbers above, the overlay is stretched into the rectangle from
			// (20, 40) to (220, 140) of the composite.
			Rect r = new Rect();
			r.left = pos[0];
			r.top = pos[1];
			r.right = r.left + dim[0];
			r.bottom = r.top + dim[1];

			mCanvas.drawBitmap(bitmap, null, r, new Paint());
		} catch(OutOfMemoryError error) {
			if(composite != null) {
				composite.recycle();
				composite = null;
			}
		} catch(InterruptedException | ExecutionException e) {
			if(composite != null) {
				composite.recycle();
				composite = null;
			}
		}
		return composite;
	}
	
	protected boolean saveBitmap(Bitmap bitmap) {
		boolean success = false;
		if(getFile() != null) {
			try {
				FileOutputStream stream = new FileOutputStream(getFile());
				// Writes the bitmap over the target file as a quality-100 JPEG, then asks the
				// media scanner to index it. Any exception yields false.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
				stream.close();
				
				MediaScannerConnection.scanFile(
						getContext().getApplicationContext(),
						new String[] { getFile().getAbsolutePath() },
						null, null);
				
				success = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	protected Context getContext() {
		return context;
	}
	protected void setContext(Context context) {
		this.context = context;
	}
	
	public PEImageView getView() {
		return view;
	}
	public void setView(PEImageView view) {
		this.view = view;
	}

	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Read once from the view and cached, so a later change of view or ratio is not picked up. It
	 * stays null while no view is set.
	 */
	public float[] getScale() {
		if(scale == null && getView() != null) {
			scale = getView().getScaleRatio();
		}
		return scale;
	}
	
	protected ProgressDialog createProgressDialog(Context context) {
		return ProgressDialog.show(context, "", "Applying overlay...", true, false);
	}
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	public void setCallback(OverlayCallback callback) {
		this.callback = callback;
	}
}
