/*
 * Holds the text label and icon views of a label row.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class LabelViewHolder {
	
	public TextView label;
	public ImageView icon;
}
