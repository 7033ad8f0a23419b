/*
 * Scrolls its single child in two dimensions and handles drags and flings itself.
 * onInterceptTouchEvent claims a gesture once it moves past the touch slop. onTouchEvent turns
 * moves into scrollBy and a fast release into an OverScroller fling, which computeScroll steps
 * frame by frame. Every position passes through the clamping scrollTo, and each change reaches
 * onScrollChanged, which moves both headers and tells the listener. A position asked for before
 * layout waits in pendingX and pendingY and is applied at the end of onLayout.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.dradetia.hot97summerjam.R;

/**
 * The schedule grid's scroll area: its one child (the blocks) scrolls both ways under the finger,
 * the grid lines are drawn behind it, and the time ruler (y axis) and the location headers
 * (x axis) follow its scroll. The listener hears of every scroll.
 */
public class ObservableScrollView extends FrameLayout {

	public interface ScrollListener {
		void onScrollChanged(ObservableScrollView view);
	}

	private ScrollListener listener;
	private ScrollViewNoScroll yAxisHeader;
	private HorizontalScrollViewNoScroll xAxisHeader;

	private boolean drawHorizontalLines;
	private boolean drawVerticalLines;
	private int horizontalLineInterval;
	private int verticalLineInterval;
	private int horizontalLineCount;
	private int verticalLineCount;
	/**
	 * Its colour is set once in the constructor and shared by both directions of line.
	 */
	private final Paint linePaint = new Paint();

	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float lastX;
	private float lastY;
	/**
	 * Shared by intercept and touch handling; true means the gesture belongs to the grid, not to
	 * the blocks.
	 */
	private boolean dragging;

	// A position asked for before the blocks have their size is applied once they are laid out.
	private int pendingX = -1;
	private int pendingY = -1;

	public ObservableScrollView(Context context) {
		this(context, null);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		linePaint.setColor(context.getResources().getColor(R.color.schedule_grid_line));
	}

	public void setOnScrollListener(ScrollListener listener) {
		this.listener = listener;
	}

	public void setYAxisHeader(ScrollViewNoScroll yAxisHeader) {
		this.yAxisHeader = yAxisHeader;
	}

	public void setXAxisHeader(HorizontalScrollViewNoScroll xAxisHeader) {
		this.xAxisHeader = xAxisHeader;
	}

	public void setDrawHorizontalLines(boolean draw) {
		this.drawHorizontalLines = draw;
	}

	public void setDrawVerticalLines(boolean draw) {
		this.drawVerticalLines = draw;
	}

	public void setHorizontalLineInterval(int interval) {
		this.horizontalLineInterval = interval;
	}

	public void setVerticalLineInterval(int interval) {
		this.verticalLineInterval = interval;
	}

	public int getVerticalLineInterval() {
		return verticalLineInterval;
	}

	public void setHorizontalLineCount(int count) {
		this.horizontalLineCount = count;
	}

	public void setVerticalLineCount(int count) {
		this.verticalLineCount = count;
	}

	/** Scrolls the grid to the position, now or, before its blocks are laid out, once they are. */
	public void scrollToPosition(int x, int y) {
		pendingX = x;
		pendingY = y;
		// Scrolling can only happen once the child has a size, because scrollTo clamps against it;
		// while a layout is pending, the values wait for onLayout.
		if (getChildCount() > 0 && !isLayoutRequested() && !getChildAt(0).isLayoutRequested()) {
			applyPendingPosition();
		}
	}

	/** Scrolls the location headers to the horizontal position. */
	public void scrollHorizontal(int x) {
		if (xAxisHeader != null) {
			xAxisHeader.scrollTo(x, 0);
		}
	}

	/** Scrolls the time ruler to the vertical position. */
	public void scrollVertical(int y) {
		if (yAxisHeader != null) {
			yAxisHeader.scrollTo(0, y);
		}
	}

	private void applyPendingPosition() {
		// Both at -1 means nothing is pending; a single negative coordinate is lifted to 0, so
		// scrollToPosition(-1, 200) still scrolls to (0, 200).
		if (pendingX >= 0 || pendingY >= 0) {
			int x = Math.max(pendingX, 0);
			int y = Math.max(pendingY, 0);
			// Cleared before scrolling, so later layouts do not jump back to the same place.
			pendingX = pendingY = -1;
			scrollTo(x, y);
		}
	}

