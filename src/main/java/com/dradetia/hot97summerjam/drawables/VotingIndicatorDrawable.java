/*
 * Builds a voting indicator that shows the "on" image while pressed or selected and the "off"
 * image otherwise. Each image is read from the file path made by formatting formatBase with its
 * name and scaled to the display density. When that file does not exist, a bundled resource is
 * used instead.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dradetia.hot97summerjam.R;

import java.io.File;

public class VotingIndicatorDrawable extends StateListDrawable {
	public VotingIndicatorDrawable(Context context, String formatBase) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		Drawable pressedDrawable = null;
		File pressFile = new File(String.format(formatBase, "ind_voting_on.png"));
		if (pressFile.exists()) {
			pressedDrawable = new BitmapDrawable(context.getResources(), pressFile.getPath());
			((BitmapDrawable) pressedDrawable).setTargetDensity(metrics);
		} else {
			pressedDrawable = context.getResources().getDrawable(R.drawable.voting_selected);
		}
		addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);

		Drawable selectedDrawable = null;
		// This uses the same file and fallback as the pressed state, loaded into a separate
		// drawable instance. The spec excludes pressed, so the entry above decides that case.
		File selectFile = new File(String.format(formatBase, "ind_voting_on.png"));
		if (selectFile.exists()) {
			selectedDrawable = new BitmapDrawable(context.getResources(), selectFile.getPath());
			((BitmapDrawable) selectedDrawable).setTargetDensity(metrics);
		} else {
			selectedDrawable = context.getResources().getDrawable(R.drawable.voting_selected);
		}
		addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected }, selectedDrawable);

		// This entry covers a view that is neither pressed nor selected; its enabled state is not
		// checked.
		Drawable disabledDrawable = null;
		File disableFile = new File(String.format(formatBase, "ind_voting_off.png"));
		if (disableFile.exists()) {
			disabledDrawable = new BitmapDrawable(context.getResources(), disableFile.getPath());
			((BitmapDrawable) disabledDrawable).setTargetDensity(metrics);
		} else {
			disabledDrawable = context.getResources().getDrawable(R.drawable.voting);
		}
		addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, disabledDrawable);
	};
}
