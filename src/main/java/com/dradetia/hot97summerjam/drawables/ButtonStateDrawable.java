/*
 * Builds a button background from two image files, whose paths are made by formatting formatBase
 * with "button_pressed.png" and "button.png". The first is shown while the view is pressed and the
 * second while it is not, both scaled to the display density. Neither file is checked for
 * existence, and no fallback resource is used.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ButtonStateDrawable extends StateListDrawable {
	public ButtonStateDrawable(Context context, String formatBase) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		BitmapDrawable pressedButton = new BitmapDrawable(context.getResources(), String.format(formatBase,
				"button_pressed.png"));
		pressedButton.setTargetDensity(metrics);
		addState(new int[] { android.R.attr.state_pressed }, pressedButton);

		BitmapDrawable normalButton = new BitmapDrawable(context.getResources(), String.format(formatBase, "button.png"));
		normalButton.setTargetDensity(metrics);
		addState(new int[] { -android.R.attr.state_pressed }, normalButton);
	};
}
