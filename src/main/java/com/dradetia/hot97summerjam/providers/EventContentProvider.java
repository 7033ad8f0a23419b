/*
 * Serves the app's SQLite data through Android's ContentProvider interface. Each incoming URI is
 * matched to an ObjectType ordinal. query then builds a joined table expression and a WHERE clause
 * from the URI's path segments and from per-type flags read through SettingsStore, and returns a
 * cursor registered for change notifications. insert, update, delete and applyBatch write to a
 * smaller set of tables and notify observers. Every entry point shares the dbHelper field and
 * first checks it against the currently selected skin, so a skin switch takes effect on the next
 * call. The write methods are synchronized on the provider; query is not.
 */
package com.dradetia.hot97summerjam.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.ObjectType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.Logger;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Content Provider used to save and retrieve event information
 */
public class EventContentProvider extends ContentProvider {
    /**
     * Log tag for both Log and Logger calls in this provider.
     */
    private static final String TAG = Logger.makeTag(EventContentProvider.class);

    /**
     * Built once in onCreate, and every entry point matches against it, so onCreate must run
     * first. Match codes are ObjectType ordinals, which the methods turn back into types through
     * ObjectType.fromValue, so the two must stay consistent.
     */
    private UriMatcher uriMatcher;
    /**
     * Replaced whenever the selected skin's database file differs from the open one. query,
     * insert, update, delete and applyBatch each repeat that check before calling
     * getReadableDatabase or getWritableDatabase.
     */
    private DatabaseHelper dbHelper;

