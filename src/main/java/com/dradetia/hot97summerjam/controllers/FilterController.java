package com.dradetia.hot97summerjam.controllers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.ContentFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.models.FilterSettings;
import com.dradetia.hot97summerjam.models.KeyedItem;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.CheckBoxListItemView;
import com.dradetia.hot97summerjam.views.GenericButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter dialog for one data model and group. It builds sort buttons, a favorites toggle and
 * location, tag and feed lists from the database, edits the FilterSettings in place, saves on Done
 * and reloads the stored settings on cancel.
 */
public class FilterController extends BaseDialog implements CheckBoxListItemView.OnItemClickListener {
	
	public interface DismissListener {
		public void onDismissRequested();
	}
	
	/**
	 * Variables & Data structures
	 */
	// Checkboxes:
	private static final int	ALL_LOCATIONS		= 1000;
	private static final int	LOCATION			= 1001;
	
	private static final int	ALL_TAGS			= 1002;
	private static final int	TAG					= 1003;
	
	private static final int	FAVORITES			= 1004;
	
	private static final int	ALL_FEEDS			= 1005;
	private static final int	FEED				= 1006;
	
	// Radio states:
	private static final int	RADIO_ON			= 1101;
	private static final int	RADIO_OFF			= 1102;
	private static final int	RADIO_DISABLED		= 1103;
	
	private String				selectedColor;
	
	private RelativeLayout		sortButtonContainer;
	private GenericButton		alphaSortButton;
	private GenericButton		favSortButton;
	private GenericButton		ratingsSortButton;
	private GenericButton		votesSortButton;
	
	private LinearLayout		locationsContainer;
	private FrameLayout			selectAllLocationsContainer;
	private CheckBoxListItemView selectAllLocationsCheckBox;
	private LinearLayout		locationListContainer;
	
	private LinearLayout		tagsContainer;
	private FrameLayout			selectAllTagsContainer;
	private CheckBoxListItemView selectAllTagsCheckBox;
	private LinearLayout		tagListContainer;
	
	private LinearLayout		feedsContainer;
	private FrameLayout			selectAllFeedsContainer;
	private CheckBoxListItemView selectAllFeedsCheckBox;
	private LinearLayout		feedListContainer;
	
	private FrameLayout			favoritesContainer;
	private CheckBoxListItemView favoritesCheckBox;
	
	private FilterSettings		filter;
	private List<CheckBoxListItemView> locationCheckBoxes;
	private List<CheckBoxListItemView> tagCheckBoxes;
	private List<CheckBoxListItemView> feedCheckBoxes;
	
	// Sort Buttons:
	private View.OnClickListener	sortClickListener	= new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															alphaSortButton.setSelected(false);
															favSortButton.setSelected(false);
															ratingsSortButton.setSelected(false);
															votesSortButton.setSelected(false);
															
