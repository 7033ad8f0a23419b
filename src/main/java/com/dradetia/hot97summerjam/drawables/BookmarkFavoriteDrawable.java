/*
 * Builds a two-state drawable for a list button that shows the "off" image while the view is not
 * selected and the "on" image while it is selected. Each image is read from the file path made by
 * formatting formatBase with its file name and scaled to the display density. When that file does
 * not exist, a bundled resource is used instead. isBookmark chooses between the bookmark and the
 * favorite pair of file names and resources.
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

public class BookmarkFavoriteDrawable extends StateListDrawable {
	public BookmarkFavoriteDrawable(Context context, String formatBase, boolean isBookmark) {
		int stateOff = 0;
		int stateOn = 0;
		String fileOff = null;
		String fileOn = null;

		if (isBookmark) {
			stateOff = R.drawable.bookmark_add;
			stateOn = R.drawable.bookmark_remove;
			fileOff = "button_list_bookmark_off.png";
			fileOn = "button_list_bookmark_on.png";
		} else {
			stateOff = R.drawable.favorite_add;
			stateOn = R.drawable.favorite_remove;
			fileOff = "button_list_favorite_off.png";
			fileOn = "button_list_favorite_on.png";
		}

		// Display metrics are read once and applied to each bitmap loaded from a file, so it is
		// scaled for the current screen rather than drawn at the bitmap's default density.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		Drawable addStateDrawable = null;
		// For example, a formatBase of "/skin/%s" gives the path
		// "/skin/button_list_bookmark_off.png".
		File addStateFile = new File(String.format(formatBase, fileOff));
		if (addStateFile.exists()) {
			addStateDrawable = new BitmapDrawable(context.getResources(), addStateFile.getPath());
			((BitmapDrawable) addStateDrawable).setTargetDensity(metrics);
		} else {
			addStateDrawable = context.getResources().getDrawable(stateOff);
		}
		addState(new int[] { -android.R.attr.state_selected }, addStateDrawable);

		Drawable removeStateDrawable = null;
		File removeStateFile = new File(String.format(formatBase, fileOn));
		if (removeStateFile.exists()) {
			removeStateDrawable = new BitmapDrawable(context.getResources(), removeStateFile.getPath());
			((BitmapDrawable) removeStateDrawable).setTargetDensity(metrics);
		} else {
			removeStateDrawable = context.getResources().getDrawable(stateOn);
		}
		addState(new int[] { android.R.attr.state_selected }, removeStateDrawable);
	};
}
