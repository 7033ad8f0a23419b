/*
 * Holds the single image view of an image row.
 */
package com.dradetia.hot97summerjam.viewholders;

import android.widget.ImageView;

public class ImageHolder {
	
	public ImageView imageView;
}
