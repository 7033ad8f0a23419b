/*
 * Shows the selected event instance's events as blocks in a scrollable grid: a time ruler down the
 * side and one header and one column per location. Loading is a chain of cursor loaders. Loader 5
 * reads the time intervals and fills the filter tab bar, then starts loader 7 (locations) and
 * loader 6 (timespan). Each of 6 and 7 sets a flag, and whichever finishes second starts loader 4,
 * which reads the events and builds the blocks. Filter changes, the favorites toggle, unstarring
 * in favorites mode and every resume after the first rerun loader 6, and that reruns loader 4
 * because the locations flag stays set. A broadcast receiver, registered while resumed, keeps the
 * now marker's visibility current.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.ToggleCallback;
import com.dradetia.hot97summerjam.adapters.TabBarFilterAdapter;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.models.CountedItem;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.itemmatchers.ItemFilter;
import com.dradetia.hot97summerjam.viewholders.ItemData;
import com.dradetia.hot97summerjam.views.BlockView;
import com.dradetia.hot97summerjam.views.BlocksLayout;
import com.dradetia.hot97summerjam.views.HorizontalScrollViewNoScroll;
import com.dradetia.hot97summerjam.views.ListFilterView;
import com.dradetia.hot97summerjam.views.ObservableScrollView;
import com.dradetia.hot97summerjam.views.ScrollViewNoScroll;
import com.dradetia.hot97summerjam.views.TimeRulerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The host must call setCategoryId, setSortOrder and setProjection before the view is created. The
 * sort order is read in onCreateView, and the category and projection are read when loader 4 is
 * created. The loader callbacks use raw types, and every loader here is a CursorLoader.
 */