	private int getScrollRangeX() {
		// How far the content reaches past the viewport: a 900-pixel-wide child in a 600-pixel
		// view gives 300, and a child narrower than the view gives 0.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int getScrollRangeY() {
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// The blocks take the size they need; the area scrolls over them.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPendingPosition();
		// Re-clamps the current scroll against the new sizes, so a shrunken child leaves no
		// position past its end.
		scrollTo(getScrollX(), getScrollY());
		// The headers lay out their own content in the same pass, so they follow once it is done.
		post(new Runnable() {
			public void run() {
				syncHeaders();
			}
		});
	}

	@Override
	public void scrollTo(int x, int y) {
		// Clamps to the range from 0 to the scroll range: with a range of 300, scrollTo(450, -20)
		// becomes (300, 0). Drags, flings and pending positions all end up here.
		super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())), Math.max(0, Math.min(y, getScrollRangeY())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs on every position change, including steps of a fling, so the headers never lag the
		// grid.
		syncHeaders();
		if (listener != null) {
			listener.onScrollChanged(this);
		}
	}

	private void syncHeaders() {
		scrollHorizontal(getScrollX());
		scrollVertical(getScrollY());
	}

	/** Scrolls vertically just enough to show the rectangle of a child (the now marker), as a ScrollView does. */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		// The child's top is in content coordinates, as the scroll position is, so the two compare
		// directly.
		int top = child.getTop() + rectangle.top;
		int bottom = child.getTop() + rectangle.bottom;
		int delta = 0;
		// With scrollY 100, height 500 and a bottom at 700, delta is 100 and the grid scrolls down
		// just enough; a top above the viewport gives a negative delta instead.
		if (bottom > getScrollY() + getHeight()) {
			delta = bottom - getScrollY() - getHeight();
		} else if (top < getScrollY()) {
			delta = top - getScrollY();
		}
		if (delta != 0) {
			scrollBy(0, delta);
		}
		// Only the vertical position changes; the horizontal one is left as it is.
		return delta != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// A touch that lands during a fling is claimed by the grid at once, so it stops the
			// fling instead of reaching a block.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Taps go on to the blocks; a move past the touch slop is a drag of the grid.
			if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop) {
				// Stays true until up or cancel, so later small moves within the gesture still
				// scroll.
				dragging = true;
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		// Every event, the down included, is tracked, so the velocity at release reflects the
		// whole gesture.
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Content moves against the finger: a finger moving 30 pixels up scrolls the content
			// down by 30.
			scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// 1000 gives pixels per second, the unit of the minimum fling velocity it is compared
			// with.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int velocityY = (int) velocityTracker.getYVelocity();
			if (Math.abs(velocityX) > minFlingVelocity || Math.abs(velocityY) > minFlingVelocity) {
				// Velocities are negated because a finger moving down scrolls the content up; the
				// bounds are the scroll ranges, so a fling stops at the edges.
				scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, getScrollRangeX(), 0, getScrollRangeY());
				postInvalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// Recycled after every gesture; the next event obtains a new tracker.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Always consumes the event, so a claimed gesture stays with the grid to its end.
		return true;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// Goes through the clamping scrollTo and keeps asking for frames until the scroller
			// finishes.
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The lines are drawn in the content's coordinates, so they scroll with the blocks.
		int contentWidth = Math.max(verticalLineCount * verticalLineInterval, getWidth());
		int contentHeight = Math.max(horizontalLineCount * horizontalLineInterval, getHeight());
		if (drawHorizontalLines && horizontalLineInterval > 0) {
			// The loop draws count plus one lines, closing both edges: 3 rows of 60 pixels give
			// lines at 0, 60, 120 and 180.
			for (int i = 0; i <= horizontalLineCount; i++) {
				canvas.drawLine(0, i * horizontalLineInterval, contentWidth, i * horizontalLineInterval, linePaint);
			}
		}
		if (drawVerticalLines && verticalLineInterval > 0) {
			for (int i = 0; i <= verticalLineCount; i++) {
				canvas.drawLine(i * verticalLineInterval, 0, i * verticalLineInterval, contentHeight, linePaint);
			}
		}
	}
}
