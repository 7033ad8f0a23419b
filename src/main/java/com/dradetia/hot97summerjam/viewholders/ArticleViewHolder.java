/*
 * Holds the views of an article row together with its timestamp and URL.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ArticleViewHolder {
	
	public TextView titleView;
	public TextView timeView;
	public TextView dateView;
	public ImageView imageView;
	public long timestamp;
	public String url;
}
