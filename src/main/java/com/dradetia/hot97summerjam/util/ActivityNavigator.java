/*
 * Turns a numeric action code, plus an id, a title and a url string, into a screen launch or a
 * system action. Most codes build an explicit Intent that names an activity class under the app
 * package and start it at once. The list and detail codes first read per-type flags from
 * SettingsStore, and each flag that is set adds SQL column expressions to a projection array taken
 * from resources. List codes pass through startDataList, which fixes customSort at -1, into
 * startDataListActivity, which builds the DataListActivity intent. Nothing is stored between
 * calls, and codes with no case do nothing.
 */
package com.dradetia.hot97summerjam.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.fragments.dialogs.PhoneDialogFragment;

import java.util.Iterator;

/**
 * Stateless holder for static launch helpers: every input comes from the arguments, app resources
 * or static SettingsStore lookups.
 */
public class ActivityNavigator {

	/**
	 * Launches the screen or action for the given record type.
	 */
	@SuppressLint("InlinedApi")
    public static void launch(Context context, SettingsStore db, FragmentManager fm, int type, long id, String pagetitle, String url) {
	    // Passes parentId -1. startDataListActivity reads any negative value as "no parent", so it
	    // adds no parent extras and the Event grid layout stays possible.
	    launch(context, db, fm, type, id, pagetitle, url, -1);
	}

