/*
 * Shows featured entries in a list layered into its own layout. The constructor picks the layout,
 * and onCreateView puts the base list view first in it. onActivityCreated styles the list, reads
 * the selected instance id from settings, creates the adapter through createAdapter and starts
 * loader 0, whose cursor is swapped into that adapter. onLowMemory and onDestroy release any web
 * view, and onDestroy also empties the adapter's image cache; the search callbacks do nothing.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.SearchCallback;
import com.dradetia.hot97summerjam.adapters.FeaturedCursorAdapter;
import com.dradetia.hot97summerjam.util.ColorUtils;

public class FeaturedListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchCallback
{
	private FeaturedCursorAdapter adapter;
	private WebView webView;
	private FrameLayout container;
	private String emptyText;
	private long instanceId;
	
	@Override
	public void onDismiss()
	{
		
	}
	
	@Override
	public void onSearch(String query)
	{
		
	}
	
	public FeaturedListFragment()
	{
		setLayoutId(R.layout.featured_list_fragment);
	}
	
	/**
	 * Called once from onActivityCreated after instanceId is read; a subclass may override it to
	 * supply a different adapter.
	 */
	protected FeaturedCursorAdapter createAdapter()
	{
		return new FeaturedCursorAdapter(getActivity(), getSettings(), getSkinName(), null);
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		RelativeLayout rl = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// Index 0 puts the list first, so the layout draws its own children over it.
		rl.addView(v, 0, lp);
		
		return rl;
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		Resources resources = getResources();
		ListView listView = this.getListView();
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.feed_list_divider));
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(resources.getColor(android.R.color.transparent));
		listView.setClickable(true);
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		listView.setOverscrollFooter(null);
		
		this.setEmptyText(emptyText);
		
		TextView emptyText = (TextView) listView.getEmptyView();
		emptyText.setTextColor(ColorUtils.parseHexColor(getSettings().getString("TextColor", "FF40FF00")));
		emptyText.setTextAppearance(this.getActivity(), R.style.feeds_empty_text);
		emptyText.setBackgroundResource(android.R.color.transparent);
		emptyText.setPadding(25, 25, 25, 25);
		emptyText.setGravity(Gravity.CENTER);
		
		// Defaults to -1 when the setting is missing, and must be read before initLoader because
		// the URI uses it.
		instanceId = getSettings().getLong("Selected_InstanceID", -1);
		adapter = createAdapter();
		
		setListAdapter(adapter);
		
		// start out with a progress indicator.
		setListShown(false);
		
		// prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onLowMemory()
	{
		// Acts only when a web view exists; clearCache(false) drops the in-memory cache but keeps
		// disk files.
		if (webView != null)
		{
			webView.clearCache(false);
			webView.freeMemory();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The web view is destroyed only when the container is set, after being removed from it.
		if (container != null)
		{
			container.removeAllViews();
			
			if (webView != null)
			{
				webView.destroy();
				
				webView = null;
			}
		}
		
		// Needs the adapter built in onActivityCreated; the image loader is emptied and then
		// detached from the adapter.
		adapter.getImageLoader().clearCache();
		adapter.setImageLoader(null);
		
		// The superclass teardown runs last, after this fragment's own resources are released.
		super.onDestroy();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Resources come from the activity, so this runs only while the fragment is attached.
		Resources r = getActivity().getResources();
		switch (id)
		{
		case 0:
			// The URI is formatted with the package name and instanceId. Selection is an empty
			// string and selectionArgs null, while projection and sort order come from resources.
			return new CursorLoader(this.getActivity(), Uri.parse(String.format(r.getString(R.string.featured_uri), getActivity().getPackageName(), instanceId)),
					r.getStringArray(R.array.featured_projection), "", null, r.getString(R.string.featured_sort));
		default:
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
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
		// Only loader 0 has a cursor in the adapter to release.
		switch (loader.getId())
		{
		case 0:
			// This is called when the last Cursor provided to onLoadFinished()
			// above is about to be closed. We need to make sure we are no
			// longer using it.
			adapter.swapCursor(null);
			break;
		}
	}
}
