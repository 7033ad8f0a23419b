/*
 * Holds one event or listing row for display, filled by fromCursor from the first row of a query
 * result plus per-category settings from a SettingsStore. Settings keys are built by prefixing
 * categoryType, such as "<categoryType>SocialCaption". Named flags decide which optional columns
 * (favorites, votes, ratings, totals) are read at all. Caption templates get placeholder words
 * replaced with the event's name, location and the client event name, and getCustomAttribute
 * returns the ten custom attribute fields by column-style name.
 */
package com.dradetia.hot97summerjam.models;

import android.database.Cursor;

import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.config.RatingFlags;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class Event {

	public long id;
	public String name;
	public String description;
	public String notes;
	public boolean favorite;
	public boolean vote;
	public String location;
	public String phoneNumber;
	public String ticketUrl;
	public String websiteUrl;
	public String directionsUrl;
	public String customAtt1;
	public String customAtt2;
	public String customAtt3;
	public String customAtt4;
	public String customAtt5;
	public String customAtt6;
	public String customAtt7;
	public String customAtt8;
	public String customAtt9;
	public String customAtt10;
	public long alarmTime;
	public long slideshowFeedId;
	public int rating;
	public double averageRating;
	public String image;
	public String shareCaption;
	public String sharePhotoCaption;
	public String mapName;
	public String mapLocation;
	public long startMillis;
	public long endMillis;
	public String embeddedPageUrl;
	public String detailLine1;
	public String detailLine2;
	public String detailLine3;
	public String detailLine4;
	public String detailLine5;
	public int totalVotes;
	public int totalFavorites;

	/**
	 * Exact, case-sensitive match against the column names read in fromCursor; a null or unknown
	 * name returns null. Whole-string equals keeps "CustomAtt1" from matching "CustomAtt10".
	 */
	public String getCustomAttribute(String name) {
		String result = null;
		if (name != null) {
			if (name.equals("CustomAtt1")) {
				result = this.customAtt1;
			} else if (name.equals("CustomAtt2")) {
				result = this.customAtt2;
			} else if (name.equals("CustomAtt3")) {
				result = this.customAtt3;
			} else if (name.equals("CustomAtt4")) {
				result = this.customAtt4;
			} else if (name.equals("CustomAtt5")) {
				result = this.customAtt5;
			} else if (name.equals("CustomAtt6")) {
				result = this.customAtt6;
			} else if (name.equals("CustomAtt7")) {
				result = this.customAtt7;
			} else if (name.equals("CustomAtt8")) {
				result = this.customAtt8;
			} else if (name.equals("CustomAtt9")) {
				result = this.customAtt9;
			} else if (name.equals("CustomAtt10")) {
				result = this.customAtt10;
			}
		}

		return result;
	}

	/**
	 * Reads only the first row; the cursor stays open for the loader that owns it. An empty
	 * cursor returns an Event with default values. Columns read without a -1 check must exist, or
	 * getColumnIndex gives -1 and the read fails.
	 */
	public static Event fromCursor(SettingsStore store, String categoryType, DataType dataType, int id, Cursor c) {
		Event event = new Event();
		if (c.moveToFirst()) {
			event.id = c.getLong(c.getColumnIndex("_id"));
			event.name = c.getString(c.getColumnIndex("Name"));
			event.description = c.getString(c.getColumnIndex("Description"));

			// Strips paragraph tags in either case, lowercase <br> and carriage returns, leaving
			// newlines, so "<p>Doors 8pm</p>\r\n" becomes "Doors 8pm\n". Null and empty
			// descriptions skip this.
			if (!StringUtils.isEmpty(event.description)) {
				event.description = event.description.replace("<p>", "").replace("</p>", "").replace("<P>", "").replace("</P>", "").replace("<br>", "").replace("\r", "");
			}

			// Notes is optional: when the column is absent, notes stays null.
			if (c.getColumnIndex("Notes") != -1) {
				event.notes = c.getString(c.getColumnIndex("Notes"));
			}

			event.id = c.getLong(c.getColumnIndex("_id"));
			event.phoneNumber = c.getString(c.getColumnIndex("PhoneNumber"));
			event.ticketUrl = c.getString(c.getColumnIndex("TicketUrl"));
			event.websiteUrl = c.getString(c.getColumnIndex("WebsiteUrl"));
			event.directionsUrl = c.getString(c.getColumnIndex("DirectionsUrl"));
			event.customAtt1 = c.getString(c.getColumnIndex("CustomAtt1"));
			event.customAtt2 = c.getString(c.getColumnIndex("CustomAtt2"));
			event.customAtt3 = c.getString(c.getColumnIndex("CustomAtt3"));
			event.customAtt4 = c.getString(c.getColumnIndex("CustomAtt4"));
			event.customAtt5 = c.getString(c.getColumnIndex("CustomAtt5"));
			event.customAtt6 = c.getString(c.getColumnIndex("CustomAtt6"));
			event.customAtt7 = c.getString(c.getColumnIndex("CustomAtt7"));
			event.customAtt8 = c.getString(c.getColumnIndex("CustomAtt8"));
			event.customAtt9 = c.getString(c.getColumnIndex("CustomAtt9"));
			event.customAtt10 = c.getString(c.getColumnIndex("CustomAtt10"));
			event.slideshowFeedId = c.getLong(c.getColumnIndex("SlideshowFeedId"));
			// Set to -1 for every found row; an empty cursor leaves the default 0.
			event.alarmTime = -1;

			// Stored as an integer where only 1 means true. The column is read only when the
			// category enables favorites, so it need not exist otherwise.
			if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.FavoritesEnabled)) {
				event.favorite = c.getInt(c.getColumnIndex("Favorite")) == 1;
			}

			if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.VotesEnabled)) {
				event.vote = c.getInt(c.getColumnIndex("Vote")) == 1;
			}

			String clientEventName = store.getString("EventName", "");

			// Location defaults to "" when the column is absent or NULL, so the caption replacements below
			// always have a value.
			event.location = c.getColumnIndex("Location") != - 1 && !c.isNull(c.getColumnIndex("Location")) ? c.getString(c.getColumnIndex("Location")) : "";
			
			// CLIENTEVENTNAME is replaced before EVENTNAME because the latter is a substring of
			// the former; reversing the order would leave "CLIENT" followed by the event name.
			// Example: categoryType "Vendor" reads the template stored under
			// "VendorSocialCaption".
			if (SettingsStore.hasNamedFlag(categoryType, ActionFlags.ShareStatus)) {
				event.shareCaption = store.getString(String.format("%1$sSocialCaption", categoryType), "");

				if (!StringUtils.isEmpty(event.shareCaption)) {
					event.shareCaption = event.shareCaption.replace("CLIENTEVENTNAME", clientEventName);
					event.shareCaption = event.shareCaption.replace("EVENTNAME", event.name);
					event.shareCaption = event.shareCaption.replace("ITEMNAME", event.name);
					event.shareCaption = event.shareCaption.replace("VENDORNAME", event.name);
					event.shareCaption = event.shareCaption.replace("SPONSORNAME", event.name);
					event.shareCaption = event.shareCaption.replace("LOCATIONNAME", event.location);
				}
			}

			if (SettingsStore.hasNamedFlag(categoryType, ActionFlags.SharePhoto)) {
				event.sharePhotoCaption = store.getString(String.format("%1$sPhotoCaption", categoryType), "");

				if (!StringUtils.isEmpty(event.sharePhotoCaption)) {
					// Same order rule as the share caption: CLIENTEVENTNAME must go before
					// EVENTNAME.
					event.sharePhotoCaption = event.sharePhotoCaption.replace("CLIENTEVENTNAME", clientEventName);
					event.sharePhotoCaption = event.sharePhotoCaption.replace("LOCATIONNAME", event.location);

					event.sharePhotoCaption = event.sharePhotoCaption.replace("EVENTNAME", event.name);
					event.sharePhotoCaption = event.sharePhotoCaption.replace("ITEMNAME", event.name);
					event.sharePhotoCaption = event.sharePhotoCaption.replace("VENDORNAME", event.name);
					event.sharePhotoCaption = event.sharePhotoCaption.replace("SPONSORNAME", event.name);
				}
			}

			// MapLocation is read only when MapName exists, so a MapLocation column alone is
			// ignored.
			if (c.getColumnIndex("MapName") != -1) {
				event.mapName = c.getString(c.getColumnIndex("MapName"));

				if (c.getColumnIndex("MapLocation") != -1) {
					event.mapLocation = c.getString(c.getColumnIndex("MapLocation"));
				}
			}

			event.embeddedPageUrl = c.getString(c.getColumnIndex("EmbeddedPageUrl"));

			// Stays null when the row has no TimeZone column and is passed as-is to each
			// formatDetail call.
			String timezone = null;

			if (c.getColumnIndex("TimeZone") != - 1) {
				timezone = c.getString(c.getColumnIndex("TimeZone"));
			}

			// StartDate and EndDate hold seconds and are scaled to milliseconds, so 1500000000
			// becomes 1500000000000. Reminders win over calendar items: with both enabled, only
			// startMillis is set and endMillis stays 0. The flag lookup uses the id argument, not
			// the row's _id, and both settings count as on when never stored.
			if (dataType == DataType.Event) {
				if (SettingsStore.hasFlagForEntry(DataType.Event, id, CalendarFlags.RemindersEnabled) && store.getBoolean("alerts_reminders", true)) {
					event.startMillis = c.getLong(c.getColumnIndex("StartDate")) * 1000;
				} else if (SettingsStore.hasFlagForEntry(DataType.Event, id, CalendarFlags.CalendarItemsEnabled) && store.getBoolean("alerts_calendar", true)) {
					event.startMillis = c.getLong(c.getColumnIndex("StartDate")) * 1000;
					event.endMillis = c.getLong(c.getColumnIndex("EndDate")) * 1000;
				}
			}

			// A stored value of 0, which is also the default when the key is missing, means no
			// detail line and leaves the field null. Any other value is passed to formatDetail
			// with the timezone and cursor.
			int line1 = store.getInt(String.format("%1$sDetailLine1", categoryType), 0);
			if (line1 != 0) {
				event.detailLine1 = StringUtils.formatDetail(line1, timezone, c);
			}

			int line2 = store.getInt(String.format("%1$sDetailLine2", categoryType), 0);
			if (line2 != 0) {
				event.detailLine2 = StringUtils.formatDetail(line2, timezone, c);
			}

			int line3 = store.getInt(String.format("%1$sDetailLine3", categoryType), 0);
			if (line3 != 0) {
				event.detailLine3 = StringUtils.formatDetail(line3, timezone, c);
			}

			int line4 = store.getInt(String.format("%1$sDetailLine4", categoryType), 0);
			if (line4 != 0) {
				event.detailLine4 = StringUtils.formatDetail(line4, timezone, c);
			}

			int line5 = store.getInt(String.format("%1$sDetailLine5", categoryType), 0);
			if (line5 != 0) {
				event.detailLine5 = StringUtils.formatDetail(line5, timezone, c);
			}

			// TotalFavorites is read as text: null or empty gives 0, otherwise Integer.parseInt,
			// which throws on non-numeric text. A set favorite flag then adds one, so "12" with
			// favorite set yields 13.
			if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.TotalFavoritesEnabled)) {
				event.totalFavorites = 0;
				if (!StringUtils.isEmpty(c.getString(c.getColumnIndex("TotalFavorites")))) {
					event.totalFavorites = Integer.parseInt(c.getString(c.getColumnIndex("TotalFavorites")));
				}
				
				if (event.favorite) {
					event.totalFavorites++;
				}
			}

			// Same counting as favorites: "4" with vote set yields 5.
			if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.TotalVotesEnabled)) {
				event.totalVotes = 0;
				if (!StringUtils.isEmpty(c.getString(c.getColumnIndex("TotalVotes")))) {
					event.totalVotes = Integer.parseInt(c.getString(c.getColumnIndex("TotalVotes")));
				}
				
				if (event.vote) {
					event.totalVotes++;
				}
			}

			event.image = c.getString(c.getColumnIndex("Image"));
			// Rating is read only with ratings enabled, and the average only when both ratings and
			// average ratings are enabled.
			if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.RatingsEnabled)) {
				event.rating = c.getInt(c.getColumnIndex("Rating"));

				if (SettingsStore.hasNamedFlag(categoryType, RatingFlags.AvgRatingEnabled)) {
					event.averageRating = c.getDouble(c.getColumnIndex("AverageRating"));
				}
			}
		}

		return event;
	}
}