															if (v == alphaSortButton) {
																alphaSortButton.setSelected(true);
																// The alpha button means no explicit sort order, and
																// it is labelled "Date" for events.
																filter.sortOrder = ContentFlags.NONE;
															}
															else if (v == favSortButton) {
																favSortButton.setSelected(true);
																filter.sortOrder = ContentFlags.FAVORITES;
															}
															else if (v == ratingsSortButton) {
																ratingsSortButton.setSelected(true);
																filter.sortOrder = ContentFlags.AVERAGERATING;
															}
															else if (v == votesSortButton) {
																votesSortButton.setSelected(true);
																filter.sortOrder = ContentFlags.VOTES;
															}
														}
													
													};
	
	private int					groupId;
	private String				entityType;													// e.g. Event, Feeds
	private long				instanceId;
	
	/**
	 * Public Methods
	 */
	// Constructor:
	public FilterController(Context context, DataType model, int groupId, SettingsStore store,
			String skinName, FilterSettings filterSettings) {
		super(context, model, store, skinName, "Filter");
		
		RelativeLayout b = (RelativeLayout)findViewById(R.id.body);
		
		LayoutInflater.from(this.context).inflate(R.layout.filter_controller, b, true);
		this.groupId = groupId;
		// The setting prefix comes from model plus groupId, so stored filters and flags are per
		// group. The code compares it with "Event" and "Feeds" below.
		this.entityType = DataType.settingPrefix(model, groupId); // EntityType AND UI are in the context of the groupId that was doing the filtering
		// Used by the location and tag queries to restrict rows to the selected instance.
		this.instanceId = EventInstance.getSelectedInstanceId(appPreferences);
		
		this.locationCheckBoxes = new ArrayList<CheckBoxListItemView>();
		this.tagCheckBoxes = new ArrayList<CheckBoxListItemView>();
		this.feedCheckBoxes = new ArrayList<CheckBoxListItemView>();
		
		skinPathFormat = new StringBuilder(FileUtils.getDir(this.context, "skins", false, true).getPath())
			.append("/").append(skinName).append("/%1$s").toString();
		// Text color applied to every sort button.
		selectedColor = "#ffffff";
		
		// With no settings passed in, they are loaded from preferences under entityType. A
		// passed-in object is edited directly.
		if (filterSettings == null) {
			// Construct filter object so existing settings can load:
			this.filter = new FilterSettings(appPreferences, entityType);
		}
		else {
			// Filter was passed in, assign it to our handler:
			this.filter = filterSettings;
		}
		
		setupViews();
	}
	
	/**
	 * Private Methods
	 */
	private void setupViews() {
		setupFavoritesToggle();
		setupSortButtons();
		setupLocationFilter();
		setupTagFilter();
		bindParentDismiss();
	}
	
	private void setupFavoritesToggle() {
		favoritesContainer = (FrameLayout)findViewById(R.id.show_fav_container);
		// The favorites row appears only when the group enables favorites, and its label depends
		// on whether the model is Event.
		if (SettingsStore.hasFlagForEntry(getFilterModel(), groupId, RatingFlags.FavoritesEnabled)) {	
			favoritesContainer.setVisibility(View.VISIBLE);
			
			favoritesCheckBox = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
			favoritesCheckBox.bindCheckBox(this, FAVORITES, skinPathFormat, filter.favoritesOnly,
					(getFilterModel() == DataType.Event) ? "Only show My Bookmarks" : "Only show My Favorites", false);
			favoritesContainer.addView(favoritesCheckBox);
		}
	}
	
	private void setupSortButtons() {
		
		// Buttons & Lists:
		sortButtonContainer = (RelativeLayout)findViewById(R.id.sort_button_container);
		alphaSortButton = (GenericButton)findViewById(R.id.alpha_sort_btn);
		favSortButton = (GenericButton)findViewById(R.id.fav_sort_btn);
		ratingsSortButton = (GenericButton)findViewById(R.id.ratings_sort_btn);
		votesSortButton = (GenericButton)findViewById(R.id.votes_sort_btn);
		
		boolean favoritesEnabled = SettingsStore.hasFlagForEntry(getFilterModel(), groupId, RatingFlags.TotalFavoritesEnabled);
		boolean ratingsEnabled = SettingsStore.hasFlagForEntry(getFilterModel(), groupId, RatingFlags.AvgRatingEnabled);
		boolean votesEnabled = SettingsStore.hasFlagForEntry(getFilterModel(), groupId, RatingFlags.TotalVotesEnabled);
		
		// The sort row is shown only if at least one rating-based sort is enabled. The alpha
		// button is always styled because it is the fallback.
		if (favoritesEnabled || ratingsEnabled || votesEnabled) {
			sortButtonContainer.setVisibility(View.VISIBLE);
			
			alphaSortButton.setTextColor(ColorUtils.parseHexColor(selectedColor));
			alphaSortButton.setStateDrawables(
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_off.png")),
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_on.png")));
			
			if (entityType.equals("Event")) {			
				alphaSortButton.setText("Date");
			}
			
			if (favoritesEnabled)
				favSortButton.setVisibility(View.VISIBLE);
			favSortButton.setTextColor(ColorUtils.parseHexColor(selectedColor));
			favSortButton.setStateDrawables(
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_off.png")),
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_on.png")));
			
			if (ratingsEnabled)
				ratingsSortButton.setVisibility(View.VISIBLE);
			ratingsSortButton.setTextColor(ColorUtils.parseHexColor(selectedColor));
			ratingsSortButton.setStateDrawables(
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_off.png")),
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_on.png")));
			
			if (votesEnabled)
				votesSortButton.setVisibility(View.VISIBLE);
			votesSortButton.setTextColor(ColorUtils.parseHexColor(selectedColor));
			votesSortButton.setStateDrawables(
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_off.png")),
				new BitmapDrawable(context.getResources(), String.format(skinPathFormat, "button_sort_on.png")));
			
			// Set the sort button by filter property:
			if (filter.sortOrder == ContentFlags.FAVORITES) {
				favSortButton.setSelected(true);
			}
			else if (filter.sortOrder == ContentFlags.AVERAGERATING) {
				ratingsSortButton.setSelected(true);
			}
			else if (filter.sortOrder == ContentFlags.VOTES) {
				votesSortButton.setSelected(true);
			}
			else {
				alphaSortButton.setSelected(true);
			}
		}
		
		// Listeners are bound even when the sort row stays hidden.
		bindSortListeners();
		
	}
	
	private void setupLocationFilter() {
		// Initiate locations code:
		if (SettingsStore.hasNamedFlag(entityType, CalendarFlags.FilterByLocationEnabled) && // locations are only used for Events
			entityType.equals("Event")) {
			
			locationsContainer = (LinearLayout)findViewById(R.id.locations_container);
			selectAllLocationsContainer = (FrameLayout)findViewById(R.id.select_all_locations_container);
			locationListContainer = (LinearLayout)findViewById(R.id.location_list_container);
			
			Cursor cursor = queryLocations();
			// With no rows the locations section stays hidden and no "all" box is created.
			if (cursor != null && cursor.moveToFirst()) {
				locationsContainer.setVisibility(View.VISIBLE);
				
				selectAllLocationsCheckBox = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
				selectAllLocationsCheckBox.bindCheckBox(this, ALL_LOCATIONS, skinPathFormat, filter.allLocations,
					context.getResources().getString(R.string.dialog_all_locations_label), false);
				selectAllLocationsContainer.addView(selectAllLocationsCheckBox);
				
				do {
					KeyedItem l = new KeyedItem();
					l.id = cursor.getInt(cursor.getColumnIndex("_id"));
					l.name = cursor.getString(cursor.getColumnIndex("Name"));
					
					CheckBoxListItemView clv = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
					// With allLocations set, every queried row is shown checked and appended to
					// filter.locations if absent. This keeps the size comparison in
					// onLocationChecked valid.
					if (filter.allLocations) {
						clv.bindCheckBox(this, LOCATION, skinPathFormat, true, l.name, true);
						
						if (!filter.locations.contains(l))
							filter.locations.add(l);
					}
					else if (filter.locations.contains(l)) {
						clv.bindCheckBox(this, LOCATION, skinPathFormat, true, l.name, true);
					}
					else {
						clv.bindCheckBox(this, LOCATION, skinPathFormat, false, l.name, true);
					}
					
					clv.setFilterObject(l);
					
					locationListContainer.addView(clv);
					locationCheckBoxes.add(clv);
					
				} while (cursor.moveToNext());
			}
			
			// The cursor is closed whether or not it had rows.
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void setupTagFilter() {
		
		// Initiate tags code:
		if (SettingsStore.hasNamedFlag(entityType, CalendarFlags.FilterByCategoriesEnabled)) {	
			tagsContainer = (LinearLayout)findViewById(R.id.tags_container);
			selectAllTagsContainer = (FrameLayout)findViewById(R.id.select_all_tags_container);
			tagListContainer = (LinearLayout)findViewById(R.id.tag_list_container);
			
			Cursor cursor = queryTags();
			// The tags section stays hidden when the query returns no rows.
			if (cursor.moveToFirst()) {
				tagsContainer.setVisibility(View.VISIBLE);
				
				selectAllTagsCheckBox = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
				selectAllTagsCheckBox.bindCheckBox(this, ALL_TAGS, skinPathFormat, filter.allTags,
					context.getResources().getString(R.string.dialog_all_tags_label), false);
				selectAllTagsContainer.addView(selectAllTagsCheckBox);
				
				do {
					KeyedItem t = new KeyedItem();
					t.id = cursor.getInt(cursor.getColumnIndex("_id"));
					t.name = cursor.getString(cursor.getColumnIndex("Name"));
					
					CheckBoxListItemView clv = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
					
					// Same rule as locations: allTags marks every row checked and fills
					// filter.tags.
					if (filter.allTags) {
						clv.bindCheckBox(this, TAG, skinPathFormat, true, t.name, true);
						
						if (!filter.tags.contains(t))
							filter.tags.add(t);
						
					}
					else {
						if (filter.tags.contains(t)) {
							clv.bindCheckBox(this, TAG, skinPathFormat, true, t.name, true);
						}
						else {
							clv.bindCheckBox(this, TAG, skinPathFormat, false, t.name, true);
						}
					}
					
					clv.setFilterObject(t);
					
					tagListContainer.addView(clv);
					tagCheckBoxes.add(clv);
					
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
	}
	
	/**
	 * This method builds the feed radios for the current feed group and runs only for the "Feeds"
	 * entity type.
	 */
	public void bindParentDismiss() {
		// Feeds are filtered within the current feed grouping, using radio states instead of plain checkboxes.
		
		if (entityType.equals("Feeds")) {
			
			// First check and see if we have feeds:
			feedsContainer = (LinearLayout)findViewById(R.id.feeds_container);
			selectAllFeedsContainer = (FrameLayout)findViewById(R.id.select_all_feeds_container);
			feedListContainer = (LinearLayout)findViewById(R.id.feed_list_container);
			
			Cursor cursor = queryFeeds();
			// The feeds section stays hidden when the group has no feeds.
			if (cursor.moveToFirst()) {
				feedsContainer.setVisibility(View.VISIBLE);
				
				// The "all" item for feeds uses a radio state (on / off)
				selectAllFeedsCheckBox = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
				if (filter.allCategories) {
					selectAllFeedsCheckBox.bindRadio(this, ALL_FEEDS, skinPathFormat, RADIO_ON, context.getResources().getString(R.string.dialog_all_feeds_label), false);
				}
				else {
					selectAllFeedsCheckBox.bindRadio(this, ALL_FEEDS, skinPathFormat, RADIO_OFF, context.getResources().getString(R.string.dialog_all_feeds_label), false);
				}
				selectAllFeedsContainer.addView(selectAllFeedsCheckBox);
				
				do {
					KeyedItem f = new KeyedItem();
					f.id = cursor.getInt(cursor.getColumnIndex("_id"));
					f.name = cursor.getString(cursor.getColumnIndex("Name"));
					
					CheckBoxListItemView clv = (CheckBoxListItemView)View.inflate(getContext(), R.layout.checkbox_list_item, null);
					
					// While "all feeds" is on, every feed radio is shown disabled and every feed
					// is put into categories. This keeps the count check in onFeedChecked
					// consistent.
					if (filter.allCategories) {
						clv.bindRadio(this, FEED, skinPathFormat, RADIO_DISABLED, f.name, true);
						
						// Check regardless
						if (!filter.categories.contains(f)) {
							filter.categories.add(f);
						}
					}
					else {
						if (filter.categories.contains(f)) {
							clv.bindRadio(this, FEED, skinPathFormat, RADIO_ON, f.name, true);
						}
						else {
							clv.bindRadio(this, FEED, skinPathFormat, RADIO_OFF, f.name, true);
						}
					}
					
					clv.setFilterObject(f);
					
					feedListContainer.addView(clv);
					feedCheckBoxes.add(clv);
					
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
	}
	
	/**
	 * Queries
	 */
	private Cursor queryLocations() {
		
		// Locations are not filtered by GroupId.
		
		String sql = "SELECT DISTINCT L._id as _id, L.Name AS Name, L.SortID AS SortID FROM Locations L";
		
		if (entityType.equals("Event"))
			sql += " INNER JOIN Events E ON L._id == E.LocationID";
		
		// Rows with InstanceID 0 are included alongside the selected instance.
		sql += " WHERE (L.InstanceID = " + instanceId + " OR L.InstanceID = 0) ORDER BY SortID, Name";
		
		Log.v("SQL Locations", sql);
		
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.parse(String.format(context.getResources().getString(R.string.sql_uri),
						context.getPackageName())), null,
						sql, null, null);
		return cursor;
	}
	
	private Cursor queryTags() {
		
		// Tags are not filtered by GroupId. The parent table depends on the filtered data model.
		
		String parentTable = AppUtils.pluralTableName(getFilterModel());
		
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT T._id as _id, T.Name AS Name, TA.SortId AS SortID FROM Tags T JOIN TagAssociations TA ON T._id = TA.TagId");
		// The parent table and extra join depend on the filtered model, so tags are limited to
		// ones attached to rows of that model.
		sql.append(" JOIN ").append(parentTable).append(" ON TA.ParentId = ").append(parentTable).append("._id");
		sql.append(AppUtils.buildJoinClause(getFilterModel()));
		sql.append(" WHERE (InstanceId = ").append(instanceId).append(" OR InstanceId = 0)");
		sql.append(" AND TA.ParentType = ");
		
		// Events that use item info take their tags from the Item association type instead of
		// Event.
		if (getFilterModel() == DataType.Event && 
			SettingsStore.hasFlagForEntry(DataType.Event, groupId, CalendarFlags.UseItemInfo)) {
			
			sql.append(DataType.Item.getValue());
		}
		else {
			sql.append(getFilterModel().getValue());
		}
		
		sql.append(" ORDER BY SortID, Name");
		
		Log.v("SQL Tags", sql.toString());
		
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.parse(String.format(context.getResources().getString(R.string.sql_uri),
						context.getPackageName())), null,
						sql.toString(), null, null);
		return cursor;
	}
	
	private Cursor queryFeeds() {
		
		// Feeds are filtered by the groupId of the current feed grouping.
		
		String sql = "SELECT * FROM FeedinatorFeeds WHERE FeedinatorFeeds.FeedinatorGroupId = '" + groupId + "'";
		
		Cursor cursor = context
				.getContentResolver()
				.query(Uri.parse(String.format(context.getResources().getString(R.string.sql_uri),
						context.getPackageName())), null, sql, null, null);
		return cursor;
	}
	
	/**
	 * Listeners & Events
	 */
	@Override
	protected void bindDoneButton() {
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only Done persists the edits, and it saves before dismissing.
				filter.save();
				dismiss();
			}
		});
	}
	
	private void bindSortListeners() {
		alphaSortButton.setOnClickListener(sortClickListener);
		favSortButton.setOnClickListener(sortClickListener);
		ratingsSortButton.setOnClickListener(sortClickListener);
		votesSortButton.setOnClickListener(sortClickListener);
	}
	
	@Override
    public void onItemClick(CheckBoxListItemView view, Integer id) {
        // These literals must match the ALL_LOCATIONS..FEED constants (1000-1006) passed to
        // bindCheckBox and bindRadio. If a constant is renumbered without updating this, its
        // clicks are silently ignored.
        switch (id) {
            case 1000:
                onAllLocationsToggled(view);
                break;
            case 1001:
                onLocationChecked(view);
                break;
            case 1002:
                onAllTagsToggled(view);
                break;
                
            case 1003:
                onTagChecked(view);
                break;
                
            case 1004:
                // Favorites has no constraint and mirrors the box directly.
                filter.favoritesOnly = view.getCheckedState();
                break;
                
            case 1005:
                onAllFeedsToggled(view);
                break;
                
            case 1006:
                onFeedChecked(view);
                break;
        }
    }
	
	private void onLocationChecked(CheckBoxListItemView clv) {
		if (clv.getFilterObject() != null) {
			// One of the location objects was clicked
			
			if (clv.getCheckedState()) {
				// Add the location to the list:
				if (!filter.locations.contains(clv.getFilterObject()))
					filter.locations.add(clv.getFilterObject());
			}
			else if (filter.locations.contains(clv.getFilterObject()) && filter.locations.size() > 1) {
				// Safe to remove location from filter settings:
				filter.locations.remove(clv.getFilterObject());
			}
			else {
				// We need to have at least one location
				clv.setCheckedState(true);
				clv.updateCheckImage();
				shakeFilter();
			}
			
			// The all-locations box is derived from the counts. filter.locations only gains rows
			// through contains-guarded adds, so an equal size means every listed location is
			// selected. For example, 3 of 3 checked turns "all" on, and 2 of 3 turns it off.
			if (filter.locations.size() != locationCheckBoxes.size()) {
				// If it turns out that the user made a different "combo" by checkmarking items, we want to set the clv back to "false"
				
				this.selectAllLocationsCheckBox.setCheckedState(false);
				this.selectAllLocationsCheckBox.updateCheckImage();
				filter.allLocations = false;
			}
			else {
				// However, if there is a 1:1 list ratio, we should set it to true
				
				this.selectAllLocationsCheckBox.setCheckedState(true);
				this.selectAllLocationsCheckBox.updateCheckImage();
				filter.allLocations = true;
			}
		}
	}
	
	private void onAllLocationsToggled(CheckBoxListItemView clv) {
		
		// This flag is set before the loops so it matches the rows being changed.
		filter.allLocations = clv.getCheckedState();
		
		if (clv.getCheckedState()) {
			// All locations has been toggled "on"
			
			// Loop through all the location checkboxes, set them to true
			for (CheckBoxListItemView view : locationCheckBoxes) {
				view.setCheckedState(true);
				view.updateCheckImage();
				
				if (!filter.locations.contains(view.getFilterObject()))
					filter.locations.add(view.getFilterObject());
			}
		}
		else {
			// All locations has been toggled "off"
			
			// Loop through all the locations and set them all to false:
			for (CheckBoxListItemView view : locationCheckBoxes) {
				view.setCheckedState(false);
				view.updateCheckImage();
				filter.locations.remove(view.getFilterObject());
			}
			
			// Locations must keep at least one selection, so the first row is rechecked after
			// clearing. With no rows, the list stays empty.
			if (locationCheckBoxes.size() > 0) {
				// Recheck the first item, since at least one location must stay selected
				CheckBoxListItemView view = locationCheckBoxes.get(0);
				view.setCheckedState(true);
				view.updateCheckImage();
				
				filter.locations.add(view.getFilterObject());
			}
		}
	}
	
	private void onTagChecked(CheckBoxListItemView clv) {
		if (clv.getFilterObject() != null) {
			// One of the tag objects was checked:
			
			if (clv.getCheckedState()) {
				// We've checked the item, add to the filter if necessary:
				if (!filter.tags.contains(clv.getFilterObject()))
					filter.tags.add(clv.getFilterObject());
			}
			else {
				// Unchecked. Remove if necessary
				if (filter.tags.contains(clv.getFilterObject()))
					filter.tags.remove(clv.getFilterObject());
			}
			
			// Tags have no minimum, so unchecking every tag leaves filter.tags empty and allTags
			// false.
			if (filter.tags.size() != tagCheckBoxes.size()) {
				// If it turns out that the user made a different "combo" by checkmarking items, we want to set the clv back to "false"
				
				this.selectAllTagsCheckBox.setCheckedState(false);
				this.selectAllTagsCheckBox.updateCheckImage();
				filter.allTags = false;
			}
			else {
				// However, if there is a 1:1 list ratio, we should set it to true
				
				this.selectAllTagsCheckBox.setCheckedState(true);
				this.selectAllTagsCheckBox.updateCheckImage();
				filter.allTags = true;
			}
		}

	}

	private void onAllTagsToggled(CheckBoxListItemView clv) {		
		filter.allTags = clv.getCheckedState();
		
		if (clv.getCheckedState()) {
			// All tags has been toggled "on"
			
			// Loop through all the tag checkboxes, set them to true
			for (CheckBoxListItemView view : tagCheckBoxes) {
				view.setCheckedState(true);
				view.updateCheckImage();
				
				if (!filter.tags.contains(view.getFilterObject()))
					filter.tags.add(view.getFilterObject());
			}
		}
		else {
			// All tags has been toggled "off"
			
			// Loop through all the tags and set them all to false:
			for (CheckBoxListItemView view : tagCheckBoxes) {
				view.setCheckedState(false);
				view.updateCheckImage();
				filter.tags.remove(view.getFilterObject());
			}
		}
	}
	
	private void onFeedChecked(CheckBoxListItemView clv) {
		if (clv.getFilterObject() != null) {
			// One of the feed objects was checked:
			
			if (clv.getRadioState() == RADIO_ON) {
				// We've checked the item, add to the filter if necessary:
				if (!filter.categories.contains(clv.getFilterObject()))
					filter.categories.add(clv.getFilterObject());
				
				// Since this is a radio click, we need to make sure the other radios are all off
				
				for (CheckBoxListItemView view : feedCheckBoxes) {
					// This is a reference comparison. It works because each row keeps the same
					// KeyedItem instance it was given in setFilterObject, so only the clicked row
					// is skipped.
					if (clv.getFilterObject() != view.getFilterObject()) {
						view.setRadioState(RADIO_OFF);
						view.updateRadioImage(RADIO_OFF);
						
						// Will have to remove the object from our filter collection
						filter.categories.remove(view.getFilterObject());
					}
				}
			}
			else {
				// Unchecked
				
				if (filter.categories.contains(clv.getFilterObject()) && filter.categories.size() == 1) {
					// Set checked state back to true, only if we're going to have an empty set
					
					clv.setRadioState(RADIO_ON);
					clv.updateRadioImage(RADIO_ON);
					shakeFilter();
				}
			}
			
			// After a radio click only one feed remains in categories. "All" therefore turns back
			// on only when the group has exactly one feed.
			if (filter.categories.size() != feedCheckBoxes.size()) {
				// If it turns out that the user made a different "combo" by checkmarking items, we want to set the clv back to "false"
				
				this.selectAllFeedsCheckBox.setRadioState(RADIO_OFF);
				this.selectAllFeedsCheckBox.updateRadioImage(RADIO_OFF);
				filter.allCategories = false;
			}
			else {
				// However, if there is a 1:1 list ratio, we should set it to true
				
				this.selectAllFeedsCheckBox.setRadioState(RADIO_ON);
				this.selectAllFeedsCheckBox.updateRadioImage(RADIO_ON);
				filter.allCategories = true;
			}
		}

	}
	
	private void onAllFeedsToggled(CheckBoxListItemView clv) {
		// First check the clv state:
		if (clv.getRadioState() == RADIO_ON) {
			filter.allCategories = true;
		}
		else {
			filter.allCategories = false;
		}
		
		if (filter.allCategories) {
			// All feeds has been toggled "on"
			
			// Loop through all the feed checkboxes, disable them
			for (CheckBoxListItemView view : feedCheckBoxes) {
				view.setRadioState(RADIO_DISABLED);
				view.updateRadioImage(RADIO_DISABLED);
				
				if (!filter.categories.contains(view.getFilterObject()))
					filter.categories.add(view.getFilterObject());
			}
		}
		else {
			// All feeds has been toggled "off"
			
			// Loop through all the feeds and set them all to false:
			for (CheckBoxListItemView view : feedCheckBoxes) {
				view.setRadioState(RADIO_OFF);
				view.updateRadioImage(RADIO_OFF);
				
				filter.categories.remove(view.getFilterObject());
			}
			
			// Turning "all" off leaves the first feed as the single selection.
			if (feedCheckBoxes.size() > 0) {
				// Set the checked state on the first feed:
				CheckBoxListItemView view = feedCheckBoxes.get(0);
				view.setRadioState(RADIO_ON);
				view.updateRadioImage(RADIO_ON);
				
				// Keep this feed in the filter
				filter.categories.add(view.getFilterObject());
			}
		}
	}
	
	private void shakeFilter() {
		// Set our shake animation
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		// The shake gives feedback when a required selection is refused. It invalidates the parent
		// at start and end so it redraws.
		findViewById(R.id.filter_controller_parent).startAnimation(shake);
		shake.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { findViewById(R.id.filter_controller_parent).invalidate(); }
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) { findViewById(R.id.filter_controller_parent).invalidate(); }
		});
	}
	
	/**
	 * Dialog Overrides
	 */
	@Override
	public void dismiss() {
		// The hosting context is notified only if it implements DismissListener. This also happens
		// on cancel, since it goes through dismiss.
		if (context instanceof DismissListener) {
			((DismissListener)context).onDismissRequested();
		}
		super.dismiss();
	}
	
	@Override
	public void cancel() {
		// Cancel discards the in-memory edits by reloading the stored settings, which also affects
		// a FilterSettings object passed in by the caller.
		filter.load();
		super.cancel();
	}
	
}
