/*
 * Gives a skinned Button a gray press tint and swappable normal and selected backgrounds. Any
 * drawable it is given is also placed in backgroundView, an ImageView that holds the same Drawable
 * the button paints, so a color filter applied through that ImageView tints the visible
 * background. The touch listener adds the tint on press and drops it on release, on cancel or when
 * the finger slides outside the button. It always returns false, so normal click handling still
 * runs.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;

public class GenericButton extends Button {
	private PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_ATOP;
	private ImageView normalView, selectedView, backgroundView;
	/**
	 * pressed stays true from ACTION_DOWN until the finger leaves the bounds. touchBounds holds
	 * the button's rectangle in parent coordinates and is captured again on each press.
	 */
	private boolean tinted = false, pressed;
	private Rect touchBounds;

	public GenericButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setUpTouch();
	}

	private void setUpTouch() {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View button, MotionEvent event) {
				int eventAction = event.getAction();
				if (eventAction == MotionEvent.ACTION_DOWN) {
					touchBounds = new Rect(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
					pressed = true;
					applyPressedTint();
				} else if (eventAction == MotionEvent.ACTION_UP) {
					releaseTint();
				} else if (eventAction == MotionEvent.ACTION_CANCEL) {
					clearTint();
				} else if (eventAction == MotionEvent.ACTION_MOVE) {
					// Event coordinates are relative to the button, so they are offset by its left
					// and top before being compared with touchBounds.
					if (!touchBounds.contains(button.getLeft() + (int)event.getX(), button.getTop() + (int)event.getY())) {
						pressed = false;
						clearTint();
					}
				}
				return false;
			}
		});
	}

	@Deprecated
	@Override
	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		if (backgroundDrawable != null) {
			if (backgroundView == null)
				backgroundView = new ImageView(getContext());
			backgroundView.setImageDrawable(backgroundDrawable);
			super.setBackgroundDrawable(backgroundView.getDrawable());
		}
	}

	/**
	 * The normal drawable becomes both the background and the tint target, while the selected one
	 * is only kept until setSelected(true) swaps it in. A null normal drawable changes nothing.
	 */
	public void setStateDrawables(Drawable normalDrawable, Drawable selectDrawable) {
		if (normalDrawable != null) {
			if (backgroundView == null)
				backgroundView = new ImageView(getContext());
			backgroundView.setImageDrawable(normalDrawable);

			if (normalView == null)
				normalView = new ImageView(getContext());
			normalView.setImageDrawable(normalDrawable);
			if (selectedView == null)
				selectedView = new ImageView(getContext());
			selectedView.setImageDrawable(selectDrawable);
			super.setBackgroundDrawable(normalView.getDrawable());
		}
	}

	private void applyPressedTint() {
		backgroundView.setColorFilter(getResources().getColor(R.color.selected_btn_gray), filterMode);
	}

	private void releaseTint() {
		// If the finger already slid off, the tint was cleared on that move, so nothing is done
		// here.
		if (pressed)
			backgroundView.setColorFilter(getResources().getColor(R.color.transparent), filterMode);
	}

	private void clearTint() {
		backgroundView.setColorFilter(getResources().getColor(R.color.transparent), filterMode);
	}

	@Override
	public void setSelected(boolean selected) {
		// This goes through the overridden setBackgroundDrawable, so the new background also
		// becomes the tint target.
		if (selected)
			setBackgroundDrawable(selectedView.getDrawable());
		else
			setBackgroundDrawable(normalView.getDrawable());
		super.setSelected(selected);
	}
}
