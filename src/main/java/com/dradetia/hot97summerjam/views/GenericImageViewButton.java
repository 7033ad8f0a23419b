/*
 * Turns an ImageView into a button whose color filter shows its state, in one of two modes. A Tap
 * button is tinted while pressed and clears on release. A Toggle button flips a selected flag on
 * each completed press and keeps the selected tint. The touch listener drives the press, release,
 * cancel and slide-off steps through the tint helpers and returns false so clicks still fire,
 * except while disabled, when it consumes every event.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;

public class GenericImageViewButton extends ImageView {
	private PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_ATOP;
	/**
	 * selected is this class's own flag, read and written by isSelected and setSelected, and
	 * disabled blocks all touch handling.
	 */
	private boolean pressed, selected = false, disabled;
	private ButtonMode mode = ButtonMode.Tap;
	public enum ButtonMode { Tap, Toggle }
	private Rect touchBounds;

	public GenericImageViewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setUpTouch();
	}
	
	public GenericImageViewButton(Context context, ButtonMode cmode, Drawable background) {
		super(context);
		mode = cmode;
		setImageDrawable(background);
		setClickable(true);
		setUpTouch();
	}

	private void setUpTouch() {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View imageView, MotionEvent event) {
				if (!disabled) {
					int eventAction = event.getAction();
					if (eventAction == MotionEvent.ACTION_DOWN) {
						touchBounds = new Rect(imageView.getLeft(), imageView.getTop(), imageView.getRight(), imageView.getBottom());
						pressed = true;
						applyPressedTint();
					} else if (eventAction == MotionEvent.ACTION_UP) {
						releaseTint();
					} else if (eventAction == MotionEvent.ACTION_CANCEL) {
						clearTint();
					} else if (eventAction == MotionEvent.ACTION_MOVE) {
						// Sliding off clears pressed, so the following ACTION_UP neither untints a
						// Tap button nor toggles a Toggle one.
						if (!touchBounds.contains(imageView.getLeft() + (int)event.getX(), imageView.getTop() + (int)event.getY())) {
							pressed = false;
							clearTint();
						}
					}
					return false;
				} else
					return true;
			}
		});
	}

	private void applyPressedTint() {
		// While held, Toggle buttons use pressed_btn_gray, which differs from the
		// selected_btn_gray they keep once selected.
		if (mode == ButtonMode.Tap)
			setColorFilter(getResources().getColor(R.color.selected_btn_gray), filterMode);
		else if (mode == ButtonMode.Toggle)
			setColorFilter(getResources().getColor(R.color.pressed_btn_gray), filterMode);
	}

	private void releaseTint() {
		if (pressed)
			if (mode == ButtonMode.Tap)
				setColorFilter(getResources().getColor(R.color.transparent), filterMode);
			else if (mode == ButtonMode.Toggle)
				toggleSelected();
	}

	private void clearTint() {
		if (mode == ButtonMode.Tap)
			setColorFilter(getResources().getColor(R.color.transparent), filterMode);
		else if (mode == ButtonMode.Toggle) {
			// On cancel or slide-off, a Toggle button goes back to the tint of its current state
			// instead of clearing it.
			if (isSelected())
				setColorFilter(getResources().getColor(R.color.selected_btn_gray), filterMode);
			else 
				setColorFilter(getResources().getColor(R.color.transparent), filterMode);
		}
	}

	private void toggleSelected() {
		if (selected) {
			setSelected(false);
			setColorFilter(getResources().getColor(R.color.transparent), filterMode);
		} else {
			setSelected(true);
			setColorFilter(getResources().getColor(R.color.selected_btn_gray), filterMode);
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean isSelected) {
		// super.setSelected is not called, so the state lives only in this field and in the tint
		// that toggleSelected sets.
		selected = isSelected;
	}

	public void setDisabledState(boolean disabled) {
		this.disabled = disabled;
		// Re-enabling always sets the transparent filter, even on a selected Toggle button.
		if(disabled)
			setColorFilter(getResources().getColor(R.color.disabled_btn_white), filterMode);
		else
			setColorFilter(getResources().getColor(R.color.transparent), filterMode);
	}
}
