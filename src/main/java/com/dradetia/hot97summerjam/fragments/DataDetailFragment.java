/*
 * Shows the detail screen for one record: its fields become a column of controls whose kinds and
 * order come from the database. configure() must run first, because the loader URIs, projections
 * and settings key all read dataType, dataIndex and customKey. onActivityCreated starts the main
 * loader. When it finishes, the row becomes the shared Event in detailData, the host activity is
 * notified, and the component loader starts. Each row of the component cursor becomes a view
 * wrapped in a DetailContentHolder and appended to detail_layout. Favorites, notes, sharing and
 * voting then read and change that same detailData.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.adapters.DetailCellAdapter;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.ControlType;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.DetailContentHolder;
import com.dradetia.hot97summerjam.controllers.SubheadingView;
import com.dradetia.hot97summerjam.controllers.UserDataView;
import com.dradetia.hot97summerjam.models.Event;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ArrayUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ItemData;
import com.dradetia.hot97summerjam.views.DataListView;
import com.dradetia.hot97summerjam.views.DetailSubmenuBarView;
import com.dradetia.hot97summerjam.views.DetailTextControlView;
import com.dradetia.hot97summerjam.views.LinksListView;
import com.dradetia.hot97summerjam.views.RatingControl;
import com.dradetia.hot97summerjam.views.SeedMapView;
import com.dradetia.hot97summerjam.views.SlideshowView;
import com.dradetia.hot97summerjam.views.ThumbnailView;
import com.dradetia.hot97summerjam.views.VotingControlView;
import com.dradetia.hot97summerjam.views.WebContentView;

/**
 * Handles callbacks for its own two loaders, and implements VotingControlView.DialogCallback so a
 * voting control can show dialogs through this fragment's fragment manager.
 */
public class DataDetailFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, VotingControlView.DialogCallback {

    /**
     * Host activity, cast in onAttach and notified each time the main cursor finishes loading.
     */
    private OnDataListFragmentListener listener;
    /**
     * Container from this fragment's layout; the view built by the base class is placed inside it.
     */
    private LinearLayout detailListLayout;
    /**
     * Built in onActivityCreated; within this class it is touched only by onLoaderReset.
     */
    private DetailCellAdapter adapter;
    /**
     * Built from the main cursor and null until that loader delivers; addControl returns early
     * while it is null, and the favorite, share and info methods dereference it, so they need the
     * data loaded.
     */
    private Event detailData;
    /**
     * Set through setVoteListener and handed to each VotingControlView built in addControl, so it
     * must be set before the component cursor is processed to reach that control.
     */
    private UserDataView.UserDataListener voteListener;

