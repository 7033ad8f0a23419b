/*
 * Holds the image view and the title, subtitle and detail text views of a row.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ImageTextViewHolder {
	
	public ImageView image;
	public TextView title;
	public TextView subtitle;
	public TextView detail;
}
