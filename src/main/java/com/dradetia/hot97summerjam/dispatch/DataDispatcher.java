/*
 * Turns a parsed deep-link request into an explicit Intent that opens either the app's data list
 * screen or its data detail screen. The constructor picks the path from the mode. Each path reads
 * datatype, datatypeindex and optional keys from UriParams and asks SettingsStore which rating,
 * notes, calendar and map flags are set for that entry. It turns those flags into SQL column
 * expressions that are added to projections loaded from resources. Both paths target a class in
 * the package's activities subpackage and add FLAG_ACTIVITY_NEW_TASK, which Android needs when an
 * activity is started from a non-Activity Context.
 */
package com.dradetia.hot97summerjam.dispatch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.util.ArrayUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import org.json.JSONException;

public class DataDispatcher {

	/**
	 * Log tag used by every error message on both the list and the detail path.
	 */
	private static final String TAG = "Dispatch";
	
    /**
     * Takes the parsed URI parameters, a settings store, and a "mode"
     * parameter and dispatches the intent with appropriate parameters to
     * the system. Only LIST and DETAIL modes are handled; other modes
     * are ignored.
     * 
     * @param context
     * @param settings
     * @param pageTitle
     * @param mode (Detail or List)
     * @param params
     * @param isChild
     */
    public DataDispatcher(Context context, SettingsStore settings,
			String pageTitle, ActionType mode, UriParams params, boolean isChild) {
    	
    	// Only List and Detail are acted on; for any other ActionType the object is built and
    	// nothing is started. The boolean results of both paths are discarded, so whoever builds a
    	// dispatcher cannot tell whether an activity was opened.
    	if (mode == ActionType.List) {
    		dispatchList(context, settings, pageTitle, params, isChild);
    	} else if (mode == ActionType.Detail) {
    		dispatchDetail(context, settings, pageTitle, params, isChild);
    	}
	}
    	