    /**
     * Together with dataIndex, selects which URI and projection are used and which per-entry flags
     * are read from SettingsStore.
     */
    private DataType dataType;
    private int dataIndex;
    /**
     * Settings prefix for this type and index, used in keys such as
     * "Custom"+customKey+"minimizedHeight" and in SettingsStore.hasNamedFlag checks.
     */
    private String customKey;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Both loaders report here, and onCursorLoaded tells them apart by loader id.
        onCursorLoaded(loader, data);
    }

    // Used to set up the data type and index for loading data later on and
    // configure the analytics event name.
    public String configure(DataType dataType, int dataIndex){

        setDataType(dataType);
        setDataIndex(dataIndex);

        // The prefix is returned so the caller can read the same per-entry settings.
        customKey = DataType.settingPrefix(dataType, dataIndex);

        // Enum name plus index, e.g. Item with index 2 gives "Item2", while List with index 2
        // gives "List2 Item".
        String flurryEventName = getDataType().name() + getDataIndex();
        if(dataType == DataType.List){
            flurryEventName += " Item";
        }

        setFlurryEventName(flurryEventName);

        return customKey;
    }

    /**
     * Loader ids for this fragment and its list controls; each value equals the constant's ordinal
     * (0 through 9 in declaration order), which fromId relies on.
     */
    public enum DataDetailLoaderId {
        Unknown(0),
        MainCursor(1), ComponentCursor(2), ListItems(3), ListVendors(4), ListSubItems(5),
        ListEvents(6), ListVendorItems(7), ListLinks(8), ListCustom(9);

        private int value;

        DataDetailLoaderId(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }

        /**
         * Cached because values() builds a new array on each call. fromId indexes it by ordinal,
         * so an id outside 0..9 throws ArrayIndexOutOfBoundsException.
         */
        private static final DataDetailLoaderId[] VALUES = values();
        public static DataDetailLoaderId fromId(int id) {
            return VALUES[id];
        }

        /**
         * Maps a list loader to the data type of the rows it lists: ListLinks gives None and
         * ListCustom gives List. Unknown, MainCursor and ComponentCursor print a stack trace and
         * return null instead of throwing.
         */
        public static DataType toDataType(DataDetailLoaderId loaderId){
            DataType dataType;

            switch(loaderId){
                case ListItems:
                    dataType = DataType.Item;
                    break;
                case ListVendors:
                    dataType = DataType.Vendor;
                    break;
                case ListSubItems:
                    dataType = DataType.SubItem;
                    break;
                case ListEvents:
                    dataType = DataType.Event;
                    break;
                case ListVendorItems:
                    dataType = DataType.VendorItem;
                    break;
                case ListLinks:
                    dataType = DataType.None;
                    break;
                case ListCustom:
                    dataType = DataType.List;
                    break;
                default:
                    dataType = null;
                    new Exception(
                            "There is no data type associated with the following "+
                                    "DataDetailLoaderId:  " + loaderId.toString())
                            .printStackTrace();
                    break;
            }

            return dataType;
        }

        /**
         * Maps each list control type to the loader id of the same name. Every other control type
         * gives Unknown. addControl uses this to start list loaders.
         */
        public static DataDetailLoaderId fromControlType(ControlType type){
            DataDetailLoaderId loaderId;

            switch(type){
                case ListItems:
                    loaderId = ListItems;
                    break;
                case ListVendors:
                    loaderId = ListVendors;
                    break;
                case ListSubItems:
                    loaderId = ListSubItems;
                    break;
                case ListEvents:
                    loaderId = ListEvents;
                    break;
                case ListVendorItems:
                    loaderId = ListVendorItems;
                    break;
                case ListLinks:
                    loaderId = ListLinks;
                    break;
                case ListCustom:
                    loaderId = ListCustom;
                    break;
                default:
                    loaderId = Unknown;
                    break;
            }

            return loaderId;
        }
    }

    /**
     * Key for the record id in the arguments and in saved state; getDataId reads it back.
     */
    private static final String BUNDLE_KEY_ID = "com.dradetia.id";
    private static final String BUNDLE_KEY_LAYOUT_ID = "com.dradetia.layout_id";
    /**
     * Extra key under which share() passes the message to the share activity.
     */
    private static final String BUNDLE_KEY_MESSAGE = "com.dradetia.message";

    /**
     * Stores only the record id and layout; the caller still has to call configure() before the
     * loaders run.
     */
    public static DataDetailFragment newInstance(long dataId) {
        final DataDetailFragment f = new DataDetailFragment();
        final Bundle args = new Bundle();
        args.putLong(BUNDLE_KEY_ID, dataId);
        args.putInt(BUNDLE_KEY_LAYOUT_ID, R.layout.data_detail_fragment);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saved so onActivityCreated can copy the id back into the arguments after recreation.
        savedInstanceState.putLong(BUNDLE_KEY_ID, getDataId());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns -1 when the arguments carry no id.
     */
    public long getDataId() { return getArguments().getLong(BUNDLE_KEY_ID, -1); }

    // Inflate view associated with this fragment.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the stub
        final View stub = super.onCreateView(inflater, container, savedInstanceState);

        // This fragment's own layout becomes the root view, and the base view is nested inside it.
        final View v = inflater.inflate(getLayoutId(), container, false);
        setRootView(v);

        detailListLayout = (LinearLayout) v.findViewById(R.id.detail_list_layout);
        // The layout must contain a LinearLayout with id detail_list_layout, or this call
        // dereferences null.
        detailListLayout.addView(stub);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The restored id is written back into the arguments before the loader starts, so
        // getDataId returns the saved value in onCreateLoader.
        if (savedInstanceState != null) {
            getArguments().putLong(BUNDLE_KEY_ID, savedInstanceState.getLong(BUNDLE_KEY_ID));
        }

        // Only the main cursor starts here; the component cursor waits until the main data exists
        // (see onCursorLoaded).
        getLoaderManager().initLoader(DataDetailLoaderId.MainCursor.getValue(), null, this);

        adapter = createAdapter();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // The host activity is the listener that gets notified once the main data has loaded.
    // @see  onCursorLoaded
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails fast at attach time; the rethrown exception names the activity that
            // lacks the interface.
            listener = (OnDataListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDataListFragmentListener");
        }
    }

    /**
     * Returns a format-string resource that onCreateLoader fills with the package name and ids.
     * For Event, CalendarFlags.UseItemInfo on this entry picks the variant that includes item
     * info. Unlisted types print a stack trace and return null.
     */
    private String getDetailUri(DataType dataType){

        Resources res = getResources();
        String detailUri;

        switch (dataType) {
            case Event:

                if(SettingsStore.hasFlagForEntry(dataType, getDataIndex(), CalendarFlags.UseItemInfo)) {
                    detailUri = res.getString(R.string.event_w_item_info_uri);
                } else {
                    detailUri = res.getString(R.string.event_uri);
                }

                break;
            case Item:
                detailUri = res.getString(R.string.item_uri);
                break;
            case SubItem:
                detailUri = res.getString(R.string.subitem_uri);
                break;
            case Vendor:
                detailUri = res.getString(R.string.vendor_uri);
                break;
            case VendorItem:
                detailUri = res.getString(R.string.vendor_item_uri);
                break;
            case Sponsor:
                detailUri = res.getString(R.string.sponsor_uri);
                break;
            case List:
                detailUri = res.getString(R.string.generic_list_item_uri);
                break;
            default:
                detailUri = null;
                new Exception("No detail uri associated with dataType " + dataType.name())
                        .printStackTrace();
        }

        return detailUri;
    }

    /**
     * Starts from the base column list for the type, then appends computed columns for each
     * enabled per-entry flag. For example, with only favorites and notes enabled, the result is
     * base columns, Favorite, Notes, MapLocation, MapName.
     */
    private String[] getProjection(DataType dataType){

        Resources res = getResources();
        String[] projection;

        switch (dataType) {
            case Event:

                if(SettingsStore.hasFlagForEntry(dataType, getDataIndex(), CalendarFlags.UseItemInfo)) {
                    projection = res.getStringArray(R.array.event_w_item_info_projection);
                } else {
                    projection = res.getStringArray(R.array.event_projection);
                }

                break;
            case Item:
                projection = res.getStringArray(R.array.item_projection);
                break;
            case SubItem:
                projection = res.getStringArray(R.array.subitem_projection);
                break;
            case Vendor:
                projection = res.getStringArray(R.array.vendor_projection);
                break;
            case VendorItem:
                projection = res.getStringArray(R.array.vendor_item_projection);
                break;
            case Sponsor:
                projection = res.getStringArray(R.array.sponsor_projection);
                break;
            case List:
                projection = res.getStringArray(R.array.generic_list_item_projection);
                break;
            default:
                projection = null;
                new Exception("No detail projection associated with dataType " + dataType.name())
                        .printStackTrace();
        }

        // Every flag is read for this data type and index, so different lists of the same type can
        // enable different columns.
        boolean favoritesEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.FavoritesEnabled);
        boolean notesEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), ActionFlags.UseNotes);
        boolean userRatingsEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.RatingsEnabled);
        boolean userVotesEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.VotesEnabled);
        boolean totalFavoritesEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.TotalFavoritesEnabled);
        boolean averageRatingEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.AvgRatingEnabled);
        boolean totalVotesEnabled = SettingsStore.hasFlagForEntry(
                dataType, getDataIndex(), RatingFlags.TotalVotesEnabled);

        // IFNULL(UserData.Favorite > 0, 0) yields 1 or 0, and a missing user-data row reads as 0
        // rather than null; Vote below works the same way.
        if(favoritesEnabled){
            projection = ArrayUtils.concat(
                    projection,
                    new String[]{"IFNULL(UserData.Favorite > 0, 0) AS Favorite"});
        }

        if(userVotesEnabled){
            projection = ArrayUtils.concat(
                    projection,
                    new String[]{"IFNULL(UserData.Vote > 0, 0) AS Vote"});
        }

        // A missing rating reads as 0, and the stored value is kept rather than reduced to 1 or 0.
        if (userRatingsEnabled) {
            projection = ArrayUtils.concat(
                    projection,
                    new String[]{"IFNULL(UserData.Rating, 0) AS Rating"});
        }

        if (notesEnabled) {
            projection = ArrayUtils.concat(
                    projection,
                    new String[]{"Notes.Note AS Notes"});
        }

        // Map columns are appended whatever the flags, so the cursor always has MapLocation and
        // MapName.
        projection = ArrayUtils.concat(
                projection,
                new String[]{
                        "MapAnnotations.Name AS MapLocation",
                        "Maps.FileName AS MapName"
                });

        // Any one of the three totals flags adds all five UserDataTotals columns.
        if (totalFavoritesEnabled || averageRatingEnabled || totalVotesEnabled) {
            projection = ArrayUtils.concat(projection, new String[]{
                            "UserDataTotals.ParentID AS ParentID",
                            "UserDataTotals.ParentType AS ParentType",
                            "UserDataTotals.TotalFavorites AS TotalFavorites",
                            "UserDataTotals.TotalVotes AS TotalVotes",
                            "UserDataTotals.AverageRating AS AverageRating"
                    }

            );
        }

        return projection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){

        CursorLoader loader = null;
        String uri = null;
        String[] projection;
        String selection = null;
        String sortOrder = null;

        // Only MainCursor and ComponentCursor are built here; the switch returns null for any
        // other id.
        final DataDetailLoaderId loaderId = DataDetailLoaderId.fromId(id);
        final Resources res = getResources();

        switch (loaderId) {
            case MainCursor:
                projection = getProjection(getDataType());
                String detailUri = getDetailUri(getDataType());

                // The List detail URI takes the list index as an extra format argument before the
                // id, while the other types take only the package name and id.
                if(getDataType() == DataType.List){
                    uri = String.format(detailUri, getActivity().getPackageName(),
                            getDataIndex(), getDataId());
                } else {
                    uri = String.format(detailUri, getActivity().getPackageName(), getDataId());
                }
                break;
            // Reading rows in SortId order determines the order in which controls are appended in
            // addControl.
            case ComponentCursor:
                // determines what content to show in the detail view, and in what order (SortId).
                uri = String.format(res.getString(R.string.detail_content_controls_uri),
                        getActivity().getPackageName(), getDataType(), getDataIndex());
                projection = res.getStringArray(R.array.detail_content_controls_projection);
                sortOrder = "SortId ASC";
                break;
            default:
                return loader;
        }

        // No selection arguments are passed; filtering is carried entirely in the URI.
        loader = new CursorLoader(getActivity(), Uri.parse(uri), projection, selection, null, sortOrder);

        return loader;
    }

    /**
     * Implemented by the host activity, which is called after each main cursor load, including
     * loads triggered by reloadData.
     */
    public interface OnDataListFragmentListener {
        void onDataLoaded();
    }

    /**
     * The main load must finish first: detailData is built, then the host is notified, and only
     * then is the component loader started, so addControl sees loaded data. The component result
     * rebuilds every control.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        DataDetailLoaderId loaderId = DataDetailLoaderId.fromId(loader.getId());

        switch (loaderId) {
            case MainCursor:
                detailData = buildDetailData(cursor);
                listener.onDataLoaded();
                getLoaderManager().initLoader(DataDetailLoaderId.ComponentCursor.getValue(), null, this);
                break;
            case ComponentCursor:

                LinearLayout fragmentLayout = (LinearLayout) getView().findViewById(R.id.detail_layout);
                // Clearing first keeps a repeated delivery of the component cursor from stacking
                // duplicate controls.
                fragmentLayout.removeAllViews();

                // An empty component cursor leaves the detail area empty.
                if (cursor.moveToFirst()) {
                    do {
                        addControl(cursor);
                    } while (cursor.moveToNext());
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the main cursor is tied to the adapter; a reset of the component loader leaves the
        // built views in place.
        DataDetailLoaderId loaderId = DataDetailLoaderId.fromId(loader.getId());

        if (loaderId == DataDetailLoaderId.MainCursor) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Turns one component row into a view. Cases with nothing to show leave controlHolder null,
     * and control types without a case here do the same, so such rows add nothing.
     */
    private void addControl(Cursor c){

        if (detailData == null) {
            return;
        }

        // Minimized height of expandable controls, configurable per entry.
        final int minimizedHeight = getSettings().getInt("Custom"+customKey+"minimizedHeight", 175);
        final ControlType type = ControlType.fromValue(c.getInt(c.getColumnIndex("ControlType")));
        // Selects which list or links query a list control runs; it is passed on to startLoader.
        final int typeIndex = c.getInt(c.getColumnIndex("ControlTypeIndex"));
        final String title = c.getString(c.getColumnIndex("Title"));
        final String skinPathPattern = (((BaseFragmentActivity) getActivity()).getSkinPathPattern());

        // If the item has a custom control setting, it will override the default value from the
        // main item.
        final String dataCustomValue =
                detailData.getCustomAttribute(c.getString(c.getColumnIndex("Custom")));

        DetailContentHolder controlHolder = null;

        switch (type) {
            case ListEvents:
            case ListItems:
            case ListSubItems:
            case ListVendors:
            case ListVendorItems:
            case ListCustom:
                // All six list control types share DataListView, which is told which loader id to
                // use through fromControlType.
                final DataListView detailList = new DataListView(getActivity(), getSettings(), skinPathPattern,
                        detailData.id, getDataType(), getDataIndex(), title);
                controlHolder = new DetailContentHolder(
                        getActivity(), detailList, minimizedHeight, true, title, getSettings(), detailList);
                // hiding here until the list has loaded so that you can't see the size changes while
                // the control is being built when it first loads up.
                controlHolder.setVisibility(View.GONE);
                // starts loading content for the list, reporting to the holder's list loader listener.
                //@see DetailContentHolder
                detailList.startLoader(getLoaderManager(), DataDetailLoaderId.fromControlType(type),
                        typeIndex, controlHolder.getListLoaderListener());
                break;
            case ListLinks:

                final LinksListView linksList = new LinksListView(getActivity(), getSettings(), skinPathPattern,
                        detailData.id, getDataType(), getDataIndex(), title);

                controlHolder = new DetailContentHolder(
                        getActivity(), linksList, minimizedHeight, true, title, getSettings(), null);
                // hiding here until the links have loaded so that you can't see the size changes while
                // the control is being built when it first loads up.
                controlHolder.setVisibility(View.GONE);

                linksList.startLoader(getLoaderManager(), DataDetailLoaderId.ListLinks, typeIndex,
                        controlHolder.getListLoaderListener());

                break;
            case DescriptionText:

                // A non-null custom value from the control overrides the default description.
                String detail = !(dataCustomValue == null) ?
                        dataCustomValue : detailData.description;

                if (!StringUtils.isEmpty(detail)) {

                    DetailTextControlView detailControl = new DetailTextControlView(getActivity(), DetailTextControlView.TextType.Description,
                            detail, getSettings(), customKey);

                    controlHolder = new DetailContentHolder(getActivity(), detailControl,
                            minimizedHeight, true, title, getSettings(), null);

                    // Only the Description field can start out expanded.
                    // 0 is false, 1 is true.
                    if (getSettings().getInt("ExpandDescription", 0) == 1) {
                        controlHolder.expand(false);
                    }

                }

                break;

            case EmbeddedSlideshow:

                // A feed id of 0 means there is no slideshow, so no control is added.
                if (detailData.slideshowFeedId != 0) {

                    SlideshowView slideshow = new SlideshowView(getActivity(), getSettings(),
                            getSkinName(), detailData.slideshowFeedId);

                    controlHolder = new DetailContentHolder(getActivity(), slideshow,
                            null, true, title, getSettings(), null);
                }

                break;

            case EmbeddedWebPage:

                // A non-null custom value from the control overrides the default webpage.
                String url = !(dataCustomValue == null) ?
                        dataCustomValue : detailData.embeddedPageUrl;

                if (!StringUtils.isEmpty(url)) {
                    WebContentView webview = new WebContentView(getActivity(), getSettings(), url);

                    controlHolder = new DetailContentHolder(getActivity(), webview,
                            null, true, title, getSettings(), null);
                }

                break;

            case Map:

                // The map control appears only when the record names a map file, which comes from
                // the always-projected MapName column.
                if (!StringUtils.isEmpty(detailData.mapName)) {
                    final SeedMapView mapView = new SeedMapView(getActivity(), getSettings(),
                            getFragmentManager(), detailData.mapName, detailData.mapLocation, true);

                    controlHolder = new DetailContentHolder(getActivity(), mapView,
                            null, true, title, getSettings(), null);
                }

                break;

            case SubheadingText:

                String[] subheadingText = null;

                // The array is built only if at least one of the five lines is present; null lines
                // stay in their slots.
                if (detailData.detailLine1 != null || detailData.detailLine2 != null || detailData.detailLine3 != null
                        || detailData.detailLine4 != null || detailData.detailLine5 != null) {

                    subheadingText = new String[]{detailData.detailLine1, detailData.detailLine2, detailData.detailLine3, detailData.detailLine4, detailData.detailLine5};
                }

                SubheadingView subheadingView = new SubheadingView(getActivity(), subheadingText, detailData.averageRating, detailData.totalVotes, getSettings(), customKey);

                controlHolder = new DetailContentHolder(getActivity(), subheadingView,
                        null, true, title, getSettings(), null);

                // hide control if it has nothing in it.
                if (subheadingText == null && detailData.averageRating == 0 && detailData.totalVotes == 0) {
                    controlHolder.setVisibility(View.GONE);
                }

                break;

            case SubmenuButtonBar:

                // Always added; the bar gets the whole Event and the settings key rather than a
                // single field.
                DetailSubmenuBarView submenuBar = new DetailSubmenuBarView(getActivity(), getSkinName(),
                        getSettings(), customKey, detailData);

                controlHolder = new DetailContentHolder(getActivity(), submenuBar,
                        null, false, null, getSettings(), null);

                break;
            case TitleText:

                // Same override rule as the description: a non-null custom value replaces the
                // record's name.
                String title2 = !(dataCustomValue == null) ?
                        dataCustomValue : detailData.name;

                if (!StringUtils.isEmpty(title2)) {
                    DetailTextControlView titleView = new DetailTextControlView(getActivity(), DetailTextControlView.TextType.Title,
                            title2, getSettings(), customKey);

                    controlHolder = new DetailContentHolder(getActivity(), titleView,
                            null, false, null, getSettings(), null);
                }

                break;
            case MainImage:

                // The value may be an image name or a URL, and ThumbnailView receives it either
                // way.
                String imageNameOrUrl = !(dataCustomValue == null) ?
                        dataCustomValue : detailData.image;

                if (!StringUtils.isEmpty(imageNameOrUrl)) {
                    ThumbnailView imageView = new ThumbnailView(getActivity(), getSettings(),
                            getFragmentManager(), getSkinName(), imageNameOrUrl);

                    controlHolder = new DetailContentHolder(getActivity(), imageView,
                            null, false,
                            null, getSettings(), null);
                }

                break;
            case UserDataRatingsEditControl:

                // Breaking out here leaves controlHolder null, so no rating control is added
                // unless ratings are enabled under this entry's key.
                if (!SettingsStore.hasNamedFlag(customKey, RatingFlags.RatingsEnabled)) {
                    break;
                }

                // Pass item info to fields that will be checked once the item is rated to
                // build the favorite data based on.
                RatingControl ratingControl = new RatingControl(getActivity(), getSettings(),
                        getSkinName(), getDataId(), getDataType(), getDataIndex(), detailData.rating, detailData.averageRating);

                controlHolder = new DetailContentHolder(getActivity(), ratingControl,
                        null, true, title, getSettings(), null);

                break;

            case UserDataVotesEditControl:

                // Same gate as ratings, using the votes flag.
                if (!SettingsStore.hasNamedFlag(customKey, RatingFlags.VotesEnabled)) {
                    break;
                }

                // Pass item info to fields that will be checked once the item is voted on to
                // build the user vote data based on.
                VotingControlView votingControlView = new VotingControlView(getActivity(), getSettings(),
                        getSkinName(), getDataId(), getDataType(), getDataIndex(), detailData.name, detailData.vote,
                        detailData.totalVotes, this);

                // hand the current vote listener to the control
                votingControlView.addUserDataListener(voteListener);

                controlHolder = new DetailContentHolder(getActivity(), votingControlView,
                        null, true, title, getSettings(), null);

                break;
        }

        // Holders are appended in cursor order, so screen order follows SortId.
        if (controlHolder != null) {
            final LinearLayout controlBar = (LinearLayout) getView().findViewById(R.id.detail_layout);
            controlBar.addView(controlHolder);
        }

    }

    private Event buildDetailData(Cursor c) {
        // Event.fromCursor receives the settings key, type and index as well as the cursor, so it
        // can read the same flagged columns that getProjection added.
        return Event.fromCursor(getSettings(), customKey, getDataType(), getDataIndex(), c);
    }

    /**
     * A false state just reports the current favorite. True flips it, calls AppUtils to favorite
     * or unfavorite, and moves the total by one; for example, not favorite with totalFavorites 3
     * becomes favorite with 4. A null state throws when unboxed.
     */
    public boolean toggleFavorite(Boolean state) {

        if (!state) {
            return detailData.favorite;
        }

        if (detailData.favorite) {
            detailData.favorite = false;
            AppUtils.unfavoriteItem(getActivity(), getSettings(), buildInfo(), getDataType(), getDataIndex());
            adjustTotalFavorites(-1);
        } else {
            detailData.favorite = true;
            AppUtils.favoriteItem(getActivity(), getSettings(), buildInfo(), getDataType(), getDataIndex());
            adjustTotalFavorites(1);
        }

        return detailData.favorite;
    }

    /**
     * Changes only the in-memory Event; nothing here writes the note to storage.
     */
    public void setUserNote(String note) {
        detailData.notes = note;
    }

    /**
     * Launches SocialShareActivity in this package, with the class path built from the activity
     * path template. An empty message falls back to the record's share caption.
     */
    public void share(String message){

        final Intent intent = new Intent();
        intent.setClassName(getActivity().getPackageName(),
                String.format(getActivityPathTemplate(), "SocialShareActivity"));

        if(!StringUtils.isEmpty(message)){
            intent.putExtra(BUNDLE_KEY_MESSAGE, message);
        } else {
            intent.putExtra(BUNDLE_KEY_MESSAGE, detailData.shareCaption);
        }

        startActivity(intent);
    }

    /**
     * Starts with no cursor. The text color comes from the DetailTextColor setting, with
     * "FF40FF00" used when it is unset.
     */
    protected DetailCellAdapter createAdapter() {
        return new DetailCellAdapter(
                getActivity(),
                null,
                ColorUtils.parseHexColor(getSettings().getString("DetailTextColor", "FF40FF00")),
                (getSkinName())
        );
    }

    /**
     * Copies the fields that the favorite calls in toggleFavorite need. The id is cast to int, so
     * ids beyond the int range lose their high bits.
     */
    public ItemData buildInfo(){

        ItemData info = new ItemData();
        info.subtitle = detailData.description;
        info.endTime = detailData.endMillis;
        info.index = (int) getDataId();
        info.url = detailData.location;
        info.title = detailData.name;
        info.startTime = detailData.startMillis;

        return info;
    }

    public Event getDetailData() { return detailData; }

    public void adjustTotalFavorites(int adjustment) {

        // Totals change only when the entry tracks them, and they never drop below zero; for
        // example, 0 adjusted by -1 stays 0.
        if (SettingsStore.hasNamedFlag(customKey, RatingFlags.TotalFavoritesEnabled)) {

            detailData.totalFavorites += adjustment;

            if (detailData.totalFavorites < 0) {
                detailData.totalFavorites = 0;
            }
        }
    }

    public void reloadData() {
        // Restarting the main loader reruns onCursorLoaded for it, which rebuilds detailData and
        // notifies the host again.
        getLoaderManager().restartLoader(DataDetailLoaderId.MainCursor.getValue(), null, this);
    }

    /**
     * Must be called before the component cursor is processed for the vote control to receive it.
     */
    public void setVoteListener(UserDataView.UserDataListener voteFragmentListener) {
        voteListener = voteFragmentListener;
    }

    @Override
    public void showDialog(DialogFragment dialog, String dialogMessage){
        // dialogMessage is passed as the fragment tag of the shown dialog.
        dialog.show(getFragmentManager(), dialogMessage);
    }

    public DataType getDataType(){ return dataType; }

    /**
     * Protected so subclasses and configure() can set the type; it must be set before any loader
     * is created.
     */
    protected void setDataType(DataType dataType){ this.dataType = dataType; }

    public int getDataIndex(){ return dataIndex; }

    protected void setDataIndex(int dataIndex){ this.dataIndex = dataIndex; }
}
