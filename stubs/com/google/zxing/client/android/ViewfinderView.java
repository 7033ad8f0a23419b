/*
 * Stands in for the Barcode Scanner's ViewfinderView (com.google.zxing.client.android, not
 * served): the overlay on the camera preview, a dimmed frame around the scanning area, or the
 * decoded frame once a code is read.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The scanning square here is 5/8 of the shorter side, centred: a 480x800 view gives side
		// 300 and (90, 250)-(390, 550). ZXing's view asks CameraManager for its framing rectangle
		// instead.
		int side = Math.min(width, height) * 5 / 8;
		Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(resultBitmap != null ? 0xB0000000 : 0x60000000);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		if (resultBitmap != null) {
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4.0f);
			paint.setColor(0xFFFF0000);
			canvas.drawLine(frame.left, frame.centerY(), frame.right, frame.centerY(), paint);
			paint.setColor(0xFFFFFFFF);
			canvas.drawRect(frame, paint);
		}
	}

	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/** Shows the frame a code was read from, with the result points drawn on it. */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
