/*
 * Shows a list of stories for one feed type, loaded through a content provider, with optional tab,
 * slider and dropdown filter bars above it. configure sets the feed type, empty texts, sort order
 * and cell format, and onActivityCreated and the loaders read those values. onActivityCreated
 * builds the filter bar and starts loaders 1 to 3 for the enabled bars. When each of those
 * finishes, it stores a SQL condition in a filter field and restarts loader 0, which queries
 * stories with the WHERE clause that buildWhereClause assembles from the feed type, the search
 * query and the three filter fields. Selections in the bars rebuild the same fields and reload
 * through refreshCursor, and a row click goes to openItem, which checks the row in two-pane mode
 * or else starts another activity or opens the URL.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.SearchCallback;
import com.dradetia.hot97summerjam.adapters.ArticleCursorAdapter;
import com.dradetia.hot97summerjam.adapters.TabBarFilterAdapter;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ArticleViewHolder;
import com.dradetia.hot97summerjam.views.ListFilterView;

import java.util.HashMap;

public class FeedsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchCallback {
	private String uri;
    private String pageTitle;
	private String actionText;
	private String sortOrder;
	private int cellFormat;
	private String emptyText;
	private String noRecordsSearchText;
	private String searchQuery;

	private ArticleCursorAdapter adapter;
	/**
	 * Id of the selected story, where -1 means none; onActivityCreated reopens an item in two-pane
	 * mode only when it is not -1. It is saved and restored under the key curID.
	 */
	private long selectedId = -1;
	/**
	 * List position of the selected story, saved under curChoice and used to check the row in
	 * two-pane mode.
	 */
	private int curChoice = 0;

	/**
	 * True when the activity has a visible detail_fragment view; this is decided once in
	 * onActivityCreated.
	 */
	private boolean twoPane;

    private ListFilterView filterView;
    
    /**
     * sliderId follows the chosen slider item, and tabId holds the order of the chosen tab, which
     * populateTabBar receives whenever loader 1 delivers.
     */
    protected long sliderId = 0;
    protected int tabId = 0;

    /**
     * SQL conditions from the slider, tab and dropdown bars. Each is either empty or a single
     * equality such as FeedTypes._id = 42, and buildWhereClause skips the empty ones.
     */
    private String feedFilter;
    private String typeFilter;
    private String sourceFilter;

    /**
     * Per-bar settings read from the section's keys: 0 disables the bar, 1 filters on FeedTypes
     * rows and 2 filters on Feeds rows of the current feed type.
     */
    private int buttonBarType;
    private int sliderBarType;
    private int dropBarType;

    /**
     * Id of the FeedTypes row for feedType, filled by loadFeedTypeId and null until a query finds
     * a row.
     */
    private Long feedTypeId;
    
    private int feedType;
    private int sectionIndex;
    private String sectionName;
    private boolean showImage;
    private boolean showDate;
    private boolean openInStory;
    private boolean webHidden;
    private WebView webView;
    private FrameLayout webContainer;
    /**
     * Instance id read from Selected_InstanceID; the story and filter queries match rows whose
     * InstanceID is 0 or this value.
     */
    private long selectedInstanceId;

    /**
     * Only picks the layout; configure supplies the feed type and the rest of the settings.
     */
    public FeedsFragment() {
		this.setLayoutId(R.layout.feeds_fragment);
	}

	/**
	 * Sets the fragment up for one feed type. sectionName is fixed to News, so the settings keys
	 * resolve to NoRecordsNews, NoRecordsNewsSearch and NewsCellFormat, and the cell format
	 * defaults to 5. The defaults set here are image, date and story view on, web container hidden
	 * and newest PubDate first, and the switch then narrows them per type. Any type other than 8
	 * to 11 keeps the defaults and leaves actionText and pageTitle null.
	 */
	public void configure(int feedType, int sectionIndex) {
		this.feedType = feedType;
		this.sectionIndex = sectionIndex;
		this.sectionName = "News";
		
		String keyNoRecords = String.format("NoRecords%1$s", sectionName);
		String keyNoRecordsSearch = String.format("NoRecords%1$sSearch", sectionName);
		HashMap<String, String> props = SettingsStore.querySettings(new String[] { keyNoRecords, keyNoRecordsSearch });
		emptyText = props.get(keyNoRecords);
		noRecordsSearchText = props.get(keyNoRecordsSearch);
		showImage = true;
		webHidden = true;
		openInStory = true;
		showDate = true;
		sortOrder = "PubDate DESC";
		cellFormat = getSettings().getInt(String.format("%1$sCellFormat", sectionName), 5);

		switch (this.feedType) {
        case 8:
            actionText = "Full Article";
            pageTitle = "News";
            break;

        case 9:
            actionText = "Full Article";
            pageTitle = "";
            break;

        // Types 10 and 11 turn openInStory off, so openItem sends type 11 rows to the slideshow
        // activity and type 10 rows straight to their URL.
        case 10:
            actionText = "Watch Video";
            pageTitle = "";
            showDate = false;
            openInStory = false;
            break;

        case 11:
            actionText = "";
            pageTitle = "";
            showDate = false;
            openInStory = false;
            break;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list view built by the base class is placed in this fragment's own layout at child
		// index 1, positioned below the list_filters bar so the filters stay on top.
		View listView = super.onCreateView(inflater, container, savedInstanceState);
		RelativeLayout view = (RelativeLayout)inflater.inflate(getLayoutId(), container, false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, R.id.list_filters);
		view.addView(listView, 1, lp);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Resources resources = getResources();
		ListView listView = getListView();
		// Transparent selector and cache hint, plus focusable items so views inside rows can take
		// touches; fast scrolling is on and there is no overscroll footer.
		listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.feed_list_divider));
		listView.setSelector(android.R.color.transparent);
		listView.setCacheColorHint(resources.getColor(android.R.color.transparent));
		listView.setClickable(true);
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		listView.setOverscrollFooter(null);
		setEmptyText(emptyText);

        // The cast throws if the list's empty view is not a TextView. Its text color comes from
        // the TextColor setting, which defaults to FF40FF00.
        TextView emptyView = (TextView) listView.getEmptyView();
        emptyView.setTextAppearance(getActivity(), R.style.feeds_empty_text);
        emptyView.setTextColor(ColorUtils.parseHexColor(getSettings().getString("TextColor", "FF40FF00")));
        emptyView.setBackgroundResource(android.R.color.transparent);
        emptyView.setPadding(25, 25, 25, 25);
        emptyView.setGravity(Gravity.CENTER);

		// Read before initFilters and before any loader starts, because every query embeds this
		// id.
		selectedInstanceId = getSettings().getLong("Selected_InstanceID", -1);
        // format becomes skins dir/skin name/%1$s, so String.format(format, "back_filter.png")
        // yields the path of that file inside the current skin folder.
        String format = new StringBuilder(FileUtils.getDir(getActivity(), "skins", false, true).getPath()).append("/").append(getSkinName()).append("/%1$s").toString();
        BitmapDrawable hidden = new BitmapDrawable(getActivity().getResources(), String.format(format, "back_filter.png"));
        filterView = (ListFilterView) getView().findViewById(R.id.list_filters);
        filterView.setScrollArrows(
            new BitmapDrawable(getActivity().getResources(), String.format(format, "ind_slider_right.png")),
            new BitmapDrawable(getActivity().getResources(), String.format(format, "ind_slider_left.png"))
        );
        // One drawable serves all three bar backgrounds. The listeners are attached before
        // initViews, and the bar types are read after it from keys like NewsButtonBarType,
        // defaulting to 0.
        filterView.setBackgrounds(hidden, hidden, hidden);
        filterView.setOnSliderBarChangeListener(filterListener);
        filterView.setOnTabBarChangeListener(filterListener);
        filterView.setOnDropBarChangeListener(filterListener);
        filterView.initViews(getSettings(), sectionName, getSkinName());
        buttonBarType = getSettings().getInt(String.format("%1$sButtonBarType", sectionName), 0);
        sliderBarType = getSettings().getInt(String.format("%1$sSliderBarType", sectionName), 0);
        dropBarType = getSettings().getInt(String.format("%1$sDropBarType", sectionName), 0);

        webContainer = (FrameLayout) getView().findViewById(R.id.feeds_web);
        // configure always sets webHidden, so after configure the container is gone and no WebView
        // is created. The other branch builds a full-size WebView loading the URL setting.
        if (webHidden) {
            webContainer.setVisibility(View.GONE);
        } else {
            webView = new WebView(getActivity());
            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getSettings().getString("FacebookURL", ""));
            webContainer.addView(webView);
            webContainer.setVisibility(View.VISIBLE);
        }

        // Must come after the bar types are read, because initFilters starts loaders only for bars
        // whose type is nonzero.
        initFilters();

		// The date is always hidden in the list, while showImage only decides whether images show.
		// The list stays hidden, with progress showing, until loader 0 delivers.
		adapter = createAdapter();
		adapter.hideDate();
		if (!showImage) {
		    adapter.hideImage();
		}
		setListAdapter(adapter);
		setListShown(false);

		View detailView = getActivity().findViewById(R.id.detail_fragment);
		// Two-pane mode is detected from the activity's layout, not from a setting.
		twoPane = (detailView != null && detailView.getVisibility() == View.VISIBLE);

		if (savedInstanceState != null) {
			curChoice = savedInstanceState.getInt("curChoice", 0);
			selectedId = savedInstanceState.getLong("curID", -1);
		}

		// In two-pane mode the list keeps one checked row. A restored selection is reopened with
		// an empty URL, which openItem does not read in that branch.
		if (twoPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if (selectedId != -1) {
				openItem(selectedId, curChoice, "");
			}
		}
	}

	@Override
	public void onLowMemory() {
        // Only the WebView is trimmed, and it exists only when the web container was shown.
        if (webView != null) {
            webView.clearCache(false);
            webView.freeMemory();
        }
	}

	@Override
	public void onDestroy() {
        // The WebView is removed from its container before it is destroyed. The adapter's image
        // cache is then cleared and the image loader detached; this throws if onActivityCreated
        // never created the adapter.
        if (webContainer != null) {
            webContainer.removeAllViews();
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        }
        adapter.getImageLoader().clearCache();
        adapter.setImageLoader((ImageLoader) null);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match the ones read back in onActivityCreated.
		outState.putInt("curChoice", curChoice);
		outState.putLong("curID", selectedId);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's URL comes from the view holder that the adapter tags on each row view.
		ArticleViewHolder holder = (ArticleViewHolder) v.getTag();
		openItem(id, position, holder.url);
	}

	/**
	 * Records the selection, then takes the first matching action: check the row in two-pane mode;
	 * start the story activity when openInStory is set and the URL lacks the excluded substring;
	 * start the slideshow activity for type 11; or else hand the URL to AppUtils.openUrl. For
	 * example, a type 10 row in single-pane mode fails the story test because openInStory is false
	 * and is not type 11, so its URL is opened directly.
	 */
	private void openItem(long id, int position, String url) {
		curChoice = position;
		selectedId = id;

		if (twoPane) {
			getListView().setItemChecked(position, true);
		} else if (openInStory && url.indexOf("facebook") == -1) {
			Intent intent = new Intent();
			// The class name is getActivityPathTemplate with the activity's simple name
			// substituted. The extras carry the selected id along with this fragment's query and
			// display settings.
			intent.setClassName(getActivity().getPackageName(), String.format(getActivityPathTemplate(), "StoryActivity"));
			intent.putExtra("com.dradetia.id", id);
			intent.putExtra("com.dradetia.type", feedType);
			intent.putExtra("com.dradetia.actiontext", actionText);
			intent.putExtra("com.dradetia.uri", uri);
			intent.putExtra("com.dradetia.sort", sortOrder);
			intent.putExtra("com.dradetia.pagetitle", pageTitle);
            intent.putExtra("com.dradetia.showDate", showDate);
            intent.putExtra("com.dradetia.showImage", showImage);
			startActivity(intent);
		} else if (feedType == 11) {
		    Intent intent = new Intent();
		    intent.setClassName(getActivity().getPackageName(), String.format(getActivityPathTemplate(), "SlideshowActivity"));
		    intent.putExtra("com.dradetia.link", url);
		    startActivity(intent);
		} else {
			AppUtils.openUrl(getActivity(), url);
		}
	}

    /**
     * Starts one loader per enabled bar: id 1 for tabs, 2 for the slider and 3 for the dropdown.
     * With no bar enabled nothing starts here, and loader 0 runs only once refreshCursor is
     * called. resetFilters depends on the dropdown alone and runs whenever it is off, even if
     * other bars are on.
     */
    public void initFilters() {
        if (buttonBarType != 0) {
            getLoaderManager().initLoader(1, null, this);
        }
        if (sliderBarType != 0) {
            filterView.setSliderLazyLoad(true);
            getLoaderManager().initLoader(2, null, this);
        }
        if (dropBarType != 0) {
            String[] from = {"Name"};
            int[] to = new int[] { android.R.id.button1 };

            String[] columns = new String[] {
                    "_id",
                    "Name"
            };
            // The dropdown first gets a one-row placeholder cursor with id -1 so it has something
            // to show. Case 3 of onLoadFinished later replaces it with an adapter over the real
            // rows.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { -1, "loading..." });

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_spinner_item, cursor, from, to, 0);

            getLoaderManager().initLoader(3, null, this);
            filterView.setDropdownAdapter(adapter);
        } else {
            filterView.resetFilters();
        }
    }

    /**
     * Joins the non-empty conditions with AND. The feed type clause is always first, so every
     * later length check passes. Example: feedType 8, no search, feedFilter "Feeds._id = 5" and
     * empty typeFilter and sourceFilter give FeedTypes.Type = 8 AND Feeds._id = 5. searchQuery is
     * appended as it stands, so it must already be a SQL condition.
     */
    private String buildWhereClause() {
        StringBuilder where = new StringBuilder();
        where.append("FeedTypes.Type = ").append(feedType);

        if (!StringUtils.isEmpty(searchQuery)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(searchQuery);
        }

        if (!StringUtils.isEmpty(feedFilter)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(feedFilter);
        }

        if (!StringUtils.isEmpty(typeFilter)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(typeFilter);
        }

        if (!StringUtils.isEmpty(sourceFilter)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(sourceFilter);
        }

        return where.toString();
    }

	/**
	 * Does nothing when the fragment is not attached, since the settings lookup, empty text and
	 * loader manager are all used only while attached. Types 8 to 11 reload the empty text from
	 * NoRecordsNewsFeed, NoRecordsSocialFeed, NoRecordsVideoFeed or NoRecordsPhotoFeed; any other
	 * type keeps the previous text.
	 */
	public void refreshCursor() {
	    if (isAdded()) {
	        switch (feedType) {
	        case 8:
	            emptyText = SettingsStore.lookupSetting("NoRecordsNewsFeed");
	            break;

	        case 9:
	            emptyText = SettingsStore.lookupSetting("NoRecordsSocialFeed");
	            break;

	        case 10:
	            emptyText = SettingsStore.lookupSetting("NoRecordsVideoFeed");
	            break;

	        case 11:
	            emptyText = SettingsStore.lookupSetting("NoRecordsPhotoFeed");
	            break;
	        }
	        setEmptyText(emptyText);

	        // The bundle carries the instance id, but onCreateLoader reads the field instead.
	        // Restarts elsewhere that pass a null bundle therefore build the same query.
	        Bundle data = new Bundle();
	        data.putLong("Selected_InstanceID", selectedInstanceId);
	        getLoaderManager().restartLoader(0, data, this);
	    }
	}

	/**
	 * Loader 0 queries stories through the stories_uri template, filled with the package name and
	 * instance id, using buildWhereClause and sortOrder. Loaders 1 to 3 pass a full SQL statement
	 * as the selection through sql_uri. With bar type 1 it lists the FeedTypes rows of this feed
	 * type that have a Feeds row for this instance; with bar type 2 it lists the Feeds rows under
	 * feedTypeId. Both are ordered by SortID, then Name. Any other id returns null.
	 */
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Resources resources = getActivity().getResources();
        Loader<Cursor> loader = null;

        if (id == 0) {
            loader = new CursorLoader(getActivity(),
            		Uri.parse(String.format(resources.getString(R.string.stories_uri), getActivity().getPackageName(), selectedInstanceId)),
    			resources.getStringArray(R.array.stories_projection),
    			buildWhereClause(), null,
    			sortOrder);
        } else if (id == 1) {
            StringBuilder buf = new StringBuilder();
            if (buttonBarType == 1) {
                // DISTINCT is needed because the join yields one row for each matching feed.
                buf.append("SELECT DISTINCT FeedTypes._id AS _id, ");
                buf.append("FeedTypes.Name AS Name, ");
                buf.append("FeedTypes.SortID AS SortID ");
                buf.append("FROM FeedTypes");
                buf.append(" JOIN Feeds ON FeedTypes._id");
                buf.append(" = Feeds.FeedTypeID");
                buf.append(" WHERE FeedTypes.Type");
                buf.append(" = ").append(feedType);
                buf.append(" AND (Feeds.InstanceID");
                buf.append(" = 0 OR Feeds.InstanceID");
                buf.append(" = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            } else if (buttonBarType == 2) {
                // loadFeedTypeId runs a blocking query here so that feedTypeId is set before it is
                // appended.
                loadFeedTypeId();
                buf.append("SELECT Feeds._id AS _id, ");
                buf.append("Feeds.Name AS Name, ");
                buf.append("Feeds.SortID AS SortID ");
                buf.append("FROM Feeds ");
                buf.append("WHERE FeedTypeID = ").append(feedTypeId);
                buf.append(" AND (InstanceID = 0 OR InstanceID = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            }

            loader = new CursorLoader(getActivity(),
            		Uri.parse(String.format(resources.getString(R.string.sql_uri), getActivity().getPackageName())),
                resources.getStringArray(R.array.filter_projection),
                buf.toString(), null, null);
        } else if (id == 2) {
            StringBuilder buf = new StringBuilder();
            // Same two queries as loader 1, chosen by sliderBarType instead.
            if (sliderBarType == 1) {
                buf.append("SELECT DISTINCT FeedTypes._id AS _id, ");
                buf.append("FeedTypes.Name AS Name, ");
                buf.append("FeedTypes.SortID AS SortID ");
                buf.append("FROM FeedTypes");
                buf.append(" JOIN Feeds ON FeedTypes._id");
                buf.append(" = Feeds.FeedTypeID");
                buf.append(" WHERE FeedTypes.Type");
                buf.append(" = ").append(feedType);
                buf.append(" AND (Feeds.InstanceID");
                buf.append(" = 0 OR Feeds.InstanceID");
                buf.append(" = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            } else if (sliderBarType == 2) {
                loadFeedTypeId();
                buf.append("SELECT Feeds._id AS _id, ");
                buf.append("Feeds.Name AS Name, ");
                buf.append("Feeds.SortID AS SortID ");
                buf.append("FROM Feeds ");
                buf.append("WHERE FeedTypeID = ").append(feedTypeId);
                buf.append(" AND (InstanceID = 0 OR InstanceID = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            }
            
            loader = new CursorLoader(getActivity(),
            		Uri.parse(String.format(resources.getString(R.string.sql_uri), getActivity().getPackageName())),
                resources.getStringArray(R.array.filter_projection),
                buf.toString(), null, null);
        } else if (id == 3) {
            StringBuilder buf = new StringBuilder();
            // Unlike the other bars, any dropBarType other than 1 takes the Feeds branch.
            if (dropBarType == 1) {
                buf.append("SELECT DISTINCT FeedTypes._id AS _id, ");
                buf.append("FeedTypes.Name AS Name, ");
                buf.append("FeedTypes.SortID AS SortID ");
                buf.append("FROM FeedTypes");
                buf.append(" JOIN Feeds ON FeedTypes._id");
                buf.append(" = Feeds.FeedTypeID");
                buf.append(" WHERE FeedTypes.Type");
                buf.append(" = ").append(feedType);
                buf.append(" AND (Feeds.InstanceID");
                buf.append(" = 0 OR Feeds.InstanceID");
                buf.append(" = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            } else {
                loadFeedTypeId();
                buf.append("SELECT Feeds._id AS _id, ");
                buf.append("Feeds.Name AS Name, ");
                buf.append("Feeds.SortID AS SortID ");
                buf.append("FROM Feeds ");
                buf.append("WHERE FeedTypeID = ").append(feedTypeId);
                buf.append(" AND (InstanceID = 0 OR InstanceID = ").append(selectedInstanceId).append(")");
                buf.append(" ORDER BY SortID, Name");
            }

            loader = new CursorLoader(getActivity(),
            		Uri.parse(String.format(resources.getString(R.string.sql_uri), getActivity().getPackageName())),
                resources.getStringArray(R.array.filter_projection),
                buf.toString(), null, null);
        }

        return loader;
    }

    /**
     * Dispatches on the loader id. Filter loaders 1 to 3 show their rows in the matching bar, turn
     * the first row's id into that bar's condition and restart loader 0, so every filter load ends
     * in a story reload.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	switch (loader.getId()) {
    	case 0:
            // Twitter feeds get their own cell layout
            boolean twitter = false;
            // Only the first row decides the layout: 4 when its Name, URL or Type column contains
            // the substring, otherwise 3. That first row's id also becomes selectedId.
            if (data != null && data.moveToFirst()) {
                selectedId = data.getLong(data.getColumnIndex(BaseColumns._ID));
                String col = data.getString(data.getColumnIndex("Name"));
                twitter = col != null && col.toLowerCase().indexOf("twitter") != -1;

                col = data.getString(data.getColumnIndex("URL"));
                twitter = twitter || col != null && col.toLowerCase().indexOf("twitter") != -1;

                col = data.getString(data.getColumnIndex("Type"));
                twitter = twitter || col != null && col.toLowerCase().indexOf("twitter") != -1;

                if (twitter) {
                    adapter.setLayoutType(4);
                } else {
                    adapter.setLayoutType(3);
                }
            }
            adapter.swapCursor(data);

            // In two-pane mode the first row is opened right away, using its Link column, while
            // curChoice keeps its previous value.
            if (twoPane && data != null && data.moveToFirst()) {
                openItem(selectedId, curChoice,
                        data.getString(data.getColumnIndex("Link")));
            }
    		// Animates only when the fragment is resumed; earlier it shows the list without
    		// animation.
    		if (isResumed()) {
    			setListShown(true);
    		} else {
    			setListShownNoAnimation(true);
    		}
    		break;

    	case 1:
    	    // The first tab row is taken as the initial selection. Example: first row id 7 with
    	    // buttonBarType 2 gives typeFilter Feeds._id = 7. The tab adapter receives the skin
    	    // folder template as its third argument.
    	    if (data.moveToFirst()) {
    	        int itemId = data.getInt(data.getColumnIndex(BaseColumns._ID));
                StringBuilder sb = new StringBuilder(FileUtils.getDir(getActivity(), "skins", false, true).getPath()).append("/").append(getSkinName()).append("/%1$s");
                TabBarFilterAdapter adapter = new TabBarFilterAdapter(getActivity(), data, sb.toString());
                filterView.populateTabBar(adapter, tabId, getSettings().getString("ButtonTextColor", "FF40FF00"));
                StringBuilder where = new StringBuilder();
                if (itemId != -1) {
                    if (buttonBarType == 1) {
                        where.append("FeedTypes._id = ");
                    } else if (buttonBarType == 2) {
                        where.append("Feeds._id = ");
                    }
                    where.append(itemId);
                }
                typeFilter = where.toString();
    	    }

            // Restarted even when the cursor is empty, in which case typeFilter keeps its previous
            // value.
            getLoaderManager().restartLoader(0, null, this);
    	    break;

        case 2:
            // sliderId and feedFilter follow the first slider row; with sliderBarType 1 and id 3
            // the filter becomes FeedTypes._id = 3.
            if (data.moveToFirst()) {
                int selId = data.getInt(data.getColumnIndex(BaseColumns._ID));
                sliderId = selId;

                filterView.populateSliderBar(data, selId);

                StringBuilder where = new StringBuilder();
                if (selId != -1) {
                    if (sliderBarType == 1) {
                        where.append("FeedTypes._id = ");
                    } else if (sliderBarType == 2) {
                        where.append("Feeds._id = ");
                    }
                    where.append(selId);
                }
                feedFilter = where.toString();
            }

            getLoaderManager().restartLoader(0, null, this);
            break;

        case 3:
            // The dropdown gets a new adapter over the loaded rows with the prompt Select, and the
            // first row's id sets sourceFilter.
            if (data != null && data.moveToFirst()) {
                int itemId = data.getInt(data.getColumnIndex(BaseColumns._ID));
                String[] from = {"Name"};
                int[] to = new int[] { android.R.id.text1 };
                SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                        android.R.layout.simple_spinner_item, data, from, to, 0);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filterView.setDropBar(adapter, "Select", itemId);
                StringBuilder where = new StringBuilder();
                if (itemId != -1) {
                    if (dropBarType == 1) {
                        where.append("FeedTypes._id = ");
                    } else if (dropBarType == 2) {
                        where.append("Feeds._id = ");
                    }
                    where.append(itemId);
                }
                sourceFilter = where.toString();
            }

            getLoaderManager().restartLoader(0, null, this);
            break;
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	// Only the story loader's cursor is held by the list adapter; filter cursors are not
    	// swapped here.
    	if (loader.getId() == 0) {
    		adapter.swapCursor(null);
    	}
    }

	@Override
	public void onDismiss() {
	}

	@Override
	public void onSearch(String query) {
	}

	/**
	 * Picks the empty text for search or normal mode, stores the query and reloads. A null or
	 * empty query removes the search clause from buildWhereClause. refreshCursor then sets the
	 * empty text again from its feed-type key for types 8 to 11.
	 */
	public void setSearchQuery(String query) {
		if (!StringUtils.isEmpty(query)) {
			setEmptyText(noRecordsSearchText);
		} else {
			setEmptyText(emptyText);
		}

		searchQuery = query;
		refreshCursor();
	}

    /**
     * Queries feed_type_uri for this feedType on the calling thread and keeps the _id of the first
     * row. When the cursor is null or empty, feedTypeId keeps its previous value, null at first.
     * The cursor is closed whenever one was returned.
     */
    public void loadFeedTypeId() {
        Resources res = getActivity().getResources();
        Cursor c = getActivity().getContentResolver().query(
            Uri.parse(String.format(res.getString(R.string.feed_type_uri), getActivity().getPackageName(), feedType)),
            res.getStringArray(R.array.feed_type_projection), null, null, null
        );

        if (c != null && c.moveToFirst()) {
            feedTypeId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }

        if (c != null) {
            c.close();
        }
    }

	/**
	 * Protected so a subclass can return another adapter. The adapter starts with no cursor until
	 * loader 0 swaps one in. The CellColor setting, defaulting to 00000000, is passed twice: once
	 * parsed plainly and once with alpha.
	 */
	protected ArticleCursorAdapter createAdapter() {
		return new ArticleCursorAdapter(getActivity(), getSettings(), getSkinName(), null, cellFormat,
		    ColorUtils.parseHexColor(getSettings().getString("CellColor", "00000000")),
		    ColorUtils.parseHexColorWithAlpha(getSettings().getString("CellColor", "00000000")));
	}

	/**
	 * One listener serves all three bars. Each callback builds the same kind of condition as the
	 * first-load code in onLoadFinished, with -1 giving an empty string and so no filter. It then
	 * calls refreshCursor, which restarts loader 0 only while the fragment is attached.
	 */
	private ListFilterView.ItemSelectionListener filterListener = new ListFilterView.ItemSelectionListener() {
        @Override
        public void onSliderItemSelected(View view, long id) {
            sliderId = id;

            StringBuilder where = new StringBuilder();
            if (id != -1) {
                if (sliderBarType == 1) {
                    where.append("FeedTypes._id = ");
                } else if (sliderBarType == 2) {
                    where.append("Feeds._id = ");
                }
                where.append(id);
            }
            feedFilter = where.toString();

            refreshCursor();
        }

        @Override
        public void onTabItemSelected(View view, long id, int order) {
            // Stores the tab's order rather than its id, since that order is what populateTabBar
            // receives on the next tab load.
            tabId = order;

            StringBuilder where = new StringBuilder();
            if (id != -1) {
                if (buttonBarType == 1) {
                    where.append("FeedTypes._id = ");
                } else if (buttonBarType == 2) {
                    where.append("Feeds._id = ");
                }
                where.append(id);
            }
            typeFilter = where.toString();

            refreshCursor();
        }

        @Override
        public void onDropItemSelected(View view, long id, String name) {
            StringBuilder where = new StringBuilder();
            if (id != -1) {
                if (dropBarType == 1) {
                    where.append("FeedTypes._id = ");
                } else if (dropBarType == 2) {
                    where.append("Feeds._id = ");
                }
                where.append(id);
            }
            sourceFilter = where.toString();

            refreshCursor();
        }
    };
}
