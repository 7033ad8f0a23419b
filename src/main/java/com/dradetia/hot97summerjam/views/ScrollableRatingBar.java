/*
 * Rating bar that lets its value change only on release: press and drag events are reported as
 * handled without ever reaching RatingBar, while up, cancel and other actions are passed on
 * normally.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RatingBar;

public class ScrollableRatingBar extends RatingBar {
	public ScrollableRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollableRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		}
	
	public ScrollableRatingBar(Context context) {
		super(context);
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent e)
	{
	    // ACTION_MASK drops the pointer index bits so the match is on the action type alone.
	    switch (e.getAction() & MotionEvent.ACTION_MASK)
	    {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_MOVE:
	            return true;
	        default: return super.dispatchTouchEvent(e);
	    }
	}
}
