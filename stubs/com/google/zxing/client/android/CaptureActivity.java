/*
 * Stands in for the Barcode Scanner's CaptureActivity (com.google.zxing.client.android, not
 * served): the scan screen the app's ScanCodeActivity extends. Only the members the app overrides
 * and the scanner's handler calls; the subclass does the screen's work.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * In this stub both getters always return null, while Barcode Scanner's CaptureActivity
	 * returns its viewfinder overlay and its decoding handler.
	 */
	public ViewfinderView getViewfinderView() {
		return null;
	}

	public Handler getHandler() {
		return null;
	}

	/** Called by CaptureActivityHandler with a decoded code and the frame it was read from. */
	public void handleDecode(Result rawResult, Bitmap barcode) {
	}

	public void drawViewfinder() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
