// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu: a small side menu. It
// takes over the activity's content view, keeps the menu behind it, and slides the content to the
// right to show the menu; touching the slid-away content slides it back. Touch mode, shadow and
// fade settings are only kept.
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean menuShowing;
	private int behindOffset;
	private int touchModeAbove;
	private int shadowWidth;
	private int shadowDrawableRes;
	private float fadeDegree;

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		behind.setVisibility(View.INVISIBLE);
		above = new FrameLayout(activity);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	// The width of content left showing while the menu is open.
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.rightMargin = behindOffset;
		behind.setLayoutParams(params);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	// Moves the activity's content view into this menu (only SLIDING_CONTENT, 1, is used).
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored. The library's SLIDING_WINDOW mode would move the window decor's
		// child, action bar included, instead of the content view.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		above.addView(content);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	// showMenu
	public void a(boolean animate) {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		slideTo(getWidth() - behindOffset, animate);
	}

	// toggle
	public void d(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			a(animate);
		}
	}

	private void showContent(boolean animate) {
		menuShowing = false;
		slideTo(0, animate);
	}

	private void slideTo(float x, boolean animate) {
		above.animate().cancel();
		if (animate && getWidth() > 0) {
			above.animate().translationX(x).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
				}
			});
		} else {
			above.setTranslationX(x);
			behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.setTranslationX(w - behindOffset);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only a touch released on the visible strip closes the menu. There is no finger dragging,
		// which the library's SlidingMenu uses to open and close it.
		return menuShowing && event.getX() >= above.getTranslationX();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (menuShowing && event.getAction() == MotionEvent.ACTION_UP) {
			showContent(true);
		}
		return menuShowing || super.onTouchEvent(event);
	}
}
