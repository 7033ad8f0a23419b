/*
 * Builds a pressed/normal background from two image files when both can be decoded, and from two
 * solid colors otherwise.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ImageOrColorDrawable extends StateListDrawable {
	public ImageOrColorDrawable(Context context, String formatBase, String normal, String pressed, int normalColor,
			int pressedColor) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Images are used only when both names are non-empty and both files decode to a bitmap. If
		// either check fails, nothing has been added yet and control falls through to the color
		// states, so an image is never mixed with a color.
		if (!TextUtils.isEmpty(normal) && !TextUtils.isEmpty(pressed)) {
			BitmapDrawable normalDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase, normal));
			if (normalDrawable.getBitmap() != null) {
				BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase,
						pressed));
				if (pressedDrawable.getBitmap() != null) {
					normalDrawable.setTargetDensity(metrics);
					addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
					pressedDrawable.setTargetDensity(metrics);
					addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
					// Returning here skips the color fallback below.
					return;
				}
			}
		}

		// The pressed and not-pressed specs exclude each other, so the order they are added in
		// does not change which one matches.
		addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
		addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(normalColor));
	}
}
