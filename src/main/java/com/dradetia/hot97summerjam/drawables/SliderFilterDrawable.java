/*
 * Builds a slider filter button from two nine-patch files: the "off" image when pressed or when
 * neither pressed nor selected, and the "on" image when selected. Each file path is made by
 * formatting formatBase with its name, and the file is decoded along with its padding. A
 * NinePatchDrawable is added only if the bitmap carries a nine-patch chunk; otherwise that state
 * is left out. Resources come from the EventApplication instance, not from the passed context.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.dradetia.hot97summerjam.EventApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SliderFilterDrawable extends StateListDrawable {
	public SliderFilterDrawable(Context context, String formatBase) {
		try {
			final Resources resources = EventApplication.getInstance().getResources();

			InputStream aInputStream = new FileInputStream(
					String.format(formatBase, "button_slider_filter_off.9.png"));
			Rect padding = new Rect();
			// decodeStream fills padding from the nine-patch data, and that padding is handed to
			// the drawable so the button's content keeps the same inset.
			Bitmap bmpOriginal = BitmapFactory.decodeStream(aInputStream, padding, null);
			byte[] chunk = bmpOriginal != null ? bmpOriginal.getNinePatchChunk() : null;
			// A bitmap that failed to decode, or one without a chunk, is skipped without raising
			// an error.
			if (NinePatch.isNinePatchChunk(chunk))
				addState(new int[] { android.R.attr.state_pressed }, new NinePatchDrawable(resources, bmpOriginal, chunk,
						padding, null));
			aInputStream.close();

			aInputStream = new FileInputStream(String.format(formatBase, "button_slider_filter_on.9.png"));
			padding = new Rect();
			bmpOriginal = BitmapFactory.decodeStream(aInputStream, padding, null);
			chunk = bmpOriginal != null ? bmpOriginal.getNinePatchChunk() : null;
			if (NinePatch.isNinePatchChunk(chunk))
				addState(new int[] { android.R.attr.state_selected }, new NinePatchDrawable(resources, bmpOriginal,
						chunk, padding, null));
			aInputStream.close();

			// The "off" file is decoded again here, so the resting state gets its own drawable
			// instance.
			aInputStream = new FileInputStream(String.format(formatBase, "button_slider_filter_off.9.png"));
			padding = new Rect();
			bmpOriginal = BitmapFactory.decodeStream(aInputStream, padding, null);
			chunk = bmpOriginal != null ? bmpOriginal.getNinePatchChunk() : null;
			if (NinePatch.isNinePatchChunk(chunk))
				addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected },
						new NinePatchDrawable(resources, bmpOriginal, chunk, padding, null));
			aInputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	};
}
