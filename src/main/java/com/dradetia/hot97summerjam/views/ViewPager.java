package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A support-library pager whose swiping can be switched off; it starts enabled.
 */
public class ViewPager extends android.support.v4.view.ViewPager {    
	
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }	
	
    private boolean pagingEnabled = true; // state of whether pagin is enabled or not

    @Override
    public boolean onTouchEvent(MotionEvent event) { // return false if pagins is disabled
        // While disabled every touch is refused, so no page drag begins from this view.
        return this.pagingEnabled ? super.onTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean b){
        this.pagingEnabled = b;
    }
    
    public boolean isPagingEnabled(){
        return pagingEnabled;
    }
}
