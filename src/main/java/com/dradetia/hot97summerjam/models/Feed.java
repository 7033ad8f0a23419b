/*
 * Parcelable description of one feed: id, title, subtitle, image URL, pinned flag and an optional
 * sort order. writeToParcel writes the fields in a fixed order that the private parcel constructor
 * reads back, with sortOrder appended last and only when it is set. toString gives the title.
 */
package com.dradetia.hot97summerjam.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class Feed implements Parcelable {

	private long feedId;
	private String title;
	private String subtitle;
	/**
	 * Boxed so that null can mean no sort order; the four-argument constructor also leaves pinned
	 * false and imageUrl null.
	 */
	private Integer sortOrder = null;
	private boolean pinned;
	private String imageUrl;

	public Feed() {
		
	}
	
	public Feed(long feedId, String title, String subtitle, Integer sortOrder) {
		this.feedId = feedId;
		this.title = title;
		this.subtitle = subtitle;
		this.sortOrder = sortOrder;		
	}
	
	public Feed(long feedId, String title, String subtitle, Integer sortOrder, boolean pinned, String imageUrl) {
		this.feedId = feedId;
		this.title = title;
		this.subtitle = subtitle;
		this.sortOrder = sortOrder;
		this.pinned = pinned;
		this.imageUrl = imageUrl;
	}

	public long getFeedId() {
		return this.feedId;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	public boolean isPinned() {
		return pinned;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public String toString() {
		return this.title;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.feedId);
		dest.writeString(this.title);
		dest.writeString(this.subtitle);
		dest.writeString(this.imageUrl);
		// Pinned travels as one byte, and only 1 reads back as true.
		dest.writeByte((byte)(this.pinned ? 1 : 0));
		// sortOrder must remain the final value written, since the reader takes it only after
		// every other field.
		if (sortOrder != null) {
			dest.writeInt(this.sortOrder);
		}
	}

	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>() {
		public Feed createFromParcel(Parcel p) {
			return new Feed(p);
		}

		public Feed[] newArray(int size) {
			return new Feed[size];
		}
	};

	private Feed(final Parcel p) {
		this.feedId = p.readLong();
		this.title = p.readString();
		this.subtitle = p.readString();
		this.imageUrl = p.readString();
		this.pinned = p.readByte() == 1;
		if (p.dataSize() > 5)
			this.sortOrder = p.readInt();
	}
}
