/*
 * Stands in for the Barcode Scanner's CaptureActivityHandler (com.google.zxing.client.android,
 * not served): runs the scan screen's decoding. Preview frames from the CameraManager go to a
 * decode thread, which reads them with ZXing core; a decoded code goes back to the screen's
 * handleDecode, and a frame without one asks for the next frame. Message 10, sent by the screen
 * with an Intent, returns that Intent as the screen's result and closes it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public final class CaptureActivityHandler extends Handler {

	static final int DECODE = 1;
	static final int DECODE_SUCCEEDED = 2;
	static final int DECODE_FAILED = 3;
	static final int QUIT = 4;
	static final int RETURN_SCAN_RESULT = 10;

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	private boolean running;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		decodeThread = new DecodeThread(decodeFormats, characterSet);
		decodeThread.start();
		running = true;
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
		activity.drawViewfinder();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case DECODE_SUCCEEDED:
			// Once a code is read, nothing asks for another frame. This stub has no
			// restart-preview message, unlike ZXing's handler, which goes back to decoding when it
			// gets one.
			running = false;
			activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable("barcode_bitmap"));
			break;
		case DECODE_FAILED:
			if (running) {
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			}
			break;
		case RETURN_SCAN_RESULT:
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;
		}
	}

	public void quitSynchronously() {
		running = false;
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	/** The thread that reads the frames, with its own looper. */
	private final class DecodeThread extends Thread {
		private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			if (characterSet != null) {
				hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
		}

		Handler getHandler() {
			try {
				handlerReady.await();
			} catch (InterruptedException e) {
				// continue
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			final MultiFormatReader reader = new MultiFormatReader();
			reader.setHints(hints);
			handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.what == QUIT) {
						Looper.myLooper().quit();
					} else if (message.what == DECODE) {
						decode(reader, (Bitmap) message.obj);
					}
				}
			};
			handlerReady.countDown();
			Looper.loop();
		}

		/**
		 * Decodes the whole frame from its RGB pixels, while ZXing's DecodeHandler reads only the
		 * framing rectangle of the camera's YUV preview bytes.
		 */
		private void decode(MultiFormatReader reader, Bitmap frame) {
			int width = frame.getWidth();
			int height = frame.getHeight();
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			Result result = null;
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
			} catch (NotFoundException e) {
				// no code in this frame
			} finally {
				reader.reset();
			}
			if (result != null) {
				Message message = Message.obtain(CaptureActivityHandler.this, DECODE_SUCCEEDED, result);
				// Sends a full colour copy of the frame, where ZXing's handler sends a greyscale
				// bitmap cropped to the scanning area.
				message.getData().putParcelable("barcode_bitmap", frame.copy(Bitmap.Config.ARGB_8888, true));
				message.sendToTarget();
			} else {
				Message.obtain(CaptureActivityHandler.this, DECODE_FAILED).sendToTarget();
			}
		}
	}
}
