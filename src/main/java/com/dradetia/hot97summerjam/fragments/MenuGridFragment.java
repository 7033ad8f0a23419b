/*
 * Builds a menu of image buttons from content-provider rows. Once the activity exists, it sizes
 * the wrapper to the width of the skin's menu_frame.png and starts a cursor loader, whose result
 * populateGrid lays out into TableRows. Each item's image is measured from its skin file, and
 * items are packed left to right until one is taller than the current row or wider than what is
 * left of frameWidth. frameWidth is set before initLoader is called, and the packing relies on it.
 * Taps go to the host activity through the ReviewCallback captured in onAttach.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.MenuCursorAdapter;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.activities.list.ReviewCallback;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.views.GenericImageViewButton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MenuGridFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Host activity cast in onAttach; both click paths report through it.
	 */
	private ReviewCallback listener;
	private MenuCursorAdapter cursorAdapter;
	/**
	 * Density-scaled pixel width of menu_frame.png. It stays 0 if that file is missing, so every
	 * item then overflows and gets a row of its own.
	 */
	private int frameWidth;

	public MenuGridFragment() {
		super.setLayoutId(R.layout.menu_grid_fragment);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
			// Fails fast with a ClassCastException when the host does not implement
			// ReviewCallback.
			listener = (ReviewCallback) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				getLayoutId(), container, false);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final RelativeLayout mainBackgroundLayout = (RelativeLayout) getView()
				.findViewById(R.id.main_menu_wrapper);
		// The skin path pattern is a format string, and the file name fills its placeholder.
		String bgPath = String.format(
				((BaseFragmentActivity) getActivity()).getSkinPathPattern(),
				"menu_frame.png");

		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(new FileInputStream(bgPath), null, opts);

			// Height stays WRAP_CONTENT so the wrapper grows with the table rows added later.
			frameWidth = AppUtils.scaleForDensity(opts.outWidth, getActivity());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					frameWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW,
					R.id.main_countdown_timer_layout);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainBackgroundLayout.setLayoutParams(layoutParams);

			Drawable mainBg = new BitmapDrawable(getResources(), bgPath);
			mainBackgroundLayout.setBackgroundDrawable(mainBg);
		}
		catch (FileNotFoundException e) {
			// A missing frame only logs; the wrapper keeps its inflated layout params and no
			// background.
			e.printStackTrace();
		}

		View mainMenuTable = getView().findViewById(R.id.menu_table_layout);
		mainMenuTable.setVisibility(View.VISIBLE);

		// Loader id 0; the cursor comes back through onLoadFinished, which calls populateGrid.
		getLoaderManager().initLoader(0, null, this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Does nothing while no adapter is held; otherwise it reads the clicked row's Type, Name
		// and Custom columns and forwards them with the position and id.
		if (cursorAdapter != null) {
			Cursor c = cursorAdapter.getCursor();
			c.moveToPosition(position);

			int reviewType = c.getInt(c.getColumnIndex("Type"));
			String title = c.getString(c.getColumnIndex("Name"));
			String creator = c.getString(c.getColumnIndex("Custom"));
			listener.onReviewSaved(reviewType, position, id, title, creator);
		}
	}

	/**
	 * The URI format gets the package name and the stored Selected_InstanceID (-1 when unset);
	 * projection and sort order come from resources, with no selection.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Resources r = getActivity().getResources();
		return new CursorLoader(getActivity(),
				Uri.parse(String.format(r.getString(R.string.menuitems_uri),
						getActivity().getPackageName(),
						getSettings().getLong("Selected_InstanceID", -1))),
				r.getStringArray(R.array.menuitems_projection), null, null,
				r.getString(R.string.menuitems_sort));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		populateGrid(loader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		if (cursorAdapter != null) {
			cursorAdapter.swapCursor(null);
		}
	}

	public void populateGrid(Loader<Cursor> loader, Cursor rawCursor) {
		// moveToFirst both rejects an empty cursor and positions it on the first row for the
		// do-while.
		if (rawCursor != null && rawCursor.moveToFirst()) {
			int rowHeight = 0;
			int weightRow = 0;
			int weightColumn = 0;
			int rowWidth = 0;
			int position = 0;

			TableLayout mainMenuTable = (TableLayout) getView()
					.findViewById(R.id.menu_table_layout);
			TableRow menuRow = null;

			try {
				WindowManager windowManager = (WindowManager) getActivity()
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);

				do {
					String path = rawCursor.getString(rawCursor
							.getColumnIndex("Image"));
					String fullPath = String.format(
							((BaseFragmentActivity) getActivity())
									.getSkinPathPattern(), path);
					int width;
					int height;

					try {
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;

						BitmapFactory.decodeStream(new FileInputStream(
								fullPath), null, opts);

						width = AppUtils.scaleForDensity(opts.outWidth,
								getActivity());
						height = AppUtils.scaleForDensity(opts.outHeight,
								getActivity());
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
						// In a do-while, continue jumps to the moveToNext condition, so an item
						// whose image is missing is skipped and row state is left untouched.
						continue;
					}

					// Start a new row when the item is taller than the current
					// row or no longer fits in the frame width.
					if (height > rowHeight
							|| rowWidth + width > frameWidth) {
						// Example with frameWidth 300 and three 100x80 items followed by a 150x80
						// item. The first item starts a row (80 > 0). The next two fit, bringing
						// rowWidth to 300. The fourth makes 300+150 exceed 300, so the first row
						// closes with weight sum 3.
						if (menuRow != null) {
							menuRow.setWeightSum(position);
						}
						position = 0;
						menuRow = new TableRow(getActivity());
						menuRow.setLayoutParams(new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT, height, 1));
						mainMenuTable.addView(menuRow);
						rowHeight = height;
						weightRow++;
						rowWidth = 0;
					}

					BitmapDrawable bottomBg = new BitmapDrawable(
							getActivity().getResources(), String.format(
									((BaseFragmentActivity) getActivity())
											.getSkinPathPattern(), path));
					// Scales the drawable to the screen density, matching the measured sizes.
					bottomBg.setTargetDensity(metrics);
					GenericImageViewButton bottomButton = new GenericImageViewButton(
							getActivity(), GenericImageViewButton.ButtonMode.Tap, bottomBg);
					bottomButton.setLayoutParams(new TableRow.LayoutParams(
							width, height, 1));
					bottomButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					final int reviewType = rawCursor
							.getInt(rawCursor.getColumnIndex("Type"));
					// _id is read as an int and widened to long.
					final long id = rawCursor.getInt(rawCursor
							.getColumnIndex("_id"));
					final String title = rawCursor
							.getString(rawCursor.getColumnIndex("Name"));
					final String creator = rawCursor
							.getString(rawCursor.getColumnIndex("Custom"));
					// Captures weightColumn, a running index across all rows, not the per-row
					// position. The click reports this value as the position.
					final int count = weightColumn;
					bottomButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							MenuGridFragment.this.listener.onReviewSaved(
									reviewType, count, id, title, creator);
						}
					});
					menuRow.addView(bottomButton);

					position++;
					weightColumn++;
					rowWidth += width;
				} while (rawCursor.moveToNext());
			}
			catch (Exception e) {
				// Any failure while building logs, shows the crash toast and finishes the host
				// activity.
				e.printStackTrace();
				Toast.makeText(getActivity(), R.string.crash_toast_text,
						Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
			finally {
				// Runs after success or failure: it closes the last row with its button count as
				// weight sum, and gives the table a weight sum equal to its row count, each row
				// weighing 1.
				if (menuRow != null) {
					menuRow.setWeightSum(position);
				}
				mainMenuTable.setWeightSum(weightRow);
			}
		}
		else {
			// A null or empty cursor is treated like a build failure: toast, then finish the
			// activity.
			new Exception(
					"Menu items cursor came back null or empty.  Better check the database and the query.")
					.printStackTrace();
			Toast.makeText(getActivity(), R.string.crash_toast_text,
					Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}
}
