/*
 * Lets a list cell be dragged right to slide its content aside and fade in a share layout, then
 * snaps it fully open or back closed. onTouch turns each drag into a horizontal offset with
 * computeOffset and, once the drag passes a threshold, draws it through applyPushOffset. On
 * release or cancel, animateRelease picks the end position from the sign of the clamped velocity
 * that clampedDelta builds. pushState goes from None to Pushing during a drag and to Pushed or
 * None when the release animation ends, while offset keeps the resting position that the next drag
 * starts from.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.CellFormat;
import com.dradetia.hot97summerjam.config.ContentAction;
import com.dradetia.hot97summerjam.util.AppUtils;

public class ListCellContentView extends RelativeLayout implements View.OnTouchListener {
	
	/**
	 * X of the last ACTION_DOWN; every drag distance is measured from it.
	 */
	private float touchDownX;
	private float lastX = 0;
	/**
	 * Distance the content travels when fully open: three quarters of the width, set on the first
	 * touch that sees a non-zero width.
	 */
	private float pushWidth = 0;
	
	
	/**
	 * Running sum of recent moves, clamped; only its sign is read at release, and animateRelease
	 * resets it to 0.
	 */
	private float velocity = 0;
	
	public enum PushState {
		None,
		Pushing,
		Pushed
	};
	
	private PushState pushState = PushState.None;

	public ListCellContentView(Context context) {
		super(context);
		
	}
	
	public ListCellContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// One eighth of the width, divided as ints first: an 803px cell gives 100.
		final float slope = this.getWidth() / 8;
		
		boolean retVal = true;
        
        // Computed before the event is examined, so it uses lastX from the previous event.
        // Example: width 800, closed, down at 50, previous move at 250 gives 250 - 50 - 100 = 100.
        float x = this.computeOffset(this.lastX, this.touchDownX, this.offset, slope);
        
        int action = event.getAction();
        
        if(this.pushWidth == 0) {
        	this.pushWidth = this.getWidth() - ( this.getWidth() / 4 );
        }
        
        if( action == MotionEvent.ACTION_DOWN) {
        	this.touchDownX = event.getX();
        	this.lastX = event.getX();
        }
        else if( action == MotionEvent.ACTION_CANCEL
        		&& this.pushState == PushState.Pushing) {
        	this.animateRelease(x, this.velocity);
        }
    	else if( action == MotionEvent.ACTION_MOVE ) {
        	
        	this.velocity = this.clampedDelta(this.velocity, event.getX(), this.lastX);
            this.lastX = event.getX();
    		
    		// A rightward drag past the threshold starts a push; once Pushing, every move follows
    		// the finger until release, and returning here keeps the event from RelativeLayout.
    		if( (event.getX() - this.touchDownX > slope 
    				|| this.pushState == PushState.Pushing) 
    				&& this.pushState != PushState.Pushed ) {
    			this.applyPushOffset(x);
    			return retVal;
    		}
    		else if ( (event.getX() - this.touchDownX) + this.offset < this.pushWidth - slope 
    				&& this.pushState == PushState.Pushed ) {
    			this.applyPushOffset(x);
    			return retVal;
    		}
    	}
    	else if( action == MotionEvent.ACTION_UP
    			&& this.pushState == PushState.Pushing) {
    		
    		this.animateRelease(x, this.velocity);
    	}
        
        // Taps and small moves that never started a push get the normal RelativeLayout handling.
        retVal = super.onTouchEvent(event);
        return retVal;
	}
	
	/**
	 * Zero-duration animations with fillAfter hold their end state, so each call places the
	 * content at x at once and replaces the previous frame.
	 */
	private void applyPushOffset(float x){
		
		this.pushState = PushState.Pushing;
		
		int duration = 0;
		
		if(x < 0) {
			x = 0;
		}
		
		// Reduces to x / pushWidth: x 300 of 600 gives alpha 0.5. x is only floored at 0.
		float alpha = 1 + ((x - this.pushWidth)/this.pushWidth);
		
		
		
    	Animation alphaAnim = new AlphaAnimation(alpha, alpha);
    	alphaAnim.setDuration(duration);
    	alphaAnim.setFillAfter(true);
    	
    	Animation moveAnim = new TranslateAnimation(x, x, 0.0f, 0.0f);
    	moveAnim.setDuration(duration);
    	moveAnim.setFillAfter(true);
    	
    	for (int i = 0; i < this.getChildCount(); i++) { 
        	View child = this.getChildAt(i);
        	if(child.getId() != R.id.list_item_share_layout) {
        		child.startAnimation( moveAnim);
        	}
        	else {
        		child.startAnimation( alphaAnim );
        	}
    	}
	}
	
	/**
	 * 0 when closed, pushWidth when open; set when the release animation starts, not when it ends.
	 */
	private float offset;
	
	private void animateRelease(float x, float velocity){
		
		this.velocity = 0;
		
		if(x < 0) {
			x = 0;
		}
		
		float alpha = 1 + ((x - this.pushWidth)/this.pushWidth);
				
		DecelerateInterpolator interpolator = new DecelerateInterpolator();
		
		// Only a negative velocity closes; zero, as after a release with no move events, opens
		// fully.
		if(velocity < 0) {
	    	this.offset = 0;
	    	
	        Animation alphaAnim = new AlphaAnimation(alpha, 0);
	    	alphaAnim.setDuration(250);
	    	alphaAnim.setFillAfter(true);
	    	
	    	Animation moveAnim = new TranslateAnimation(x, this.offset, 0.0f, 0.0f);
	    	moveAnim.setDuration(250);
	    	moveAnim.setInterpolator(interpolator);
	    	moveAnim.setFillAfter(true);
	    	moveAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) { }
				
				public void onAnimationRepeat(Animation animation) { }

				// Until the slide ends the state stays Pushing, so a new drag still follows the
				// finger.
				public void onAnimationEnd(Animation animation) { 
					pushState = PushState.None;
				}
			});
	    	
	    	for (int i = 0; i < this.getChildCount(); i++) { 
	        	View child = this.getChildAt(i);
	        	if(child.getId() != R.id.list_item_share_layout) {
	        		child.startAnimation( moveAnim);
	        	}
	        	else {
	        		child.startAnimation( alphaAnim );
	        	}
	    	}
    	}
		else {
			this.offset = this.pushWidth;
			
	        Animation alphaAnim = new AlphaAnimation(alpha, 1.0f);
        	alphaAnim.setDuration(250);
        	alphaAnim.setFillAfter(true);
        	
        	Animation moveAnim = new TranslateAnimation(x, this.offset, 0.0f, 0.0f);
        	moveAnim.setDuration(250);
        	moveAnim.setInterpolator(interpolator);
        	moveAnim.setFillAfter(true);
        	moveAnim.setAnimationListener(new Animation.AnimationListener() {
	
				public void onAnimationStart(Animation animation) { }
				
				public void onAnimationRepeat(Animation animation) { }
	
				public void onAnimationEnd(Animation animation) { 
					
					pushState = PushState.Pushed;
				}
			});
        	
        	for (int i = 0; i < this.getChildCount(); i++) { 

	        	View child = this.getChildAt(i);
	        	if(child.getId() != R.id.list_item_share_layout) {
	        		child.startAnimation( moveAnim);
	        	}
	        	else {
	        		child.startAnimation( alphaAnim );
	        	}
        	}
        }
	}
	
	/**
	 * When closed the threshold is subtracted so the content starts from 0 where the drag crosses
	 * it; when open it is added. Example: offset 600, slope 100, drag -150 gives 550.
	 */
	private float computeOffset(float x, float touchDownX, float offset, float slope) {
		
		return offset == 0 
				? x - touchDownX + offset - slope 
				: x - touchDownX + offset + slope;
	}

	/**
	 * Example: velocity 10 plus a 20px move gives 30, then capped at the pixel size of 15dp; the
	 * cap lets a few moves the other way flip the sign.
	 */
	private float clampedDelta(float velocity, float x, float lastX) {
		
		float max = AppUtils.dpToPx(15, getContext());
		
		float delta = x - lastX + velocity;
		
		
		if(delta > max)
			delta = max;
		else if(delta < -max)
			delta = -max;
		
		
		return delta;
	}
	
	public void updateShareButton(ContentAction contentAction) {
		
		// applyPushOffset sets Pushing, so None must be set after it.
		if(this.pushState != PushState.None) {
			applyPushOffset(0.0f);
			this.pushState = PushState.None;
			this.offset = 0.0f;
		}
		
		
		int duration = 0;
		
		Animation alphaOut = new AlphaAnimation(0, 0);
		alphaOut.setDuration(duration);
		alphaOut.setFillAfter(true);
		
		
        for (int i = 0; i < this.getChildCount(); i++) { 

        	View child = this.getChildAt(i);
        	if(child.getId() == R.id.list_item_share_layout) {
        		// The padding is cast to int before doubling: 7.5px becomes 14.
        		int topAndBottomPadding = (int) getResources().getDimension(R.dimen.list_cell_padding) * 2;
        		
        		
	    		child.startAnimation(alphaOut);
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
	    		if (CellFormat.forAction(contentAction) == CellFormat.Timeline_Large) {
	    			params.height = (int) getResources().getDimension(R.dimen.list_cell_large_height) - topAndBottomPadding;
				}
	    		else {
	    			params.height = (int) getResources().getDimension(R.dimen.list_cell_small_height) - topAndBottomPadding;
	    		}
	    		child.setLayoutParams(params);
        	}
    	}
	}

	public PushState getPushState() {
		return this.pushState;
	}
}
