/*
 * Holds the button, the title and subtitle text, and the container and footer layouts of a button
 * row.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.views.GenericImageViewButton;

public class ButtonViewHolder {

	public GenericImageViewButton button;
	public TextView title;
	public TextView subtitle;
	public RelativeLayout container;
	public RelativeLayout footer;
}
