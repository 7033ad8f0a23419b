/*
 * Ignores all touches: it neither intercepts nor consumes them, so the user cannot drag it and the
 * events go back up the tree. It moves only through scrollTo calls from the grid.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view the user cannot scroll: the schedule grid's location headers, which
 * ObservableScrollView keeps in step with the grid.
 */
public class HorizontalScrollViewNoScroll extends HorizontalScrollView {

	public HorizontalScrollViewNoScroll(Context context) {
		super(context);
	}

	public HorizontalScrollViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollViewNoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false also lets its children receive each touch unchanged.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
