/*
 * Shows the child entries of one menu item, loaded through a CursorLoader. Its URI is built from
 * the package name, the selected id read from settings, and the id given to setInstanceId.
 * onActivityCreated styles the list from colours in settings, builds the adapter and starts loader
 * 0. Each later onResume restarts that loader, so the list refreshes after the user returns. A
 * click reads the Type, Name and Custom columns of the clicked row and passes them, with position
 * and id, to the host activity, which must implement ReviewCallback.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.ReviewCallback;
import com.dradetia.hot97summerjam.adapters.BundleCellAdapter;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;

public class ChildAppListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	// whether the next onResume is the first one
	private boolean firstResume = true;
	
	/**
	 * Read from the "Selected_InstanceID" setting, -1 when absent, and used as the first id in the
	 * loader URI.
	 */
	protected long selectedId;
	/**
	 * Must be set before onActivityCreated starts the loader; if never set it stays 0 and is
	 * formatted into the URI as 0.
	 */
	private long instanceId;
	
	protected BundleCellAdapter adapter;
	
	private ReviewCallback listener;
	
	public void setInstanceId(long instanceId)
	{
		this.instanceId = instanceId;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			// Casting at attach time makes a host of the wrong type fail immediately rather than
			// on the first click.
			listener = (ReviewCallback) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
		}
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// The base class builds the list view, which is then inserted at child index 1 of the
		// inflated layout, below the filter bar and filling the remaining space.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.data_list_fragment, container, false);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		lp.addRule(RelativeLayout.BELOW, R.id.list_filters);
		
		// Index 1 needs the inflated layout to already hold at least one child; otherwise addView
		// throws IndexOutOfBoundsException.
		rl.addView(v, 1, lp);
		
		return rl;
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Resources resources = getResources();
		ListView listView = this.getListView();
		// Colours come from settings as hex strings, and the given defaults apply when a key is
		// missing.
		listView.setDivider(new ColorDrawable(ColorUtils.parseHexColor(getSettings().getString("DividerColor", "00000000"))));
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.data_list_divider));
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(resources.getColor(android.R.color.transparent));
		listView.setClickable(true);
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		listView.setOverscrollFooter(null);
		
		this.setEmptyText("");
		
		// The empty view is cast to TextView, so the list's empty view must be a TextView.
		TextView emptyText = (TextView) listView.getEmptyView();
		emptyText.setTextColor(ColorUtils.parseHexColor(getSettings().getString("DataListEmptyText", "000000")));
		emptyText.setTextAppearance(this.getActivity(), R.style.data_list_empty_text);
		emptyText.setBackgroundResource(android.R.color.transparent);
		emptyText.setPadding(25, 25, 25, 25);
		emptyText.setGravity(Gravity.CENTER);
		
		selectedId = getSettings().getLong("Selected_InstanceID", -1);
		
		StringBuilder sb = new StringBuilder(FileUtils.getDir(getActivity(), "skins", false).getPath());
		sb.append("/").append(getSkinName()).append("/%1$s");
		
		// The adapter starts with no cursor, and onLoadFinished supplies one once the query
		// returns.
		adapter = new BundleCellAdapter(getActivity(), null, getSkinName(), ColorUtils.parseHexColor(getSettings().getString("CellColor", "00000000")),
				ColorUtils.parseHexColor(getSettings().getString("PressedColor", "00000000")));
		
		setListAdapter(adapter);
		
		// start out with a progress indicator.
		setListShown(false);
		
		// prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (firstResume)
		{
			// the list is already being loaded by onActivityCreated
			firstResume = false;
		}
		else
		{
			reloadList();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Moves the shared adapter cursor to the clicked row. getColumnIndex returns -1 for a
		// column missing from the projection, and the getters then fail.
		Cursor cursor = this.adapter.getCursor();
		cursor.moveToPosition(position);
		
		listener.onReviewSaved(cursor.getInt(cursor.getColumnIndex("Type")), position, id, cursor.getString(cursor.getColumnIndex("Name")), cursor.getString(cursor.getColumnIndex("Custom")));
	}
	
	private void reloadList()
	{
		// Skipped while detached, since the loader manager and list need an attached activity.
		if (isAdded())
		{
			// start out with a progress indicator.
			setListShown(false);
			
			// restartLoader drops the running query and builds a fresh one through onCreateLoader,
			// so a changed instanceId takes effect.
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Resources r = getResources();
		switch (id)
		{
		case 0:
			// The URI pattern from resources is formatted with package name, selectedId and
			// instanceId in that order. Projection and sort order also come from resources, with
			// no selection.
			return new CursorLoader(this.getActivity(), Uri.parse(String.format(r.getString(R.string.menuitems_submenu_uri), getActivity().getPackageName(), selectedId, instanceId)),
					r.getStringArray(R.array.menuitems_projection), null, null, r.getString(R.string.menuitems_submenu_sort));
		default:
			// Any other id returns null; only loader 0 is ever started.
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Only loader 0 is handled; a cursor from any other id is ignored.
		switch (loader.getId())
		{
		case 0:
			// Swap the new cursor in. (The framework will take care
			// of closing the old cursor once we return.)
			adapter.swapCursor(cursor);
			
			// The list should now be shown.
			if (this.isResumed())
			{
				setListShown(true);
			}
			else
			{
				setListShownNoAnimation(true);
			}
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		adapter.swapCursor(null);
	}
}
