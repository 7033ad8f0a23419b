/*
 * Shows one entity type as a list fragment, optionally scoped to a parent record, loading rows
 * from a content provider through a CursorLoader into an EventListAdapter. configure must run
 * before onActivityCreated, because onActivityCreated builds setting keys, placeholder tokens and
 * the query URI from what configure stored. Each query is shaped by a where clause and a sort
 * clause. The where clause joins the date slider's filter with clauses from the host's
 * FilterSettings session. The sort comes from that session or from sortClause. A second loader
 * reads time intervals to build the date slider's buttons, adding synthetic "Coming Up" and "All"
 * rows. Filter, toggle, favorite and session changes all end in refresh, which restarts the data
 * loader.
 */
package com.dradetia.hot97summerjam.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.activities.DataListActivity;
import com.dradetia.hot97summerjam.activities.list.PlaceholderCallback;
import com.dradetia.hot97summerjam.activities.list.SearchCallback;
import com.dradetia.hot97summerjam.activities.list.ToggleCallback;
import com.dradetia.hot97summerjam.adapters.EventListAdapter;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.ContentFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.ListViewHeaderControl;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.models.FilterSettings;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.views.DateSliderView;
import com.dradetia.hot97summerjam.views.FeaturedContentView;
import com.dradetia.hot97summerjam.views.FilterBarView;
import com.dradetia.hot97summerjam.views.ListCellView;

import java.util.Date;
import java.util.HashMap;

/**
 * The host activity must implement OnDataListFragmentListener, which onAttach enforces. It must
 * also be a DataListActivity and a BaseFragmentActivity, because several methods cast
 * getActivity() to those types.
 */