	/**
	 * Handles LIST dispatch
	 * 
	 * @return true if the list activity was started
	 */
	private static boolean dispatchList(Context context, SettingsStore settings, 
			String pageTitle, UriParams dispatchData, boolean isChild) {
	    // dataType and listNumber together select the SettingsStore entry whose flags decide the
	    // extra columns. Both are required, and if either is missing the method returns false
	    // before any Intent is built.
	    DataType dataType;
	    int listNumber;
	    // Defaults to empty so that an absent key fails the later isEmpty check and adds nothing.
	    String custom = "";
	    Resources resources = context.getResources();
	    String pkgName = context.getPackageName();
	    // %1$s takes a bare activity class name, so "DataListActivity" becomes
	    // <package>.activities.DataListActivity, the fully qualified form setClassName expects.
	    String activityFormatString = pkgName + ".activities.%1$s";
	    
		try {
			dataType = DataType.fromValue(dispatchData.getInt("datatype"));
		} catch (JSONException e) {
			Log.e(TAG, "Missing necessary information in URI: datatype");
			return false;
		}
		try {
			listNumber = dispatchData.getInt("datatypeindex");
		} catch (JSONException e) {
			Log.e(TAG, "Missing necessary information in URI: datatypeindex");
			return false;
		}
	    // From here on every key is optional. A JSONException leaves the default in place, an
	    // empty string or an empty array, and each default is later read as "no filter", so no
	    // extra is added for it.
	    try {
	    	custom = dispatchData.getString("custom");
	    } catch (JSONException e) {
	    	//ignore and continue
	    }
	    int[] tags;
	    // A missing key throws and falls back to an empty array. Entries that are not numbers come
	    // back as 0 rather than failing the whole array.
	    try {
	    	tags = dispatchData.getIntArray("filter.tags");
	    } catch (JSONException e) {
	    	tags = new int[0];
	    }
	    int[] locations;
	    try {
	    	locations = dispatchData.getIntArray("filter.locations");
	    } catch (JSONException e) {
	    	locations = new int[0];
	    }
	    String sortType = "";
	    try {
	    	sortType = dispatchData.getString("filter.sorttype");
	    } catch (JSONException e) {
	    	//ignore and continue
	    }
	    // Read as text, and only the exact value "1" turns on favorites-only filtering, so "true"
	    // or "01" leave it off.
	    String myFavorites = ""; 
	    try {
	    	myFavorites = dispatchData.getString("filter.isfavorite");
	    } catch (JSONException e) {
	    	//ignore and continue
	    }
	    
	    Intent i = new Intent();
	    // Flags are looked up per data type and list index, so two lists of the same type can
	    // request different columns. Favorites, votes, ratings and the three totals flags feed
	    // userdataProjection, and useItemInfo picks the Event base projection.
	    Boolean favoritesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.FavoritesEnabled);
	    Boolean useNotes = SettingsStore.hasFlagForEntry(dataType, listNumber, ActionFlags.UseNotes);
	    Boolean useItemInfo = SettingsStore.hasFlagForEntry(dataType, listNumber, CalendarFlags.UseItemInfo);
	    Boolean ratingsEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.RatingsEnabled);
	    Boolean totalFavoritesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.TotalFavoritesEnabled);
	    Boolean totalVotesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.TotalVotesEnabled);
	    Boolean avgRatingEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.AvgRatingEnabled);
	    Boolean votesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.VotesEnabled);
	    // userdataProjection holds only the UserData and UserDataTotals columns. It starts null,
	    // is passed to ArrayUtils.concat as it stands, and is what the switch below appends to
	    // each base projection.
	    String[] projections = null;
	    String[] userdataProjection = null;
     
    	i.setClassName(pkgName, String.format(activityFormatString, "DataListActivity"));
    	i.putExtra("com.dradetia.pagetitle", pageTitle);
	    i.putExtra("com.dradetia.activity_layout", R.layout.data_list);
	    i.putExtra("com.dradetia.list_type", dataType.getValue());
	    i.putExtra("com.dradetia.generic_list_number", listNumber);
	    i.putExtra("com.dradetia.is_child_app", isChild);
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    if (!StringUtils.isEmpty(myFavorites) && myFavorites.equals("1")) {
	    	i.putExtra("com.dradetia.filter.favoritesonly", true);	
	    }
	    // Empty arrays add no extra, so the list activity sees no filter key at all rather than an
	    // empty one.
	    if (tags.length > 0) {
	    	i.putExtra("com.dradetia.filter.tags", tags);
	    }
	    if (!StringUtils.isEmpty(sortType)) {
	    	i.putExtra("com.dradetia.filter.sorttype", sortType);
	    }
	    if (locations.length > 0) {
	    	i.putExtra("com.dradetia.filter.locations", locations);
	    }
	    if (!StringUtils.isEmpty(custom)) {
	    	// Matched case-insensitively, so "showmyschedule" also sets the my-schedule extra. Any
	    	// other non-empty value is ignored.
	    	if (custom.equalsIgnoreCase("showMySchedule")) {
		    	i.putExtra("com.dradetia.show_myschedule", true);
	    	}
	    }
	    // Favorite seeds userdataProjection with the same array, and later columns are added
	    // through concat. The order is therefore Favorite, Vote, Rating, then the totals, skipping
	    // any that are off.
	    if (favoritesEnabled) {
	    	projections = new String[] {
				"IFNULL(UserData.Favorite > 0, 0) AS Favorite"
			};
			userdataProjection = projections;
	    }	    
	    if (useNotes) {
		    projections = ArrayUtils.concat(projections, new String[] {"Notes.Note AS Notes"});
	    }	    
	    projections = ArrayUtils.concat(projections,
	    		new String[] {"MapAnnotations.Name AS MapLocation", "Maps.FileName AS MapName"});	
	    if (votesEnabled) {
	    	String[] votesColumn = {"IFNULL(UserData.Vote > 0, 0) AS Vote"};
			userdataProjection = ArrayUtils.concat(userdataProjection, votesColumn);
		    projections = ArrayUtils.concat(projections, votesColumn);
	    }	    
	    if (ratingsEnabled) {
	    	String[] ratingsColumn = {"IFNULL(UserData.Rating, 0) AS Rating"};
			userdataProjection = ArrayUtils.concat(userdataProjection, ratingsColumn);
		    projections = ArrayUtils.concat(projections, ratingsColumn);
	    }
	    // Any one of the three totals flags pulls in all five UserDataTotals columns, ParentID and
	    // ParentType included. For example, favorites and ratings on with votes and totals off
	    // gives userdataProjection = {Favorite, Rating}.
	    if (totalFavoritesEnabled || avgRatingEnabled || totalVotesEnabled) {
	    	String[] totalsColumns = {"UserDataTotals.ParentID AS ParentID", "UserDataTotals.ParentType AS ParentType",
	    			"UserDataTotals.TotalFavorites AS TotalFavorites", "UserDataTotals.TotalVotes AS TotalVotes",
	    			"UserDataTotals.AverageRating AS AverageRating"};
			userdataProjection = ArrayUtils.concat(userdataProjection, totalsColumns);
		    projections = ArrayUtils.concat(projections, totalsColumns);
	    }

	    // The list projection only gets the user data columns appended
	    switch (dataType) {
	        // Each case sends a sort string and a base projection from resources followed by
	        // userdataProjection. For example, an Item list with favorites and ratings on sends
	        // items_projection, then Favorite, then Rating.
	        case Event:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.events_sort));
	            String[] eventsProjection = null;
	            // Item info only changes which base event projection is used; the user data
	            // columns are appended in both branches.
	            if (useItemInfo) {
	            	String[] itemsProjections = resources.getStringArray(R.array.events_w_item_info_projection);
	            	eventsProjection = ArrayUtils.concat(itemsProjections, userdataProjection);
	            } else {	
	            	String[] itemsProjections = resources.getStringArray(R.array.events_projection);
	            	eventsProjection = ArrayUtils.concat(itemsProjections, userdataProjection);
	            }
	            i.putExtra("com.dradetia.projection", eventsProjection);
	            break;

	        case Item:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.items_sort));
	            String[] itemsProjections = resources.getStringArray(R.array.items_projection);
	            String[] extraItemsProjection = null;
	            extraItemsProjection = ArrayUtils.concat(itemsProjections, userdataProjection);	
	            i.putExtra(
	            		"com.dradetia.projection",
	            		extraItemsProjection
	            );
	            break;

	        case SubItem:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.subitems_sort));
	            String[] subitemProjections = resources.getStringArray(R.array.subitems_projection);
	            String[] extraSubitemProjection = null;
	            extraSubitemProjection = ArrayUtils.concat(subitemProjections, userdataProjection);	
	            i.putExtra(
	            		"com.dradetia.projection",
	            		extraSubitemProjection
	            );
	            break;	 
	            
	        case Vendor:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.vendors_sort));
	           
	    		String[] vendorProjection = resources.getStringArray(R.array.vendors_projection);
	    		String[] extraVendorProjection = null;
	    		extraVendorProjection = ArrayUtils.concat(vendorProjection, userdataProjection);	
	    		i.putExtra("com.dradetia.projection", extraVendorProjection);
	            break;

	        case VendorItem:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.vendor_items_sort));
                       
	    		String[] viItemsProjection = resources.getStringArray(R.array.vendor_items_projection);
	    		String[] extraVendorItemsItemsProjection = ArrayUtils.concat(viItemsProjection, userdataProjection);	
	    		i.putExtra("com.dradetia.projection", extraVendorItemsItemsProjection);
	            break;
	            
	        case Sponsor:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.sponsors_sort));
	           
	    		String[] sponsorsProjection = resources.getStringArray(R.array.sponsors_projection);
	    		String[] extraSponsorProjection = null;
	    		extraSponsorProjection = ArrayUtils.concat(sponsorsProjection, userdataProjection);	
	    		i.putExtra("com.dradetia.projection", extraSponsorProjection);
	    		break;

	        case List:
	            i.putExtra("com.dradetia.sort", resources.getString(R.string.generic_list_sort));
	           
	    		String[] genericListProjection = resources.getStringArray(R.array.generic_list_projection);
	    		String[] extraGenericListProjection = ArrayUtils.concat(genericListProjection, userdataProjection);	
	    		i.putExtra("com.dradetia.projection", extraGenericListProjection);
	            break;

	        // A data type without a case still starts the list activity, but with no sort or
	        // projection extras.
	        default:
	            break;
	    }	    
	    
    	// Returns true once the Intent is handed over; exceptions thrown by startActivity are not
    	// caught here.
    	context.startActivity(i);
		return true;
	}
	
	/**
	 * Builds the Intent for DataDetailActivity. It needs datatype, id and datatypeindex, and
	 * returns false without starting anything if one is missing or the data type has no case
	 * below.
	 */
	public boolean dispatchDetail(Context context, SettingsStore settings,
			String pageTitle, UriParams dispatchData, boolean isChild) {
		long id;
		DataType dataType;
		int listNumber;
	
		// datatype and id share one try, so the log cannot say which of the two was missing.
		try {
			dataType = DataType.fromValue(dispatchData.getInt("datatype"));
			id = dispatchData.getLong("id");
		} catch (JSONException e) {
			Log.e(TAG, "Missing necessary information in URI: datatype or id");
			return false;
		}
		try {
			listNumber = dispatchData.getInt("datatypeindex");
		} catch (JSONException e) {
			Log.e(TAG, "Missing necessary information in URI: datatypeindex");
			return false;
		}
	    
        Intent i = new Intent();  
        // Unlike the list path, every enabled column, notes and map columns included, goes into
        // this one array. Only the Event-with-item-info case below sends it.
        String[] projections = null;
        Resources resources = context.getResources();
	    String pkgName = context.getPackageName();
	    String activityFormatString = pkgName + ".activities.%1$s";
	    // Same flags as the list path plus ShowOnMap, again looked up for this data type and list
	    // index.
	    Boolean favoritesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.FavoritesEnabled);
	    Boolean useNotes = SettingsStore.hasFlagForEntry(dataType, listNumber, ActionFlags.UseNotes);
	    Boolean useItemInfo = SettingsStore.hasFlagForEntry(dataType, listNumber, CalendarFlags.UseItemInfo);
	    Boolean showOnMap = SettingsStore.hasFlagForEntry(dataType, listNumber, ActionFlags.ShowOnMap);
	    Boolean ratingsEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.RatingsEnabled);
	    Boolean votesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.VotesEnabled);
	    Boolean totalFavoritesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.TotalFavoritesEnabled);
	    Boolean totalVotesEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.TotalVotesEnabled);
	    Boolean avgRatingEnabled = SettingsStore.hasFlagForEntry(dataType, listNumber, RatingFlags.AvgRatingEnabled);
	    // null is passed explicitly as the first array here, the same starting state projections
	    // has when favorites is off.
	    if (favoritesEnabled) {
		    projections = ArrayUtils.concat(null, new String[] {
		    		"IFNULL(UserData.Favorite > 0, 0) AS Favorite"
			    });
	    }
	    if (useNotes) {
		    projections = ArrayUtils.concat(projections, new String[] {"Notes.Note AS Notes"});
	    }	    
	    // Map location and map file name are requested only when ShowOnMap is set for this entry.
	    if (showOnMap) {
		    projections = ArrayUtils.concat(projections,
		    		new String[] {"MapAnnotations.Name AS MapLocation", "Maps.FileName AS MapName"});	
	    }	    
	    if (votesEnabled) {
		    projections = ArrayUtils.concat(projections, new String[] {"IFNULL(UserData.Vote > 0, 0) AS Vote"});
	    }	    
	    if (ratingsEnabled) {
		    projections = ArrayUtils.concat(projections, new String[] {"IFNULL(UserData.Rating, 0) AS Rating"});
	    }
	    if (totalFavoritesEnabled || avgRatingEnabled || totalVotesEnabled) {
		    projections = ArrayUtils.concat(projections,
		    		new String[] {"UserDataTotals.ParentID AS ParentID", "UserDataTotals.ParentType AS ParentType",
		    		"UserDataTotals.TotalFavorites AS TotalFavorites", "UserDataTotals.TotalVotes AS TotalVotes",
		    		"UserDataTotals.AverageRating AS AverageRating"});
	    }
	    
	    // Only Event with item info sends the assembled column list, under the projection key.
	    // Every other case sends a plain resource projection under data_list_projection.
	    switch (dataType) {
	       case Event:
	            if (useItemInfo) {
	            	String[] itemsProjections = resources.getStringArray(R.array.event_w_item_info_projection);
	    			String[] extraItemsProjection = ArrayUtils.concat(itemsProjections, projections);
	            	i.putExtra("com.dradetia.projection", extraItemsProjection);
	            } else {
	                i.putExtra(
	                		"com.dradetia.data_list_projection",
	                        resources.getStringArray(R.array.events_projection));
	            }
	            // The numeric id is concatenated into the filter, so id 42 gives "Events._id =
	            // 42". Each case names its own table.
	            i.putExtra("com.dradetia.where", "Events._id = " + id);
	            
	            break;
	            
	        case Item:
	            i.putExtra(
	            		"com.dradetia.data_list_projection",
                        resources.getStringArray(R.array.items_projection)
	            );
	            i.putExtra("com.dradetia.where", "Items._id = " + id);
	            
	            break;
	            
	        case Vendor:
	            i.putExtra(
	            		"com.dradetia.data_list_projection",
                        resources.getStringArray(R.array.vendors_projection)
	            );
	            i.putExtra("com.dradetia.where", "Vendors._id = " + id);
	            
	            break;
	            
	            
	        case Sponsor:
	            i.putExtra(
	            		"com.dradetia.data_list_projection",
                        resources.getStringArray(R.array.sponsors_projection)
	            );
	            i.putExtra("com.dradetia.where", "Sponsors._id = " + id);
	            
	            break;
	            
	        case List:
	            i.putExtra(
	            		"com.dradetia.data_list_projection",
                        resources.getStringArray(R.array.generic_list_projection)
	            );
	            i.putExtra("com.dradetia.where", "Lists._id = " + id);
	            
	            break;
	            
	        // SubItem, VendorItem and any other type without a case end here: the error is logged
	        // and no activity is started.
	        default:
	        	Log.e(TAG, "The list number for this URI is invalid.");
	        	return false;
	            
	    }

	    i.putExtra("com.dradetia.generic_list_number", listNumber);
	    
	    // Start the data detail activity
	    i.setClassName(pkgName, String.format(activityFormatString, "DataDetailActivity"));
	    // The raw id also travels as a long extra, separate from the where clause.
	    i.putExtra("com.dradetia.id", id);
	    i.putExtra("com.dradetia.pagetitle", pageTitle);
	    // The DataType is passed as its numeric value, the same form the list path uses for
	    // list_type.
	    i.putExtra("com.dradetia.detail_type", dataType.getValue());
	    i.putExtra("com.dradetia.generic_list_number", listNumber);
	    
	    // Both layouts are passed as resource ids for the detail activity to inflate.
	    i.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
	    i.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
	    
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    
		context.startActivity(i);
		return true;
	}
}
