/*
 * Shows cursor rows in a ViewPager, four cells per page. Each cell shows either a thumbnail of the
 * row's file or a no-frames text when the file column is empty. Each page is a LinearLayout with
 * one equal-weight cell per column, and positions past the cursor's end become empty FrameLayouts
 * so the last page keeps its layout. Tapping a filled cell sends its file name and isFrame flag to
 * every registered listener.
 */
package com.dradetia.hot97summerjam.photoflair.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.SliderFilterDrawable;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.photoflair.views.PEImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FramePagerAdapter extends PagerAdapter {

	private Context context;
	private Cursor cursor;
	private LayoutParams cellParams;
	private LayoutParams fillParams;
	private List<ItemSelectedListener> listeners;
	private String frameName;

	public FramePagerAdapter(Context context, Cursor cursor, String frameName) {
		this.context = context;
		this.cursor = cursor;
		this.frameName = frameName;

		cellParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cellParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		// Weight 1 against a weightSum equal to the column count gives each cell an equal share of
		// the page.
		fillParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0F);
		listeners = new ArrayList<ItemSelectedListener>();
	}

	@Override
	public int getCount() {
		if (cursor == null || cursor.getCount() == 0) return 0;
		// Rounds up. With 4 columns, 9 rows give (8/4)+1 = 3 pages and 8 rows give (7/4)+1 = 2.
		return ((cursor.getCount() - 1) / getColumnCount()) + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object arg1) {
		// instantiateItem returns the page layout itself as its key.
		return view == ((LinearLayout) arg1);
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int pos) {

		final LinearLayout frame = new LinearLayout(context);
		frame.setLayoutParams(cellParams);
		frame.setWeightSum(getColumnCount());

		// Page pos covers cursor rows pos*4 through pos*4+3; moveToPosition returns false past the
		// last row.
		int start = pos * getColumnCount();
		for (int i = 0; i < getColumnCount(); ++i) {

			View item;
			final String fileName;
			final boolean isFrame;
			if (cursor.moveToPosition(start + i)) {
				fileName = cursor.getString(cursor.getColumnIndex("file"));
				// The flag is stored as text; parseBoolean gives true only for "true" in any case,
				// and false otherwise, including null.
				isFrame = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isFrame")));
				if (TextUtils.isEmpty(fileName)) { // Display No Frame text
					item = (TextView) LayoutInflater.from(context).inflate(R.layout.adapter_no_frames_textview, null);
				} else {
					PEImageView view = (PEImageView) LayoutInflater.from(context).inflate(
							R.layout.adapter_overlay_imageview, null);
					item = view;
					// The thumbnail is decoded at about 150dp square.
					final int size = AppUtils.dpToPx(150, context);
					view.setImageBitmap(ImageLoader.decodeSampledFile(new File(fileName), size, size));
				}
				item.setBackgroundDrawable(new SliderFilterDrawable(context, this.frameName));
				// The view id is the cursor row index.
				item.setId(start + i);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// For the no-frames cell, fileName is empty and listeners receive it as it
						// is.
						notifyListeners(fileName, isFrame);
					}
				});
			} else {
				item = new FrameLayout(context);
			}
			item.setLayoutParams(fillParams);
			frame.addView(item);
		}
		frame.invalidate();
		pager.addView(frame);

		return frame;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((LinearLayout) object);
	}

	protected int getColumnCount() {
		return 4;
	}

	public void addListener(ItemSelectedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners are called in the order they were added, and there is no way to remove them.
	 */
	protected void notifyListeners(String fileName, boolean isFrame) {
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).onItemSelected(fileName, isFrame);
		}
	}

	public interface ItemSelectedListener {

		public void onItemSelected(String fileName, boolean isFrame);
	}

}