public class DataListFragment extends BaseListFragment 
implements LoaderManager.LoaderCallbacks<Cursor>, 
AbsListView.OnScrollListener, ToggleCallback, PlaceholderCallback, FilterBarView.FilterBarListener {
    
    /**
     * Both loader ids share this class's LoaderCallbacks, and onCreateLoader and onLoadFinished
     * switch on the id to tell the list query from the slider query.
     */
    private static final int DATA_LIST_LOADER_ID = 0;
    private static final int SORT_ORDER_LOADER_ID = 2;
    
    /**
     * onActivityCreated already starts the data loader, so the first onResume skips refresh and
     * only later resumes reload.
     */
    private boolean firstResume = true;
    /**
     * Set by onToggle; when true and no search text or coming-up filter applies, updateEmptyText
     * shows the favorites empty text.
     */
    private boolean searchActive;
    /**
     * True only while the slider's -2 ("Coming Up") button is selected, so the coming-up empty
     * text wins over the favorites and general ones.
     */
    private boolean comingUpSelected;
    /**
     * Only Sponsor lists set this (see onActivityCreated), and only then does onLoadFinished scan
     * rows for a Category value.
     */
    private boolean categorized;
    /**
     * True when the activity has a visible detail_fragment view; showDetail then swaps a fragment
     * in place instead of starting an activity.
     */
    private boolean dualPane;
    /**
     * Saved under "curChoice" and "curID"; -1 means no selection. onLoadFinished overwrites
     * selectedId with the first row's id on every non-empty load.
     */
    private int selectedIndex = 0;
    private long selectedId = -1;
    /**
     * Last slider position reported by the slider listener, handed back to populateButtons so a
     * reload keeps the same button chosen; -1 matches the "All" row.
     */
    private long selectedSliderValue = -1;
    /**
     * Read from settings in onActivityCreated and embedded both in the list URI and in the
     * TimeIntervals SQL filter.
     */
    private long instanceId;
    /**
     * Placeholder tokens that onActivityCreated swaps for configured labels inside the empty-list
     * templates.
     */
    private String termSingular;
    private String termPlural;
    
    private long parentId;
    private int genericListNumber;
    /**
     * Seconds subtracted from and added to the current time to form the coming-up window; a pre
     * duration of 0 also hides the "Coming Up" slider row.
     */
    private int comingUpPreDuration;
    private int comingUpPostDuration;
    private String entityName;
    private String listUri;
    /**
     * Default sort passed to configure; applySortOrder may replace it, and getSortClause falls
     * back to it when the session gives no usable order.
     */
    private String sortClause;
    private String emptyTextSearch;
    private String emptyTextComingUp;
    private String emptyTextFavorite;
    private String emptyTextGeneral;
    /**
     * SQL fragment built by the slider listener; empty when "All" is chosen, so buildWhereClause
     * then adds no date condition.
     */
    private String dateFilter;
    
    private DataType entityType;
    private DataType parentType;
    
    private EventListAdapter adapter;
    private String[] projection;
    private TextView headerText;
    private DateSliderView dateSlider;
    private FeaturedContentView featuredContent;
    private FilterBarView filterBar;
    private FrameLayout filterInfoContainer;
    /**
     * Built in onActivityCreated from the possibly null featured content and date slider views;
     * onLoadFinished and onSessionUpdated later relayout it or change its visibility.
     */
    ListViewHeaderControl headerControl;
    private OnDataListFragmentListener listener;
    
    /**
     * Supplies the current filter session used for where clauses, sort order and empty-text
     * choice; calls of it in onFavoritesChanged and updateEmptyText assume a non-null session.
     */
    public interface OnDataListFragmentListener {
        FilterSettings getUserSession();
    }
    
    /**
     * The layout id set here is inflated in onCreateView as the container around the base list
     * view.
     */
    public DataListFragment() {
        super();
        this.setLayoutId(R.layout.data_list_fragment);
    }
    
    /**
     * Stores the query inputs and derives entityName and the placeholder tokens, returning
     * entityName to the caller. Example: List with list number 3 gives the tokens "LIST3TERM" and
     * "LIST3STERM". Types outside the switch leave both tokens unset.
     */
    public String configure(
            DataType aType, 
            int aListNumber, 
            String aSorting, 
            String[] aProjection,
            DataType aParentType, 
            long aParentId) {
        
        sortClause = aSorting;
        projection = aProjection;
        
        setEntityType(aType);
        setGenericListNumber(aListNumber);
        setParentType(aParentType);
        setParentId(aParentId);
        
        // entityName prefixes most setting keys read later, such as "Term<name>",
        // "NoRecords<name>General" and "Open<name>UrlFromList".
        entityName = DataType.settingPrefix(aType, aListNumber);
        
        switch (aType) {
            case Item:
                // Each supported type records its own event name through setFlurryEventName; List
                // names also carry the list number.
                setFlurryEventName("Item List");
                termSingular = "ITEMTERM";
                termPlural = "ITEMSTERM";
                break;
                
            case VendorItem:
                setFlurryEventName("VendorItem List");
                termSingular = "VENDORITEMTERM";
                termPlural = "VENDORITEMSTERM";
                break;
                
            case Event:
                setFlurryEventName("Event List");
                termSingular = "EVENTTERM";
                termPlural = "EVENTSTERM";
                break;
                
            case List:
                setFlurryEventName(String.format("List %1$s", aListNumber));
                termSingular = String.format("LIST%1$sTERM", aListNumber);
                termPlural = String.format("LIST%1$sSTERM", aListNumber);
                break;
                
            case Vendor:
                setFlurryEventName("Vendor List");
                termSingular = "VENDORTERM";
                termPlural = "VENDORSTERM";
                break;
                
            case SubItem:
                setFlurryEventName("SubItem List");
                termSingular = "SUBITEMTERM";
                termPlural = "SUBITEMSTERM";
                break;
                
            case Sponsor:
                setFlurryEventName("Sponsor List");
                termSingular = "SPONSORTERM";
                termPlural = "SPONSORSTERM";
                break;  
        }
        
        return entityName;
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, 
            ViewGroup aContainer, Bundle aSavedInstanceState) {
        
        // With no container the fragment has no UI, so it returns null and the base list view is
        // never created.
        if (aContainer == null) {
            return null;
        } else {
            
            // First, create the default list view
            View defaultView = super.onCreateView(aInflater, aContainer, 
                    aSavedInstanceState);
            
            // Then, create our container view and add our default view to it
            RelativeLayout topView = (RelativeLayout) aInflater.inflate(
                    getLayoutId(), aContainer, false);
            
            // Fill-parent parameters placed below the filter info container, so the list always
            // starts under the filter bar.
            RelativeLayout.LayoutParams fillParentLayout =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            fillParentLayout.addRule(RelativeLayout.BELOW, 
                    R.id.list_filter_info_container);
    
            
            // Inserted at child index 1, so the inflated layout must already hold at least one
            // child; its first child stays ahead of the list.
            topView.addView(defaultView, 1, fillParentLayout);
    
            return topView;
        }
    }
    
    /**
     * Finishes setup once the activity exists: resolves empty-list texts, styles the list, builds
     * the query URI and header views, creates the adapter, restores selection, applies any custom
     * sort and starts the data loader.
     */
    @SuppressLint("InflateParams") @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);
        
        Resources res = getResources();
        
        // A missing label setting defaults to "", so its token is simply removed from the
        // templates.
        String singularLabelName = String.format("Term%1$s", entityName);
        String singularLabel = getSettings().getString(singularLabelName, "");
        
        String pluralLabelName = String.format("Term%1$sPlural", entityName);
        String pluralLabel = getSettings().getString(pluralLabelName, "");
        
        String emptyLabelGeneralName = String.format("NoRecords%1$sGeneral", entityName);
        String emptyLabelFavoriteName = String.format("NoRecords%1$sFavorite", entityName);
        String emptyLabelComingUpName = String.format("NoRecords%1$sComingUp", entityName);
        String emptyLabelSearchName = String.format("NoRecords%1$sSearch", entityName);
        
        // All four template keys are fetched in one query; any key with no value falls back to "No
        // results." below.
        HashMap<String, String> labels = SettingsStore.querySettings(emptyLabelGeneralName,
                emptyLabelFavoriteName, emptyLabelComingUpName, emptyLabelSearchName);

        // The singular token is replaced before the plural one. Example: template "No ITEMSTERM
        // found" with plural label "Products" becomes "No Products found", because "ITEMSTERM"
        // does not contain "ITEMTERM".
        if (labels.get(emptyLabelGeneralName) != null) {
            emptyTextGeneral = labels.get(emptyLabelGeneralName)
                    .replace(termSingular, singularLabel)
                    .replace(termPlural, pluralLabel);
        } else {
            emptyTextGeneral = "No results.";
        }

        if (labels.get(emptyLabelFavoriteName) != null) {
            emptyTextFavorite = labels.get(emptyLabelFavoriteName)
                    .replace(termSingular, singularLabel)
                    .replace(termPlural, pluralLabel);
        } else {
            emptyTextFavorite = "No results.";
        }

        if (labels.get(emptyLabelComingUpName) != null) {
            emptyTextComingUp = labels.get(emptyLabelComingUpName)
                    .replace(termSingular, singularLabel)
                    .replace(termPlural, pluralLabel);
        } else {
            emptyTextComingUp = "No results.";
        }
        
        if (labels.get(emptyLabelSearchName) != null) {
            emptyTextSearch = labels.get(emptyLabelSearchName)
                    .replace(termSingular, singularLabel)
                    .replace(termPlural, pluralLabel);
        } else {
            emptyTextSearch = "No results.";
        }

        ListView listView = getListView();
        
        
        // Divider color and height come from settings and resources; the transparent selector and
        // cache hint keep row backgrounds drawn by the cells themselves.
        String divColorHex = getSettings().getString("DividerColor", "00000000");
        ColorDrawable divColor = new ColorDrawable(ColorUtils.parseHexColor(divColorHex));
        
        listView.setDivider(divColor);
        listView.setDividerHeight(res.getDimensionPixelSize(
                R.dimen.data_list_divider));
        listView.setSelector(android.R.color.transparent);
        listView.setCacheColorHint(res.getColor(android.R.color.transparent));
        listView.setClickable(true);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
        // The fragment is the scroll listener so onScroll can keep the sticky category header in
        // step with the top rows.
        listView.setOnScrollListener(this);
        listView.setOverscrollFooter(null);
        
        // The empty view is read right after this call and cast to TextView; the per-state texts
        // that updateEmptyText sets later appear in this styled view.
        setEmptyText("");
        
        
        TextView emptyText = (TextView) listView.getEmptyView();
        emptyText.setTextAppearance(getActivity(), R.style.data_list_empty_text);
        
        String emptyHex = getSettings().getString("TextColor", "000000");
        emptyText.setTextColor(ColorUtils.parseHexColor(emptyHex));
        emptyText.setBackgroundResource(android.R.color.transparent);
        // Padding is given in raw pixels, not scaled by density.
        emptyText.setPadding(25, 25, 25, 25);
        emptyText.setGravity(Gravity.CENTER);
        
        
        instanceId = EventInstance.getSelectedInstanceId(getSettings());

        // Create the URI to query the content provider.
        String productPackage = getActivity().getPackageName();
        
        // The parent-scoped URI is used only when a parent type is set and the parent id is
        // positive. Example: parent type Vendor with id 0 still uses the plain list URI.
        if (getParentType() != DataType.None && getParentId() > 0) {
            listUri = String.format(
                        getResources().getString(R.string.data_type_list_for_parent_uri),
                        productPackage, 
                        instanceId, 
                        getEntityType(), 
                        getGenericListNumber(),
                        getParentType(),
                        getParentId());
        } else {
            listUri = String.format(
                        getResources().getString(R.string.data_type_list_uri), 
                        productPackage,
                        instanceId, 
                        getEntityType(), 
                        getGenericListNumber());
        }
        
        
        headerText = (TextView) getView().findViewById(R.id.list_header);
        headerText.setBackgroundColor(ColorUtils.parseHexColor(
                getSettings().getString("CellHeaderColor", "000000")));
        headerText.setTextColor(ColorUtils.parseHexColor(
                getSettings().getString("HeaderTextColor", "FF40FF00")));
        
        // Featured content exists only for Event lists whose settings carry the feature flag;
        // otherwise it stays null and the header control gets null.
        if (SettingsStore.hasNamedFlag(entityName, CalendarFlags.FeatureContentEnabled) && getEntityType() == DataType.Event) {
            featuredContent = new FeaturedContentView(getActivity());
            featuredContent.setUp(
                    getSettings(), 
                    getEntityName(), 
                    getSkinName(), 
                    getActivity().getSupportFragmentManager(), 
                    getLoaderManager(), 
                    7);                      
        }
        
        
        filterInfoContainer = (FrameLayout) getView()
                .findViewById(R.id.list_filter_info_container);
        
        // The filter bar is inflated without a parent and then placed in the info container above
        // the list.
        filterBar = (FilterBarView) View.inflate(getActivity(), R.layout.filter_bar, null);
        filterInfoContainer.addView(filterBar);
        
        
        // With no user session the filter bar is set up as non-ephemeral.
        boolean eph = false;
        
        if (((DataListActivity) getActivity()).getUserSession() != null) {
            eph = ((DataListActivity) getActivity()).getUserSession().isEphemeral();
        }
        
        filterBar.setUp(this, getSettings(), entityName, getSkinName(), eph);
        getView().invalidate();
        
        // The date slider exists only for Event lists with the slider flag. Its buttons come from
        // the SORT_ORDER loader, whose results onLoadFinished turns into slider rows. Without the
        // flag dateSlider stays null.
        if (SettingsStore.hasNamedFlag(entityName, CalendarFlags.DateSliderEnabled)
                && getEntityType() == DataType.Event) {
            dateSlider = (DateSliderView) View.inflate(getActivity(), R.layout.date_slider_bar, null);
            dateSlider.applySkin(getSettings(), getSkinName());
            dateSlider.setOnSliderBarChangeListener(sliderListener);
            getLoaderManager().initLoader(SORT_ORDER_LOADER_ID, null, this);
            dateSlider.updateSliderVisibility();
        }
        
        FrameLayout headerContainer = (FrameLayout) getView().findViewById(R.id.header_container);
        headerControl = (ListViewHeaderControl) View.inflate(getActivity(), R.layout.listview_header_controller, null);
        headerControl.configure(
                featuredContent, 
                dateSlider, 
                headerText, 
                listView, 
                DataListFragment.this, 
                Color.BLACK);
        // The header control holds the featured content, slider and category header text together
        // above the list.
        headerContainer.addView(headerControl);
        
        
        // Only Sponsor lists are treated as categorized.
        setCategorized(getEntityType() == DataType.Sponsor);
        // Both durations default to 0, which leaves out the "Coming Up" slider row and makes its
        // window start and end at the current second.
        comingUpPreDuration = getSettings().getInt("EventComingPreDuration", 0);
        comingUpPostDuration = getSettings().getInt("EventComingPostDuration", 0);

        // Create an empty adapter we will use to display the loaded data.
        adapter = createAdapter();
        adapter.setHeaderControl(headerControl);
        setListAdapter(adapter);

        // The list stays hidden and the category header text stays gone until the first load
        // finishes.
        setListShown(false);
        headerText.setVisibility(View.GONE);
        
        View detailFrame = getActivity().findViewById(R.id.detail_fragment);
        dualPane = detailFrame != null && detailFrame.getVisibility() == View.VISIBLE;
        
        if (aSavedInstanceState != null) {
            // Restore last state for checked position.
            selectedIndex = aSavedInstanceState.getInt("curChoice", 0);
            selectedId = aSavedInstanceState.getLong("curID", -1);
        }
        
        // In dual-pane mode a restored selection is shown again right away; single-pane mode waits
        // for a click.
        if (this.dualPane) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (selectedId != -1) {
                showDetail(selectedId, selectedIndex);
            }
        }
        
        // readCustomSort may call applySortOrder, which refreshes and so restarts the data loader;
        // initLoader below then reuses that loader instead of starting another.
        readCustomSort();
        
        // Prepare the loader. Either re-connect with an existing one or start 
        // a new one.
        getLoaderManager().initLoader(DATA_LIST_LOADER_ID, null, this);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // updateEmptyText does nothing until the fragment is resumed, so it is called again here
        // after super.onResume.
        updateEmptyText();
        
        // Later resumes reload so changes made while the fragment was away show up.
        if (firstResume) {
            this.firstResume = false;
        } else {
            this.refresh();  
        }
    }
    
    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);

        // Fails fast with a clearer message when the host does not implement the listener
        // interface.
        try {
            listener = (OnDataListFragmentListener) aActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(aActivity.toString()
                    + " must implement OnDataListFragmentListener");
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);
        
        // Restored in onActivityCreated under the same keys.
        aOutState.putInt("curChoice", selectedIndex);
        aOutState.putLong("curID", selectedId);
    }
    
    @Override
    public void onListItemClick(ListView aListView, View aView, int aPosition, 
            long aId) {
        
        // When the setting "Open<name>UrlFromList" equals 1, a click opens the cell's URL instead
        // of the detail view. A cell with an empty URL does nothing.
        String prefKey = String.format("Open%1$sUrlFromList", getEntityName());
        boolean openAsUrl = getSettings().getInt(prefKey, 0) == 1;
        
        if (openAsUrl) {
            // test for URL token and bail out if we cannot find a URL
            ListCellView cellView = (ListCellView) aView;
            if (!TextUtils.isEmpty(cellView.getDataUrl())) {
                AppUtils.openUrl(getActivity(), cellView.getDataUrl());
            }
        } else {
            showDetail(aId, aPosition);
        }
    }
    
    /**
     * Records the selection, then either checks the row and replaces the detail fragment in
     * dual-pane mode or starts the detail activity.
     */
    private void showDetail(long aId, int aIndex) {
        this.selectedIndex = aIndex;
        this.selectedId = aId;
        
        if (this.dualPane) {
            getListView().setItemChecked(aIndex, true);

            DataDetailFragment details = (DataDetailFragment) 
                    getFragmentManager().findFragmentById(R.id.detail_fragment);
            
            // The fragment is replaced only when none is shown or it shows another id, so clicking
            // the current row again costs no transaction.
            if (details == null || details.getDataId() != aId) {
                // Make new fragment to show this selection.
                details = DataDetailFragment.newInstance(aId);
                
                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.detail_fragment, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            // Otherwise we need to launch the detail activity for the
            // selected item.
            Intent intent = new Intent();
            // The detail activity's class name comes from the activity path template with
            // "DataDetailActivity", and the extras carry this list's current where clause, sort,
            // projection and parent scope.
            intent.setClassName(getActivity().getPackageName(), 
                    String.format(getActivityPathTemplate(), "DataDetailActivity"));
            intent.putExtra("com.dradetia.id", aId);
            intent.putExtra("com.dradetia.where", buildWhereClause());
            intent.putExtra("com.dradetia.sort", sortClause);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
            intent.putExtra("com.dradetia.detail_type", getEntityType().getValue());
            intent.putExtra("com.dradetia.data_list_projection", projection);
            intent.putExtra("com.dradetia.generic_list_number", getGenericListNumber());
            intent.putExtra("com.dradetia.parent_type", getParentType().getValue());
            intent.putExtra("com.dradetia.parent_id", getParentId());
            startActivity(intent);
        }
    }
    
    /**
     * Refreshes the empty text, hides the list and restarts the data loader so it queries again
     * with the current where and sort clauses. The isAdded guard skips the loader work when the
     * fragment is detached.
     */
    public void refresh() {
        updateEmptyText();
        
        if (isAdded()) {
            setListShown(false);
            getLoaderManager().restartLoader(DATA_LIST_LOADER_ID, null, this);
        }
    }
    
    /**
     * Builds the data query's where clause: the slider's date filter first, then the session's
     * tag, location, name and favorite clauses. Example: with no session and slider filter
     * "StartDate >= 100 AND StartDate < 200" the result is just that fragment; with neither it is
     * "".
     */
    private String buildWhereClause() {
        FilterSettings session = listener.getUserSession();
        
        StringBuilder where = new StringBuilder();
        
        if (!StringUtils.isNullOrEmpty(dateFilter)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            
            where.append(dateFilter);
        }
        
        // The calls nest, so the tag clause is added first and the favorite clause last, each one
        // receiving the builder returned by the one before.
        if (session != null) {
            where = session.appendFavoriteClause(
                    session.appendNameClause(
                            session.appendLocationClause(
                                    session.appendTagClause(where, getEntityType(), getGenericListNumber())),
                            getEntityType(), getGenericListNumber()));
        }
        
        return where.toString();
    }
    
    /**
     * While the category header is on, reads the Category of the row after the first visible one
     * and puts it in the header. This moves the adapter's shared cursor. Failures such as a
     * position past the end are caught and printed.
     */
    @Override
    public void onScroll(AbsListView aView, int aFirstVisibleItem,
            int aVisibleItemCount, int aTotalItemCount) {
        
        if (aVisibleItemCount > 0 && adapter != null && adapter.isHeaderEnabled()) {
            try {
                Cursor listCursor = adapter.getCursor();
                listCursor.moveToPosition(aFirstVisibleItem + 1);
                
                int cateColIndex = listCursor.getColumnIndex("Category");
                // A cursor without a Category column, or a null or empty value, gives an empty
                // header.
                String headerValue = cateColIndex >= 0 ? listCursor.getString(cateColIndex) : "";
                
                if (TextUtils.isEmpty(headerValue)) {
                    headerValue = "";
                }
                
                setHeaderText(headerValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView aView, int aScrollState) {
        // Do nothing...
    }
    
    /**
     * Reloads when the session shows favorites only, or when this entity type has its
     * favorites-count setting equal to 1, since those lists change as favorites change.
     */
    public void onFavoritesChanged() {
        if (listener.getUserSession().favoritesOnly
                || (getEntityType() == DataType.Event 
                        && getSettings().getInt("FavoritesCountEventsEnabled", 0) == 1)
                || (getEntityType() == DataType.Item 
                        && getSettings().getInt("FavoritesCountItemsEnabled", 0) == 1) 
                || (getEntityType() == DataType.Vendor 
                        && getSettings().getInt("FavoritesCountVendorsEnabled", 0) == 1) 
                || (getEntityType() == DataType.Sponsor 
                        && getSettings().getInt("FavoritesCountSponsorsEnabled", 0) == 1)) {
            this.refresh();
        } 
    }

    /**
     * Header text changes are ignored while the adapter's category header is off.
     */
    public void setHeaderText(String aText) {
        if (adapter != null && adapter.isHeaderEnabled()) {
            headerText.setText(aText);
        }
    }
    
    /**
     * Builds the query for the given loader id; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int aId, Bundle aArgs) {
        // Creates the loader for the requested id.
        Loader<Cursor> loader = null;
        
        if (aId == DATA_LIST_LOADER_ID) {
            // The data query uses the list URI, the configured projection, the where clause from
            // buildWhereClause, no selection arguments and the sort from getSortClause.
            loader = new CursorLoader(getActivity(),
                Uri.parse(listUri),
                projection,
                buildWhereClause(),
                null,
                getSortClause());
        } else if (aId == SORT_ORDER_LOADER_ID) {
            // Raw SQL over TimeIntervals for the slider. The columns are aliased to match the
            // synthetic MatrixCursor in onLoadFinished so the two can be merged, and StartDate
            // doubles as SortID.
            StringBuilder sql = new StringBuilder("SELECT DISTINCT TI._id AS _id, " +
                    "TI.Name AS Name, " +
                    "TI.StartDate AS StartDate, " +
                    "TI.EndDate AS EndDate, " +
                    "TI.StartDate AS SortID " +
                    "FROM TimeIntervals TI " +
                    "WHERE TI.InstanceID = " + instanceId);
            
            // When HidePastEvents equals 1, intervals that ended before now minus the interval
            // (default 86400 seconds) are left out. Example: now 1,000,000 seconds and interval
            // 86400 gives "TI.EndDate >= 913600".
            if (getSettings().getInt("HidePastEvents", -1) == 1) {
                Date end = new Date();
                int pastInterval = getSettings().getInt("HidePastEventsInterval", 86400);
                
                sql.append(" AND TI.EndDate >= ");
                sql.append(Integer.toString(
                        (int) ((end.getTime() / 1000) - pastInterval)));
            }
            
            sql.append(" ORDER BY SortID");
            
            Resources res = getActivity().getResources();
            
            // The SQL goes in the selection argument of a query against the package's SQL URI,
            // with no projection, arguments or sort.
            loader = new CursorLoader(getActivity(), Uri.parse(String.format(
                    res.getString(R.string.sql_uri),
                    getActivity().getPackageName())),
                    null, sql.toString(), null, null);
        }
        
        return loader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> aLoader, Cursor aData) {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        switch (aLoader.getId()) {
            case DATA_LIST_LOADER_ID:
                // A non-empty result makes its first row the selected id.
                if (aData.moveToFirst()) {
                    int idColIndex = aData.getColumnIndex("_id");
                    selectedId = aData.getLong(idColIndex);

                    // Scans rows only until the first non-empty Category; finding one enables the
                    // header on that column, otherwise the header is turned off. The cursor is
                    // then rewound so the adapter starts at the first row.
                    if (isCategorized()) {
                        boolean hasNoCategory = true;

                        do {
                            String category = aData.getString(
                                    aData.getColumnIndex("Category"));

                            if (!TextUtils.isEmpty(category)) {
                                hasNoCategory = false;
                            }
                        } while (aData.moveToNext() && hasNoCategory);

                        if (hasNoCategory) {
                            adapter.disableHeader();
                        } else {
                            adapter.enableHeader("Category");
                        }

                        aData.moveToFirst();
                    }
                }

                adapter.swapCursor(aData);

                // The list should now be shown.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }
         
                // One-shot layout listener. After the new rows lay out, it removes itself (older
                // platforms need the older method name) and asks the header control's parent to
                // lay out again.
                ViewTreeObserver observer = getListView().getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            
                            if (android.os.Build.VERSION.SDK_INT < 16) {
                                getListView().getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                            } else {
                                getListView().getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                            }
                            
                            View topView = (View) headerControl.getParent();
                            topView.requestLayout();
                        }
                    });
                }

                // The category header text is visible only when the header is on and the list has
                // rows.
                if (!adapter.isHeaderEnabled() || adapter.getCount() == 0) {
                    headerText.setVisibility(View.GONE);
                } else {
                    headerText.setVisibility(View.VISIBLE);
                }
                break;
                
            // Builds slider rows in front of the loaded intervals. "Coming Up" uses id -2 and is
            // added only when the pre duration is above 0; "All" uses id -1 and is always added.
            // These ids are the positions the slider listener checks.
            case SORT_ORDER_LOADER_ID:
                MatrixCursor fakeCursor = new MatrixCursor(new String[] {"_id",
                        "Name", "StartDate", "EndDate", "SortID" });
                
                if (comingUpPreDuration > 0) {
                    fakeCursor.addRow(new Object[] {Integer.valueOf(-2),
                        "Coming Up", Integer.valueOf(-2), Integer.valueOf(0),
                        Integer.valueOf(-2)});
                }
                
                fakeCursor.addRow(new Object[] {Integer.valueOf(-1), "All",
                        Integer.valueOf(-1), Integer.valueOf(0),
                        Integer.valueOf(-1)});
                
                // Real intervals are merged in only when there are more than one. Example: pre
                // duration 0 with three intervals gives All plus three buttons, while a single
                // interval gives only All.
                AbstractCursor finalCursor = aData.getCount() > 1 ? 
                        new MergeCursor(new Cursor[] {fakeCursor, aData}) :
                        fakeCursor;
                
                // Passing the last slider value lets the slider keep the button chosen before this
                // reload.
                dateSlider.populateButtons(finalCursor, selectedSliderValue);
                break;
        }
    }
    
    /**
     * Releases the adapter's cursor so it stops using a cursor that is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> aLoader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }
    
    /**
     * Records whether search is active, updates the empty text and reloads only when the caller
     * asks for it.
     */
    @Override
    public void onToggle(boolean aActive, boolean aRefreshNeeded) {
        searchActive = aActive;
        
        updateEmptyText();
        
        if (aRefreshNeeded) {
            this.refresh();
        }
    }
    
    /**
     * Creates the list adapter for the current entity. Event lists get the gutter flag from
     * settings, and the adapter's callbacks put search text in the header and treat a dismiss like
     * a favorites change.
     */
    protected EventListAdapter createAdapter() {
        
        SearchCallback listener = new SearchCallback() {
            
            @Override
            public void onSearch(String aSearchText) {
                // Do nothing...
            }
            
            @Override
            public void onDismiss() {
                // Do nothing...
            }
        };
        
        EventListAdapter tempAdapter = new EventListAdapter(getActivity(), 
                getSettings(), 
                ((BaseFragmentActivity) getActivity()).getSkinPathPattern(),
                getEntityType(),
                getGenericListNumber());
        
        if (getEntityType() == DataType.Event) {
            boolean gutterEnabled = SettingsStore
                    .hasFlagForEntry(getEntityType(), 
                            getGenericListNumber(), 
                            CalendarFlags.GutterEnabled);
            tempAdapter.setGutterEnabled(gutterEnabled);
        }
        
        tempAdapter.setListener(new SearchCallback() {
            
            @Override
            public void onSearch(String aSearchText) {
                setHeaderText(aSearchText);
            }
            
            @Override
            public void onDismiss() {
                onFavoritesChanged();
            }
        });
        
        return tempAdapter;
    }
    
    protected String getEntityName() {
        return entityName;
    }
    
    protected boolean isCategorized() {
        return categorized;
    }

    protected void setCategorized(boolean aCategorized) {
        this.categorized = aCategorized;
    }

    /**
     * Picks the empty text by precedence: session search text, then coming-up selection, then
     * active search (favorites text), then the general text. It only acts while resumed.
     */
    private void updateEmptyText() {
        if (this.isResumed()) {            
            if (!StringUtils.isNullOrEmpty(listener.getUserSession().getSearchText())) {
                this.setEmptyText(emptyTextSearch);
            } else if (this.comingUpSelected) {
                this.setEmptyText(emptyTextComingUp);
            } else if (searchActive) {
                this.setEmptyText(emptyTextFavorite);
            } else {
                this.setEmptyText(emptyTextGeneral);
            }
        }
    }
    
    /**
     * Replaces sortClause only when the matching rating flag is on for this entity; other flags
     * leave it unchanged. The list is always refreshed, and getSortClause may still prefer the
     * session's order.
     */
    public void applySortOrder(ContentFlags aContentFlag) {
        Resources res = getResources();
        
        switch (aContentFlag) {
            case FAVORITES:
                if (SettingsStore.hasFlagForEntry(getEntityType(),
                        getGenericListNumber(),
                        RatingFlags.TotalFavoritesEnabled)) {
                    this.sortClause = res.getString(R.string.total_favorites_desc_sort);
                }
                break;

            case VOTES:
                if (SettingsStore.hasFlagForEntry(getEntityType(),
                        getGenericListNumber(),
                        RatingFlags.TotalVotesEnabled)) {
                    this.sortClause = res.getString(R.string.total_votes_desc_sort);
                }
                break;

            case AVERAGERATING:
                if (SettingsStore.hasFlagForEntry(getEntityType(),
                        getGenericListNumber(),
                        RatingFlags.AvgRatingEnabled)) {
                    this.sortClause = res.getString(R.string.avg_rating_desc_sort);
                }
                break;
            default:
                // Do nothing...
                break;
        }

        this.refresh();
    }
    
    /**
     * Returns the sort for the data query. A session order wins when its rating flag is on, with
     * Event lists using event-specific sort strings. An order whose flag is off, NONE, or no
     * session falls back to sortClause.
     */
    public String getSortClause() {
        FilterSettings session = listener.getUserSession();

        if (session != null) { 
            Resources res = getResources();
                
            switch (session.getSortOrder()) {
                case FAVORITES:
                    if (SettingsStore.hasFlagForEntry(getEntityType(),
                            getGenericListNumber(),
                            RatingFlags.TotalFavoritesEnabled)) {
                        
                        return getEntityType() == DataType.Event ?
                                res.getString(R.string.events_total_favorites_sort) :
                                res.getString(R.string.total_favorites_desc_sort);
                    }
                    break;

                case VOTES:
                    if (SettingsStore.hasFlagForEntry(getEntityType(),
                            getGenericListNumber(),
                            RatingFlags.TotalVotesEnabled)) {
                        
                        return getEntityType() == DataType.Event ?
                                res.getString(R.string.events_total_votes_desc_sort) :
                                res.getString(R.string.total_votes_desc_sort);
                    }
                    break;

                case AVERAGERATING:
                    if (SettingsStore.hasFlagForEntry(getEntityType(),
                            getGenericListNumber(),
                            RatingFlags.AvgRatingEnabled)) {
                        
                        return getEntityType() == DataType.Event ?
                                res.getString(R.string.events_rating_desc_sort) :
                                res.getString(R.string.avg_rating_desc_sort);
                    }
                    break;
                    
                case NONE:
                default:
                    return sortClause;
            }
        }
        
        return sortClause;
    }
    
    /**
     * Applies a custom sort passed as the intent extra "com.dradetia.customSort"; -1 or missing
     * extras leave the sort alone.
     */
    protected void readCustomSort() {
        if (getActivity().getIntent().getExtras() == null ) {
            // Do nothing...
        } else {
            int customSort = getActivity().getIntent().getExtras()
                .getInt("com.dradetia.customSort", -1);
            
            if (customSort != -1) {
                this.applySortOrder(ContentFlags.fromValue(customSort));
            }
        }
    }
    
    /**
     * Applies a new session. The filter bar shows the session text only when filtered, not
     * suspended and not ephemeral, and the top header then stays visible only for a default
     * session. Otherwise the text is cleared and the header hides only while suspended. Sorted
     * sessions turn the gutter off; others use the settings flag. The list then reloads.
     */
    public void onSessionUpdated(FilterSettings data) {
        
        if (data.isFiltered()
                && !data.isSuspended()
                && !data.isEphemeral()) {
            filterBar.showText(data.toString());
            
            if (data.isDefault()) {
               headerControl.setTopContainerVisibility(View.VISIBLE);
            } else {
                headerControl.setTopContainerVisibility(View.GONE);
            }
            
        } else {
            filterBar.clearText();
            
            if (data.isSuspended()) {
                headerControl.setTopContainerVisibility(View.GONE);
            } else {
                headerControl.setTopContainerVisibility(View.VISIBLE);
            }
        }
 
        if (data.isSorted()) {
            adapter.setGutterEnabled(false);            
        } else {
            boolean gutterEnabled = SettingsStore
                    .hasFlagForEntry(getEntityType(), 
                            getGenericListNumber(), 
                            CalendarFlags.GutterEnabled);
            
            adapter.setGutterEnabled(gutterEnabled);
        }
        
        // Unfavoriting makes the adapter refresh only in favorites-only sessions, where the row
        // should drop out of the list.
        adapter.setRefreshOnUnfavorite(data.favoritesOnly);
        this.refresh();
    }
    
    /**
     * Both filter bar actions go to the host DataListActivity, which owns query reset and the
     * filter dialog.
     */
    @Override
    public void onClearClicked() {
        ((DataListActivity) getActivity()).resetQuery();
    }
    
    @Override
    public void onTextClicked() {
        ((DataListActivity) getActivity()).showFilterDialog();
    }
    
    /**
     * Turns a slider choice into dateFilter and reloads. Position -2 gives a window around now, -1
     * clears the filter, and others give a half-open [start, end) range. Example: now 1,000,000 s
     * with pre 3600 and post 7200 gives "StartDate >= 996400 AND StartDate <= 1007200".
     */
    private DateSliderView.OnSliderBarChangeListener sliderListener = new DateSliderView.OnSliderBarChangeListener() {
        
        @Override
        public void onSliderBarChanged(View aButton, long aOldPos, long aStartDate,
                long aEndDate) {
            selectedSliderValue = aOldPos;
            StringBuilder whereClause = new StringBuilder();
            comingUpSelected = false;
            
            if (aOldPos == -2) {
                comingUpSelected = true;
                Date now = new Date();
                
                whereClause.append("StartDate >= ")
                    .append(now.getTime() / 1000 - comingUpPreDuration)
                    .append(" AND StartDate <= ")
                    .append(now.getTime() / 1000 + comingUpPostDuration);
            } else {
                if (aOldPos == -1) {
                    
                } else {
                    whereClause.append("StartDate >= ")
                        .append(aStartDate)
                        .append(" AND StartDate < ")
                        .append(aEndDate);
                }
            }
            
            // The empty text is chosen while comingUpSelected already reflects the new position.
            updateEmptyText();
            
            dateFilter = whereClause.toString();
            refresh();
        }
    };

    public DataType getEntityType() {
        return entityType;
    }

    /**
     * Setters are called from configure and hold the values the URI, settings lookups and detail
     * extras are built from.
     */
    protected void setEntityType(DataType entityType) {
        this.entityType = entityType;
    }
    
    public int getGenericListNumber() {
        return genericListNumber;
    }

    protected void setGenericListNumber(int genericListNumber) {
        this.genericListNumber = genericListNumber;
    }

    public DataType getParentType() {
        return parentType;
    }

    protected void setParentType(DataType parentType) {
        this.parentType = parentType;
    }

    public long getParentId() {
        return parentId;
    }

    protected void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
