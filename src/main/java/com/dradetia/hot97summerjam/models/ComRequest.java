/*
 * Parcelable request carrying a request type, token, tag and category lists, feeds and a count.
 * writeToParcel and the private constructor handle the fields in the same order, so a reordered or
 * added field must change both. With only a private constructor, instances of this class come from
 * CREATOR.
 */
package com.dradetia.hot97summerjam.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ComRequest implements Parcelable{
	public int requestType;
	public String token;
	public List<String> tags;
	public List<String> categories;
	public List<Feed> feeds;
	public int pageOffset = 0;
	public int count;
	
	@Override
	public int describeContents() {
		return 0;
	}	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(requestType);
		dest.writeString(token);
		dest.writeStringList(tags);
		dest.writeStringList(categories);
		dest.writeList(feeds);
		dest.writeInt(count);
	}
	
	public static final Parcelable.Creator<ComRequest> CREATOR = new Parcelable.Creator<ComRequest>() {
		public ComRequest createFromParcel(Parcel p) {
			return new ComRequest(p);
		}

		public ComRequest[] newArray(int size) {
			return new ComRequest[size];
		}
	};
	
	private ComRequest(final Parcel p) {
		this.requestType = p.readInt();
		this.token = p.readString();
		this.tags = new ArrayList<String>();
		p.readStringList(this.tags);
		this.categories = new ArrayList<String>();
		p.readStringList(this.categories);
		this.feeds = new ArrayList<Feed>();
		// Feed's class loader lets readList find Feed.CREATOR when unmarshalling the list
		// elements.
		p.readList(this.feeds, Feed.class .getClassLoader());
		this.count = p.readInt();
	}
}