public class GridScheduleFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener, ToggleCallback, ObservableScrollView.ScrollListener {
    private int categoryId;
    /**
     * Only checked for the substring "StartDate DESC". A match switches the whole grid to
     * descending layout. This value is also passed as the sort argument of the events query.
     */
    private String sortOrder;
    private String[] projection;
    private long eventId;
    /**
     * Time zone ID of the selected instance. It is used for every hour calculation, so the ruler,
     * the blocks and the now marker agree on what the local hour is.
     */
    private String timeZone;
    /**
     * A format pattern whose %1$s is replaced by an image file name, giving a path inside the
     * current skin's folder.
     */
    private String skinPath;
    private ArrayList<CountedItem> locations;
    /**
     * ID of the active interval filter. It is substituted into the timespan URI, so it decides
     * which start and end hours the grid covers.
     */
    private int selectedFilterId;
    /**
     * Start and end are kept in seconds as read from the timespan cursor. They are multiplied by
     * 1000 only when fed to Calendar.
     */
    private long startTime;
    private long endTime;
    private ListFilterView filterView;
    private int filterIndex;
    private boolean sortAscending = true;
    private ViewGroup workspace;
    private ObservableScrollView blocksScroll;
    private ScrollViewNoScroll yAxisHeader;
    private HorizontalScrollViewNoScroll xAxisHeader;
    private BlocksLayout blocksLayout;
    private View nowMarker;
    private TimeRulerView yAxisRuler;
    private LinearLayout xAxisRuler;
    private TextView emptyView;
    /**
     * These two flags gate loader 4. It runs only once both the timespan and the location columns
     * are known, in whichever order the two loaders finish.
     */
    private boolean timespanLoaded;
    private boolean locationsLoaded;
    /**
     * True until the first onResume, so that call skips reloadTimespan. Loader 5's result already
     * starts loader 6 at that point.
     */
    private boolean firstResume;
    private boolean favoritesOnly;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // All loaders are cursor loaders, so the casts hold, and populateSchedule branches on the
        // loader id.
        populateSchedule((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The flag is only ever cleared here, never set back to true. A later setSortOrder call
        // therefore has no effect once the view exists.
        if (sortOrder != null && sortOrder.contains("StartDate DESC")) {
            sortAscending = false;
        }

        eventId = EventInstance.getSelectedInstanceId(getSettings());
        timeZone = EventInstance.getSelectedInstanceTimeZone(getSettings());
        // For example, String.format(skinPath, "hor_back.png") yields the skins directory, then
        // the skin name, then hor_back.png.
        skinPath = new StringBuilder(FileUtils.getDir(getActivity(), "skins", false).getPath()).append("/").append(getSkinName()).append("/%1$s").toString();

        // Views are looked up and configured only when there is a container. With a null container
        // the method returns null.
        if (container != null) {

            view = (ViewGroup) inflater.inflate(R.layout.schedule_fragment, null);
            setRootView(view);

            // The grid's scroll view, blocks layout and now marker live inside the inflated stub.
            // The axis headers, ruler and empty text are found in the root view.
            workspace = (ViewGroup) ((ViewStub) view.findViewById(R.id.workspace)).inflate();

            Resources res = getActivity().getResources();

            blocksScroll = (ObservableScrollView) workspace.findViewById(R.id.blocks_scroll);
            blocksScroll.setOnScrollListener(this);
            blocksScroll.setDrawHorizontalLines(true);
            blocksScroll.setDrawVerticalLines(true);
            // The grid line spacing comes from the same dimensions used elsewhere: the vertical
            // interval later sizes the horizontal auto-scroll, and schedule_x_width sizes each
            // location header.
            blocksScroll.setHorizontalLineInterval(res.getDimensionPixelSize(R.dimen.schedule_y_height));
            blocksScroll.setVerticalLineInterval(res.getDimensionPixelSize(R.dimen.schedule_x_width));
            blocksScroll.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(skinPath, "hor_back.png")));


            yAxisHeader = (ScrollViewNoScroll) view.findViewById(R.id.y_axis);
            blocksScroll.setYAxisHeader(yAxisHeader);

            xAxisHeader = (HorizontalScrollViewNoScroll) view.findViewById(R.id.x_axis);
            xAxisHeader.setBackgroundDrawable(new BitmapDrawable(getResources(), String.format(skinPath, "hor_xaxis.png")));
            blocksScroll.setXAxisHeader(xAxisHeader);

            yAxisRuler = (TimeRulerView) view.findViewById(R.id.y_axis_ruler);
            yAxisRuler.setTimeZone(timeZone);
            yAxisRuler.setSkinPath(skinPath);

            xAxisRuler = (LinearLayout) view.findViewById(R.id.x_axis_ruler);

            blocksLayout = (BlocksLayout) workspace.findViewById(R.id.blocks);
            blocksLayout.setDrawingCacheEnabled(true);
            blocksLayout.setAlwaysDrawnWithCacheEnabled(true);
            blocksLayout.setTimeRulerView(yAxisRuler);
            // The ruler and the blocks layout both get the sort direction, so they place times in
            // the same order.
            blocksLayout.setSortAsc(sortAscending);

            nowMarker = workspace.findViewById(R.id.blocks_now);

            emptyView = (TextView) view.findViewById(R.id.schedule_empty);
            // The empty message is formatted with the plural and singular event terms from
            // settings, lowercased. A missing setting becomes an empty string.
            emptyView.setText(String.format(
                    res.getString(R.string.sched_horiz_empty),
                    getSettings().getString("TermEventPlural", "").toLowerCase(),
                    getSettings().getString("TermEvent", "").toLowerCase()
            ));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setFlurryEventName("Grid Schedule");

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The list starts empty here. Loader 7 appends to it, and its size sets the column count.
        locations = new ArrayList<CountedItem>();

        timespanLoaded = false;
        locationsLoaded = false;

        BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), String.format(skinPath, "back_filter.png"));
        filterView = (ListFilterView) getView().findViewById(R.id.schedule_filters);
        filterView.setBackgrounds(backgroundImage, backgroundImage, backgroundImage);
        filterView.setOnTabBarChangeListener(filterListener);
        filterView.initViews(getSettings(), "Sched", skinPath);
        // Filters are reset and the tab index goes back to 0 on every activity creation. Loader
        // 5's result then rebuilds the tab bar from index 0.
        filterView.resetFilters();

        filterIndex = 0;

        firstResume = true;
        // Only loader 5 is started here. Every other query is triggered from its result.
        getLoaderManager().restartLoader(5, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On later resumes the timespan, and through it the events, are reloaded, so changes made
        // while paused appear.
        if (!firstResume) reloadTimespan();
        firstResume = false;

        // Subscribe to some system intents so we can update the marker after time-changing events
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // ACTION_TIME_TICK arrives once a minute. The Handler is created on the calling (main)
        // thread, so onReceive runs there and may touch views. Each registration here is paired
        // with the unregister in onPause.
        getActivity().registerReceiver(timeChangeReceiver, filter, null, new Handler());
    }

    private void reloadTimespan() {

        // This restarts only the timespan query. Its result restarts loader 4 as long as the
        // locations have already loaded.
        getLoaderManager().restartLoader(6, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(timeChangeReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof BlockView) {
            FragmentActivity activity = getActivity();
            ItemData favoritable = ((BlockView) v).getFavHolder();

            // Tapping a block toggles its star. It flips the view's flag and stores the change
            // through AppUtils under this fragment's category.
            if (((BlockView) v).getContainsStarred()) {
                ((BlockView) v).setContainsStarred(false);
                AppUtils.unfavoriteItem(activity, getSettings(), favoritable, DataType.Event, getCategoryId());

                // Handle removing this item if we're in favorites mode
                if (favoritesOnly) reloadTimespan();

            } else {
                ((BlockView) v).setContainsStarred(true);
                AppUtils.favoriteItem(activity, getSettings(), favoritable, DataType.Event, getCategoryId());
            }
            // Forces the block to redraw so the star change shows at once.
            v.invalidate();
        }
    }

    /**
     * Returns true only when the current hour lies within the ruler's range and doScroll is set.
     * With doScroll false it still updates the marker but always returns false. For example, with
     * a range of 12 to 23 and a local time of 14:30, the marker is shown; at 9:00 it is hidden.
     */
    private boolean scrollToNow(boolean doScroll) {
        boolean success = true;
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        final int nowHour = now.get(Calendar.HOUR_OF_DAY);

        if (nowHour >= yAxisRuler.getStartHour() && nowHour <= yAxisRuler.getEndHour()) {
            nowMarker.setVisibility(View.VISIBLE);
        } else {
            success = false;
            nowMarker.setVisibility(View.GONE);
        }

        if (success && doScroll) {
            int height = blocksScroll.getHeight();
            int yOffset = height / 2;
            // A zero-width rectangle half the scroll view's height below the marker's top asks the
            // scroll parents to bring the marker into view.
            Rect markerRect = new Rect(0, yOffset, 0, yOffset);
            nowMarker.requestRectangleOnScreen(markerRect, true);
            blocksLayout.requestLayout();
        } else {
            success = false;
        }

        return success;
    }

    @Override
    public void onScrollChanged(ObservableScrollView view) {
    }

    private String buildWhereClause(){
        StringBuilder whereClause = new StringBuilder();

        // The times are in seconds, as stored, so only events that lie entirely inside the
        // timespan match. For example, with 100 and 200 in favorites mode the result is "StartDate
        // >= 100 AND EndDate <= 200 AND Favorite = 1".
        whereClause.append("StartDate >= " + startTime);
        whereClause.append(" AND EndDate <= " + endTime);
        whereClause.append("");

        if (favoritesOnly) {
            // The length is always above zero here, so the AND is always added.
            if (whereClause.length() > 0) whereClause.append(" AND ");
            whereClause.append("Favorite = 1");
        }

        return whereClause.toString();
    }

    /**
     * Ids 4 to 7 map to the events, intervals, timespan and locations queries. Any other id
     * returns a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        Resources res = getActivity().getResources();
        String packageName = getActivity().getPackageName();
        String sort, where;
        String[] proj;
        Uri contentUri;

        switch (id) {
            case 4:
                // The URI is filled from a resource pattern with the package name, instance ID,
                // data type value and category ID.
                contentUri = Uri.parse(String.format(res.getString(R.string.data_type_list_uri), packageName, eventId, DataType.Event.getValue(), getCategoryId()));
                proj = projection;
                sort = sortOrder;
                where = buildWhereClause();
                break;
            case 5:
                contentUri = Uri.parse(String.format(res.getString(R.string.time_intervals_uri), packageName, eventId));
                proj = res.getStringArray(R.array.time_intervals_projection);
                where = null;
                sort = res.getString(R.string.time_intervals_sort);
                break;
            case 6:
                // The timespan is looked up per selected interval filter, not per instance.
                contentUri = Uri.parse(String.format(res.getString(R.string.timespan_uri), packageName, selectedFilterId));
                proj = res.getStringArray(R.array.timespan_projection);
                where = null;
                sort = null;
                break;
            case 7:
                contentUri = Uri.parse(String.format(res.getString(R.string.locations_uri), packageName, eventId));
                proj = res.getStringArray(R.array.locations_projection);
                where = null;
                sort = res.getString(R.string.locations_sort);
                break;
            default:
                return loader;
        }

        loader = new CursorLoader(getActivity(), contentUri, proj, where, null, sort);

        return loader;
    }

    /**
     * Matches a location by its ID. findCountById uses it to turn an event's LocationID into a
     * column index.
     */
    private ItemFilter<CountedItem> locationFilter = new ItemFilter<CountedItem>() {
        @Override
        public boolean accept(CountedItem item, int id) {
            return (item.getId() == id);
        }
    };

    public void populateSchedule(Loader<Cursor> cursorLoader, Cursor c) {
        // ----- Main fragment query ----- //
        if (cursorLoader.getId() == 4) {

            // Returns when the fragment is detached, since the block views need an activity
            // context.
            if (getActivity() == null) return;

            // The old blocks are removed first, so each reload replaces the grid instead of adding
            // to it.
            blocksLayout.clearBlocks();

            if (c.moveToFirst()) {
                emptyView.setVisibility(View.GONE);
                blocksScroll.setVisibility(View.VISIBLE);
                xAxisHeader.setVisibility(View.VISIBLE);
                yAxisHeader.setVisibility(View.VISIBLE);

                long firstStart = 0;
                int firstCol = 0;

                do {
                    String stringId = c.getString(c.getColumnIndex(BaseColumns._ID));
                    String name = c.getString(c.getColumnIndex("Name"));
                    String desc = c.getString(c.getColumnIndex("Description"));
                    String loc = c.getString(c.getColumnIndex("Location"));
                    // The columns hold seconds, and the blocks take milliseconds.
                    long start = c.getLong(c.getColumnIndex("StartDate")) * 1000; // Convert to milliseconds
                    // The first row's start and column are kept for the initial scroll. With
                    // ascending sort this is the first block in the query's order.
                    if (c.isFirst()) firstStart = start;
                    long end = c.getLong(c.getColumnIndex("EndDate")) * 1000; // Convert to milliseconds
                    int rawFav = c.getInt(c.getColumnIndex("Favorite"));
                    boolean favorite = (rawFav == 1);

                    int locId = c.getInt(c.getColumnIndex("LocationID"));
                    int col = CountedItem.findCountById(locId, locations, locationFilter);
                    if (c.isFirst()) firstCol = col;

                    BlockView view = new BlockView(getActivity(), skinPath, stringId, name, start, end, timeZone, favorite, col);
                    view.setDescription(desc);
                    view.setLocation(loc);
                    view.setOnClickListener(this);
                    blocksLayout.addBlock(view);

                } while (c.moveToNext());

                if (sortAscending) {
                    // For example, if firstCol is 3 and the interval is 200 px, scrollX is 600 and
                    // becomes 550 after the margin. A scrollY of 15 is left unchanged because it
                    // is not above 20.
                    int scrollX = firstCol * blocksScroll.getVerticalLineInterval();
                    if (scrollX > 50) scrollX -= 50;

                    int scrollY = yAxisRuler.getPixelOffset(firstStart);
                    if (scrollY > 20) scrollY -= 20;

                    blocksScroll.scrollToPosition(scrollX, scrollY);
                    blocksScroll.scrollHorizontal(scrollX);
                    blocksScroll.scrollVertical(scrollY);
                }

                blocksScroll.invalidate();

                // Loader results arrive on the main thread, so this runs right after the scroll
                // above. When the current hour is within range, it then brings the now marker into
                // view.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scrollToNow(true);
                    }
                });
            } else {
                emptyView.setVisibility(View.VISIBLE);
                blocksScroll.setVisibility(View.GONE);
                xAxisHeader.setVisibility(View.GONE);
                yAxisHeader.setVisibility(View.GONE);
            }
        }

        // ----- Initial startup intervals query ----- //
        else if (cursorLoader.getId() == 5) {
            // Handle category filter button population
            if (c.moveToFirst()) selectedFilterId = c.getInt(c.getColumnIndex(BaseColumns._ID));
            if (c.getCount() > 1 && c.moveToFirst()) {

                TabBarFilterAdapter adapter = new TabBarFilterAdapter(getActivity(), c, skinPath);
                // The tab bar is rebuilt with the stored filterIndex as its selection. The text
                // color has a fallback default when the setting is missing.
                filterView.populateTabBar(adapter, filterIndex, getSettings().getString("ButtonTextColor", "FF40FF00"));
                filterView.setVisibility(View.VISIBLE);
            } else {
                filterView.setVisibility(View.GONE);
            }

            // Both loaders run on their own. The gating flags, not this call order, decide when
            // the events load.
            getLoaderManager().restartLoader(7, null, this);
            getLoaderManager().restartLoader(6, null, this);
        }

        // ----- Timespan query ----- //
        else if (cursorLoader.getId() == 6) {
            if (c.moveToFirst()) {
                // Start and End are epoch seconds, converted below to local hours in the
                // instance's time zone.
                startTime = c.getLong(c.getColumnIndex("Start"));
                endTime = c.getLong(c.getColumnIndex("End"));

                Calendar startCal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                startCal.setTimeInMillis(startTime * 1000);
                int startHour = startCal.get(Calendar.HOUR_OF_DAY);

                Calendar endCal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
                endCal.setTimeInMillis(endTime * 1000);
                int endHour = endCal.get(Calendar.HOUR_OF_DAY);

                yAxisRuler.setHourRange(startHour, endHour, sortAscending);

                int lineCount = 0;
                // Ascending layout counts the end hour as its own row. For example, hours 12 to 23
                // give 12 lines ascending and 11 descending.
                if (sortAscending) {
                    lineCount = endHour - startHour + 1;
                } else {
                    lineCount = endHour - startHour;
                }
                blocksScroll.setHorizontalLineCount(lineCount);
                yAxisRuler.requestLayout();

                timespanLoaded = true;
                // If the locations are still loading, their branch starts loader 4 instead.
                if (locationsLoaded) getLoaderManager().restartLoader(4, null, this);
            }
        }

        // ----- Locations query ----- //
        else if (cursorLoader.getId() == 7) {
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                    String name = c.getString(c.getColumnIndex("Name"));

                    // The cursor position is stored as the item's count. This puts the location
                    // columns in the order of the locations query's sort.
                    CountedItem location = new CountedItem(id, name, c.getPosition());
                    locations.add(location);

                } while (c.moveToNext());

                buildLocationHeaders();
                // There is one vertical grid line per location column.
                blocksScroll.setVerticalLineCount(locations.size());
                blocksScroll.invalidate(); // So we see the lines

                locationsLoaded = true;
                // This mirrors the timespan branch: whichever of the two finishes second starts
                // the events query.
                if (timespanLoaded) getLoaderManager().restartLoader(4, null, this);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onToggle(boolean favoritesOnly, boolean isReload) {

        this.favoritesOnly = favoritesOnly;

        if (isReload) {
            reloadTimespan();
        }
    }

    /**
     * The column count and header views come from the locations list. Every header shares one
     * params object of column width, so the headers line up with the grid lines. Headers are
     * appended to the ruler without clearing it first.
     */
    private void buildLocationHeaders() {
        // Build the location headers
        blocksLayout.setColumnCount(locations.size());
        LinearLayout.LayoutParams xAxisParams = new LinearLayout.LayoutParams(
                getActivity().getResources().getDimensionPixelSize(R.dimen.schedule_x_width),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        for (int i=0; i < locations.size(); i++) {
            CountedItem location = locations.get(i);
            TextView text = new TextView(getActivity());
            text.setLayoutParams(xAxisParams);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setText(location.getName());
            text.setTextAppearance(getActivity(), R.style.x_header_text);
            xAxisRuler.addView(text);
        }
    }

    private ListFilterView.ItemSelectionListener filterListener = new ListFilterView.ItemSelectionListener() {
        @Override
        public void onTabItemSelected(View view, long id, int arrivalIndex) {

            // The arrival index is stored so the tab bar keeps this selection if it is rebuilt.
            // The new ID changes the timespan query.
            filterIndex = arrivalIndex;
            selectedFilterId = (int) id;

            // Reset list
            reloadTimespan();
        }

        @Override
        public void onSliderItemSelected(View view, long id) {

        }

        @Override
        public void onDropItemSelected(View view, long id, String value) {

        }
    };

    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A time or time zone change only refreshes the marker's visibility. It does not
            // scroll the grid.
            scrollToNow(false);
        }
    };

    /**
     * This is used in the events URI and in the favorite calls, so it must be set before loaders
     * run.
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The columns requested by the events query. populateSchedule reads _ID, Name, Description,
     * Location, StartDate, EndDate, Favorite and LocationID by name.
     */
    public void setProjection(String[] projection) {
        this.projection = projection;
    }
}