    /**
     * Registers every supported URI under one fixed authority. The path patterns come from string
     * resources, so the shape of each path lives in resources. That shape includes which segment
     * index carries which id, and query, getType, delete and update all read ids by those fixed
     * indexes. A URI that matches none of them yields UriMatcher.NO_MATCH.
     */
    private UriMatcher buildUriMatcher(Resources res) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.ads_path), ObjectType.Ads.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.assets_path), ObjectType.Assets.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.asset_path), ObjectType.Asset.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.detail_content_controls_path),
                ObjectType.DetailContentControls.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.event_info_path),
                ObjectType.EventInfo.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.event_path), ObjectType.Event.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.event_w_item_info_path),
                ObjectType.EventWithItemInfo.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.featured_path), ObjectType.Featured.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.feedinator_path), ObjectType.Feedinator.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.feeds_path), ObjectType.Feeds.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.feed_type_path), ObjectType.FeedType.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.generic_list_item_path),
                ObjectType.GenericListItem.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.instances_path), ObjectType.Instances.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.instance_path), ObjectType.Instance.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.data_type_list_path), ObjectType.DataTypeList.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.data_type_list_for_parent_path),
                ObjectType.DataTypeListForParent.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.item_path), ObjectType.Item.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.links_path), ObjectType.Links.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.locations_path), ObjectType.Locations.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.menuitems_path), ObjectType.MenuItems.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.menuitems_submenu_path),
                ObjectType.MenuItemsSubMenu.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.menuitems_sliding_path),
                ObjectType.MenuItemsSliding.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.note_path), ObjectType.Note.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.push_topic_path),
                ObjectType.PushMessageTopics.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.scavenger_list_path),
                ObjectType.ScavengerList.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.scavenger_item_path),
                ObjectType.ScavengerItem.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.settings_path), ObjectType.Settings.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.sponsor_path), ObjectType.Sponsor.ordinal());
        // The Sql pattern is what routes raw statements: query runs the selection text directly,
        // and update runs the "sql" value from the ContentValues.
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.sql_path), ObjectType.Sql.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.stories_path), ObjectType.Stories.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.story_path), ObjectType.Story.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.subitem_path), ObjectType.SubItem.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.ticker_path), ObjectType.Ticker.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_path), ObjectType.TiledMap.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_annotations_path),
                ObjectType.TiledMapAnnotations.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_flags_path),
                ObjectType.TiledMapFlags.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_layers_path),
                ObjectType.TiledMapLayers.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_layer_path),
                ObjectType.TiledMapLayer.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.tiled_map_search_path),
                ObjectType.TiledMapSearch.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.time_intervals_path),
                ObjectType.TimeIntervals.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.timespan_path), ObjectType.Timespan.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.userdata_path), ObjectType.UserData.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.userdata_totals_path),
                ObjectType.UserDataTotals.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.vendor_path), ObjectType.Vendor.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.vendor_item_path), ObjectType.VendorItem.ordinal());
        matcher.addURI("com.dradetia.hot97summerjam", res.getString(R.string.weather_path), ObjectType.Weather.ordinal());

        // Patterns are matched in the order registered only when two could match the same path, so
        // a new pattern that overlaps an existing one changes which ObjectType wins.
        return matcher;
    }


    @Override
    public boolean onCreate() {
        // The matcher must exist before any query, insert, update or delete call, because all of
        // them call uriMatcher.match first.
        uriMatcher = buildUriMatcher(getContext().getResources());
        // Open the database file of the selected skin
        String dbFileName = SettingsStore.getSelectedSkin(getContext());
        // Later entry points compare getDbFileName() against the skin name plus ".sqlite",
        // ignoring case, to decide whether this helper must be replaced.
        dbHelper = new DatabaseHelper(getContext(), dbFileName);
        // Always reports success; the database itself is only opened later, by getReadableDatabase
        // or getWritableDatabase.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Verbose log of the URI and projection only; selection and arguments are not logged.
        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        Cursor cursor = null;
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        // For a URI that matches no pattern, the value passed to fromValue is UriMatcher.NO_MATCH,
        // and the switch below ends in its default branch for types it does not handle.
        ObjectType objectType = ObjectType.fromValue(uriMatcher.match(uri));

        // Skin-scoped settings, read here only for the HidePastEvents options in the DataTypeList
        // branch.
        String selectedSkin = SettingsStore.getSelectedSkin(getContext());
        SettingsStore settings = SettingsStore.forSkin(getContext(), selectedSkin);
        String whereClause;
        // Stays null for every type except Timespan, which groups its rows by interval name.
        String groupBy = null;

        // Reopen the database if the selected skin has changed
        if (!dbHelper.getDbFileName().equalsIgnoreCase(String.format("%1$s.sqlite", selectedSkin))){
            // Example: skin "Main" and a helper whose file is "main.sqlite" compare equal ignoring
            // case, so the existing helper is kept. Only a different name closes it and opens the
            // skin's own file.
            dbHelper.close();
            dbHelper = new DatabaseHelper(getContext(), selectedSkin);
        }
        // A read-only handle is enough here, because every branch only reads, including the raw
        // Sql branch.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // One builder is shared by the switch. Only one case runs per call, so each case starts
        // with it empty; Feedinator and Links also replace it with a fresh builder.
        StringBuilder sb = new StringBuilder();

        // Check to see if we have a raw query
        if (objectType == ObjectType.Sql) {
            // The selection string is the whole SQL statement here. projection, selectionArgs and
            // sortOrder are ignored, and a failing statement is only logged, so the method returns
            // a null cursor.
            try {
                cursor = db.rawQuery(selection, null);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                Logger.error(TAG, msg);
            }
        } else {
            // Locate the uri type and query the database
            switch (objectType) {
                case Ads:
                    // The instance id is taken from path segment 1 and pasted into the clause
                    // unquoted. Rows with InstanceID 0 are returned for every instance.
                    query.setTables("Ads");
                    // Select Instance 0 (generic) ads and the specified instance's ads
                    whereClause = "Ads.InstanceID = "
                            + uri.getPathSegments().get(1)
                            + " OR Ads.InstanceID = 0";
                    query.appendWhere(whereClause);
                    break;

                case Assets:
                    // No provider-side filter: only the caller's selection limits which assets
                    // come back.
                    query.setTables("Assets");
                    break;

                case DataTypeList:
                case DataTypeListForParent:
                    // Path segments 1, 3 and 5 hold the instance id, the DataType value and the
                    // data-type index; segments 7 and 9 add the parent type and parent id for the
                    // ForParent form. Example: segments [a, "2", b, "4", c, "1"] give instanceId
                    // 2, dataType 4 and currentInstance 1. Integer.valueOf throws
                    // NumberFormatException on a non-numeric segment.
                    int instanceId = Integer.valueOf(uri.getPathSegments().get(1));
                    int dataType = Integer.valueOf(uri.getPathSegments().get(3));
                    DataType currentType = DataType.fromValue(dataType);
                    int currentInstance = Integer.valueOf(uri.getPathSegments().get(5));
                    // The plural table name is both the FROM table and the prefix for the _id,
                    // ListNumber and DataTypeIndex columns used below.
                    String target = AppUtils.pluralTableName(currentType);
                    sb.append(target);

                    DataType secondaryAssociationType;
                    String secondaryTarget;

                    // Events that use item info take their default image from the participating items
                    if (currentType == DataType.Event
                            && SettingsStore.hasFlagForEntry(currentType, currentInstance, CalendarFlags.UseItemInfo)) {
                        // Here the default image and the ImageAssociations parent type switch to
                        // Items, so the image join below attaches to the participating item rather
                        // than to the event.
                        secondaryAssociationType = DataType.Item;
                        secondaryTarget = AppUtils.pluralTableName(secondaryAssociationType);

                        // These are inner joins, so in this mode an event without any participant
                        // row drops out of the list.
                        sb.append(" JOIN Participants ON Events._id = Participants.EventID JOIN Items ON"
                                + " Participants.ItemID = Items._id");
                    } else {
                        // Without item info, images attach to the listed table itself.
                        secondaryTarget = target;
                        secondaryAssociationType = currentType;
                    }

                    // currentParentType stays None and parentInstance stays 0 for plain
                    // DataTypeList URIs. Both are only read in the ForParent branches below.
                    DataType currentParentType = DataType.None;
                    int parentInstance;
                    if (objectType == ObjectType.DataTypeListForParent) {
                        currentParentType = DataType.fromValue(Integer.valueOf(uri.getPathSegments().get(7)));
                        parentInstance = Integer.valueOf(uri.getPathSegments().get(9));
                    } else {
                        parentInstance = 0;
                    }

                    // This is a LEFT JOIN, so rows without a default image are still returned,
                    // with null image columns. The enum is concatenated directly, so the text
                    // written into SQL is whatever DataType's toString returns. The Featured and
                    // Location joins call getValue() instead.
                    sb.append(" LEFT JOIN ImageAssociations ON " + secondaryTarget + "._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + secondaryAssociationType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    // The plain-list WHERE clause below refers to Instances, so for DataTypeList
                    // this join clause has to bring that table in. Events get it in both forms.
                    if (objectType == ObjectType.DataTypeList || currentType == DataType.Event) {
                        sb.append(AppUtils.buildJoinClause(currentType));
                    }

                    // The three rating flags are read for the specific data-type index, so
                    // different lists of the same type can differ. The Boolean results are unboxed
                    // in the conditions below.
                    Boolean useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.FavoritesEnabled);
                    Boolean useRatingsAll = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.RatingsEnabled);
                    Boolean useVotesAll = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.VotesEnabled);
                    // UserData is joined only when favorites, ratings or votes are enabled for
                    // this entry. Otherwise its columns are absent from the result.
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON " + target + "._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, currentInstance, RatingFlags.TotalVotesEnabled);
                        // The totals join is nested inside the UserData check, so enabling only a
                        // totals flag, without any of the three base flags, adds no UserDataTotals
                        // columns.
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON " + target + "._id = "
                                            + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                            + currentType
                            );
                        }
                    }


                    if (currentType == DataType.Sponsor) {
                        // One row is produced per tag association, so a sponsor with several tags
                        // appears several times unless the caller groups or filters.
                        sb.append(" LEFT JOIN TagAssociations ON Sponsors._id = "
                                        + "TagAssociations.ParentID AND TagAssociations.ParentType = "
                                        + currentType
                                        + " LEFT JOIN Tags ON TagAssociations.TagID = Tags._id"
                        );
                    }

                    if (objectType == ObjectType.DataTypeListForParent) {
                        // For child lists, AppUtils supplies the participant join that links the
                        // listed type to its parent type.
                        String whereClauseForParent = AppUtils.buildParticipantJoin(currentType, currentParentType);
                        sb.append(whereClauseForParent);
                    }

                    // All joins are fixed from here on; everything that follows only builds the
                    // WHERE clause.
                    query.setTables(sb.toString());

                    StringBuilder sbWhere = new StringBuilder();
                    if (objectType == ObjectType.DataTypeListForParent) {
                        // For child lists the parent filter replaces the instance filter entirely,
                        // and parentInstance comes from path segment 9.
                        String whereClauseForParent = AppUtils.buildParentFilter(currentType, currentParentType, parentInstance);
                        sbWhere.append(whereClauseForParent);
                    } else {
                        // Allow records without an instance as well as records of the active instance
                        sbWhere.append("(Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = ");
                        // Rows with no matching Instances row pass, as do rows whose instance is
                        // both active and equal to segment 1. Example: instanceId 2 gives
                        // (Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = 2)).
                        sbWhere.append(instanceId);
                        sbWhere.append("))");
                    }

                    // An index of 0 or below leaves the list unrestricted by index. A positive one
                    // narrows to a single list or data-type slot.
                    if (currentInstance > 0) {
                        // The length check only matters if the parent filter came back empty; the
                        // plain-list branch always leaves text in the builder.
                        if (sbWhere.length() != 0) {
                            sbWhere.append(" AND ");
                        }

                        // Lists are numbered by ListNumber, while every other type uses
                        // DataTypeIndex.
                        if (currentType == DataType.List) {
                            sbWhere.append(String.format("(%1$s.ListNumber = ", target));
                        } else {
                            sbWhere.append(String.format("(%1$s.DataTypeIndex = ", target));
                        }

                        sbWhere.append(currentInstance);
                        sbWhere.append(")");
                    }

                    // A missing setting reads as -1, so past events are hidden only when the skin
                    // stores exactly 1.
                    if (currentType == DataType.Event && settings.getInt("HidePastEvents", -1) == 1) {
                        Date date = new Date();
                        long currentTime = date.getTime();

                        // The epoch time is converted from milliseconds to seconds, matching the
                        // unit the StartDate comparison below uses. Example: 1,700,000,000,000 ms
                        // becomes 1,700,000,000.
                        currentTime = currentTime / 1000;

                        int cutOffTime = 86400;
                        // The skin may override the 86400-second (24-hour) default. With the
                        // default and a current time of 1,700,000,000, the cutoff is
                        // 1,699,913,600, so events that started within the last day are still
                        // shown.
                        cutOffTime = settings.getInt("HidePastEventsInterval", cutOffTime);
                        currentTime = currentTime - cutOffTime;


                        if (sbWhere.length() > 0) {
                            sbWhere.append(" AND ");
                        }
                        sbWhere.append("Events.StartDate > ");
                        sbWhere.append("" + Integer.toString((int) currentTime));
                    }

                    // SQLiteQueryBuilder combines this appended clause with the caller's selection
                    // using AND, so callers can only narrow these results further.
                    query.appendWhere(sbWhere.toString());
                    break;

                case DetailContentControls:
                    query.setTables("DetailContentControls");
                    // Segment 1 supplies the DataType value and segment 3 the data-type index,
                    // both pasted as-is.
                    whereClause = "DataType = "
                            + uri.getPathSegments().get(1)
                            + " AND DataTypeIndex = "
                            + uri.getPathSegments().get(3);

                    query.appendWhere(whereClause);
                    break;

                case EventInfo:
                    query.setTables("EventInfo");

                    // Instance-0 rows are shared by every instance, alongside the rows of the
                    // instance in segment 1.
                    sb.append("(EventInfo.InstanceID=0 OR "
                            + "EventInfo.InstanceID="
                            + uri.getPathSegments().get(1) + ") AND "
                    );

                    sb.append("EventInfo.ParentEventInfoID");
                    String parentInfoId = uri.getPathSegments().get(3);
                    // Any value below 1 selects top-level records (ParentEventInfoID < 1), and a
                    // positive value selects that parent's children. Example: "0" or "-1" gives
                    // "<1", while "7" gives "=7". A non-numeric segment throws
                    // NumberFormatException.
                    int value = Integer.valueOf(parentInfoId);
                    if (value < 1) {
                        sb.append("<1");
                    } else {
                        sb.append("=" + parentInfoId);
                    }

                    query.appendWhere(sb.toString());
                    break;


                // The Event and EventWithItemInfo cases share one body, which branches on
                // objectType where they differ.
                case Event:

                case EventWithItemInfo:
                    // currentType was declared in the DataTypeList case. All cases share one
                    // switch scope, so it is reused here by assignment.
                    currentType = DataType.Event;
                    DataType imageType = currentType;

                    String prevTable = "Events";
                    // With item info, the default image is looked up for the participating item
                    // (ParentType Item) instead of the event itself.
                    if (objectType == ObjectType.EventWithItemInfo) {
                        prevTable = "Items";
                        imageType = DataType.Item;

                        // These are inner joins, so an event with no participants returns no row
                        // in this mode.
                        sb.append("Events JOIN Participants"
                                + " ON Events._id = Participants.EventID"
                                + " JOIN Items ON "
                                + "Participants.ItemID = Items._id"
                        );
                    }

                    else {
                        sb.append("Events");
                    }

                    sb.append(" LEFT JOIN ImageAssociations ON "
                            + prevTable + "._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + imageType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );


                    // The inner joins to Locations and Instances mean an event whose location or
                    // instance row is missing is not returned.
                    sb.append(" JOIN Locations ON Events.LocationID = "
                                    + "Locations._id JOIN Instances on Locations.InstanceID = Instances._id"
                    );


                    // The flags are read for data-type index 0 here, not for any index in the URI.
                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON Events._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON Events._id = "
                                            + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                            + currentType
                            );
                        }
                    }

                    // The Notes join is added only when the UseNotes action flag is set for
                    // events.
                    Boolean useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON Events._id = "
                                        + "Notes.ParentID AND Notes.ParentType = "
                                        + currentType
                        );
                    }

                    // Merge the flags with the event locations
                    sb.append(" LEFT JOIN MapAnnotations ON Locations._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + DataType.Location.getValue()
                    );

                    // The layer and map joins let the result carry the map that holds the
                    // location's annotation. All of them are LEFT joins, so an unmapped event
                    // still appears.
                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    query.setTables(sb.toString());
                    // The event id comes from path segment 1.
                    query.appendWhere("Events._id=" + uri.getPathSegments().get(1));
                    break;

                case Featured:
                    // Featured rows take their default image through the FeaturedContent type
                    // value.
                    query.setTables("Featured"
                        + " LEFT JOIN ImageAssociations ON Featured._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + DataType.FeaturedContent.getValue()
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    // As with Ads, InstanceID 0 rows are returned for every instance, alongside
                    // those of the instance in segment 1.
                    whereClause = "(Featured.InstanceID = "
                            + uri.getPathSegments().get(1)
                            + " OR Featured.InstanceID = 0)";
                    query.appendWhere(whereClause);
                    break;


                case Feedinator:
                    query.setTables("FeedinatorFeeds");
                    // The builder is replaced with an empty one before being appended, so no
                    // provider-side condition text is added for feeds.
                    sb = new StringBuilder();
                    query.appendWhere(sb.toString());
                    break;

                case Feeds:
                    // The inner join drops feeds whose FeedTypeID has no FeedTypes row. The type
                    // filter comes from path segment 3.
                    query.setTables("Feeds"
                            + " JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    sb.append("FeedTypes.Type = "
                                    + uri.getPathSegments().get(3)
                    );
                    query.appendWhere(sb.toString());
                    break;

                case FeedType:
                    query.setTables("FeedTypes");
                    // The feed type is matched by its Type column, taken from segment 1, not by
                    // _id.
                    sb.append("Type = "
                                    + uri.getPathSegments().get(1)
                    );
                    query.appendWhere(sb.toString());
                    break;

                case GenericListItem:
                    // Segment 1 is only used to pick the flags for that list index. The list row
                    // itself is selected by segment 3 at the end of this case.
                    currentType = DataType.List;

                    String instanceID = uri.getPathSegments().get(1);
                    // Parsed so it can serve as the data-type index for the flag lookups; a
                    // non-numeric segment throws NumberFormatException.
                    int instanceNum = Integer.valueOf(instanceID);
                    sb.append("Lists"
                            + " LEFT JOIN ImageAssociations ON "
                            + "Lists._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON Lists._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, instanceNum, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON Lists._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, instanceNum, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON Lists._id = "
                                + "Notes.ParentID AND Notes.ParentType = "
                                + currentType
                        );
                    }


                    // Map annotations are joined with ParentType List, so a list row can carry its
                    // own map pin.
                    sb.append(" LEFT JOIN MapAnnotations ON Lists._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    query.setTables(sb.toString());
                    // The list id comes from path segment 3 and is pasted unquoted.
                    query.appendWhere("Lists._id = " + uri.getPathSegments().get(3));
                    break;

                case Instances:
                    query.setTables("Instances");
                    // Inactive instances are never returned through this URI.
                    query.appendWhere("Active=1");
                    break;

                case Instance:
                    query.setTables("Instances");
                    // An inactive instance yields an empty cursor even when its id exists.
                    query.appendWhere("Active=1 AND _id=" + uri.getPathSegments().get(1));
                    break;

                case Item:
                    // The Item, Sponsor, SubItem, Vendor and VendorItem cases repeat one pattern.
                    // First comes the default image, then UserData and totals when enabled by the
                    // flags for index 0, then Notes when enabled, then the map annotation chain,
                    // and finally a filter on the row id from segment 1.
                    currentType = DataType.Item;
                    sb.append("Items"
                        + " LEFT JOIN ImageAssociations ON Items._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON Items._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON Items._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON Items._id = "
                                + "Notes.ParentID AND Notes.ParentType = "
                                + currentType
                        );
                    }
                    sb.append(" LEFT JOIN MapAnnotations ON Items._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");
                    query.setTables(sb.toString());
                    // The item id comes from path segment 1.
                    query.appendWhere("Items._id = " + uri.getPathSegments().get(1));
                    break;

                case Links:
                    // Segment 1 holds the parent id and segment 3 the parent's DataType value;
                    // both are parsed, so non-numeric input throws NumberFormatException.
                    int parentId = Integer.valueOf(uri.getPathSegments().get(1));
                    int parentType = Integer.valueOf(uri.getPathSegments().get(3));
                    DataType linkType = DataType.fromValue(parentType);

                    // Special handling for events
                    boolean handleEvent = linkType == DataType.Event;
                    // The item-info flag is read for event index 0, whatever event is named in the
                    // URI.
                    boolean useItemInfo = SettingsStore.hasFlagForEntry(DataType.Event, 0, CalendarFlags.UseItemInfo);

                    sb.append("Links");

                    // If we are dealing with an event AND the event has item info then we handle things differently
                    if ((handleEvent && useItemInfo)) {
                        // Example: for an event whose participants are items, the link rows are
                        // reached through Items and Participants, and ParentType becomes Item.
                        // Links attached to any participating item are then returned for the event
                        // id.
                        sb.append(" JOIN Items ON Links.ParentID = Items._id");
                        sb.append(" JOIN Participants ON Items._id = Participants.ItemID");
                        sb.append(" JOIN Events ON Participants.EventID = Events._id");
                        linkType = DataType.Item;
                    }

                    // Build the query
                    query.setTables(sb.toString());
                    // A fresh builder holds the WHERE clause, since the old one now belongs to the
                    // table expression.
                    sb = new StringBuilder();

                    if ((handleEvent && useItemInfo)) {
                        // In the item-info case the event id filters Events._id, because the
                        // links' own ParentID values are item ids.
                        sb.append("Events._id = ");
                    } else {
                        sb.append("ParentID = ");
                    }

                    sb.append(parentId);
                    sb.append(" AND ParentType = ");
                    // The enum is concatenated directly, so the SQL text is DataType's toString of
                    // Item or of the requested type.
                    sb.append(linkType);
                    query.appendWhere(sb.toString());
                    break;

                case Locations:
                    // Locations belong to one instance. The inner join plus the Active check below
                    // hide locations of inactive instances.
                    sb.append("Locations"
                        + " JOIN Instances ON Locations.InstanceID = Instances._id"
                    );

                    query.setTables(sb.toString());
                    // The instance id comes from path segment 1 and is pasted unquoted.
                    query.appendWhere("Instances.Active = 1 AND Instances._id = " + uri.getPathSegments().get(1));
                    break;

                case MenuItems:
                case MenuItemsSubMenu:
                case MenuItemsSliding:
                    query.setTables("MenuItems");
                    // All three menu URIs return only active items, shared instance-0 items and
                    // the items of the instance in segment 1.
                    sb.append("Active = 1 AND (InstanceID = 0 OR InstanceID = ");
                    sb.append(uri.getPathSegments().get(1));
                    sb.append(")");

                    if (objectType == ObjectType.MenuItemsSubMenu) {
                        // Sub-menus are selected by the parent menu item id in segment 3.
                        sb.append(" AND ParentMenuItemID = ");
                        sb.append(uri.getPathSegments().get(3));
                    }
                    else if (objectType  == ObjectType.MenuItems) {
                        // Top-level items are those whose parent column is 0 or an empty string,
                        // since both forms occur.
                        sb.append(" AND (ParentMenuItemID = 0 OR ParentMenuItemID = '')");
                    }
                    else if (objectType == ObjectType.MenuItemsSliding) {
                        // Only rows of Type 12 that have a parent are excluded; child rows of
                        // every other type remain in the sliding menu.
                        sb.append(" AND NOT (Type == 12 AND (ParentMenuItemID <> 0 AND ParentMenuItemID <> ''))");
                    }

                    query.appendWhere(sb.toString());
                    break;


                case Note:
                    query.setTables("Notes");

                    // The parent type is parsed to an int, so a non-numeric value throws
                    // NumberFormatException. The ParentID segment is pasted as-is.
                    sb.append("ParentType = " + Integer.parseInt(uri.getPathSegments().get(1))
                            + " AND ParentID = " +  uri.getPathSegments().get(3));

                    query.appendWhere(sb.toString());
                    break;

                case PushMessageTopics:
                    query.setTables("PushMessageTopics");
                    break;

                case Sponsor:
                    currentType = DataType.Sponsor;

                    sb.append("Sponsors"
                        + " LEFT JOIN ImageAssociations ON Sponsors._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON Sponsors._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON Sponsors._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON Sponsors._id = "
                                    + "Notes.ParentID AND Notes.ParentType = "
                                    + currentType
                        );
                    }
                    sb.append(" LEFT JOIN MapAnnotations ON Sponsors._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");
                    query.setTables(sb.toString());
                    query.appendWhere("Sponsors._id = " + uri.getPathSegments().get(1));
                    break;

                case ScavengerList:
                    // Every scavenger item comes back, paired with its completion rows when any
                    // exist; items with no completion have null ScavCompletes columns.
                    query.setTables("ScavengerItems"
                        + " LEFT JOIN ScavCompletes ON "
                        + "ScavengerItems._id = "
                        + "ScavCompletes.ParentID"
                    );
                    break;

                case ScavengerItem:
                    // No id filter is added here, so the caller's selection decides which item is
                    // returned.
                    query.setTables("ScavengerItems"
                        + " LEFT JOIN ScavCompletes ON "
                        + "ScavengerItems._id = "
                        + "ScavCompletes.ParentID"
                    );
                    break;

                case Settings:
                    // The whole Settings table is returned unless the caller passes a selection.
                    query.setTables("Settings");
                    break;

                case Stories:
                    // The inner joins drop cached stories whose feed or feed type row is missing.
                    query.setTables("StoryCache"
                        + " JOIN Feeds ON StoryCache.FeedID = Feeds._id"
                        + " JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    break;

                case Story:
                    query.setTables("StoryCache"
                        + " JOIN Feeds ON StoryCache.FeedID = Feeds._id"
                        + " JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    // The story id comes from path segment 1.
                    sb.append("StoryCache._id=" + uri.getPathSegments().get(1));
                    query.appendWhere(sb.toString());
                    break;

                case SubItem:
                    // SubItems follow the same image, user-data, notes and map-annotation pattern
                    // as Items, keyed by the SubItem type.
                    currentType = DataType.SubItem;
                    sb.append("SubItems"
                        + " LEFT JOIN ImageAssociations ON SubItems._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON SubItems._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON SubItems._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON SubItems._id = "
                                        + "Notes.ParentID AND Notes.ParentType = "
                                        + currentType
                        );
                    }
                    sb.append(" LEFT JOIN MapAnnotations ON SubItems._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");
                    query.setTables(sb.toString());
                    query.appendWhere("SubItems._id = " + uri.getPathSegments().get(1));
                    break;

                case Ticker:
                    query.setTables("StoryCache");
                    // The ticker always reads a single fixed feed id and ignores the URI's
                    // segments.
                    query.appendWhere("StoryCache.FeedID = " + 25261);
                    break;

                case TiledMap:
                    query.setTables("Maps");
                    query.appendWhere("FileName = ");
                    // appendWhereEscapeString quotes and escapes the file name, so names
                    // containing quotes still match.
                    query.appendWhereEscapeString(uri.getPathSegments().get(1));
                    break;

                case TiledMapAnnotations:
                    query.setTables("MapAnnotations");
                    // The layer id comes from path segment 1.
                    query.appendWhere("LayerID = " + uri.getPathSegments().get(1));
                    break;

                case TiledMapFlags:
                    query.setTables("MapPins");
                    // Pins are selected by the map id in segment 1.
                    query.appendWhere("MapID = " + uri.getPathSegments().get(1));
                    break;

                case TiledMapLayers:
                    query.setTables("MapLayers");
                    // Layers are selected by the map id in segment 1; update writes to the same
                    // MapLayers table by _id.
                    query.appendWhere("MapID = " + uri.getPathSegments().get(1));
                    break;

                case TiledMapSearch:
                    // Only annotations whose layer and map both exist can match, because these are
                    // inner joins.
                    sb.append("MapAnnotations"
                            + " JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id"
                            + " JOIN Maps ON MapLayers.MapID = Maps._id");

                    query.setTables(sb.toString());

                    // Example: the search text " Joe's " is trimmed and escaped to 'Joe''s'.
                    // Stripping the outer quotes leaves Joe''s, which sits safely inside '%…%'.
                    // Any % or _ typed by the user still act as LIKE wildcards.
                    String searchString = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(3).trim());
                    // Strip the surrounding quotes added by the escaping
                    searchString = (String) searchString.subSequence(1, searchString.length() - 1);

                    // The search is limited to the map id from segment 1 and matches the
                    // annotation name anywhere inside it.
                    query.appendWhere("Maps._id = " + uri.getPathSegments().get(1)
                        + " AND MapAnnotations.Name LIKE '%" + searchString + "%'");
                    break;


                case TimeIntervals:
                    query.setTables("TimeIntervals");
                    // The intervals are selected for the instance id in segment 1.
                    query.appendWhere("TimeIntervals.InstanceId = " + uri.getPathSegments().get(1));
                    break;
                case Timespan:
                    // An event joins an interval only when it starts and ends inside it. An event
                    // that crosses either boundary is left out.
                    query.setTables("TimeIntervals JOIN Events ON "
                            + "Events.StartDate >= TimeIntervals.StartDate AND Events.EndDate <= TimeIntervals.EndDate");
                    query.appendWhere("TimeIntervals._id = " + uri.getPathSegments().get(1));
                    // Grouping by name folds the joined events into one row per interval name,
                    // which aggregate columns in the caller's projection can then summarise.
                    groupBy = "TimeIntervals.Name";
                    break;
                case UserData:
                    query.setTables("UserData");
                    // UserData URIs carry the parent id in segment 2 and the parent type in
                    // segment 4, unlike the 1 and 3 used by most other types; delete and update
                    // read the same positions.
                    query.appendWhere("ParentID = " + uri.getPathSegments().get(2)
                            + " AND ParentType = " + uri.getPathSegments().get(4));
                    break;
                case Vendor:
                    // Vendors follow the same image, user-data, notes and map-annotation pattern
                    // as Items, keyed by the Vendor type.
                    currentType = DataType.Vendor;
                    sb.append("Vendors"
                        + " LEFT JOIN ImageAssociations ON Vendors._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON Vendors._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON Vendors._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON Vendors._id = "
                                + "Notes.ParentID AND Notes.ParentType = "
                                + currentType
                        );
                    }
                    sb.append(" LEFT JOIN MapAnnotations ON Vendors._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    query.setTables(sb.toString());
                    query.appendWhere("Vendors._id = " + uri.getPathSegments().get(1));
                    break;
                case VendorItem:
                    // VendorItems follow the same pattern, keyed by the VendorItem type.
                    currentType = DataType.VendorItem;
                    sb.append("VendorItems"
                        + " LEFT JOIN ImageAssociations ON VendorItems._id"
                            + " = ImageAssociations.ParentId AND ImageAssociations.ParentType = "
                            + currentType
                            + " AND ImageAssociations.IsDefault = 1"
                            + " LEFT JOIN Images ON ImageAssociations.ImageId = Images._id"
                    );

                    useFavoritesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.FavoritesEnabled);
                    useRatingsAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.RatingsEnabled);
                    useVotesAll = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.VotesEnabled);
                    if (useFavoritesAll || useRatingsAll || useVotesAll) {
                        sb.append(" LEFT JOIN UserData ON VendorItems._id = "
                                + "UserData.ParentId AND UserData.ParentType = "
                                + currentType
                        );

                        Boolean useFavoritesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalFavoritesEnabled);
                        Boolean useRatingsTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.AvgRatingEnabled);
                        Boolean useVotesTotal = SettingsStore.hasFlagForEntry(currentType, 0, RatingFlags.TotalVotesEnabled);
                        if (useFavoritesTotal || useRatingsTotal || useVotesTotal) {
                            sb.append(" LEFT JOIN UserDataTotals ON VendorItems._id = "
                                    + "UserDataTotals.ParentId AND UserDataTotals.ParentType = "
                                    + currentType
                            );
                        }
                    }

                    useNotes = SettingsStore.hasFlagForEntry(currentType, 0, ActionFlags.UseNotes);
                    if (useNotes) {
                        sb.append(" LEFT JOIN Notes ON VendorItems._id = "
                                + "Notes.ParentID AND Notes.ParentType = "
                                + currentType
                        );
                    }


                    sb.append(" LEFT JOIN MapAnnotations ON VendorItems._id = "
                            + "MapAnnotations.ParentId AND MapAnnotations.ParentType = "
                            + currentType
                    );

                    sb.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id");
                    sb.append(" LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    query.setTables(sb.toString());
                    query.appendWhere("VendorItems._id = " + uri.getPathSegments().get(1));
                    break;

                case Weather:
                    query.setTables("WeatherItems");
                    // The weather rows are selected for the instance id in segment 1.
                    query.appendWhere("WeatherItems.InstanceID = " + uri.getPathSegments().get(1));
                    break;

                default:
                    // Types with no query support, such as UserDataTotals or Asset, end up here
                    // even though their URIs match.
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // The caller's projection, selection, arguments and sort order are applied on top of
            // the builder's tables and WHERE clause. groupBy is set only by Timespan, and no
            // HAVING clause is ever used.
            cursor = query.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        }
        if (cursor != null) {
            // The cursor is registered for this URI and its descendants. A later notifyChange from
            // insert (on uri plus id), update or delete therefore reaches it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        // The result is null only when a raw Sql statement failed.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Preset to the ad list type. A DataTypeList URI whose data type is not listed below
        // therefore keeps this value.
        String mimeType = "vnd.android.cursor.dir/vnd.dradetia.ad";
        // Types that can be queried but are not listed here, such as Assets or Settings, throw
        // through the default branch.
        ObjectType baseType = ObjectType.fromValue(uriMatcher.match(uri));
        switch (baseType) {
            case Event:
                return "vnd.android.cursor.item/vnd.dradetia.event";

            case Item:
                return "vnd.android.cursor.item/vnd.dradetia.item";

            case SubItem:
                return "vnd.android.cursor.item/vnd.dradetia.subitem";

            case Vendor:
                return "vnd.android.cursor.item/vnd.dradetia.vendor";

            case VendorItem:
                return "vnd.android.cursor.item/vnd.dradetia.vendoritem";

            case Sponsor:
                return "vnd.android.cursor.item/vnd.dradetia.sponsor";

            case Feeds:
                return "vnd.android.cursor.dir/vnd.dradetia.feed";

            case Story:
                return "vnd.android.cursor.item/vnd.dradetia.story";

            case Stories:
                return "vnd.android.cursor.dir/vnd.dradetia.story";

            case Locations:
                return "vnd.android.cursor.dir/vnd.dradetia.location";

            case Instances:
                return "vnd.android.cursor.dir/vnd.dradetia.instance";

            case DataTypeList:
            case DataTypeListForParent:

                // The data type is read from segment 3, the same position query uses.
                int dataType = Integer.valueOf(uri.getPathSegments().get(3));
                DataType currentType = DataType.fromValue(dataType);

                switch (currentType)
                {
                    case Event:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.event";
                        break;

                    case Item:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.item";
                        break;

                    case SubItem:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.subitem";
                        break;

                    case Vendor:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.vendor";
                        break;

                    case VendorItem:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.vendoritem";
                        break;

                    case Sponsor:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.sponsor";
                        break;

                    case List:
                        mimeType = "vnd.android.cursor.dir/vnd.dradetia.list";
                        break;

                    default:
                        break;

                }

                break;

            case MenuItems:
            case MenuItemsSubMenu:
            case MenuItemsSliding:
                mimeType = "vnd.android.cursor.dir/vnd.dradetia.menuitem";
                break;

            case PushMessageTopics:
                mimeType = "vnd.android.cursor.dir/vnd.dradetia.pushtopic";
                break;

            case Ads:
                mimeType = "vnd.android.cursor.dir/vnd.dradetia.ad";
                break;

            case ScavengerList:
                mimeType = "vnd.android.cursor.item/vnd.dradetia.scavenger";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return mimeType;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // values must be non-null, because it is logged via toString before anything else runs.
        Logger.debug(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        // Stays 0 only if no branch assigns it; every listed branch sets it from db.insert.
        long id = 0;
        String objType;
        ObjectType baseType = ObjectType.fromValue(uriMatcher.match(uri));

        String selectedSkin = SettingsStore.getSelectedSkin(getContext());
        // Reopen the database if the selected skin has changed
        if (!dbHelper.getDbFileName().equalsIgnoreCase(String.format("%1$s.sqlite", selectedSkin))){
            dbHelper.close();
            dbHelper = new DatabaseHelper(getContext(), selectedSkin);
        }

        // Inserts run on the writable handle of the skin-matched helper, so they go to the current
        // skin's file.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (baseType) {
            case Note:
                objType = "Notes";
                // SQLiteDatabase.insert returns -1 when the row cannot be inserted. The id check
                // after the switch turns that into an SQLException.
                id = db.insert(objType, null, values);
                break;

            case Story:
                objType = "StoryCache";
                id = db.insert(objType, null, values);
                break;

            case ScavengerList:
                objType = "StoryCache";
                id = db.insert(objType, null, values);
                break;

            case ScavengerItem:
                // A scavenger item's completion is stored as a ScavCompletes row, which query
                // joins back to ScavengerItems by ParentID.
                objType = "ScavCompletes";
                id = db.insert(objType, null, values);
                break;

            case TiledMapFlags:
                objType = "MapPins";
                id = db.insert(objType, null, values);
                break;

            case UserData:
                objType = "UserData";
                id = db.insert(objType, null, values);
                break;

            case UserDataTotals:
                objType = "UserDataTotals";
                id = db.insert(objType, null, values);
                break;

            case Weather:
                objType = "WeatherItems";
                id = db.insert(objType, null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (id > 0) {
            // Example: inserting into a notes URI that returns id 42 yields that URI with "/42"
            // appended. Observers of the base URI hear of it too, since cursors register for
            // descendants.
            Uri objUri = ContentUris.withAppendedId(uri, id);
            getContext().getContentResolver().notifyChange(objUri, null);
            return objUri;
        }

        // Reached for any non-positive id, so callers see an exception rather than a null URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.debug(TAG, "delete(uri=" + uri + ")");
        ObjectType baseType = ObjectType.fromValue(uriMatcher.match(uri));

        // Holds the number of deleted rows returned to the caller; it is 0 when nothing matched.
        int count = 0;

        String selectedSkin = SettingsStore.getSelectedSkin(getContext());
        // Reopen the database if the selected skin has changed
        if (!dbHelper.getDbFileName().equalsIgnoreCase(String.format("%1$s.sqlite", selectedSkin))){
            dbHelper.close();
            dbHelper = new DatabaseHelper(getContext(), selectedSkin);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (baseType) {
            case Note:
                // The caller's selection is passed unchanged. A null selection makes
                // SQLiteDatabase.delete remove every row in the table.
                count = db.delete("Notes", selection, selectionArgs);
                break;

            case Story:
                count = db.delete("StoryCache", selection, selectionArgs);
                break;

            case ScavengerList:
                count = db.delete("StoryCache", selection, selectionArgs);
                break;

            case TiledMapFlags:
                count = db.delete("MapPins", selection, selectionArgs);
                break;

            case UserData:

                String whereClause = "";
                if (!TextUtils.isEmpty(selection)) {
                    // The caller's clause is wrapped in parentheses so that an OR inside it cannot
                    // escape the parent filter added next.
                    whereClause = new StringBuilder().append("(").append(selection)
                            .append(") AND ").toString();
                }

                // Example: selection "Type = ?" with segments 10 and 3 gives "(Type = ?) AND
                // (ParentID = 10 AND ParentType = 3)". With no selection, only the parenthesised
                // parent part remains.
                whereClause = new StringBuilder()
                    .append(whereClause)
                    .append("(")
                    .append("ParentID = ")
                    .append(uri.getPathSegments().get(2))
                    .append(" AND ParentType = ")
                    .append(uri.getPathSegments().get(4))
                    .append(")").toString();

                count = db.delete("UserData", whereClause, selectionArgs);
                break;

            case UserDataTotals:
                count = db.delete("UserDataTotals", selection, selectionArgs);
                break;

            case Weather:
                count = db.delete("WeatherItems", selection, selectionArgs);
                break;


            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.debug(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        ObjectType baseType = ObjectType.fromValue(uriMatcher.match(uri));

        // Cleared only by the raw Sql branch, so arbitrary statements never trigger observer
        // notifications.
        boolean notify = true;
        // Starts at 1 because the raw Sql branch has no row count; a successful statement
        // therefore reports 1 and a failed one 0.
        int count = 1;
        String selectedSkin = SettingsStore.getSelectedSkin(getContext());

        // Reopen the database if the selected skin has changed
        if (!dbHelper.getDbFileName().equalsIgnoreCase(String.format("%1$s.sqlite", selectedSkin))){
            dbHelper.close();
            dbHelper = new DatabaseHelper(getContext(), selectedSkin);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (baseType) {
            case TiledMapFlags:
                // Pins are updated by the caller's selection alone; there is no id in the URI for
                // them.
                count = db.update("MapPins", values, selection, selectionArgs);
                break;

            case UserData:
                String whereClause = "";
                if (!TextUtils.isEmpty(selection)) {
                    // As in delete, the caller's clause is parenthesised before being ANDed with
                    // the parent id and type taken from segments 2 and 4.
                    whereClause = new StringBuilder().append("(").append(selection)
                            .append(") AND ").toString();
                }

                whereClause = new StringBuilder()
                        .append(whereClause)
                        .append("(")
                        .append("ParentID = ")
                        .append(uri.getPathSegments().get(2))
                        .append(" AND ParentType = ")
                        .append(uri.getPathSegments().get(4))
                        .append(")").toString();

                count = db.update("UserData", values, whereClause, selectionArgs);
                break;

            case UserDataTotals:
                count = db.update("UserDataTotals", values, selection, selectionArgs);
                break;

            case Note:
                count = db.update("Notes", values, selection, selectionArgs);
                break;

            case Sql:
                try {
                    // The statement comes from the "sql" key of values and runs directly.
                    // Exceptions are logged and reported as a count of 0 instead of propagating.
                    db.execSQL(values.getAsString("sql"));
                    notify = false;
                } catch (Exception ex) {
                    Log.w("Database", ex);
                    notify = false;
                    count = 0;
                }
                break;

            case Asset:
                // The row is fixed by the id in segment 1. A non-blank selection narrows it
                // further, so at most that one asset changes.
                count = db.update("Assets", values, "_id = " + uri.getPathSegments().get(1)
                        + (StringUtils.isBlank(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
                break;

            case TiledMapLayers:
                // Same id-plus-selection rule as Asset, applied to the MapLayers table.
                count = db.update("MapLayers", values, "_id = " + uri.getPathSegments().get(1)
                        + (StringUtils.isBlank(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (notify) {
            // Observers registered on this URI, or on a parent URI with descendants, re-query
            // after the change.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }


    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {

        String selectedSkin = SettingsStore.getSelectedSkin(getContext());
        // Reopen the database if the selected skin has changed
        if (!dbHelper.getDbFileName().equalsIgnoreCase(String.format("%1$s.sqlite", selectedSkin))) {
            // The check runs before the transaction starts, so the nested insert, update and
            // delete calls find the helper already matching and reuse the same database.
            dbHelper.close();
            dbHelper = new DatabaseHelper(getContext(), selectedSkin);
        }

        ContentProviderResult[] results;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // SQLiteOpenHelper hands back the same database object to the nested calls on this thread,
        // so every operation's write joins this one transaction.
        db.beginTransaction();

        try {
            int numOperations = operations.size();

            // Passed as the back-reference array, so an operation can use ids produced by earlier
            // ones. Entries for failed operations stay null.
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                try{
                    // apply dispatches to this provider's insert, update or delete for each
                    // operation, which is where the URI routing and table rules above are applied.
                    results[i] = operations.get(i).apply(this, results, i);
                } catch (Exception ex) {
                    // A failed operation is skipped; the others still run
                }
            }

            // All operations that succeeded are committed together
            db.setTransactionSuccessful();

        } finally {
            // endTransaction commits because setTransactionSuccessful was reached. It rolls back
            // only if something outside the per-operation catch threw first.
            db.endTransaction();
        }

        // Callers must allow for null entries, one for each operation that threw.
        return results;
    }
}
