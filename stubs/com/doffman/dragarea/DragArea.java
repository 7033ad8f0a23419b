// Stand-in for the DragArea library (com.doffman.dragarea.DragArea, not served): drag and drop
// inside one layout, as Android 3's drag and drop does. A view starts a drag with a(extras, shadow)
// from its touch handling; once the finger moves (with one finger down) the area takes the touch
// stream, draws the shadow under the finger, tells the views registered with a(view, listener)
// where it is, drops on the registered view under the finger when it lifts, and then ends the
// drag for all of them. A second finger before the first move cancels the drag, leaving the
// gesture to the views below.
package com.doffman.dragarea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DragArea extends FrameLayout {
	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DRAG_LOCATION = 2;
	public static final int ACTION_DROP = 3;
	public static final int ACTION_DRAG_ENDED = 4;

	private final List<View> targets = new ArrayList<View>();
	private final List<c> listeners = new ArrayList<c>();
	private Bundle extras;
	private b shadow;
	private final Point shadowSize = new Point();
	private final Point shadowOffset = new Point();
	private boolean pending;
	private boolean dragging;
	private float x;
	private float y;

	public DragArea(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	/** Registers a view to be told of drags over it. */
	public void a(View target, c listener) {
		targets.add(target);
		listeners.add(listener);
	}

	/** Starts a drag carrying the extras, drawn by the shadow builder. */
	public void a(Bundle extras, b shadow) {
		this.extras = extras;
		this.shadow = shadow;
		shadow.a(shadowSize, shadowOffset);
		pending = true;
	}

	public boolean isDragging() {
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			return false;
		case MotionEvent.ACTION_POINTER_DOWN:
			pending = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (pending && event.getPointerCount() == 1) {
				pending = false;
				dragging = true;
				notifyAll(ACTION_DRAG_STARTED, false);
				x = event.getX();
				y = event.getY();
				invalidate();
				return true;
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pending = false;
			return false;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging) {
			return super.onTouchEvent(event);
		}
		x = event.getX();
		y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			notifyAll(ACTION_DRAG_LOCATION, true);
			break;
		case MotionEvent.ACTION_UP:
			notifyAll(ACTION_DROP, true);
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		invalidate();
		return true;
	}

	private void endDrag() {
		dragging = false;
		notifyAll(ACTION_DRAG_ENDED, false);
	}

	/** Tells the registered views of an event; underFingerOnly limits it to the views under the finger. */
	private void notifyAll(int action, boolean underFingerOnly) {
		for (int i = 0; i < targets.size(); i++) {
			View target = targets.get(i);
			int[] origin = originOf(target);
			int tx = Math.round(x) - origin[0];
			int ty = Math.round(y) - origin[1];
			boolean under = tx >= 0 && ty >= 0 && tx < target.getWidth() && ty < target.getHeight();
			if (!underFingerOnly || under) {
				listeners.get(i).a(target, new a(action, tx, ty, extras));
			}
		}
	}

	/** The view's top-left corner in this area's coordinates. */
	private int[] originOf(View view) {
		int left = 0;
		int top = 0;
		View current = view;
		while (current != null && current != this) {
			left += current.getLeft() - current.getScrollX();
			top += current.getTop() - current.getScrollY();
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return new int[] { left, top };
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && shadow != null) {
			canvas.save();
			canvas.translate(x - shadowOffset.x, y - shadowOffset.y);
			canvas.clipRect(0, 0, shadowSize.x, shadowSize.y);
			shadow.a(canvas);
			canvas.restore();
		}
	}
}
