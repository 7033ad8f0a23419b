/*
 * Loads a JSON timeline from a file and shows it in an expandable list, where each top-level entry
 * is either one item object or an array whose first object is the group header and the rest its
 * children. loadFromFile reads and filters the data. getGroupType and getChildType then turn each
 * item into a bitmask of CellFlags, and obtainCellView compares that mask with the one stored on a
 * recycled TimelineCell to decide whether to reuse it, reconfigure it or replace it with a new
 * large or small cell. The filtered array timelineGroups is the shared state that every count,
 * lookup and view method reads.
 */
package com.dradetia.hot97summerjam.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.dradetia.hot97summerjam.config.CellFlags;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.config.ContentAction;
import com.dradetia.hot97summerjam.config.FlagHelper;
import com.dradetia.hot97summerjam.controllers.ListViewHeaderControl;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.views.TimelineCell;
import com.dradetia.hot97summerjam.views.TimelineLargeCell;
import com.dradetia.hot97summerjam.views.TimelineSmallCell;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.codehaus.jackson.map.MappingJsonFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineExpandableAdapter extends BaseExpandableListAdapter {
    protected Context context;
    protected SettingsStore prefs;
    /**
     * loadEntries rereads this file, so loadFromFile must set it before loadEntries runs.
     */
    protected File dataFile;
    protected MappingJsonFactory jsonFactory;
    protected TimelineCell.TimelineListener cellListener;
    protected JSONArray timelineGroups;
    /**
     * When non-null, the first timeline cell gets top padding of this control's height plus 20.
     */
    protected ListViewHeaderControl headerControl;
    protected String skinPathTemplate;

    public TimelineExpandableAdapter(Context context, SettingsStore settings, String skinPath, TimelineCell.TimelineListener listener) {
        this.context = context;
        this.prefs = settings;
        this.jsonFactory = new MappingJsonFactory();
        this.cellListener = listener;

        // The template keeps one %1$s slot that cells fill with a skin file name.
        this.skinPathTemplate = FileUtils.getDir(this.context, "skins", false, true).getPath() + "/" + skinPath + "/%1$s";

        // Starts empty so counts and lookups work before any file is loaded.
        timelineGroups = new JSONArray();
    }

    public void loadFromFile(File file) {
        dataFile = file;

        loadEntries();
    }

    /**
     * On a read or parse failure the exception is printed and timelineGroups keeps its previous
     * contents; this method itself makes no notifyDataSetChanged call.
     */
    protected void loadEntries() {
        try {
            String entriesStr = FileUtils.readFileText(this.dataFile.getPath(), this.context);
            this.timelineGroups = new JSONArray(entriesStr);

            //Filter data.  Upcoming events are kept only up to "TimelineUpcomingEventsMinutes" from now.
            long offscreenThreshold = (prefs.getInt("TimelineUpcomingEventsMinutes", 15) * 1000 * 60) + System.currentTimeMillis();

            // The threshold is now plus the configured minutes in milliseconds; with the default
            // 15 it is now + 900000, so events starting within the next 15 minutes survive and
            // later ones are dropped.
            this.timelineGroups = filterItems(this.timelineGroups, offscreenThreshold);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array from at most the first 100 entries at each nesting level. Nested arrays
     * are filtered recursively, dropped when nothing remains, and unwrapped to their lone item
     * when one remains, so a group cut down to one item becomes a standalone row. Entries that are
     * neither arrays nor objects are dropped.
     */
    protected JSONArray filterItems(JSONArray itemsList, long offScreenDate) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < itemsList.length() && i < 100; i++) {
            JSONArray itemIn = itemsList.optJSONArray(i);
            if (itemIn != null) {
                //filter the sub-array; unwrap it if only 1 item remains
                JSONArray itemInner = filterItems(itemIn, offScreenDate);
                // Two or more remaining items keep the group, with element 0 still acting as the
                // header of the rest.
                if (itemInner.length() >= 2) {
                    output.put(itemInner);
                } else if (itemInner.length() == 1) {
                    try {
                        output.put(itemInner.get(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                JSONObject itemObj = itemsList.optJSONObject(i);
                if (itemObj != null) {
                    int actionType = itemObj.optInt("ActionType", -1);

                    // Feed group -2 items are kept only once CreationDate, given in seconds, is at
                    // or before now; a missing date becomes -1 * 1000 = -1000, which is before
                    // now, so such an item is kept.
                    if (itemObj.optInt("FeedGroupID", -1) == -2) {
                        //items of feed group -2 are shown only once their date has passed
                        long itemDate = itemObj.optLong("CreationDate", -1) * 1000;
                        if (itemDate == -1 || itemDate <= System.currentTimeMillis()) {
                            output.put(itemObj);
                        }
                    } else if (actionType == ContentAction.OpenEvent.getValue()) {
                        // Events are compared with the later offScreenDate: with the default 15
                        // minutes, an event 10 minutes ahead is kept, one 20 minutes ahead is
                        // dropped, and past events are kept.
                        long eventDate = itemObj.optLong("CreationDate", -1) * 1000;
                        if (eventDate == -1 || eventDate <= offScreenDate) {
                            output.put(itemObj);
                        }
                    } else {
                        // All other object items pass through unfiltered.
                        output.put(itemObj);
                    }
                }
            }
        }

        return output;
    }

    /**
     * A group array gets MultiCell plus its header's flags, and a lone item only its own flags.
     * Only group position 0 also gets IsFirstOnTimeline, which makes obtainCellView add top
     * padding.
     */
    @Override
    public int getGroupType(int groupPosition) {
        int type = 0;

        JSONArray maybeArray = timelineGroups.optJSONArray(groupPosition);
        if (maybeArray != null) {
            //for the first item in the array that represents a group header...
            type = CellFlags.MultiCell.getValue() | computeCellFlags(maybeArray.optJSONObject(0));
        } else {
            //single items have multiple flags, as do grouped items.
            type = computeCellFlags(timelineGroups.optJSONObject(groupPosition));
        }

        //add first on timeline if applicable  (group pos 0)
        if (groupPosition == 0) {
            type |= CellFlags.IsFirstOnTimeline.getValue();
        }

        return type;
    }

    /**
     * Children carry IsChild on top of their own flags, so a view moving between group and child
     * use always has a changed type and is reconfigured by obtainCellView.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int type = 0;
        type = CellFlags.IsChild.getValue() | computeCellFlags((JSONObject) getChild(groupPosition, childPosition));
        return type;
    }

    /**
     * A missing key or a null json throws inside the try; the catch prints it and returns whatever
     * flags were set before the failure, so for example a missing Content still leaves ShowImage
     * and ShowTitle if those were set.
     */
    public int computeCellFlags(JSONObject json) {
        int type = 0;

        try {
            ContentAction contentAction = ContentAction.fromValue(json.getInt("ActionType"));
            // ShowImage needs the ShowImage field true and some image source (a non-empty
            // ImageList array or a non-empty ProfileImageURL); for slideshow and video actions the
            // source must be ProfileImageURL, since an ImageList alone is not enough.
            if (json.getBoolean("ShowImage") &&
                    ((json.get("ImageList") instanceof JSONArray && ((JSONArray) json.get("ImageList")).length() > 0) || json.getString("ProfileImageURL").length() > 0) &&
                    (contentAction != ContentAction.OpenSlideshow && contentAction != ContentAction.OpenVideo || json.getString("ProfileImageURL").length() > 0)) {
                type |= CellFlags.ShowImage.getValue();
            }

            if (json.getString("Title").length() > 0) {
                type |= CellFlags.ShowTitle.getValue();
            }

            if (json.getString("Content").length() > 0) {
                type |= CellFlags.ShowContent.getValue();
            }

            //if a large cell, mark it.
            CellFormat cellType = CellFormat.forAction(contentAction);
            // UseLargeCell needs a Timeline_Large action and a non-empty first ImageList entry;
            // otherwise an OpenEvent item is marked IsEvent, so a cell flagged UseLargeCell never
            // also gets IsEvent.
            if (cellType == CellFormat.Timeline_Large && json.optJSONArray("ImageList").getString(0).length() > 0) {
                type |= CellFlags.UseLargeCell.getValue();
            } else if (contentAction == ContentAction.OpenEvent) {
                type |= CellFlags.IsEvent.getValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return type;
    }

    /**
     * Returns 1 plus the sum of all flag values. When the flags are distinct bits this is one more
     * than the largest combined mask; for example flags 1, 2 and 4 give 8, which covers every type
     * 0 through 7 that getGroupType and getChildType can return.
     */
    public int countCellTypes() {
        int count = 1; //unset basecase
        for (CellFlags flag : CellFlags.values()) {
            count += flag.getValue();
        }
        return count;
    }

    @Override
    public int getGroupTypeCount() {
        return countCellTypes();
    }

    @Override
    public int getChildTypeCount() {
        return countCellTypes();
    }

    /**
     * Ids are plain positions and hasStableIds is false, so an id does not follow an item across a
     * reload or refilter.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public int getGroupCount() {
        return this.timelineGroups.length();
    }

    /**
     * Element 0 of a group array is the header, so the children are the remaining elements; for
     * example an array of 4 has 3 children, and a lone object has none.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        JSONArray maybeArray = timelineGroups.optJSONArray(groupPosition);
        if (maybeArray != null) {
            count = maybeArray.length() - 1;
        }

        return count;
    }

    /**
     * Child cells are always shown collapsed, and isLastChild lets the cell mark the end of its
     * group; no date text is bound for children, unlike in getGroupView.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        log("         ");
        log("POS: " + groupPosition + "   CHILD: " + childPosition);
        JSONObject json = (JSONObject) getChild(groupPosition, childPosition);
        int type = getChildType(groupPosition, childPosition);
        TimelineCell cell = (TimelineCell) obtainCellView(convertView, json, type, groupPosition);
        cell.setGroupPosition(groupPosition);
        cell.setIsExpanded(false);
        log("         Is last child:  " + (isLastChild ? "TRUE" : "FALSE"));
        cell.setIsLastChildInGroup(isLastChild);

        return cell;
    }

    /**
     * Only group headers show the child count and follow isExpanded, while single items are forced
     * collapsed; the date text is bound after the cell is configured.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        log("POS: " + groupPosition);

        JSONObject json = (JSONObject) getGroup(groupPosition);
        int type = getGroupType(groupPosition);
        TimelineCell cell = (TimelineCell) obtainCellView(convertView, json, type, groupPosition);
        cell.setGroupPosition(groupPosition);

        //if the item in question is a single or a header for a group...
        if (cell.isGroupHeader()) {
            cell.setShowMoreText(getChildrenCount(groupPosition));
            log("         Is expanded:  " + (isExpanded ? "TRUE" : "FALSE"));
            cell.setIsExpanded(isExpanded);
        } else {
            log("         Is expanded:  FALSE");
            cell.setIsExpanded(false);
        }
        bindDateText(json, cell);

        return cell;
    }

    /**
     * Gets the view corresponding to the json object passed in.  The view may be a new view or a reused view to fill.
     */
    public View obtainCellView(View convertView, JSONObject json, int flags, int position) {
        // There are three outcomes. Identical stored flags reuse the view untouched except for
        // bindJson. Different flags of the same large or small kind reuse the view and reapply
        // every visibility and padding setting. A change of kind, or no convertView, builds a new
        // cell. For example, a small cell stored as ShowTitle|ShowContent that is asked for
        // ShowTitle only is reused, and only its second row is hidden.
        TimelineCell outView;
        boolean isLarge = FlagHelper.hasFlag(flags, CellFlags.UseLargeCell);

        boolean typeChanged = true,
                wasLarge = false,
                cellTypeChanged = false;
        int oldTypeFlags = 0;

        //if we have a convertView, see if it's the right type to fill.
        if (convertView != null) {
            // convertView must be a TimelineCell that went through this method, since its stored
            // flags drive the reuse decision.
            outView = (TimelineCell) convertView;
            oldTypeFlags = outView.getStoredAdapterType();

            typeChanged = oldTypeFlags != flags;

            if (typeChanged) {
                wasLarge = FlagHelper.hasFlag(oldTypeFlags, CellFlags.UseLargeCell);
                cellTypeChanged = wasLarge != isLarge;
            }
        } else {
            cellTypeChanged = true;
            typeChanged = true;
            outView = null;
        }

        log("         ConvertView: " + (convertView != null ? (wasLarge ? "Large" : "Small") + " " + oldTypeFlags : "n/a") + "  CurrentView: " + (isLarge ? "Large" : "Small") + " " + flags);
        if (typeChanged) {
            if (cellTypeChanged) {
                //if not reusing the view, create a new one of the desired type.
                if (isLarge) {
                    log("         Creating a new view:  " + TimelineLargeCell.class.getName());
                    outView = new TimelineLargeCell(context, prefs, skinPathTemplate);
                } else {
                    log("         Creating a new view:  " + TimelineSmallCell.class.getName());
                    outView = new TimelineSmallCell(context, prefs, skinPathTemplate);
                }
                // Only a newly built cell gets its views created, its gutter shown and the shared
                // cellListener attached; a reused cell keeps the listener it got when it was
                // built, so each cell holds it once.
                outView.ensureTimelineViews();
                outView.showGutter();

                //handle the new view's events
                outView.addListener(cellListener);
            }

            //store the type
            outView.setStoredAdapterType(flags);

            //generic cell handling of dropdown cells...
            if (FlagHelper.hasFlag(flags, CellFlags.ShowImage)) {
                outView.setImageVisibility(View.VISIBLE);
            } else {
                outView.setImageVisibility(View.GONE);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.ShowTitle)) {
                outView.setRow1Visibility(View.VISIBLE);
            } else {
                outView.setRow1Visibility(View.GONE);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.ShowContent)) {
                outView.setRow2Visibility(View.VISIBLE);
            } else {
                outView.setRow2Visibility(View.GONE);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.IsEvent)) {
                outView.setIsEventCell(true);
            } else {
                outView.setIsEventCell(false);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.IsChild)) {
                log("         Is child:  TRUE");
                outView.setIsChildListItem(true);
            } else {
                log("         Is child:  FALSE");
                outView.setIsChildListItem(false);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.MultiCell)) {
                log("         Group header:  TRUE");
                outView.setIsGroupHeader(true);
            } else {
                log("         Group header:  FALSE");
                outView.setIsGroupHeader(false);
            }

            if (FlagHelper.hasFlag(flags, CellFlags.IsFirstOnTimeline)) {
                log("         First on timeline:  TRUE");
                outView.setIsFirstOnTimeline(true);

                // The top padding pushes the first cell below the header control by its height
                // plus 20; every other cell resets its padding to 0, because a recycled view may
                // have been first before.
                if (headerControl != null) {
                    outView.setPadding(0, headerControl.getHeight() + 20, 0, 0);
                } else {
                    outView.setPadding(0, 0, 0, 0);
                }
            } else {
                outView.setIsFirstOnTimeline(false);
                outView.setPadding(0, 0, 0, 0);
            }
        }
        // Binding runs on every path, including reuse with an unchanged type.
        outView.bindJson(json);
        return outView;
    }

    /**
     * CreationDate is in seconds and is multiplied by 1000. The date part is empty for items on
     * today's day and year in the default time zone and otherwise formatted as month/day without
     * leading zeros. The time uses the 12-hour "h:mm" pattern, and the marker from "a" is
     * upper-cased. Any failure, such as a missing CreationDate, is printed and the cell's gutter
     * is left unset.
     */
    private void bindDateText(JSONObject json, TimelineCell cell) {
        try {
            TimeZone tz = TimeZone.getDefault();
            long createDate = json.getLong("CreationDate");
            String date, time, amPm;
            Date d = new Date(createDate * 1000);
            Calendar itemCal = new GregorianCalendar(tz);
            itemCal.setTimeInMillis(createDate * 1000);
            Calendar today = new GregorianCalendar(tz);
            today.setTimeInMillis(System.currentTimeMillis());

            // Both day-of-year and year must match; day-of-year alone would treat the same
            // calendar day of another year as today.
            if (itemCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && itemCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                //skip display m/d for current day items
                date = "";
            } else {
                SimpleDateFormat df = new SimpleDateFormat("M/d");
                df.setTimeZone(tz);
                date = df.format(d);
            }

            SimpleDateFormat df = new SimpleDateFormat("h:mm");
            df.setTimeZone(tz);
            time = df.format(d);

            df = new SimpleDateFormat("a");
            df.setTimeZone(tz);
            amPm = df.format(d).toUpperCase();

            cell.setGutterAndLine3(date, time, amPm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object output = null;
        JSONArray maybeArray = timelineGroups.optJSONArray(groupPosition);
        if (maybeArray != null) {
            // Children start at index 1 because index 0 holds the header; a non-array group or an
            // out-of-range index yields null.
            output = maybeArray.optJSONObject(childPosition + 1);
        }
        return output;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // A null or empty array both count as empty.
        return this.timelineGroups == null || this.timelineGroups.length() == 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * The body is empty, so the log calls above still build their concatenated strings but print
     * nothing.
     */
    protected static void log(String message) {
        // debug logging is disabled
    }

    /**
     * For a group array returns the header element at index 0, otherwise the item object; it
     * returns null when the position holds neither.
     */
    @Override
    public Object getGroup(int groupPosition) {
        Object output;
        JSONArray maybeArray = timelineGroups.optJSONArray(groupPosition);
        if (maybeArray != null) {
            output = maybeArray.opt(0);
        } else {    //just a regular item
            output = timelineGroups.optJSONObject(groupPosition);
        }
        return output;
    }
}