	/**
	 * The url argument carries different things for different codes: a number for list and detail
	 * codes, a "a|b" pair for codes 120, 121 and 131, and a link, map, folder or station value for
	 * others. fm is read only by code 122, and db directly only by code 108.
	 */
	@SuppressLint("InlinedApi")
    public static void launch(Context context, SettingsStore db, FragmentManager fm, int type, long id, String pagetitle,
            String url, int parentId) {
        Intent intent;

        // Resources are needed only by the detail codes, which pull base projections and data URIs
        // from string and array resources.
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        // Both strings are format patterns whose %1$s is filled with a class name, e.g. package
        // "com.dradetia.hot97summerjam" and "FeedsActivity" give
        // "com.dradetia.hot97summerjam.activities.FeedsActivity".
        String baseActivityString = new StringBuilder(packageName).append(".activities.%1$s").toString();
        // Only codes 101 and 115 use this pattern, which points at the _custom subpackage instead
        // of activities.
        String baseCustomString = new StringBuilder(packageName).append("._custom.%1$s").toString();

        // custom activity, extraExtra should be an integer (0 otherwise)

        int extraExtra = 0;
        // For list and detail codes, url holds the number of the configured list that flags are
        // looked up for. The whole string must parse: "12" gives 12, while "12|3", "favoritesonly"
        // or a null url throw NumberFormatException and leave 0.
        try {
            extraExtra = Integer.parseInt(url);
        } catch (NumberFormatException e) {
        }

        // set the data type
        DataType dataType = DataType.None;

        // Any exception from the lookup is swallowed, so a code with no matching data type gives
        // DataType.None. Only list code paths read dataType.
        try {
            dataType = DataType.fromValue(type);
        } catch (Exception e) {
            dataType = DataType.None;
        }

        Boolean hasFavoritesEnabled = false;
        Boolean hasNotesEnabled = false;
        Boolean hasItemInfo = false;
        Boolean hasShowOnMap = false;
        Boolean hasRatingsEnabled = false;
        Boolean hasVotesEnabled = false;
        Boolean hasTotalFavoritesEnabled = false;
        Boolean hasAvgRatingEnabled = false;
        Boolean hasTotalVotesEnabled = false;

        // The switch uses the raw code, not dataType, so codes such as 127 to 130 pick their
        // record type themselves instead of taking it from fromValue.
        switch (type) {
            // Child app list
        case 123: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "ChildAppListActivity"));
            // id goes in as a long extra, so the receiving screen must read it as a long.
            intent.putExtra("com.dradetia.id", id);
            context.startActivity(intent);
            break;
        }
            // Featured list
        case 124: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeaturedListActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            context.startActivity(intent);
            break;
        }
            // Feed lists
        case 8: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedsActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.activity_layout", R.layout.feeds);
            intent.putExtra("com.dradetia.feed_type", 8);
            context.startActivity(intent);
            break;
        }
        case 9: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedsActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.activity_layout", R.layout.feeds);
            intent.putExtra("com.dradetia.feed_type", 9);
            context.startActivity(intent);
            break;
        }
        case 10: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedsActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.activity_layout", R.layout.feeds);
            intent.putExtra("com.dradetia.feed_type", 10);
            context.startActivity(intent);
            break;
        }
        case 11: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedsActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.activity_layout", R.layout.feeds);
            intent.putExtra("com.dradetia.feed_type", 11);
            context.startActivity(intent);
            break;
        }
            // Event info
        case 12: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "EventInfoActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            context.startActivity(intent);
            break;
        }
        // Unlike the detail codes, this passes url (a String) under the id key, so
        // EventInfoActivity gets a String id here and none at all for code 12.
        case 116: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "EventInfoActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.id", url);
            context.startActivity(intent);
            break;
        }
        case 132: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedinatorActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.activity_layout", R.layout.feedinator_list);
            // The group id is the url string passed through unparsed.
            intent.putExtra("com.dradetia.group_id", url);
            context.startActivity(intent);
            break;
        }
        case 1001: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "FeedinatorSlideShowActivity"));
            // url is handed over as the file uri and pagetitle as the title, under keys other than
            // pagetitle.
            intent.putExtra("com.dradetia.fileuri", url);
            intent.putExtra("com.dradetia.title", pagetitle);
            context.startActivity(intent);
            break;
        }
            // List items (Events, Items, Sponsors, Vendors, Lists, etc)
        case 2:
        case 3:
        case 6:
        case 20:
        case 80:
            startDataList(context, db, dataType, extraExtra, pagetitle, url, parentId);
            break;
            // List with data type and custom sort taken from url ("type|sort")
        case 131: {
            // Here the data type comes from the first "|" token, not the code. For "3|2",
            // fromValue(3) is used with customSort 2, and a lone "3" gives sort 0. An empty url
            // keeps the fallback dataType and sort 0. Exceptions from parseInt or fromValue are
            // not caught on this path. Because "3|2" does not parse as one int, extraExtra is 0
            // here.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(url);
            startDataListActivity(context, db,
                    splitter.hasNext() ? DataType.fromValue(Integer.parseInt(splitter.next())) : dataType,
                    extraExtra, pagetitle, url, parentId,
                    splitter.hasNext() ? Integer.parseInt(splitter.next()) : 0);
            break;
        }
            // Details (Events, Items, Sponsors, Vendors, Lists, etc)
        case 127: {

            // Event detail screen. Each flag is looked up for DataType.Event and the list number
            // in extraExtra, and each set flag adds its columns in a fixed order: favorite, notes,
            // map location and name, vote, rating, totals.
            Boolean useFavorites = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra,
                    RatingFlags.FavoritesEnabled);

            Boolean useNotes = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, ActionFlags.UseNotes);

            Boolean usingItemInfo = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, CalendarFlags.UseItemInfo);

            Boolean showLocations = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, ActionFlags.ShowOnMap);

            Boolean useRatings = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, RatingFlags.RatingsEnabled);

            Boolean useVotes = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, RatingFlags.VotesEnabled);
            Boolean useTotalFavorites = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra,
                    RatingFlags.TotalFavoritesEnabled);
            Boolean useAvgRating = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, RatingFlags.AvgRatingEnabled);
            Boolean useTotalVotes = SettingsStore.hasFlagForEntry(DataType.Event, extraExtra, RatingFlags.TotalVotesEnabled);

            String[] extraData = null;

            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "DataDetailActivity"));
            intent.putExtra("com.dradetia.id", id);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
            intent.putExtra("com.dradetia.detail_type", DataType.Event.getValue());

            // The first append starts from null, and later appends may also receive null while
            // every earlier flag is off. With no flags set, extraData stays null when it is joined
            // to the base projection.
            if (useFavorites)
                extraData = ArrayUtils.concat(null, new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" });
            if (useNotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "Notes.Note AS Notes" });
            if (showLocations)
                extraData = ArrayUtils.concat(extraData, new String[] { "MapAnnotations.Name AS MapLocation",
                        "Maps.FileName AS MapName" });
            if (useVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
            if (useRatings)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Rating, 0) AS Rating" });
            // One block of five totals columns is added if any of the three totals flags is set.
            // For example, AvgRating alone still adds ParentID, ParentType, TotalFavorites,
            // TotalVotes and AverageRating.
            if (useTotalFavorites || useAvgRating || useTotalVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "UserDataTotals.ParentID AS ParentID",
                        "UserDataTotals.ParentType AS ParentType",
                        "UserDataTotals.TotalFavorites AS TotalFavorites",
                        "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating" });

            // Only the Event detail switches on UseItemInfo. The flag changes the projection array
            // and the data URI together, which keeps the columns matched to the URI they are
            // queried from.
            if (usingItemInfo) {
                intent.putExtra("com.dradetia.projection",
                        ArrayUtils.concat(res.getStringArray(R.array.event_w_item_info_projection), extraData));
                intent.putExtra("com.dradetia.data_uri", res.getString(R.string.event_w_item_info_uri));
            } else {
                intent.putExtra("com.dradetia.projection",
                        ArrayUtils.concat(res.getStringArray(R.array.event_projection), extraData));
                intent.putExtra("com.dradetia.data_uri", res.getString(R.string.event_uri));
            }

            intent.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
            context.startActivity(intent);
            break;
        }
        case 128: {

            // Item detail: same column rules as the Event case, but with Item flags, the item
            // projection and a fixed item URI set before the columns are built.
            Boolean useFavorites = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, RatingFlags.FavoritesEnabled);

            Boolean useNotes = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, ActionFlags.UseNotes);

            Boolean usingItemInfo = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, CalendarFlags.UseItemInfo);

            Boolean showLocations = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, ActionFlags.ShowOnMap);

            Boolean useRatings = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, RatingFlags.RatingsEnabled);

            Boolean useVotes = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, RatingFlags.VotesEnabled);
            Boolean useTotalFavorites = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra,
                    RatingFlags.TotalFavoritesEnabled);
            Boolean useAvgRating = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, RatingFlags.AvgRatingEnabled);
            Boolean useTotalVotes = SettingsStore.hasFlagForEntry(DataType.Item, extraExtra, RatingFlags.TotalVotesEnabled);

            String[] extraData = null;

            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "DataDetailActivity"));
            intent.putExtra("com.dradetia.id", id);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
            intent.putExtra("com.dradetia.detail_type", DataType.Item.getValue());
            intent.putExtra("com.dradetia.data_uri", res.getString(R.string.item_uri));

            if (useFavorites)
                extraData = ArrayUtils.concat(null, new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" });
            if (useNotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "Notes.Note AS Notes" });
            if (showLocations)
                extraData = ArrayUtils.concat(extraData, new String[] { "MapAnnotations.Name AS MapLocation",
                        "Maps.FileName AS MapName" });
            if (useVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
            if (useRatings)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Rating, 0) AS Rating" });
            if (useTotalFavorites || useAvgRating || useTotalVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "UserDataTotals.ParentID AS ParentID",
                        "UserDataTotals.ParentType AS ParentType",
                        "UserDataTotals.TotalFavorites AS TotalFavorites",
                        "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating" });

            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.item_projection), extraData));

            intent.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
            context.startActivity(intent);
            break;
        }
        case 129: {

            // Vendor detail: same column building as the Item case, using Vendor flags, the vendor
            // projection and the vendor URI.
            Boolean useFavorites = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, RatingFlags.FavoritesEnabled);

            Boolean useNotes = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, ActionFlags.UseNotes);

            Boolean usingItemInfo = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, CalendarFlags.UseItemInfo);

            Boolean showLocations = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, ActionFlags.ShowOnMap);

            Boolean useRatings = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, RatingFlags.RatingsEnabled);

            Boolean useVotes = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, RatingFlags.VotesEnabled);
            Boolean useTotalFavorites = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra,
                    RatingFlags.TotalFavoritesEnabled);
            Boolean useAvgRating = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, RatingFlags.AvgRatingEnabled);
            Boolean useTotalVotes = SettingsStore.hasFlagForEntry(DataType.Vendor, extraExtra, RatingFlags.TotalVotesEnabled);

            String[] extraData = null;

            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "DataDetailActivity"));
            intent.putExtra("com.dradetia.id", id);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
            intent.putExtra("com.dradetia.detail_type", DataType.Vendor.getValue());
            intent.putExtra("com.dradetia.data_uri", res.getString(R.string.vendor_uri));

            if (useFavorites)
                extraData = ArrayUtils.concat(null, new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" });
            if (useNotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "Notes.Note AS Notes" });
            if (showLocations)
                extraData = ArrayUtils.concat(extraData, new String[] { "MapAnnotations.Name AS MapLocation",
                        "Maps.FileName AS MapName" });
            if (useVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
            if (useRatings)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Rating, 0) AS Rating" });
            if (useTotalFavorites || useAvgRating || useTotalVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "UserDataTotals.ParentID AS ParentID",
                        "UserDataTotals.ParentType AS ParentType",
                        "UserDataTotals.TotalFavorites AS TotalFavorites",
                        "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating" });

            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.vendor_projection), extraData));

            intent.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
            context.startActivity(intent);
            break;
        }
        case 130: {

            // Sponsor detail: same column building as the Item case, using Sponsor flags, the
            // sponsor projection and the sponsor URI.
            Boolean useFavorites = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, RatingFlags.FavoritesEnabled);

            Boolean useNotes = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, ActionFlags.UseNotes);

            Boolean usingItemInfo = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, CalendarFlags.UseItemInfo);

            Boolean showLocations = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, ActionFlags.ShowOnMap);

            Boolean useRatings = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, RatingFlags.RatingsEnabled);

            Boolean useVotes = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, RatingFlags.VotesEnabled);
            Boolean useTotalFavorites = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra,
                    RatingFlags.TotalFavoritesEnabled);
            Boolean useAvgRating = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, RatingFlags.AvgRatingEnabled);
            Boolean useTotalVotes = SettingsStore.hasFlagForEntry(DataType.Sponsor, extraExtra, RatingFlags.TotalVotesEnabled);

            String[] extraData = null;

            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "DataDetailActivity"));
            intent.putExtra("com.dradetia.id", id);
            intent.putExtra("com.dradetia.activity_layout", R.layout.data_detail);
            intent.putExtra("com.dradetia.detail_type", DataType.Sponsor.getValue());
            intent.putExtra("com.dradetia.data_uri", res.getString(R.string.sponsor_uri));

            if (useFavorites)
                extraData = ArrayUtils.concat(null, new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" });
            if (useNotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "Notes.Note AS Notes" });
            if (showLocations)
                extraData = ArrayUtils.concat(extraData, new String[] { "MapAnnotations.Name AS MapLocation",
                        "Maps.FileName AS MapName" });
            if (useVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" });
            if (useRatings)
                extraData = ArrayUtils.concat(extraData, new String[] { "IFNULL(UserData.Rating, 0) AS Rating" });
            if (useTotalFavorites || useAvgRating || useTotalVotes)
                extraData = ArrayUtils.concat(extraData, new String[] { "UserDataTotals.ParentID AS ParentID",
                        "UserDataTotals.ParentType AS ParentType",
                        "UserDataTotals.TotalFavorites AS TotalFavorites",
                        "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating" });

            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.sponsor_projection), extraData));

            intent.putExtra("com.dradetia.detail_fragment_layout", R.layout.data_detail_fragment);
            context.startActivity(intent);

            break;
        }
            // Settings View
        case 102: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "SettingsActivity"));
            // The settings title is a fixed literal; the pagetitle argument is ignored for this
            // code.
            intent.putExtra("com.dradetia.pagetitle", "Settings");
            context.startActivity(intent);
            break;
        }
            // Favourites sync
        case 119: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "SyncActivity"));
            intent.putExtra("com.crowdtorch.pagetitle", pagetitle);
            context.startActivity(intent);
            break;
        }
            // Post a photo with a caption
        case 133: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "PhotoActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            context.startActivity(intent);
            break;
        }
            // Video at the url, in the app's own player
        case 134: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "MediaPlayerActivity"));
            // This extra uses a package-qualified key, unlike the other screens' url key, so the
            // player must read exactly this name.
            intent.putExtra("com.dradetia.hot97summerjam.url", url);
            context.startActivity(intent);
            break;
        }

        case 111:
            // This code only runs the network check; no screen is started here.
            AppUtils.checkNetworkOrWarn(context);
            break;
        // Both codes hand url unchanged to AppUtils.openUrl.
        case 103:
        case 117:
            AppUtils.openUrl(context, url);
            break;
        case 104: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "HTMLViewerActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.url", url);
            context.startActivity(intent);
            break;
        }
        case 105: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "SlideshowActivity"));
            // The slideshow gets url under link and pagetitle under title.
            intent.putExtra("com.dradetia.link", url);
            intent.putExtra("com.dradetia.title", pagetitle);
            context.startActivity(intent);
            break;
        }
        case 107: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "SocialShareActivity"));
            // The share text comes from the stored setting GeneralSocialCaption, not from
            // pagetitle or url.
            intent.putExtra("com.dradetia.message",
                    SettingsStore.lookupSetting("GeneralSocialCaption"));
            context.startActivity(intent);
            break;
        }
        case 106: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "PhotoShareActivity"));
            context.startActivity(intent);
            break;
        }
        case 101:
        case 115: {
            // The map opens only when url names one; with an empty or null url this code does
            // nothing.
            if (!StringUtils.isNullOrEmpty(url)) {
                intent = new Intent();
                intent.setClassName(packageName, String.format(baseCustomString, "CustomMapActivity"));
                intent.putExtra("com.dradetia.map", url);
                context.startActivity(intent);
            }
            break;
        }
            // Image viewer for a folder
        case 125: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "ImageViewerActivity"));
            // url is passed as the folder name the viewer shows.
            intent.putExtra("com.dradetia.folder_name", url);
            context.startActivity(intent);
            break;
        }
            // url holds "recipient|subject"
        case 120: {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(url);

            String recipient = splitter.next();

            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, splitter.next());
            emailIntent.setData(Uri.parse("mailto:" + recipient));
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            /* Send it off to the Activity-Chooser */
            context.startActivity(Intent.createChooser(emailIntent, "Email using..."));

            break;
        }
            // url holds "address|body"
        case 121: {

            // url "12345|Hi" gives address "12345" and body "Hi". Both go in as extras on a VIEW
            // intent typed for the messaging directory and are shown through a chooser.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(url);

            Intent i = new Intent(Intent.ACTION_VIEW);

            i.putExtra("address", splitter.next());
            i.putExtra("sms_body", splitter.next());
            i.setType("vnd.android-dir/mms-sms");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(i, "Text using..."));
            break;
        }
        // Show the phone dialog for the given value
        case 122: {
            // url is passed straight to the dialog, which is shown through fm under tag "dialog",
            // so fm must be non-null for this code.
            PhoneDialogFragment.newInstance(url).show(fm, "dialog");
            break;
        }
        case 118: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "ScavengerIntroActivity"));
            intent.putExtra("com.dradetia.pagetitle", pagetitle);
            intent.putExtra("com.dradetia.url", url);
            context.startActivity(intent);
            break;
        }
        // Google Directions
        case 109: {
            // Removes the literal start-address parameter and leaves the rest of the link:
            // "...?saddr=Current%20Location&daddr=X" becomes "...?daddr=X".
            String directionsUrl = url.replace("saddr=Current%20Location&", "");
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl));
            // The component is pinned to the maps package and activity instead of letting the
            // system resolve the VIEW intent.
            intent1.setComponent(new ComponentName("com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"));
            context.startActivity(intent1);
            break;
        }
        case 114: {
            intent = new Intent();
            // The class name is given in full here, so it does not follow the activities pattern.
            intent.setClassName(packageName, "com.dradetia.lighter.lighter");
            context.startActivity(intent);
            break;
        }
        // Slacker
        case 108: {
            // A non-empty url is used as the station id. Otherwise the value stored under
            // "SlackerId" in db is used, and if both are empty nothing starts.
            String slackerId = url;
            if (StringUtils.isNullOrEmpty(url))
                slackerId = db.getString("SlackerId", "");

            if (!StringUtils.isNullOrEmpty(slackerId)) {
                intent = new Intent();
                intent.setClassName(packageName, "com.slacker.gui.SlackerRadioAndroidPlugin");
                intent.putExtra("com.dradetia.slacker.stationid", slackerId);
                context.startActivity(intent);
            }
            break;
        }
            // RawMediaPlayer
        case 112: {
            intent = new Intent();
            intent.setClassName(packageName, String.format(baseActivityString, "RawMediaPlayerActivity"));
            context.startActivity(intent);
            break;
        }
            // Opens the last '|'-separated part of url
        case 113: {
            // Keeps only the last token: "a|b|c" opens "c", and a url without "|" opens the whole
            // string. For an empty url the loop never runs, so null is passed to openUrl.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(url);
            String myHelp = null;
            Iterator<String> it = splitter.iterator();
            while (it.hasNext()) {
                myHelp = it.next();
            }
            AppUtils.openUrl(context, myHelp);
            break;
        }
        case 126: {
            intent = new Intent();
            // Full class name under the photoflair subpackage rather than the activities pattern.
            intent.setClassName(packageName, "com.dradetia.hot97summerjam.photoflair.activities.PhotoEditActivity");
            context.startActivity(intent);
            break;
        }
        // Codes with no case are ignored silently.
        default:
            break;
        }
    }

    /**
     * Here type is the configured list number (extraExtra), not the action code. customSort is
     * fixed at -1, while code 131 passes 0 when no sort token is given.
     */
    private static void startDataList(Context context, SettingsStore db, DataType dataType, int type, String pagetitle,
            String url, int parentId) {
        startDataListActivity(context, db, dataType, type, pagetitle, url, parentId, -1);
    }

    /**
     * Builds and starts the DataListActivity intent. Flags for the data type and list number
     * decide which extra columns go into two projections: a short one for list rows and a fuller
     * one for the detail view opened from the list. The switch on dataType then adds the sort
     * order, detail URI and base projection arrays from resources.
     */
    private static void startDataListActivity(Context context, SettingsStore db, DataType dataType, int type, String pagetitle,
            String url, int parentId, int customSort) {
        Intent intent = new Intent();
        Resources res = context.getResources();

        Boolean useFavorites, useNotes, useItemInfo, showLocations, useRatings, useVotes, useTotalFavorites, useAvgRating, useTotalVotes;
        // Every flag starts false, so a DataType.None list adds no extra columns and skips every
        // flag lookup.
        useFavorites = useNotes = useItemInfo = showLocations = useRatings = useVotes = useTotalFavorites = useAvgRating = useTotalVotes = false;

        // Flags are only looked up for an actual data type
        if (dataType != DataType.None) {
            // get config details for this type of dataType
            useFavorites = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.FavoritesEnabled);
            useNotes = SettingsStore.hasFlagForEntry(dataType, type, ActionFlags.UseNotes);
            useItemInfo = SettingsStore.hasFlagForEntry(dataType, type, CalendarFlags.UseItemInfo);
            showLocations = SettingsStore.hasFlagForEntry(dataType, type, ActionFlags.ShowOnMap);
            useRatings = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.RatingsEnabled);
            useVotes = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.VotesEnabled);
            useTotalFavorites = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.TotalFavoritesEnabled);
            useAvgRating = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.AvgRatingEnabled);
            useTotalVotes = SettingsStore.hasFlagForEntry(dataType, type, RatingFlags.TotalVotesEnabled);
        }
        // The package-based pattern is rebuilt here because this helper gets only the context, not
        // launch's local strings.
        String packageName = context.getPackageName();
        String baseActivityString = new StringBuilder(packageName).append(".activities.%1$s").toString();
        // Set Class Name
        intent.setClassName(packageName, String.format(baseActivityString, "DataListActivity"));

        // Parameters for list
        intent.putExtra("com.dradetia.pagetitle", pagetitle);
        // The whole schedule (no parent) shows as a grid of times and locations when its flags ask for it.
        intent.putExtra("com.dradetia.activity_layout", dataType == DataType.Event && parentId < 0
                && SettingsStore.hasFlagForEntry(dataType, type, CalendarFlags.ShowGridHorizontal) ? R.layout.schedule_grid : R.layout.data_list);
        // customSort is always sent: -1 from startDataList, or the parsed or default value from
        // code 131.
        intent.putExtra("com.dradetia.customSort", customSort);

        // Zero counts as a parent; only a negative parentId leaves out both parent extras. The
        // parent data type is fixed at 5 whatever the caller's data.
        if (parentId >= 0) {
            intent.putExtra("com.dradetia.parentId", parentId);
            intent.putExtra("com.dradetia.parentDataType", 5);
        }

        // Favorites-only list
        if (!StringUtils.isNullOrEmpty(url) && url.equalsIgnoreCase("favoritesonly"))
            intent.putExtra("com.dradetia.favoritesonly", true);

        // My Schedule list
        if (!StringUtils.isNullOrEmpty(url) && url.equalsIgnoreCase("showMySchedule"))
            intent.putExtra("com.dradetia.show_myschedule", true);


        // extraData feeds the list projection and extraDetailData the detail projection. Notes and
        // map columns go only to the detail one, so with favorites and notes set the list gets
        // [Favorite] and the detail gets [Favorite, Notes].
        String[] extraData = null, extraDetailData = null;

        if (useFavorites) {
            extraData = new String[] { "IFNULL(UserData.Favorite > 0, 0) AS Favorite" };
            // Both start as the same array. Each later step reassigns one or both through concat
            // rather than changing it in place.
            extraDetailData = extraData;
        }

        // Notes are added only to the detail projection, never to list rows.
        if (useNotes)
            extraDetailData = ArrayUtils.concat(extraDetailData, new String[] { "Notes.Note AS Notes", });

        if (showLocations)
            extraDetailData = ArrayUtils.concat(extraDetailData, new String[] { "MapAnnotations.Name AS MapLocation",
                    "Maps.FileName AS MapName" });

        // Vote, rating and totals columns go to both projections, from one shared append array, so
        // list rows can show them too.
        if (useVotes) {
            String[] append = new String[] { "IFNULL(UserData.Vote > 0, 0) AS Vote" };
            extraData = ArrayUtils.concat(extraData, append);
            extraDetailData = ArrayUtils.concat(extraDetailData, append);
        }

        if (useRatings) {
            String[] append = new String[] { "IFNULL(UserData.Rating, 0) AS Rating" };
            extraData = ArrayUtils.concat(extraData, append);
            extraDetailData = ArrayUtils.concat(extraDetailData, append);
        }

        // As in the detail codes, any one of the three totals flags adds all five totals columns.
        if (useTotalFavorites || useAvgRating || useTotalVotes) {
            String[] append = new String[] { "UserDataTotals.ParentID AS ParentID",
                    "UserDataTotals.ParentType AS ParentType", "UserDataTotals.TotalFavorites AS TotalFavorites",
                    "UserDataTotals.TotalVotes AS TotalVotes", "UserDataTotals.AverageRating AS AverageRating" };
            extraData = ArrayUtils.concat(extraData, append);
            extraDetailData = ArrayUtils.concat(extraDetailData, append);
        }

        // The list gets both the data type value and the list number, so it can find the same
        // per-list configuration again.
        intent.putExtra("com.dradetia.list_type", dataType.getValue());
        intent.putExtra("com.dradetia.generic_list_number", type);

        // Each branch pairs a plural list projection with the singular detail projection and URI
        // for the same type. Event also switches both to the item-info variants when UseItemInfo
        // is set. DataType.None and other types skip these extras.
        switch (dataType) {
        case Event:
            intent.putExtra("com.dradetia.sort", res.getString(R.string.events_sort));
            if (useItemInfo) {
                intent.putExtra("com.dradetia.projection",
                        ArrayUtils.concat(res.getStringArray(R.array.events_w_item_info_projection), extraData));
                intent.putExtra("com.dradetia.detail_projection",
                        ArrayUtils.concat(res.getStringArray(R.array.event_w_item_info_projection), extraDetailData));
                intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.event_w_item_info_uri));
            } else {
                intent.putExtra("com.dradetia.projection",
                        ArrayUtils.concat(res.getStringArray(R.array.events_projection), extraData));
                intent.putExtra("com.dradetia.detail_projection",
                        ArrayUtils.concat(res.getStringArray(R.array.event_projection), extraDetailData));
                intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.event_uri));
            }
            break;
        case Item:
            intent.putExtra("com.dradetia.sort", res.getString(R.string.items_sort));
            intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.item_uri));
            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.items_projection), extraData));
            intent.putExtra("com.dradetia.detail_projection",
                    ArrayUtils.concat(res.getStringArray(R.array.item_projection), extraDetailData));
            break;
        case Vendor:
            intent.putExtra("com.dradetia.sort", res.getString(R.string.vendors_sort));
            intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.vendor_uri));
            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.vendors_projection), extraData));
            intent.putExtra("com.dradetia.detail_projection",
                    ArrayUtils.concat(res.getStringArray(R.array.vendor_projection), extraDetailData));
            break;
        case Sponsor:
            intent.putExtra("com.dradetia.sort", res.getString(R.string.sponsors_sort));
            intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.sponsor_uri));
            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.sponsors_projection), extraData));
            intent.putExtra("com.dradetia.detail_projection",
                    ArrayUtils.concat(res.getStringArray(R.array.sponsor_projection), extraDetailData));
            break;
        case List:
            intent.putExtra("com.dradetia.sort", res.getString(R.string.generic_list_sort));
            intent.putExtra("com.dradetia.detail_uri", res.getString(R.string.generic_list_item_uri));
            intent.putExtra("com.dradetia.projection",
                    ArrayUtils.concat(res.getStringArray(R.array.generic_list_projection), extraData));
            intent.putExtra("com.dradetia.detail_projection",
                    ArrayUtils.concat(res.getStringArray(R.array.generic_list_item_projection), extraDetailData));
            break;
        default:
            break;
        }
        // The activity starts for every dataType, including None, which then has no sort,
        // projection or detail URI extras.
        context.startActivity(intent);
    }
}
