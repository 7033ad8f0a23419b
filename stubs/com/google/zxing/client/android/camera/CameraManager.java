/*
 * Stands in for the Barcode Scanner's CameraManager (com.google.zxing.client.android.camera, not
 * served). This machine has no camera: the camera's picture is an image file that the run or
 * test names in the system property "camera.image", and each preview frame asked for is that
 * picture. Without a named, readable picture, opening the camera fails as on a device without one.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	public static final String IMAGE_PROPERTY = "camera.image";
	/** About the time between two preview frames of a camera. */
	private static final long FRAME_INTERVAL_MS = 100L;

	private static CameraManager cameraManager;

	private Bitmap picture;
	private boolean previewing;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * The holder is ignored. ZXing's manager opens the device camera and sets the holder as its
	 * preview display.
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		String path = System.getProperty(IMAGE_PROPERTY);
		Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
		if (frame == null) {
			throw new IOException("No camera picture: set " + IMAGE_PROPERTY + " to an image file");
		}
		picture = frame;
	}

	public void closeDriver() {
		stopPreview();
		picture = null;
	}

	public void startPreview() {
		previewing = picture != null;
	}

	public void stopPreview() {
		previewing = false;
	}

	/** Hands the next preview frame, as a Bitmap, to the handler as message what. */
	public void requestPreviewFrame(Handler handler, int what) {
		if (previewing && handler != null) {
			// Sends a Bitmap after a fixed delay, where ZXing's manager hands over raw YUV preview
			// bytes through a one-shot camera callback.
			handler.sendMessageDelayed(handler.obtainMessage(what, picture), FRAME_INTERVAL_MS);
		}
	}
}
