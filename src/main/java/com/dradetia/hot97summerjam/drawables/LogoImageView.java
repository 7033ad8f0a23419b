/*
 * An ImageView whose measured height follows its drawable's aspect ratio at the width offered by
 * the parent, so the image is never stretched vertically.
 */
package com.dradetia.hot97summerjam.drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A simple extension of the {@link ImageView} that maintains the drawable's
 * aspect ratio.
 */
public class LogoImageView extends ImageView {
	public LogoImageView(Context context) {
		super(context);
	}

	public LogoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LogoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		if (null != drawable) {
			int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int intrinsicWidth = drawable.getIntrinsicWidth();
			// A drawable with no intrinsic width (0, or -1 as for a color) gets normal ImageView
			// measurement, which also avoids dividing by zero.
			if (intrinsicWidth > 0) {
				// Integer math gives width times intrinsic height over intrinsic width; for
				// example, a 200x50 drawable given 400 px of width measures 400x100. The height
				// spec is ignored.
				int height = widthSize * drawable.getIntrinsicHeight() / intrinsicWidth;
				setMeasuredDimension(widthSize, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
