/*
 * Holds list filter state and turns it into SQL WHERE fragments and a one-line summary. That state
 * is the selected location, tag and category ids, favorites-only, search text and sort order. The
 * public fields are written with Jackson as JSON under keyPrefix + "SavedFilter" in a
 * SettingsStore, and methods marked @JsonIgnore stay out of that JSON. Callers chain the
 * append*Clause methods on one StringBuilder. Each adds " AND " only when the builder already
 * holds text, so any subset can be combined in any order.
 */
package com.dradetia.hot97summerjam.models;

import android.util.Log;
import android.widget.Toast;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.ContentFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public class FilterSettings {
  public List<KeyedItem> locations;
  public List<KeyedItem> tags;
  public List<KeyedItem> categories;
  public Boolean favoritesOnly;
  public Boolean allLocations;
  public Boolean allTags;
  public Boolean allCategories;
  public String searchText;
  public ContentFlags sortOrder;
  /**
   * assign never copies these four, so load keeps this object's store, prefix, parent type and
   * flags.
   */
  private DataType parentType;
  private String keyPrefix;
  private SettingsStore preferences;
  private boolean suspended = false;
  private boolean ephemeral = false;

  /**
   * Jackson builds the copy through this constructor when load reads JSON; it has no store, so
   * save and load must not be called on it.
   */
  public FilterSettings() {
    assign(null);
  }

  /**
   * An ephemeral filter starts at defaults and never writes to the store.
   */
  public FilterSettings(SettingsStore preferences, DataType parentType, String keyPrefix, boolean isEphemeral) {
    this.preferences = preferences;
    this.parentType = parentType;
    this.keyPrefix = keyPrefix;
    ephemeral = isEphemeral;
    assign(null);
  }

  /**
   * Restores the saved filter at once. parentType stays null here, so toString says "Favorites"
   * rather than "Bookmarks".
   */
  public FilterSettings(SettingsStore preferences, String keyPrefix) {
    this.preferences = preferences;
    this.keyPrefix = keyPrefix;
    load();
  }

  /**
   * A null source resets every filter field to its default; otherwise the source's list objects
   * are shared rather than copied.
   */
  private void assign(FilterSettings source) {
    if (source == null) {
      locations = new ArrayList<>();
      tags = new ArrayList<>();
      categories = new ArrayList<>();
      favoritesOnly = false;
      searchText = "";
      allLocations = true;
      allTags = true;
      allCategories = true;
      sortOrder = ContentFlags.NONE;
    } else {
      locations = source.locations;
      tags = source.tags;
      categories = source.categories;
      favoritesOnly = source.favoritesOnly;
      searchText = source.searchText;
      allLocations = source.allLocations;
      allTags = source.allTags;
      allCategories = source.allCategories;
      sortOrder = source.sortOrder;
    }
  }

  /**
   * When serialization fails, the error is printed and nothing is written, so the previously saved
   * JSON stays.
   */
  @JsonIgnore
  public void save() {
    if (!ephemeral) {
      ObjectMapper mapper = new ObjectMapper();
      ObjectWriter writer = mapper.writer();
      ObjectWriter indentedWriter = writer.withDefaultPrettyPrinter();
      String json = null;
      try {
        json = indentedWriter.writeValueAsString(this);
      } catch (JsonGenerationException e) {
        e.printStackTrace();
      } catch (JsonMappingException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (json != null) {
        preferences.newEditor().putString(keyPrefix + "SavedFilter", json).commit();
      }
    }
  }

  /**
   * A missing key and unreadable JSON both end in defaults. On a parse failure the stored value is
   * first set to null and a toast is shown.
   */
  @JsonIgnore
  public void load() {
    String json = preferences.getString(keyPrefix + "SavedFilter", null);
    FilterSettings settings = null;
    if (json != null) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        settings = mapper.readValue(json, FilterSettings.class);
      } catch (IOException e) {
        String tag = FilterSettings.class.getSimpleName();
        Log.e(tag, "The following stack trace could be because of missing @JsonIgnore attributes on one or more " + tag + " methods.");
        e.printStackTrace();
        // Clear the filter from the preferences.
        preferences.newEditor().putString(keyPrefix + "SavedFilter", null).commit();
        Toast.makeText(EventApplication.getInstance(), "Error:  Filter settings not restored.  See log output.", Toast.LENGTH_LONG).show();
      }
    }
    assign(settings);
  }

  @JsonIgnore
  public void reset() {
    assign(null);
    save();
  }

  /**
   * True when any scalar field differs from its default, and isDefault is its exact negation. Ids
   * alone don't count: locations with allLocations still true leave it false.
   */
  @JsonIgnore
  public boolean isFiltered() {
    return favoritesOnly || !allLocations || !allTags || !allCategories || sortOrder != ContentFlags.NONE || !StringUtils.isEmpty(searchText);
  }

  @JsonIgnore
  public boolean isDefault(){
      return !favoritesOnly && allLocations && allTags && allCategories && sortOrder == ContentFlags.NONE && StringUtils.isEmpty(searchText);
  }

  @JsonIgnore
  public boolean isSorted() {
    return sortOrder != ContentFlags.NONE;
  }

  /**
   * Suspending resets every filter field and turns favorites-only on, without saving. Resuming
   * only clears the flag, so favorites-only stays on until reset or load.
   */
  @JsonIgnore
  public void setSuspended(boolean suspended) {
    if (suspended) {
      assign(null);
      favoritesOnly = true;
    }
    this.suspended = suspended;
  }

  @JsonIgnore
  public boolean isSuspended() {
    return suspended;
  }

  /**
   * Example: favorites-only on an Event filter with allTags false gives "Filtering by Bookmarks,
   * Categories"; tags are labelled Categories here.
   */
  @JsonIgnore
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (isFiltered()) {
      if (favoritesOnly || !allLocations || !allTags || !allCategories) {
        int filterConditionCount = 0;
        builder.append("Filtering by");
        if (favoritesOnly) {
          filterConditionCount++;
          if (parentType == DataType.Event) {
            builder.append(" Bookmarks");
          } else {
            builder.append(" Favorites");
          }
        }
        if (!allLocations) {
          if (filterConditionCount > 0) {
            builder.append(",");
          }
          filterConditionCount++;
          builder.append(" Locations");
        }
        if (!allTags) {
          if (filterConditionCount > 0) {
            builder.append(",");
          }
          filterConditionCount++;
          builder.append(" Categories");
        }
        // Needs at least one category, so an empty list with allCategories false leaves the
        // summary built above unchanged.
        if (!allCategories && !categories.isEmpty()) {
          // The first selected category's name replaces the summary so far.
          builder = new StringBuilder();
          builder.append(categories.iterator().next().name);
          filterConditionCount++;
        }
      }
      // Only FAVORITES, AVERAGERATING and VOTES get a label after "Sorting by"; the search text,
      // if any, follows.
      if (sortOrder != ContentFlags.NONE || !StringUtils.isEmpty(searchText)) {
        if (sortOrder != ContentFlags.NONE) {
          builder.append("Sorting by");
          if (sortOrder == ContentFlags.FAVORITES) {
            builder.append(" Favorites. ");
          }
          if (sortOrder == ContentFlags.AVERAGERATING) {
            builder.append(" Ratings. ");
          }
          if (sortOrder == ContentFlags.VOTES) {
            builder.append(" Votes.  ");
          }
        }
        if (!StringUtils.isEmpty(searchText)) {
          builder.append("Searching for " + searchText + ".");
        }
      }
    }
    return builder.toString();
  }

  /**
   * Null becomes the empty string, which isFiltered treats as no search; each call saves at once.
   */
  @JsonIgnore
  public void setSearchText(String searchText) {
    if (searchText == null) {
      searchText = "";
    }
    this.searchText = searchText;
    save();
  }

  @JsonIgnore
  public String getSearchText() {
    return searchText;
  }

  @JsonIgnore
  public ContentFlags getSortOrder() {
    return sortOrder;
  }

  public void setAllLocations(Boolean allLocations) {
    this.allLocations = allLocations;
  }

  public void setAllTags(Boolean allTags) {
    this.allTags = allTags;
  }

  /**
   * Appends one KeyedItem per id without checking for duplicates, and a null or empty array
   * changes nothing. allLocations must also be false before appendLocationClause uses these ids.
   */
  public void addLocationIds(int[] locationIds) {
    if (locationIds != null && locationIds.length > 0) {
      for (int i = 0; i < locationIds.length; ++i) {
        KeyedItem item = new KeyedItem();
        item.id = locationIds[i];
        locations.add(item);
      }
    }
  }

  /**
   * Works like addLocationIds, for tags, which appendTagClause uses only when allTags is false.
   */
  public void addTagIds(int[] tagIds) {
    if (tagIds != null && tagIds.length > 0) {
      for (int i = 0; i < tagIds.length; ++i) {
        KeyedItem item = new KeyedItem();
        item.id = tagIds[i];
        tags.add(item);
      }
    }
  }

  /**
   * Converts the int through ContentFlags.fromValue; the change is not stored until save runs.
   */
  public void setSortOrder(int sortOrder) {
    this.sortOrder = ContentFlags.fromValue(sortOrder);
  }

  @JsonIgnore
  public boolean isEphemeral() {
    return ephemeral;
  }

  /**
   * Example: search text Joe's with table name T gives (T.Name LIKE '%Joe''s%'); doubling each
   * single quote keeps the literal closed. Empty search text adds nothing.
   */
  @JsonIgnore
  public StringBuilder appendNameClause(StringBuilder builder, DataType parentType, int id) {
    String tableName;
    if (!StringUtils.isEmpty(searchText)) {
      if (builder.length() > 0) {
        builder.append(" AND ");
      }
      builder.append("(");
      tableName = AppUtils.resolveTableName(parentType, id);
      builder.append(tableName);
      builder.append(".Name LIKE \'%");
      String escapedText = searchText.replace("\'", "\'\'");
      builder.append(escapedText);
      builder.append("%\')");
    }
    return builder;
  }

  /**
   * Example: location ids 3 and 7 give (Locations._id = 3 OR Locations._id = 7). Nothing is added
   * when allLocations is true or the list is empty.
   */
  @JsonIgnore
  public StringBuilder appendLocationClause(StringBuilder builder) {
    KeyedItem location;
    if (locations.size() > 0 && !allLocations) {
      if (builder.length() > 0) {
        builder.append(" AND ");
      }
      builder.append("(");
      for (int i = 0; i < locations.size(); ++i) {
        location = locations.get(i);
        if (i != 0) {
          builder.append(" OR ");
        }
        builder.append("Locations._id = ");
        builder.append(location.id);
      }
      builder.append(")");
    }
    return builder;
  }

  /**
   * The table is Lists for a List parent, Items when an Event entry has the UseItemInfo flag, and
   * keyPrefix plus "s" otherwise. ParentType is compared with Item's value in the UseItemInfo
   * case, and with parentType's string form otherwise. Example for tags 4 and 9: (Ps._id IN
   * (SELECT ParentID FROM TagAssociations WHERE ParentType = 'T' AND ( TagID = 4 OR TagID = 9))).
   */
  @JsonIgnore
  public StringBuilder appendTagClause(StringBuilder builder, DataType parentType, int parentID) {
    KeyedItem tag;
    if (tags.size() > 0 && !allTags) {
      if (builder.length() > 0) {
        builder.append(" AND ");
      }
      builder.append("(");
      boolean useItemInfo = parentType == DataType.Event
          && SettingsStore.hasFlagForEntry(DataType.Event, parentID, CalendarFlags.UseItemInfo);
      if (parentType == DataType.List) {
        builder.append("List");
      } else if (useItemInfo) {
        builder.append("Item");
      } else {
        builder.append(keyPrefix);
      }
      builder.append("s._id IN (SELECT ParentID FROM TagAssociations WHERE ParentType = \'");
      if (useItemInfo) {
        builder.append(DataType.Item.getValue());
      } else {
        builder.append(parentType);
      }
      builder.append("\' AND (");
      for (int i = 0; i < tags.size(); ++i) {
        tag = tags.get(i);
        if (i != 0) {
          builder.append(" OR ");
        }
        builder.append(" TagID = ");
        builder.append(tag.id);
      }
      builder.append(")))");
    }
    return builder;
  }

  /**
   * Adds a bare Favorite = 1 with no table name, so the query it joins must resolve Favorite to a
   * single column.
   */
  @JsonIgnore
  public StringBuilder appendFavoriteClause(StringBuilder builder) {
    if (favoritesOnly) {
      if (builder.length() > 0) {
        builder.append(" AND ");
      }
      builder.append("Favorite = 1");
    }
    return builder;
  }

}
