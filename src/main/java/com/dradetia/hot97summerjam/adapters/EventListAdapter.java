/*
 * Builds the main event list from a cursor. Each row is a ListCellView with an optional section
 * header, a time gutter and a user data panel for favorites, vote totals and average ratings.
 * initialize reads which of these features are on from the settings for the type's cell key.
 * getItemType works out a DisplayFlags bitmask for each row, and newView uses it to decide which
 * parts to build. bindView then fills those parts, stepping the shared cursor back one row to
 * compare headers and start times. Favorite states are cached per cursor position in
 * favoriteStates, reset by swapCursor and updated by the favorite listener, so a user's toggle
 * survives rebinding. Call enableHeader and setGutterEnabled before rows are created, because view
 * types depend on them.
 */
package com.dradetia.hot97summerjam.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dradetia.hot97summerjam.activities.list.SearchCallback;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.DisplayFlags;
import com.dradetia.hot97summerjam.config.FlagHelper;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.controllers.ListViewHeaderControl;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.viewholders.ItemData;
import com.dradetia.hot97summerjam.views.ListCellView;
import com.dradetia.hot97summerjam.views.UserDataView;
import com.dradetia.hot97summerjam.views.UserDataView.FavoriteChangeListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventListAdapter extends CursorAdapter {

	/**
	 * When set, the first row is pushed down by the control's height.
	 */
	private ListViewHeaderControl headerControl;
	private boolean headerEnabled = false;
	private String headerField = null;

    private String skinKey;
    private SettingsStore settings;
    private String cellKey;
    private DataType eventType;
    private int flags;
    
    /**
     * One entry per cursor position: 0 means not yet read from the cursor, 1 favorited, 2 not
     * favorited.
     */
    private int[] favoriteStates;
    
    private SearchCallback listener;
    
    /**
     * When true and a listener is set, unfavoriting an item calls the listener's onDismiss.
     */
    private boolean refreshOnUnfavorite;
    
    private boolean favoritesEnabled;
    private boolean gutterEnabled;
    
    private boolean totalFavoritesEnabled;
    private boolean avgRatingEnabled;
    private boolean totalVotesEnabled;
    
    private boolean calendarAlertsEnabled;
    private boolean reminderAlertsEnabled;
    
	public EventListAdapter(Context context, SettingsStore settings, String skin, DataType type, int flags) {
		// The adapter starts with no cursor, so favoriteStates stays null until swapCursor gets
		// one.
		super(context, null, 0);
		initialize(context, settings, skin, type, flags);
	}
    
	/**
	 * Each feature switch is a named flag under the cell key from DataType.settingPrefix. Calendar
	 * and reminder alerts also need the user settings "alerts_calendar" and "alerts_reminders",
	 * which count as true when unset. The gutter is not set here; it stays false until
	 * setGutterEnabled.
	 */
	protected void initialize(Context context, SettingsStore settings, String skin, DataType type, int flags) {
		this.favoriteStates = getCursor()==null ? null : new int[getCursor().getCount()];
		this.setSettings(settings);
		this.setSkinKey(skin);
		this.setEventType(type);
		this.setFlags(flags);
		this.setCellKey(DataType.settingPrefix(getEventType(), getFlags()));
		
		setFavoritesEnabled(SettingsStore.hasNamedFlag(getCellKey(), RatingFlags.FavoritesEnabled));
		setTotalFavoritesEnabled(SettingsStore.hasNamedFlag(getCellKey(), RatingFlags.TotalFavoritesEnabled));
		setAvgRatingEnabled(SettingsStore.hasNamedFlag(getCellKey(), RatingFlags.AvgRatingEnabled));
		setTotalVotesEnabled(SettingsStore.hasNamedFlag(getCellKey(), RatingFlags.TotalVotesEnabled));
		
		setCalendarAlertsEnabled(SettingsStore.hasNamedFlag(getCellKey(), CalendarFlags.CalendarItemsEnabled) && getSettings().getBoolean("alerts_calendar", true));
		setReminderAlertsEnabled(SettingsStore.hasNamedFlag(cellKey, CalendarFlags.RemindersEnabled) && getSettings().getBoolean("alerts_reminders", true));
	}

    
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
     	
    	logDebug("Binding view for item at position "+cursor.getPosition()+" cusor count "+cursor.getCount());
    	
    	// Padding is reset on every other row because a recycled first row would otherwise keep
    	// its extra top padding.
    	if(headerControl!=null && cursor.getPosition()==0) {
    		view.setPadding(0, headerControl.getHeight(), 0, 0);
    	} else {
    		view.setPadding(0, 0, 0, 0);
    	}    
    	
    	ListCellView lview;
    	// A view of another class is left unbound after the stack trace is printed.
    	try {
    		lview = (ListCellView)view;
    	} catch (ClassCastException e) {
    		e.printStackTrace();
    		return;
    	}
    	/*
    	 * Binds the cursor to the cell view
    	 */
    	lview.bindCursor(cursor);
    	
    	/*
    	 * Binds the header text
    	 */
    	if(isHeaderEnabled() && lview.hasHeader()) {
    		// The header text is shown only when the previous row's raw header column is non-empty
    		// and differs from this row's. With rows "Mon", "Mon", "Tue", only the third shows
    		// "Tue"; the first row keeps an empty lastHeader and hides its header.
    		String headerValue = getHeaderValue(cursor);
	    		
			/*
			 * Only show the header on this item if there is a previous
			 * header and it is different than the current one
			 */
			String lastHeader = "";
			
			/*If the cursor isn't on the first item...*/
			if(cursor.getPosition()!=0) {
				/*...and we can move to the previous item*/
				if(cursor.moveToPrevious()) {
					/*
					 * Get the previous header and move back
					 * to the current item
					 */
					lastHeader = cursor.getString(cursor.getColumnIndex(headerField));
					// Returns the cursor to the row being bound so the reads below use this row
					// again.
					cursor.moveToNext();
				}
			}
			if(!StringUtils.isEmpty(lastHeader) &&
				!lastHeader.equals(cursor.getString(cursor.getColumnIndex(headerField)))) {
				lview.setHeaderText(headerValue);
			} else {
				lview.hideHeader();
			}
			
			if(getListener()!=null) {
				if(cursor.getPosition()==0) {
					// The first row's header value is passed to the listener each time row 0 is
					// bound.
					getListener().onSearch(headerValue);
				}
			}
    	}
    	
        /*
         * Binds user data
         */
        if(lview.hasUserData()){
	        UserDataView userData = lview.getUserData();
	    
	        if(isFavoritesEnabled()) {
	
	        	logDebug("Adding favoriting info for item at position "+cursor.getPosition());

				// The ItemData is kept as the user data view's tag so the favorite listener built
				// in newView can reach this row's id, times and position.
				final ItemData item = new ItemData();
				item.index = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
	            userData.setDataID(item.index);

                /* the start time is needed for reminders and calendar items */
                if(isReminderAlertsEnabled() || isCalendarAlertsEnabled()) {
                	int date_index = cursor.getColumnIndex("StartDate");
                	// StartDate is in seconds and is converted to milliseconds, so 60 becomes
                	// 60000.
                	if(date_index!=-1) item.startTime = cursor.getLong(date_index) * 1000;
                }
                
                /* the remaining details are only needed for calendar items */
                if(isCalendarAlertsEnabled()) {
                	int date_index = cursor.getColumnIndex("EndDate");
                	if(date_index!=-1) item.endTime = cursor.getLong(date_index) * 1000;
                	int name_index = cursor.getColumnIndex("Name");
                	if(name_index!=-1) item.title = cursor.getString(name_index);
                	int desc_index = cursor.getColumnIndex("Description");
                	if(desc_index!=-1) item.subtitle = cursor.getString(desc_index);
                	int loc_index = cursor.getColumnIndex("Location");
                	if(loc_index!=-1) item.url = cursor.getString(loc_index);
                }
                
                // The cursor position doubles as the index into favoriteStates.
                item.count = cursor.getPosition();
                
                // Cached states win over the cursor, so a toggle made in the list holds until
                // swapCursor clears the array. The Favorite column is read only while the entry is
                // still 0. This requires favoriteStates to be sized for the current cursor.
                switch(favoriteStates[item.count]) {
                case 1:
                	item.enabled = true;
                	break;
                case 2:
                	item.enabled = false;
                	break;
                default:
                	/* 
                	 * Make sure to check to see if this objectID was
                	 * previously favorited.
                	 */
                    int columnIndex1 = cursor.getColumnIndex("Favorite");
                    
                    if(columnIndex1!=-1 && cursor.getInt(columnIndex1) == 1) {
                       	favoriteStates[item.count] = 1;
                    	item.enabled = true;
                    }
                    else{
                        favoriteStates[item.count] = 2;
                    	item.enabled = false;
                    }
                }

				userData.setFavorited(item.enabled);
				userData.setTag(item);
	        }

            if(isTotalFavoritesEnabled()) {
                logDebug("Adding total favorites info for item at position "+cursor.getPosition());
                int columnIndex = cursor.getColumnIndex("TotalFavorites");

				// The total is shown one higher when the item is favorited, so 4 stored becomes 5.
				int total = cursor.getInt(columnIndex);
				
				/*If the user has favorited this, add 1 to the total*/				

				userData.setFavoriteTotal(userData.isFavorited() ? total+1 : total);
            }

            if(isTotalVotesEnabled()) {
                logDebug("Adding total votes info for item at position "+cursor.getPosition());
                int columnIndex = cursor.getColumnIndex("TotalVotes");

				int total = cursor.getInt(columnIndex);
				
				/*If the user has voted on this, add 1 to the total*/
				columnIndex = cursor.getColumnIndex("Vote");
				// The same adjustment applies to votes: a Vote of 1 adds one to TotalVotes.
				if(columnIndex!=-1 && cursor.getInt(columnIndex)==1) total++;
				
				userData.setVoteTotal(total);
            }
            
            if(isAvgRatingEnabled()) {
                logDebug("Adding total ratings info for item at position "+cursor.getPosition());
                int columnIndex = cursor.getColumnIndex("AverageRating");

                float avg = cursor.getFloat(columnIndex);
				userData.setAvgRating(avg);
            }

        }

        /*
         * Binds the gutter text
         */
        if(isGutterEnabled() && lview.hasGutter()) {
        	// A time is shown only when StartDate is above 0 and the row is first, differs from
        	// the previous row's time, or follows a row with no time. For times 9:00, 9:00, 10:00
        	// the gutter appears on rows 0 and 2.
        	Boolean hasGutter = false;
        	
        	int columnIndex = cursor.getColumnIndex("StartDate");
        	if(columnIndex!=-1) {
        		long timeStamp = cursor.getLong(columnIndex);
        		if(timeStamp>0) {
        			/*
        			 * Current position in cursor
        			 */
        			int position = cursor.getPosition();
        			/*
        			 * If we're on the first item, AND it has a date, then gutter
        			 */
        			if(position==0) {
        				hasGutter = true;
        			} else {
        				/*
        				 * If we're NOT on the first item, compare times between
        				 * current item and the previous item. Hide the gutter
        				 * if the times are equal.
        				 */
        				cursor.moveToPosition(position-1);
        				long prevTimeStamp = cursor.getLong(columnIndex);
        				// Moves back to the current row before any further reads.
        				cursor.moveToPosition(position);
        				if(prevTimeStamp>0) {
            				if(prevTimeStamp!=timeStamp) {
            					hasGutter = true;
            				}
        				} else {
        					hasGutter = true;
        				}
        			}
        		}
        	}
        	
        	if(hasGutter) {
        		
        		logDebug("Adding gutter info for item at position "+cursor.getPosition());
        		
	        	columnIndex = cursor.getColumnIndex("StartDate");
	        	if(columnIndex!=-1) {        		
	        		// The time zone comes from the row, so each item's time is shown in its own
	        		// zone.
	        		TimeZone tz = AppUtils.timeZoneFrom(cursor);
	        		
	        		
	        		long timeStamp = cursor.getLong(columnIndex);
					Date date = new Date(((long)timeStamp) * 1000);
					        		
	                // Hour and minute, and the AM/PM marker, are formatted separately so the cell
	                // can show them as two parts, with the marker upper-cased.
	                SimpleDateFormat formatter = new SimpleDateFormat("h:mm");
	                formatter.setTimeZone(tz);
					String time = formatter.format(date);
	            	formatter = new SimpleDateFormat("a");
	            	formatter.setTimeZone(tz);
					String half = formatter.format(date);
					lview.setGutterText(time, half.toUpperCase());
	        	} else {
	        		lview.clearGutter();
	        	}
        	} else {
        		lview.clearGutter();
        	}
        }
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
		final WindowManager wm=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		final ListCellView lview = 
    		new ListCellView(context, getSettings(), getSkinKey(), getEventType(), 
    				getFlags());
		
		lview.showMargins();
		
        /*
         * This method is only called if a view is NOT recycled,
         * so the new view is built from the type of its item.
         */
		int type = getItemViewType(cursor.getPosition()); 
		logDebug("Creating NEW view of type "+type);
		
		if(isHeaderEnabled() && FlagHelper.hasFlag(type, DisplayFlags.showHeader)) lview.showHeader();
		else lview.hideHeader();
    	
		if(isGutterEnabled()) lview.showGutter();
		else lview.hideGutter();

		// Total favorites alone does not create a user data panel; its views are added only inside
		// the favorites branch below.
		if(isFavoritesEnabled() || isTotalVotesEnabled() || isAvgRatingEnabled()) {
	        final UserDataView userData = 
	        	new UserDataView(context, getSettings(), getSkinKey(), getEventType(), 
	        			getFlags());
			if(isFavoritesEnabled()) {
		        /* Create cached views for this component */
				if(this.getEventType() == DataType.Event){
					userData.setBookmark(true); 
				}
				userData.ensureFavoriteViews();
				
				// Updates the tag and favoriteStates before saving, so rebinding shows the new
				// state without reloading the cursor.
				userData.addFavoriteListener(new FavoriteChangeListener() {

					@Override
					public void onFavoriteChanged(boolean favorites) {
						ItemData tag = (ItemData) userData.getTag();
						tag.enabled = favorites;
						if(favorites){
			                favoriteStates[tag.count] = 1;
							AppUtils.favoriteItem(context, 
									getSettings(), 
									tag,
									getEventType(),
									getFlags());
		        		}
		        		else{
			                favoriteStates[tag.count] = 2;
			        		AppUtils.unfavoriteItem(context, 
			        				getSettings(), 
									tag,
									getEventType(),
									getFlags());
			        		if(getListener()!=null && isRefreshOnUnfavorite()) {
			        			getListener().onDismiss();
			        		}
		        		}
					}
					
				});
				
				if(FlagHelper.hasFlag(type, DisplayFlags.showTotalFavorites)) userData.ensureFavoriteTotalViews();
			}
			
			if(FlagHelper.hasFlag(type, DisplayFlags.showAvgRating)) userData.ensureRatingsViews();
			if(FlagHelper.hasFlag(type, DisplayFlags.showVotes)) userData.ensureVotesViews();

				lview.setUserData(userData);
		}

        return lview;
    }
    
    @Override
    public int getViewTypeCount() {
    	int count = 1;
    	for(DisplayFlags flag : DisplayFlags.values()) {
    		count+=flag.getValue();
    	}
        return 1000;
    }

    
    @Override
    public int getItemViewType(int position) {
    	// CursorAdapter.getItem moves the shared cursor to that position and returns it, so
    	// getItemType reads the row being asked about.
    	Cursor item = (Cursor)getItem(position);
    	return getItemType(item);
    }
    
    /**
     * Combines DisplayFlags values with bitwise OR; a null item gives 0, meaning no optional
     * parts.
     */
    private int getItemType(Cursor item) {
    	int type = 0;
    	if(item==null) return type;

    	int position = item.getPosition();
    	
    	/*
    	 * Has at least one total favorites
    	 */
    	if(isFavoritesEnabled() && isTotalFavoritesEnabled()) {
    		int columnIndex = item.getColumnIndex("TotalFavorites");
    		if(columnIndex!=-1 && item.getInt(columnIndex)>0) type |= DisplayFlags.showTotalFavorites.getValue();
    	}
    	
    	/*
    	 * Has at least one avg rating
    	 */
    	if(isAvgRatingEnabled()) {
    		int columnIndex = item.getColumnIndex("AverageRating");;
    		if(columnIndex!=-1 && item.getInt(columnIndex)>0) {
    			type |= DisplayFlags.showAvgRating.getValue();
    		}
    	}
    	
    	/*
    	 * Has at least one total vote
    	 */
    	if(isTotalVotesEnabled()) {
    		int columnIndex = item.getColumnIndex("TotalVotes");
    		if(columnIndex!=-1 && item.getInt(columnIndex)>0) {
    			type |= DisplayFlags.showVotes.getValue();
    		}
    	}
    	
    	/*
    	 * *One* of the header properties is different
    	 */
    	if(isHeaderEnabled()) {
    		// Here the previous header is compared ignoring case, so "mon" after "Mon" gets no
    		// header flag. Position 0 always gets one.
    		String header = getHeaderValue(item);
    		
			boolean hasHeader = false;
    		if(position==0) hasHeader = true;
    		else {
    			// This moves the shared cursor to the previous row, and the getItem call below
    			// moves it back.
    			String lastHeader = getHeaderValue((Cursor)getItem(position-1));
    			if(!lastHeader.equalsIgnoreCase(header)) {
    				hasHeader = true;
    			}
    			/* moves the cursor back to the current item */
    			Cursor cursor = (Cursor)getItem(position);
    		}
    		
    		if(hasHeader) type |= DisplayFlags.showHeader.getValue();
    	}
    	
    	// When the gutter is on, every row carries the flag; bindView decides per row whether to
    	// show a time.
    	if(isGutterEnabled()) {
    		type |= DisplayFlags.showGutter.getValue();
    	}

    	return type;
    }
    
    @Override
    public Cursor swapCursor(Cursor cursor) {
    	// A new zeroed array makes every favorite state be read again from the new cursor; a null
    	// cursor leaves the array null.
    	if(isFavoritesEnabled()) {
    		favoriteStates = cursor==null ? null : new int[cursor.getCount()];
    	}
    	return super.swapCursor(cursor);
    }
    
    
    /**
     * Empty body, so the debug calls produce no output.
     */
    public static void logDebug(String message) {
    }
    
    public void enableHeader(String headerField) {
    	// A null or empty field name turns headers off instead of keying on a missing column.
    	if(TextUtils.isEmpty(headerField)) disableHeader();
    	else {
    		setHeaderEnabled(true);
    		setHeaderField(headerField);
    	}
    }
    
    public void disableHeader() {
    	setHeaderEnabled(false);
    	setHeaderField(null);
    }
    
    public String getHeaderField() {
		return headerField;
	}
    
	protected void setHeaderField(String headerField) {
		this.headerField = headerField;
	}
	public boolean isHeaderEnabled() {
		return headerEnabled;
	}
	protected void setHeaderEnabled(boolean headerEnabled) {
		this.headerEnabled = headerEnabled;
	}

	/**
	 * Gives "" both when the cursor lacks the column and when the value is null or empty, so
	 * callers can compare without null checks.
	 */
	protected String getHeaderValue(Cursor cursor) {
    	final String headerField = getHeaderField();
		int columnIndex = cursor.getColumnIndex(headerField);
		String result = columnIndex < 0 ? "" : cursor.getString(columnIndex);
		if(TextUtils.isEmpty(result)) result = "";
		return result;
    }

	public String getSkinKey() {
		return skinKey;
	}

	protected void setSkinKey(String skinKey) {
		this.skinKey = skinKey;
	}
    
	public SettingsStore getSettings() {
		return settings;
	}
	public void setSettings(SettingsStore settings) {
		this.settings = settings;
	}

	public String getCellKey() {
		return cellKey;
	}
	protected void setCellKey(String cellKey) {
		this.cellKey = cellKey;
	}
	
	public DataType getEventType() {
		return eventType;
	}
	protected void setEventType(DataType eventType) {
		this.eventType = eventType;
	}
	public int getFlags() {
		return flags;
	}
	protected void setFlags(int flags) {
		this.flags = flags;
	}
	
	public SearchCallback getListener() {
		return listener;
	}
	public void setListener(SearchCallback listener) {
		this.listener = listener;
	}

	public boolean isFavoritesEnabled() {
		return favoritesEnabled;
	}

	protected void setFavoritesEnabled(boolean favoritesEnabled) {
		this.favoritesEnabled = favoritesEnabled;
	}

	public boolean isGutterEnabled() {
		return gutterEnabled;
	}

	/**
	 * The only place the gutter gets turned on.
	 */
	public void setGutterEnabled(boolean gutterEnabled) {
		this.gutterEnabled = gutterEnabled;
	}

	public boolean isTotalFavoritesEnabled() {
		return totalFavoritesEnabled;
	}

	protected void setTotalFavoritesEnabled(boolean totalFavoritesEnabled) {
		this.totalFavoritesEnabled = totalFavoritesEnabled;
	}

	public boolean isAvgRatingEnabled() {
		return avgRatingEnabled;
	}

	protected void setAvgRatingEnabled(boolean avgRatingEnabled) {
		this.avgRatingEnabled = avgRatingEnabled;
	}

	public boolean isTotalVotesEnabled() {
		return totalVotesEnabled;
	}

	protected void setTotalVotesEnabled(boolean totalVotesEnabled) {
		this.totalVotesEnabled = totalVotesEnabled;
	}

	public boolean isCalendarAlertsEnabled() {
		return calendarAlertsEnabled;
	}

	protected void setCalendarAlertsEnabled(boolean calendarItemsEnabled) {
		this.calendarAlertsEnabled = calendarItemsEnabled;
	}

	public boolean isReminderAlertsEnabled() {
		return reminderAlertsEnabled;
	}

	protected void setReminderAlertsEnabled(boolean remindersEnabled) {
		this.reminderAlertsEnabled = remindersEnabled;
	}

	public boolean isRefreshOnUnfavorite() {
		return refreshOnUnfavorite;
	}

	public void setRefreshOnUnfavorite(boolean refreshOnUnfavorite) {
		this.refreshOnUnfavorite = refreshOnUnfavorite;
	}

	public void setHeaderControl(ListViewHeaderControl headerControl) {
		this.headerControl = headerControl;
	}


}
