/*
 * Compound layout that inflates weather_overlay into itself from either constructor, so it can be
 * placed in XML with or without a default style.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.R;

public class WeatherOverlayView extends LinearLayout {
	public WeatherOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater cellInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root adds the inflated children straight to this LinearLayout.
        cellInflater.inflate(R.layout.weather_overlay, this);		
	}

	public WeatherOverlayView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater cellInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cellInflater.inflate(R.layout.weather_overlay, this);		
	}
}
