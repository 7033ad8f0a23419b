/*
 * Parcelable news story built up through setters, with its timestamp kept as whole seconds since
 * the epoch. setTimestamp turns a date string into those seconds by trying DateFormatter, then
 * Joda's ISO parser, then a reworded string with its last token moved. writeToParcel and the
 * private constructor move the fields in one shared order, so a field added to one must be added
 * to the other at the same place.
 */
package com.dradetia.hot97summerjam.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.joda.time.DateTime;

import com.dradetia.hot97summerjam.util.DateFormatter;

public final class Story implements Parcelable {

	private long storyId;
	/**
	 * Seconds since the epoch as set by setTimestamp, not milliseconds.
	 */
	private long timestamp;
	private int sortOrder;
	private String author;
	private String body;
	private String link;
	private String thumbnail;
	private String summary;
	private String imageUrl;
	private String category;
	private String tagline;
	private String source;
	private String credit;
	private String shareUrl;
	private String updatedAt;
	private String headline;

	public long getStoryId() {
		return storyId;
	}

	public void setStoryId(long storyId) {
		this.storyId = storyId;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}
	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String value) {
		 this.author = value;
	}

	public String getBody() {
		return this.body;
	}
	
	public void setBody(String value) {
		this.body = value;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String value) {
		this.link = value;
	}

	public void setThumbnail(String value) {
		this.thumbnail = value;
	}


	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Empty input gives 0. A value that no step parses either gives 0 or keeps the previous
	 * timestamp, as traced below. Division by 1000 drops milliseconds, so 1500000000123 ms becomes
	 * 1500000000.
	 */
	public void setTimestamp(String value) {
		if (!value.equalsIgnoreCase("")) {
			// DateFormatter is tried first, and null means it could not parse the value. Only then
			// is DateTime tried, with IllegalArgumentException leading to the rewrite below.
			Date d = DateFormatter.parseDate(value);
			if (d != null) {
				this.timestamp = d.getTime() / 1000;
			} else {
				try {
					// Joda's string constructor accepts ISO 8601 forms and throws
					// IllegalArgumentException for others, which routes to the rewrite.
					DateTime dateTime = new DateTime(value);
					this.timestamp = dateTime.getMillis() / 1000;
				} catch (IllegalArgumentException e) {
					// The token includes its leading space, so length 5 means a space plus four
					// characters. A value with no space gives -1 here, and tz is then left empty.
					int tzPos = value.lastIndexOf(" ");
					String tz = tzPos != -1 ? value.substring(tzPos) : "";
					// When the last token is not four characters, or the value has fewer than
					// three spaces, no assignment happens and the previous timestamp is kept.
					if (tz.length() == 5) {
						int firstSpace = value.indexOf(" ");
						// Each search starts just past the previous space, so the three positions
						// are the first three spaces of the value.
						int secondSpace = firstSpace != -1 ? value.indexOf(" ", firstSpace + 1) : -1;
						int thirdSpace = secondSpace != -1 ? value.indexOf(" ", secondSpace + 1) : -1;
						
						if (firstSpace != -1 && secondSpace != -1 && thirdSpace != -1) {
							StringBuilder newVal = new StringBuilder();
							newVal.append(value);
							// Deleting the trailing token and inserting it at the third space
							// moves it after the third word, so "A B C D EFGH" becomes "A B C EFGH
							// D". With exactly three spaces the third space is the token's own, so
							// the string comes out unchanged and the retry ends in 0.
							newVal.delete(tzPos, tzPos + 5);
							newVal.insert(thirdSpace, tz);
							
							try {
								DateTime dateTime = new DateTime(newVal.toString());
								this.timestamp = dateTime.getMillis() / 1000;
							} catch (Exception e2) {
								this.timestamp = 0;
							}
						}
					}
				}
			}
		} else {
			this.timestamp = 0;
		}
	}


	public String getSummary() {
		return summary;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}
	
	public void setImageUrl(String value) {
		this.imageUrl = value;
	}

	public void setCategory(String value) {
		this.category = value;
	}

	public void setTagline(String value) {
		this.tagline = value;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public void setCredit(String value) {
		this.credit = value;
	}

	public void setShareUrl(String value) {
		this.shareUrl = value;
	}

	public void setUpdatedAt(String value) {
		this.updatedAt = value;
	}

	public void setSortOrder(int value) {
		this.sortOrder = value;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.storyId);
		dest.writeLong(this.timestamp);
		dest.writeInt(this.sortOrder);
		dest.writeString(this.author);
		dest.writeString(this.body);
		dest.writeString(this.link);
		dest.writeString(this.thumbnail);
		dest.writeString(this.summary);
		dest.writeString(this.imageUrl);
		dest.writeString(this.category);
		dest.writeString(this.tagline);
		dest.writeString(this.source);
		dest.writeString(this.credit);
		dest.writeString(this.shareUrl);
		dest.writeString(this.updatedAt);
	}

	public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
		public Story createFromParcel(Parcel p) {
			return new Story(p);
		}

		public Story[] newArray(int size) {
			return new Story[size];
		}
	};

	/**
	 * Empty story for callers that fill it through setters; every field starts null or 0.
	 */
	public Story() {
	}

	private Story(final Parcel p) {
		this.storyId = p.readLong();
		this.timestamp = p.readLong();
		this.sortOrder = p.readInt();
		this.author = p.readString();
		this.body = p.readString();
		this.link = p.readString();
		this.thumbnail = p.readString();
		this.summary = p.readString();
		this.imageUrl = p.readString();
		this.category = p.readString();
		this.tagline = p.readString();
		this.source = p.readString();
		this.credit = p.readString();
		this.shareUrl = p.readString();
		this.updatedAt = p.readString();
	}
}
