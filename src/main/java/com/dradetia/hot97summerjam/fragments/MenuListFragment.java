/*
 * Shows the menu items as a scrolling list. onCreateView nests the base list fragment's view
 * inside the skin frame wrapper. onActivityCreated sizes that frame to menu_frame.png, styles the
 * ListView, installs an adapter with no cursor and starts the loader. When the cursor arrives,
 * bindCursor swaps it in and reveals the list; a reset clears it again. Row taps report the tapped
 * row to the host activity through ReviewCallback.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.MenuCursorAdapter;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.activities.list.ReviewCallback;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MenuListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks {

	private ReviewCallback listener;
	/**
	 * Created in onActivityCreated before the loader starts. Clicks and loader resets use it
	 * without a null check.
	 */
	private MenuCursorAdapter cursorAdapter;

	public MenuListFragment() {
		setLayoutId(R.layout.menu_list_fragment);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		try {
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
		// The base class's view is placed inside the wrapper so the list sits within the skin
		// frame.
		View listLayout = super.onCreateView(inflater, container, savedInstanceState);

		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				getLayoutId(), container, false);

		final RelativeLayout mainBackgroundLayout = (RelativeLayout) layout
				.findViewById(R.id.main_menu_wrapper);
		mainBackgroundLayout.addView(listLayout);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Resources r = getResources();
		final RelativeLayout mainBackgroundLayout = (RelativeLayout) getView()
				.findViewById(R.id.main_menu_wrapper);
		String bgPath = String.format(
				((BaseFragmentActivity) getActivity()).getSkinPathPattern(),
				"menu_frame.png");

		try {
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(new FileInputStream(bgPath), null, opts);

			// Both width and height are fixed to the frame image, so the list scrolls inside a
			// frame of fixed size.
			int width = AppUtils.scaleForDensity(opts.outWidth, getActivity());
			int height = AppUtils.scaleForDensity(opts.outHeight, getActivity());
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
					height);
			layoutParams.addRule(RelativeLayout.BELOW,
					R.id.main_countdown_timer_layout);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mainBackgroundLayout.setLayoutParams(layoutParams);

			Drawable mainBg = new BitmapDrawable(getResources(), bgPath);
			mainBackgroundLayout.setBackgroundDrawable(mainBg);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		ListView list = getListView();

		// A transparent selector and cache hint keep the frame background visible while selecting
		// and scrolling.
		list.setSelector(android.R.color.transparent);
		list.setCacheColorHint(r.getColor(android.R.color.transparent));
		list.setClickable(true);
		list.setFocusable(true);
		list.setItemsCanFocus(true);
		list.setFastScrollEnabled(true);

		// An empty string means no message is shown when there are no rows.
		setEmptyText("");

		cursorAdapter = createAdapter();
		setListAdapter(cursorAdapter);
		// Hides the list until bindCursor delivers data.
		setListShown(false);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = cursorAdapter.getCursor();
		// The list position maps directly to the cursor row; the id comes from the adapter.
		c.moveToPosition(position);

		int reviewType = c.getInt(c.getColumnIndex("Type"));
		String title = c.getString(c.getColumnIndex("Name"));
		String creator = c.getString(c.getColumnIndex("Custom"));
		listener.onReviewSaved(reviewType, position, id, title, creator);
	}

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
	public void onLoadFinished(Loader loader, Object cursor) {
		bindCursor((Loader<Cursor>) loader, (Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		cursorAdapter.swapCursor(null);
	}

	public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
		cursorAdapter.swapCursor(cursor);
		// Shows the list with animation only when the fragment is resumed; otherwise, such as
		// during first creation, it appears at once.
		if (isResumed()) {
			setListShown(true);
		}
		else {
			setListShownNoAnimation(true);
		}
	}

	protected MenuCursorAdapter createAdapter() {
		// Starts with a null cursor and flags 0. Text and cell colors are parsed from hex strings
		// in settings, with these defaults when unset. The skin path pattern lets the adapter
		// resolve image files.
		return new MenuCursorAdapter(getActivity(), null, 0,
				ColorUtils.parseHexColor(getSettings().getString(
						"MenuTextColor", "FF40FF00")),
				ColorUtils.parseHexColor(getSettings().getString(
						"MenuCellColor", "00000000")),
				((BaseFragmentActivity) getActivity()).getSkinPathPattern());
	}
}
