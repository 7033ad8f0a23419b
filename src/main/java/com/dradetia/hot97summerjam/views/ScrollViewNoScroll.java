/*
 * Ignores touch: it returns false from both touch methods, so the user cannot drag it, and only
 * scrollTo calls from the grid move it.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical scroll view the user cannot scroll: the schedule grid's time ruler, which
 * ObservableScrollView keeps in step with the grid.
 */
public class ScrollViewNoScroll extends ScrollView {

	public ScrollViewNoScroll(Context context) {
		super(context);
	}

	public ScrollViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewNoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Its children still get the events, since none are intercepted.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
