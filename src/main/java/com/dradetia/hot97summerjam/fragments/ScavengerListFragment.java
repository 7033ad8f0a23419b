/*
 * Shows the scavenger-hunt items for the instance id stored in settings, next to the player's
 * saved score and a goal value. onCreateView places the base class's list inside this fragment's
 * own layout. onActivityCreated styles the list, creates the adapter, fills the goal and starts
 * loader 0. onResume re-reads the score and restarts that loader, and the loader callbacks pass
 * each new cursor to the adapter. Tapping a row opens an item activity, passing the row id, its
 * position and this fragment's type fields as extras.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.ScavengerListAdapter;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class ScavengerListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener {
    private ScavengerListAdapter adapter;
    /**
     * Stays -1 until a load returns at least one row, then holds that first row's _id; it is saved
     * under "curID".
     */
    private long currentId = -1;
    private long selectedInstanceId;
    private String uri;
    private String emptyText;
    private int choice = 0;
    private String pageTitle = "Scavenger Hunt";
    private Handler handler = new Handler();
    /**
     * feedType and type go out as extras on every item click; type can be replaced through
     * setType.
     */
    private int feedType = 197;
    private TextView scoreView;
    private TextView goalView;
    private TextView goalLabelView;
    /**
     * Read from settings as text; 0 means no goal is set, and updateGoal then shows the total of
     * available points instead.
     */
    private int threshold;
    private int score = 0;
    private int type = 5;
    
    public ScavengerListFragment() {
        setLayoutId(R.layout.scavenger_list_fragment);
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        // The inflated layout wraps the list, so onCreateView returns it rather than the base
        // view.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // Anchoring below list_filters keeps the list from covering the filter bar.
        params.addRule(RelativeLayout.BELOW, R.id.list_filters);
        // Index 1 puts the list right after the layout's first child.
        layout.addView(list, 1, params);
        return layout;
    }
    
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Resources res = getResources();
        
        final ListView listView = getListView();
        listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.data_list_divider));
        listView.setSelector(android.R.color.transparent);
        listView.setCacheColorHint(res.getColor(android.R.color.transparent));
        listView.setClickable(true);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
        listView.setOnScrollListener(this);
        listView.setOverscrollFooter(null);
        setEmptyText(emptyText);
        
        TextView empty = (TextView) listView.getEmptyView();
        // The colour is stored as a hex string and parsed by ColorUtils; the literal is used when
        // the setting is absent.
        String gradientsString = getSettings().getString("TextColor", "FF40FF00"); 
        empty.setTextColor(ColorUtils.parseHexColor(gradientsString));
        empty.setTextAppearance(getActivity(), R.style.data_list_empty_text);
        empty.setBackgroundResource(android.R.color.transparent);
        empty.setPadding(25, 25, 25, 25);
        empty.setGravity(Gravity.CENTER);
        
        // -1 is used when no instance has been chosen; the value is later formatted into the
        // content URI.
        selectedInstanceId = getSettings().getLong("Selected_InstanceID", -1L);
        
        new StringBuilder(FileUtils.getDir(getActivity(), "skins", false, true).getPath())
        .append("/").append(getSkinName()).append("/%1$s");
        adapter = new ScavengerListAdapter(getActivity(), null, getSettings(), getResources(), getSkinName());
        setListAdapter(adapter);
        scoreView = (TextView) getActivity().findViewById(R.id.scavenger_list_score);
        
        // Integer.parseInt throws NumberFormatException if the stored setting is not plain integer
        // text.
        threshold = Integer.parseInt(getSettings().getString("ScavengerThreshold", "0"));
        goalView = (TextView) getActivity().findViewById(R.id.scavenger_list_goal);
        goalLabelView = (TextView) getActivity().findViewById(R.id.scavenger_list_goal_label);
        // Must run after goalView and goalLabelView are looked up, because updateGoal writes to
        // both.
        updateGoal(threshold);
        scoreView = (TextView) getActivity().findViewById(R.id.scavenger_list_score);
        // initLoader reuses an existing loader 0 if there is one, otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
	}
	
	public void onResume() {
    	super.onResume();
    	score = getSettings().getInt("ScavengerScore", 0);
    	// "%,d" adds locale grouping separators, e.g. 12345 shows as "12,345" in a US locale.
    	scoreView.setText(String.format("%,d", score));
        reload();
        
        // Mark the scavenger help as seen on the first visit
        int helpStatus = getSettings().getInt("SHHelpStatus", 0);
        // Status 0 posts hideHelpRunnable after 700 ms and stores 1, so later visits skip this
        // block; negative values commit an edit with no changes.
        if (helpStatus < 1) {
        	SettingsStore.SettingsEditor edit = getSettings().newEditor();
        	if (helpStatus == 0) {
        		handler.removeCallbacks(hideHelpRunnable);
        		handler.postDelayed(hideHelpRunnable, 700);
        		edit.putInt("SHHelpStatus", 1);
        	}
        	edit.commit();
        }
    }
	
	@Override
	public void onDestroy() {
		// Clears the skin image cache and detaches the loader from the adapter before the base
		// class tears down.
		adapter.getSkinLoader().clearCache();
		adapter.setSkinLoader((ImageLoader) null);
		super.onDestroy();
	}
	
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("curChoice", choice);
        state.putLong("curID", currentId);
    }
    
    public void reload() {
        // getLoaderManager needs an attached fragment, so reloads made while detached are ignored.
        if (isAdded()) {
        	setEmptyText("No Scavenger Items");
            Bundle args = new Bundle();
            args.putLong("Selected_InstanceID", selectedInstanceId);
            // restartLoader drops the current loader and runs the query again, so the list shows
            // fresh rows on each resume.
            getLoaderManager().restartLoader(0, null, this);
        }
    }
    
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	public void onLoaderReset(Loader loader) {
		// Only loader 0 is used; clearing the adapter's cursor stops it from reading a cursor the
		// loader is about to close.
		if (loader.getId() == 0) {
	        adapter.swapCursor(null);
	      }		
	}
	
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks interface is raw, so data arrives as Object and is cast to the Cursor that
		// the CursorLoader produces.
		onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);		
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 0) {
	        // moveToFirst is false for an empty cursor, and currentId then keeps its previous
	        // value.
	        if (cursor.moveToFirst()) {
	          currentId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
	        }
	        adapter.swapCursor(cursor);
	        // The list appears with an animation only while resumed; during the first load it is
	        // shown at once.
	        if (isResumed()) {
	          setListShown(true);
	        } else {
	          setListShownNoAnimation(true);
	        }
	      }		
	}
	
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Resources res = getActivity().getResources();
        // The URI template takes the package name and selectedInstanceId; projection and sort
        // order also come from resources, and no selection is applied.
        Uri contentUri = Uri.parse(String.format(res.getString(R.string.scavenger_list_uri), getActivity().getPackageName(), selectedInstanceId));
        return new CursorLoader(getActivity(), contentUri, res.getStringArray(R.array.scavenger_list_projection), null, null,
                res.getString(R.string.scavenger_list_sort));
    }	
	
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intent = new Intent();
    	Bundle b = new Bundle();
    	
    	// The activity class name comes from the path template with "ScavengerItemActivity" filled
    	// in, and is resolved inside this app's package.
    	String className = String.format(getActivityPathTemplate(), "ScavengerItemActivity");
    	intent.setClassName(getActivity().getPackageName(), className);
    	b.putLong("com.dradetia.id", id);
    	b.putInt("com.dradetia.pos", position);
    	b.putInt("com.dradetia.ftype", feedType);
    	b.putInt("com.dradetia.type", type);
    	b.putString("com.dradetia.uri", uri);
    	b.putString("com.dradetia.pagetitle", pageTitle);
    	intent.putExtras(b);
    	startActivity(intent);
    }	
    
    @Override
    public void onPause() {
        super.onPause();
    }    
    
    public void setType(int type) {
    	this.type = type;
    }
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
    
    
    /**
     * For example, a threshold of 2500 shows "2,500" under the existing label, while 0 switches
     * the label to "Max Points: " and shows AppUtils.getScavengerTotal().
     */
    public void updateGoal(int threshold) {
    	if (threshold == 0) {
    		goalLabelView.setText("Max Points: ");
    		threshold = AppUtils.getScavengerTotal();
    	}
    	goalView.setText(String.format("%,d", threshold));
    }
    
    /**
     * Posted by onResume on the first visit; when it runs it removes any other pending posts of
     * itself from handler.
     */
    private Runnable hideHelpRunnable = new Runnable() {
		public void run() {
			handler.removeCallbacks(hideHelpRunnable);
		}
	};
	
}
