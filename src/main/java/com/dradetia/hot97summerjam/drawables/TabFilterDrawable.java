/*
 * Builds a tab filter background from three image files whose paths are made by formatting
 * formatBase: a pressed image, a selected image and a normal image, each scaled to the display
 * density.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class TabFilterDrawable extends StateListDrawable {
	public TabFilterDrawable(Context context, String formatBase) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		BitmapDrawable pressedButton = new BitmapDrawable(context.getResources(), String.format(formatBase,
				"button_tab_filter_pressed.png"));
		pressedButton.setTargetDensity(metrics);
		addState(new int[] { android.R.attr.state_pressed }, pressedButton);

		BitmapDrawable selectedButton = new BitmapDrawable(context.getResources(), String.format(formatBase,
				"button_tab_filter_selected.png"));
		selectedButton.setTargetDensity(metrics);
		// Pressed takes priority: this entry requires the view not to be pressed, so a tab that is
		// both pressed and selected shows the pressed image.
		addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected }, selectedButton);

		BitmapDrawable normalButton = new BitmapDrawable(context.getResources(), String.format(formatBase,
				"button_tab_filter.png"));
		normalButton.setTargetDensity(metrics);
		// This entry needs the view to be neither pressed nor selected, so together the three
		// entries cover every combination of those two states.
		addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, normalButton);
	};
}
