/*
 * Adds no behaviour to RelativeLayout; its two constructors let it be created in code or inflated
 * from XML with attributes.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The pull-to-refresh bar above the feed lists (layout refresh_pull_down): the arrow, the progress
 * spinner and the text. The lists move it by its layout margins as they are pulled.
 */
public class RefreshPullDownView extends RelativeLayout {

	public RefreshPullDownView(Context context) {
		super(context);
	}

	public RefreshPullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
