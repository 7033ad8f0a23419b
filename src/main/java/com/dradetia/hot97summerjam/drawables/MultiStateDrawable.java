/*
 * Builds a state list from up to five image files, each path made by formatting formatBase with a
 * file name, and only the enabled image is required. The four-argument constructor supplies just
 * the enabled and pressed images. Entries are added from the most specific override down to the
 * plain enabled look, because a StateListDrawable shows the first entry whose states match.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dradetia.hot97summerjam.util.StringUtils;

public class MultiStateDrawable extends StateListDrawable {
	public MultiStateDrawable(Context context, String formatBase, String enabled, String pressed) {
		this(context, formatBase, enabled, pressed, null, null, null);
	}

	public MultiStateDrawable(Context context, String formatBase, String enabled, String pressed, String selected,
			String focused, String disabled) {
		// An empty formatBase or enabled name is also reported as a NullPointerException, because
		// every path is built from formatBase and the enabled image is always added.
		if (context == null || StringUtils.isEmpty(formatBase) || StringUtils.isEmpty(enabled)) {
			throw new NullPointerException();
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Because this entry is added first, a disabled view shows this image even while it is
		// also pressed, focused or selected.
		if (!StringUtils.isEmpty(disabled)) {
			BitmapDrawable disabledDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase,
					disabled));
			disabledDrawable.setTargetDensity(metrics);
			addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
		}

		if (!StringUtils.isEmpty(pressed)) {
			BitmapDrawable pressedDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase,
					pressed));
			pressedDrawable.setTargetDensity(metrics);
			addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		}

		if (!StringUtils.isEmpty(focused)) {
			BitmapDrawable focusedDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase,
					focused));
			focusedDrawable.setTargetDensity(metrics);
			addState(new int[] { android.R.attr.state_focused }, focusedDrawable);
		}

		if (!StringUtils.isEmpty(selected)) {
			BitmapDrawable selectedDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase,
					selected));
			selectedDrawable.setTargetDensity(metrics);
			addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		}

		BitmapDrawable enabledDrawable = new BitmapDrawable(context.getResources(), String.format(formatBase, enabled));
		enabledDrawable.setTargetDensity(metrics);
		// This entry needs the view to be enabled and neither focused, pressed nor selected, so
		// the enabled image shows only when no earlier entry applies.
		addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_focused, -android.R.attr.state_pressed,
				-android.R.attr.state_selected }, enabledDrawable);
	};
}
