/*
 * Holds the views of an event row together with its id, type, image URL and name.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class EventViewHolder {
	
	public TextView titleView;
	public TextView subtitleView;
	public ImageView thumbnail;
	public ImageView icon;
	public ImageView badge;
	public long id;
	public int type;
	public String imageUrl;
	public String name;
}
