/*
 * Shows a paged carousel of featured items loaded through a CursorLoader, framed by a skin image
 * and auto-advancing every five seconds. setUp must run first: it builds the skin path, inflates
 * the layout, wires the pager, indicator and arrow buttons, and starts the loader. The cursor
 * reaches setCursor through onLoadFinished and deliverCursor, which hands it to the adapter and
 * creates the Handler that drives autoScrollRunnable. currentPage and pageCount are shared by that
 * runnable, the arrow buttons and onPageSelected, and the attach and detach hooks stop and restart
 * the timer.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.ChildPagerAdapter;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FeaturedContentView extends RelativeLayout implements android.support.v4.view.ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks {
	private ChildPagerAdapter adapter;
	/**
	 * loaderId tells this view's loader apart in the callbacks, pageCount is the cursor's row
	 * count, and currentPage is the index that auto-scrolling and the arrow buttons step from.
	 */
	private int loaderId, currentPage, pageCount;
	private SettingsStore settings;
	private LoaderManager loaderManager;
	private String skinPathFormat;
	private android.support.v4.view.ViewPager pager;
	private Handler handler;
	/**
	 * Removing itself before reposting keeps at most one run pending on this Handler, and it
	 * reschedules itself every 5000 ms until it is removed.
	 */
	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (handler != null && pager != null) {
				handler.removeCallbacks(autoScrollRunnable);
				// With no rows the modulo would divide by zero, so page 0 is requested instead.
				// With pageCount 3 and currentPage 2, page 2 is requested and currentPage becomes
				// 3, which the check below resets to 0. onPageSelected can also overwrite
				// currentPage when the pager reports the change.
				if (pageCount >= 1)
					pager.setCurrentItem(currentPage++ % pageCount, true);
				else
					pager.setCurrentItem(0, true);
				if (currentPage == pageCount)
					currentPage = 0;
				handler.postDelayed(autoScrollRunnable, 5000);
			}
		}
	};
	private Context context;
	public FeaturedContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public FeaturedContentView(Context context) {
		super(context);
		this.context = context;
	}
	public void setUp(SettingsStore settingsStore, String frameName, String skinName, FragmentManager fmanager, LoaderManager lManager, int loaderId) {
		// Format string made of the skins directory, the skin name and %1$s, which is later filled
		// with an image file name.
		skinPathFormat = new StringBuilder(FileUtils.getDir(context, "skins", false, true).getPath())
				.append("/").append(skinName).append("/%1$s").toString();

		settings = settingsStore;
		loaderManager = lManager;
		this.loaderId = loaderId;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.featured_content_view, this);
		adapter = new ChildPagerAdapter(fmanager, null);
		pager = (android.support.v4.view.ViewPager) findViewById(R.id.featured_content_viewpager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);
		CirclePageIndicator indic = (CirclePageIndicator)findViewById(R.id.featured_content_indicator);
		indic.setViewPager(pager);
		// CirclePageIndicator makes itself the pager's listener in setViewPager and forwards
		// events to its own listener, so this registration keeps onPageSelected firing.
		indic.setOnPageChangeListener(this);
		indic.setVisibility(VISIBLE);
		String framePath = String.format(getSkinPath(), "featured_frame.png");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the image bounds are read, not the pixels, so the pager can be sized to the
			// frame after density scaling. If the file is missing, the trace is printed and the
			// pager keeps the layout's own size and background.
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeStream(new FileInputStream(framePath), null, options);
			LayoutParams params = new LayoutParams(AppUtils.scaleForDensity(options.outWidth, context), AppUtils.scaleForDensity(options.outHeight, context));
			params.addRule(CENTER_HORIZONTAL);
			pager.setLayoutParams(params);
			pager.setBackgroundDrawable(new BitmapDrawable(getResources(), framePath));
		} catch (FileNotFoundException e ) {
			e.printStackTrace();
		}
		((Button) findViewById(R.id.featured_content_left)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (--currentPage >= 0)
					pager.setCurrentItem(currentPage-- % pageCount, true);
				else
					pager.setCurrentItem(pageCount, true);
				// Uses the Handler created in setCursor, which exists only once a cursor has been
				// delivered.
				if (handler != null) {
					handler.removeCallbacks(autoScrollRunnable);
					handler.postDelayed(autoScrollRunnable, 5000);
				}
			}
		});
		((Button) findViewById(R.id.featured_content_right)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (++currentPage <= pageCount)
					pager.setCurrentItem(currentPage++ % pageCount, true);
				else
					pager.setCurrentItem(0, true);
				if (handler != null) {
					handler.removeCallbacks(autoScrollRunnable);
					handler.postDelayed(autoScrollRunnable, 5000);
				}
			}
		});
		loaderManager.initLoader(this.loaderId, null, this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0) {
		currentPage = arg0;
	}
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		// Only this view's id gets a loader. The URI is the featured_uri format filled with the
		// package name and the stored Selected_InstanceID, which falls back to -1 when it is
		// unset.
		if (loaderID == loaderId)
			return new android.support.v4.content.CursorLoader(context,
					Uri.parse(String.format(getResources().getString(R.string.featured_uri),
							context.getPackageName(), settings.getLong("Selected_InstanceID", -1L))),
					getResources().getStringArray(R.array.featured_projection), null, null,
					getResources().getString(R.string.featured_sort));
		else
			return null;
	}
	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		deliverCursor((android.support.v4.content.Loader) loader, (Cursor) data);
	}
	/**
	 * Public so that a caller can push a cursor in directly, and cursors for other loader ids are
	 * ignored.
	 */
	public void deliverCursor(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == loaderId)
			setCursor(data);
	}
	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the timer on re-attach, but only once a cursor has created the Handler.
		if (handler != null) {
			handler.removeCallbacks(autoScrollRunnable);
			handler.postDelayed(autoScrollRunnable, 5000);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		// Stops auto-scrolling while the view is off screen.
		if (handler != null)
			handler.removeCallbacks(autoScrollRunnable);
		super.onDetachedFromWindow();
	}

	private String getSkinPath() {
		return skinPathFormat;
	}
	public void setCursor(Cursor cursor) {
		// A null cursor leaves the current pages as they are. Each delivery resets to page 0 and
		// creates the Handler, and after that the arrow buttons and the attach hook can reschedule
		// scrolling.
		if (adapter != null && cursor != null) {
			pageCount = cursor.getCount();
			currentPage = 0;
			adapter.swapCursor(cursor, currentPage);
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(currentPage);
			handler = new Handler();
			handler.removeCallbacks(autoScrollRunnable);
			handler.postDelayed(autoScrollRunnable, 5000);

			// Hide if more than 10 records in total
			if (cursor.getCount() > 10)
				findViewById(R.id.featured_content_indicator).setVisibility(View.GONE);
			else
				findViewById(R.id.featured_content_indicator).setVisibility(View.VISIBLE);
		}
	}
}
