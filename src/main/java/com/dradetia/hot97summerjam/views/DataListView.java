/*
 * Shows the child records of one parent record as a vertical stack of ListCellView rows, loaded
 * from a content provider through the support LoaderManager. startLoader records the loader id and
 * the data type derived from it, and only then starts the loader, because the URI, projection,
 * sort order and empty-list text are all chosen by switching on that loader id. When the cursor
 * arrives, the rows are rebuilt, and the row count is stored in numCells and passed to every
 * registered ListLoadListener. Tapping a row opens a detail activity for it. A toggle request
 * opens a full list activity once the list is long enough.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.DetailContentHolder.ListLoadListener;
import com.dradetia.hot97summerjam.controllers.DetailContentHolder.ToggleInterceptor;
import com.dradetia.hot97summerjam.fragments.DataDetailFragment.DataDetailLoaderId;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ArrayUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class DataListView
        extends LinearLayout
        implements android.view.View.OnClickListener,
                   ToggleInterceptor
{
    /**
     * Shared by every instance; initialize applies it so the list spans the parent's width and
     * grows to fit its rows.
     */
    public static final LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    
    /**
     * Callback object handed to the LoaderManager; it forwards loader events to the protected
     * hooks of this view.
     */
    private CursorCallbacks loader;
    private SettingsStore settings;
    private String skinPath;
    /**
     * Row count of the last delivered cursor. It stays 0 until a cursor arrives, so shouldToggle
     * declines before the first load.
     */
    private int numCells;
    private DataType dataType;
    private int dataTypeIndex;
    private DataType parentDataType;
    private int parentDataTypeIndex;
    private long parentId;
    private String listName;
    /**
     * Created lazily by addCellListener; null means no listener has been added yet.
     */
    private List<ListLoadListener> cellListeners;
    /**
     * Set by startLoader. The URI, projection, sort and empty text all switch on it, and a switch
     * on null throws NullPointerException, so those methods need startLoader to have run.
     */
    private DataDetailLoaderId loaderId;
    
    public DataListView(Context context,
                        SettingsStore settings,
                        String skinPath,
                        long parentId,
                        DataType parentDataType,
                        int parentDataTypeIndex,
                        String listName)
    {
        super(context);
        initialize(settings, skinPath, parentId, parentDataType, parentDataTypeIndex, listName);
    }
    
    protected void initialize(SettingsStore settings,
                              String skinPath,
                              long parentId,
                              DataType parentDataType,
                              int parentDataTypeIndex,
                              String listName)
    {
        setLayoutParams(fullWidthParams);
        setOrientation(LinearLayout.VERTICAL);
        setSettings(settings);
        setSkinPath(skinPath);
        setParentId(parentId);
        setParentDataType(parentDataType);
        setListName(listName);
        // The callbacks object is created here, but no loader is started until startLoader is
        // called.
        setLoader(new CursorCallbacks());
        
        setNumCells(0);
    }
    
    /**
     * Hook run by startLoader just before initLoader, for subclasses that keep per-load state; it
     * does nothing here.
     */
    protected void resetState()
    {
    }
    
    /**
     * Placeholder row added by onCursorLoaded when the cursor has no rows, so an empty list still
     * shows a message and keeps a visible height.
     */
    protected void showEmptyView()
    {
        int parentLayoutHeight, padding;
        
        // 78 dp and 10 dp are turned into pixels for the current screen density before the text
        // view is sized.
        parentLayoutHeight = AppUtils.dpToPx(78, getContext());
        padding = AppUtils.dpToPx(10, getContext());
        
        TextView emptyCell = new TextView(getContext());
        emptyCell.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                parentLayoutHeight));
        emptyCell.setGravity(Gravity.CENTER);
        emptyCell.setText(getEmptyListText());
        emptyCell.setTextColor(ColorUtils.parseHexColor(getSettings().getString("DetailTextColor",
                "#FF000000")));
        emptyCell.setPadding(padding, 0, padding, 0);
        
        addView(emptyCell);
    }
    
    /**
     * Reads a per-type settings template and replaces its placeholder token with the configured
     * plural term. With neither setting present, ListVendors yields "There are no vendors
     * associated with this record." Loader ids outside the listed cases fall through to the
     * default and keep the initial text.
     */
    public String getEmptyListText()
    {
        String text = "";
        DataDetailLoaderId loaderId = getLoaderId();
        
        switch (loaderId)
        {
        case ListItems:
            text = getSettings().getSettingOrDefault("NoRecordsItemGeneral",
                    "There are no ITEMSTERM associated with this record.")
                    .replace("ITEMSTERM", getSettings().getString("TermItemPlural", "items"));
            break;
        case ListVendors:
            text = getSettings().getSettingOrDefault("NoRecordsVendorGeneral",
                    "There are no VENDORSTERM associated with this record.")
                    .replace("VENDORSTERM", getSettings().getString("TermVendorPlural", "vendors"));
            break;
        case ListSubItems:
            text = getSettings().getSettingOrDefault("NoRecordsSubItemGeneral",
                    "There are no SUBITEMSTERM associated with this record.")
                    .replace("SUBITEMSTERM",
                            getSettings().getString("TermSubItemPlural", "sub-items"));
            break;
        case ListEvents:
            text = getSettings().getSettingOrDefault("NoRecordsEventGeneral",
                    "There are no EVENTSTERM associated with this record.")
                    .replace("EVENTSTERM", getSettings().getString("TermEventPlural", "events"));
            break;
        case ListVendorItems:
            text = getSettings().getSettingOrDefault("NoRecordsVendorItemGeneral",
                    "There are no VENDORITEMSTERM associated with this record.")
                    .replace("VENDORITEMSTERM",
                            getSettings().getString("TermVendorItemPlural", "vendor items"));
            break;
        // Custom lists look up a key built from the list index: index 3 reads
        // "NoRecordsList3General". There is no placeholder to replace here, and the fallback text
        // is "Empty list.".
        case ListCustom:
            text = getSettings().getSettingOrDefault(
                    String.format("NoRecordsList%1$sGeneral", getDataTypeIndex()), "Empty list.");
            break;
        default:
            break;
        }
        
        return text;
    }
    
    /**
     * Opens the detail activity for a tapped row. The activity class is named as a string under
     * the app's own package. The extras carry the row's id, type and index, this list's parent,
     * and this list's sort order; getSort needs the loader id set by startLoader.
     */
    @Override
    public void onClick(View view)
    {
        ListCellView cell;
        DataType dataType;
        int dataTypeIndex;
        
        // Only ListCellView rows can be opened. Any other view that reaches here logs the cast
        // failure and is ignored.
        try
        {
            cell = (ListCellView)view;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            return;
        }
        
        dataType = cell.getDataType();
        dataTypeIndex = cell.getDataTypeIndex();
        
        Intent intent = new Intent();
        intent.setClassName(getContext().getPackageName(), getContext().getPackageName() +
                ".activities.DataDetailActivity");
        // The row id is cast so the extra is stored as a long.
        intent.putExtra("com.dradetia.id", (long)cell.getDataId());
        intent.putExtra("com.dradetia.parent_id", this.getParentId());
        intent.putExtra("com.dradetia.parent_type", this.getParentDataType().getValue());
        intent.putExtra("com.dradetia.where", "");
        intent.putExtra("com.dradetia.sort", getSort());
        intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
        intent.putExtra("com.dradetia.detail_type", dataType.getValue());
        intent.putExtra("com.dradetia.generic_list_number", dataTypeIndex);
        
        // The list's URI and projection go along with the row, so the detail screen receives the
        // same query this list ran.
        intent.putExtra("com.dradetia.data_list_uri", this.getUri());
        intent.putExtra("com.dradetia.data_list_projection", this.getProjection());
        
        intent.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
        
        getContext().startActivity(intent);
    }
    
    /**
     * Handle a toggle request. When the list holds at least 10 cells, a data list activity is
     * launched with the enabled user data columns added to the projection and true is returned;
     * otherwise false is returned.
     */
    @Override
    public boolean shouldToggle(boolean isOn)
    {
        boolean shouldToggle;
        DataType listType;
        int listTypeNumber;
        boolean favoritesEnabled, ratingsEnabled, totalFavsEnabled, totalVotesEnabled, avgRatingEnabled, votesEnabled;
        
        shouldToggle = false;
        
        // Ten or more rows are required: with 9 rows nothing is launched and false is returned,
        // while with 10 rows the full list opens.
        if (!(getNumCells() < 10))
        {
            shouldToggle = true;
            
            String[] tempProjection = null;
            
            listType = this.getDataType();
            listTypeNumber = this.getDataTypeIndex();
            
            // Each flag is looked up for this list's type and index, and each flag that is set
            // adds its columns below.
            favoritesEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.FavoritesEnabled);
            ratingsEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.RatingsEnabled);
            totalFavsEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.TotalFavoritesEnabled);
            totalVotesEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.TotalVotesEnabled);
            avgRatingEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.AvgRatingEnabled);
            votesEnabled = SettingsStore.hasFlagForEntry(listType, listTypeNumber,
                    RatingFlags.VotesEnabled);
            
            // Columns are appended in a fixed order: Favorite, then Vote, then Rating, then the
            // five total columns. IFNULL turns a missing user data value into 0, and the "> 0"
            // tests reduce favorite and vote values to 0 or 1.
            if (favoritesEnabled)
            {
                tempProjection = new String[]
                    { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" };
            }
            if (votesEnabled)
            {
                tempProjection = ArrayUtils.concat(tempProjection,
                        new String[]
                            { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
            }
            if (ratingsEnabled)
            {
                tempProjection = ArrayUtils.concat(tempProjection, new String[]
                    { "IFNULL(UserData.Rating, 0) AS Rating" });
            }
            // Any one of the three total flags pulls in all five UserDataTotals columns, including
            // the parent id and type.
            if (totalFavsEnabled || avgRatingEnabled || totalVotesEnabled)
            {
                tempProjection = ArrayUtils.concat(tempProjection,
                        new String[]
                        {
                                "UserDataTotals.ParentID AS ParentID",
                                "UserDataTotals.ParentType AS ParentType",
                                "UserDataTotals.TotalFavorites AS TotalFavorites",
                                "UserDataTotals.TotalVotes AS TotalVotes",
                                "UserDataTotals.AverageRating AS AverageRating"
                        });
            }
            
            Intent intent = new Intent();
            intent.setClassName(getContext().getPackageName(), getContext().getPackageName() +
                    ".activities.DataListActivity");
            intent.putExtra("com.dradetia.list_type", this.getDataType().getValue());
            intent.putExtra("com.dradetia.generic_list_number", this.getDataTypeIndex());
            intent.putExtra("com.dradetia.show_myschedule", false);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_list);
            intent.putExtra("com.dradetia.sort", this.getSort());
            // The list activity gets this list's base projection followed by the user data columns
            // chosen above.
            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(this.getProjection(), tempProjection));
            intent.putExtra("com.dradetia.pagetitle", getListName());
            intent.putExtra("com.dradetia.parentDataType", this.getParentDataType().getValue());
            intent.putExtra("com.dradetia.parentId", this.getParentId());
            
            getContext().startActivity(intent);
        }
        
        return shouldToggle;
    }
    
    /**
     * Initialize the CursorLoader for this view.
     * 
     * @param listener
     *            Listener to be notified when the cursor is delivered.
     */
    public void startLoader(LoaderManager manager,
                            DataDetailLoaderId loaderId,
                            int dataTypeNumber,
                            ListLoadListener listener)
    {
        // The listener is added before the loader starts, because initLoader on an id whose loader
        // already holds data can deliver it at once, and a later listener would miss that
        // notification.
        if (listener != null)
        {
            addCellListener(listener);
        }
        
        // Loader id, data type and index are set before initLoader, since createCursorLoader
        // builds the URI, projection and sort from them.
        setLoaderId(loaderId);
        setDataType(DataDetailLoaderId.toDataType(loaderId));
        setDataTypeIndex(dataTypeNumber);
        resetState();
        
        // The loader id's value doubles as the LoaderManager id, so a loader already registered
        // under that id is reused rather than created again.
        manager.initLoader(loaderId.getValue(), null, getLoader());
    }
    
    /**
     * Called through CursorCallbacks.onCreateLoader. No selection or selection arguments are
     * passed, so rows are narrowed only by what the URI encodes.
     */
    protected Loader<Cursor> createCursorLoader(int loaderNumber, Bundle args)
    {
        return new CursorLoader(getContext(),
                this.getUri(),
                this.getProjection(),
                null,
                null, // filters
                this.getSort());
    }
    
    /**
     * Rebuilds the rows from the delivered cursor and then tells the listeners the row count.
     * The rows of an earlier delivery are removed first.
     */
    protected void onCursorLoaded(Loader<Cursor> loader, Cursor cursor)
    {
        int count, lineHeight, lineColor;
        RelativeLayout.LayoutParams lineParams;
        ListCellView cell, template;
        View line;
        
        // Clearing first drops the rows or empty placeholder of a previous delivery before
        // anything new is added.
        removeAllViews();
        count = cursor.getCount();
        // Stored before any row is built, so the count later reported to listeners matches this
        // cursor.
        setNumCells(count);
        
        // moveToFirst is false for an empty cursor; otherwise it positions the cursor on the first
        // row for the do-while below.
        if (!cursor.moveToFirst())
        {
            showEmptyView();
        }
        else
        {
            lineHeight = AppUtils.dpToPx(1, getContext());
            lineColor = ColorUtils.parseHexColor(getSettings().getString("DetailTextColor",
                    "#FF474747"));
            
            // One params object is shared by every separator line.
            lineParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    lineHeight);
            
            // A single template cell is built with the settings, skin and type, and each row is
            // then constructed from it.
            template = new ListCellView(getContext(),
                    getSettings(),
                    getSkinPath(),
                    getDataType(),
                    getDataTypeIndex());
            
            do
            {
                cell = new ListCellView(template);
                cell.hideGutter();
                cell.hideHeader();
                // bindCursor reads the cursor's current row, so it must run before moveToNext
                // advances it.
                cell.bindCursor(cursor);
                
                // Row taps are handled by onClick above.
                cell.setOnClickListener(DataListView.this);
                addView(cell);
                
                // A separator follows every row but the last. With 3 rows, lines follow positions
                // 0 and 1, which gives 5 child views in all.
                if (cursor.getPosition() < cursor.getCount() - 1)
                {
                    line = new View(getContext());
                    line.setLayoutParams(lineParams);
                    line.setBackgroundColor(lineColor);
                    addView(line);
                }
            } while (cursor.moveToNext());
        }
        
        invalidate();
        
        // Listeners are told only after the rows exist and numCells holds the new count.
        notifyCellListeners();
    }
    
    /**
     * Hook for loader resets; the rows already added are left in place here.
     */
    protected void onCursorReset(Loader<Cursor> cursor)
    {
    }
    
    /**
     * Add a ListLoadListener to be notified once the list of cells has been loaded.
     * 
     * @param listLoadListener
     *            The cell load listener to add.
     * @return True if the listener was added, false if the listener was null.
     */
    public boolean addCellListener(ListLoadListener listLoadListener)
    {
        boolean added = false;
        
        if (listLoadListener != null)
        {
            if (cellListeners == null)
            {
                cellListeners = new ArrayList<ListLoadListener>();
            }
            
            // The same listener can be added more than once and is then notified once per entry.
            // No method here removes a listener.
            added = cellListeners.add(listLoadListener);
        }
        
        return added;
    }
    
    /**
     * Notify all attached ListLoadListeners that the Cursor has been loaded.
     */
    protected void notifyCellListeners()
    {
        int i;
        
        if (cellListeners != null)
        {
            for (i = 0; i < cellListeners.size(); i++)
            {
                // Each listener receives the row count, which is 0 for an empty list.
                cellListeners.get(i).onItemsLoaded(getNumCells());
            }
        }
    }
    
    /**
     * Fills the URI template resource positionally: the authority from the package name, the
     * selected event instance id from settings, then the data type value, list index, parent data
     * type and parent id. The template's placeholders must follow that order.
     */
    protected Uri getUri()
    {
        String authority = getContext().getPackageName();
        String uriFormat = getResources().getString(R.string.data_type_list_for_parent_uri);
        long selectedInstanceId = EventInstance.getSelectedInstanceId(getSettings());
        
        return Uri.parse(String.format(uriFormat,
                authority,
                selectedInstanceId,
                getDataType().getValue(),
                getDataTypeIndex(),
                getParentDataType(),
                getParentId()));
    }
    
    /**
     * Picks the column-list resource for the loader id. Any other id yields null, which the
     * ContentResolver query contract reads as all columns.
     */
    protected String[] getProjection()
    {
        String[] projection = null;
        Resources res = getResources();
        DataDetailLoaderId loaderId = getLoaderId();
        
        switch (loaderId)
        {
        case ListItems:
            projection = res.getStringArray(R.array.items_projection);
            break;
        case ListVendors:
            projection = res.getStringArray(R.array.vendors_projection);
            break;
        case ListSubItems:
            projection = res.getStringArray(R.array.subitems_projection);
            break;
        case ListEvents:
            projection = res.getStringArray(R.array.events_projection);
            break;
        case ListVendorItems:
            projection = res.getStringArray(R.array.vendor_items_projection);
            break;
        case ListCustom:
            projection = res.getStringArray(R.array.generic_list_projection);
            break;
        default:
            break;
        }
        
        return projection;
    }
    
    /**
     * Same mapping as getProjection, but for sort-order resources. Other ids yield null, which
     * leaves the order to the provider's default.
     */
    protected String getSort()
    {
        String sort = null;
        Resources res = getResources();
        DataDetailLoaderId loaderId = getLoaderId();
        
        switch (loaderId)
        {
        case ListItems:
            sort = res.getString(R.string.items_sort);
            break;
        case ListVendors:
            sort = res.getString(R.string.vendors_sort);
            break;
        case ListSubItems:
            sort = res.getString(R.string.subitems_sort);
            break;
        case ListEvents:
            sort = res.getString(R.string.events_sort);
            break;
        case ListVendorItems:
            sort = res.getString(R.string.vendor_items_sort);
            break;
        case ListCustom:
            sort = res.getString(R.string.generic_list_sort);
            break;
        default:
            break;
        }
        
        return sort;
    }
    
    public SettingsStore getSettings()
    {
        return settings;
    }
    
    protected void setSettings(SettingsStore settings)
    {
        this.settings = settings;
    }
    
    public String getSkinPath()
    {
        return skinPath;
    }
    
    protected void setSkinPath(String skinPath)
    {
        this.skinPath = skinPath;
    }
    
    public long getParentId()
    {
        return parentId;
    }
    
    protected void setParentId(long parentId)
    {
        this.parentId = parentId;
    }
    
    public DataType getParentDataType()
    {
        return parentDataType;
    }
    
    protected void setParentDataType(DataType parentDataType)
    {
        this.parentDataType = parentDataType;
    }
    
    public int getParentDataTypeIndex()
    {
        return parentDataTypeIndex;
    }
    
    protected void setParentDataTypeIndex(int parentDataTypeIndex)
    {
        this.parentDataTypeIndex = parentDataTypeIndex;
    }
    
    public DataType getDataType()
    {
        return dataType;
    }
    
    protected void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }
    
    public int getDataTypeIndex()
    {
        return dataTypeIndex;
    }
    
    protected void setDataTypeIndex(int dataTypeIndex)
    {
        this.dataTypeIndex = dataTypeIndex;
    }
    
    public String getListName()
    {
        return listName;
    }
    
    protected void setListName(String listName)
    {
        this.listName = listName;
    }
    
    public DataDetailLoaderId getLoaderId()
    {
        return loaderId;
    }
    
    protected void setLoaderId(DataDetailLoaderId loaderId)
    {
        this.loaderId = loaderId;
    }
    
    public CursorCallbacks getLoader()
    {
        return loader;
    }
    
    protected void setLoader(CursorCallbacks loader)
    {
        this.loader = loader;
    }
    
    public int getNumCells()
    {
        return numCells;
    }
    
    protected void setNumCells(int numCells)
    {
        this.numCells = numCells;
    }
    
    /**
     * Adapts LoaderCallbacks to the view's protected hooks, so subclasses change loading by
     * overriding createCursorLoader, onCursorLoaded and onCursorReset rather than the callbacks.
     */
    private class CursorCallbacks
            implements LoaderManager.LoaderCallbacks<Cursor>
    {
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
        {
            deliverCursor(loader, cursor);
        }
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            return createCursorLoader(id, args);
        }
        
        public void deliverCursor(Loader<Cursor> loader, Cursor cursor)
        {
            onCursorLoaded(loader, cursor);
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            onCursorReset(loader);
        }
    }
}
