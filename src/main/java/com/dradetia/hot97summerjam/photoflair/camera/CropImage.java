/*
 * Reads the source file from the Intent data and the optional "output" and "skinPath" extras in
 * onCreate, and shows a reduced preview with the kept square marked. Save copies the source to the
 * output when they differ and runs CropTask on the output file; the task reports back through
 * CropCallback, and each callback sets the result and finishes the activity.
 */
package com.dradetia.hot97summerjam.photoflair.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.photoflair.tasks.CropTask;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;

import java.io.File;
import java.io.IOException;

/**
 * Crops the image in the Intent's data to the centred square (aspectX:aspectY of 1:1) and writes it
 * to the "output" Uri. The photo is shown with that square marked; Save crops and returns RESULT_OK
 * with the output as data, Cancel or Back returns RESULT_CANCELED without data.
 */
public class CropImage extends Activity implements CropTask.CropCallback {
	/**
	 * Path of the Intent's data Uri; the Uri must be a file Uri for this path to name a real file.
	 */
	private File source;
	private File output;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		Intent intent = getIntent();
		source = new File(intent.getData().getPath());
		Uri outputUri = intent.getParcelableExtra("output");
		// Without an "output" extra the crop is made in place on the source file.
		output = outputUri != null ? new File(outputUri.getPath()) : source;

		String skinPath = intent.getStringExtra("skinPath");
		if (skinPath != null) {
			// skinPath is a format pattern whose placeholder takes the file name, giving the
			// skin's background image.
			findViewById(R.id.crop_layout_root).setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(skinPath, "back_detail.png")));
		}

		ImageView image = (ImageView) findViewById(R.id.crop_image);
		// The preview is sampled to about 600 by 600 to save memory; the crop itself is made on
		// the full file by CropTask. A file that cannot be decoded leaves the image view empty.
		Bitmap bitmap = ImageLoader.decodeSampledFile(source, 600, 600);
		if (bitmap != null) {
			image.setImageBitmap(markSquare(bitmap));
		}

		((Button) findViewById(R.id.crop_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.crop_discard)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** A copy of the preview with the part outside the centred square dimmed. */
	private Bitmap markSquare(Bitmap bitmap) {
		// A mutable ARGB_8888 copy is needed because a Canvas can only draw on a mutable bitmap.
		Bitmap marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(marked);
		int side = Math.min(marked.getWidth(), marked.getHeight());
		// The square is centred along the longer side. For a 600 by 400 preview, side is 400 and
		// the square runs from (100, 0) to (500, 400).
		Rect square = new Rect((marked.getWidth() - side) / 2, (marked.getHeight() - side) / 2, 0, 0);
		square.right = square.left + side;
		square.bottom = square.top + side;
		Paint dim = new Paint();
		dim.setColor(Color.argb(128, 0, 0, 0));
		// The four bands cover the outside of the square without overlapping, so every dimmed
		// pixel gets the same half-opaque black. In the 600 by 400 example the top and bottom
		// bands are empty and the left and right ones are 100 wide.
		canvas.drawRect(0, 0, marked.getWidth(), square.top, dim);
		canvas.drawRect(0, square.bottom, marked.getWidth(), marked.getHeight(), dim);
		canvas.drawRect(0, square.top, square.left, square.bottom, dim);
		canvas.drawRect(square.right, square.top, marked.getWidth(), square.bottom, dim);
		Paint edge = new Paint();
		edge.setStyle(Paint.Style.STROKE);
		edge.setColor(Color.WHITE);
		edge.setStrokeWidth(2);
		// The white stroke outlines the square on top of the dimming.
		canvas.drawRect(square, edge);
		return marked;
	}

	private void save() {
		// Copying first keeps the source untouched, since CropTask works on the output file.
		if (!output.equals(source)) {
			try {
				FileUtils.copyRecursively(source, output);
			} catch (IOException e) {
				// A failed copy ends the activity as cancelled without starting the task.
				onCropResult(false);
				return;
			}
		}
		CropTask task = new CropTask(this);
		task.setCallback(this);
		task.execute(output);
	}

	@Override
	public void onCropResult(Boolean success) {
		if (success) {
			// The result data is a file Uri of the output, which equals the source when no output
			// was given.
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onCropCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
