/*
 * Positions the schedule's blocks and the now marker using times on a TimeRulerView. Measuring
 * gives each block the column width and a height equal to the pixel span between the ruler offsets
 * of its start and end. Layout then places it at its column index times the column width, at the
 * top of that span. The whole layout is columnCount columns wide and as tall as the ruler. The
 * ruler, column count and sort direction must be set before a layout pass, or every block
 * collapses to zero height at the top.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dradetia.hot97summerjam.R;

/**
 * The schedule grid's blocks: each BlockView in its location's column (schedule_x_width wide),
 * from the ruler's offset of its start to that of its end, and the now marker (blocks_now) across
 * all columns at the ruler's offset of the current time.
 */
public class BlocksLayout extends ViewGroup {

	private TimeRulerView rulerView;
	private View nowView;
	private int columnCount;
	private int columnWidth;
	/**
	 * Must match the ruler's own sort direction, since span swaps start and end on this flag
	 * alone.
	 */
	private boolean sortAsc = true;

	public BlocksLayout(Context context) {
		this(context, null);
	}

	public BlocksLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		columnWidth = context.getResources().getDimensionPixelSize(R.dimen.schedule_x_width);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nowView = findViewById(R.id.blocks_now);
	}

	public void setTimeRulerView(TimeRulerView rulerView) {
		this.rulerView = rulerView;
	}

	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		// The measured width depends on the count, so a new count needs a fresh measure.
		requestLayout();
	}

	public void addBlock(BlockView block) {
		addView(block);
	}

	/** Removes the blocks; the now marker stays. */
	public void clearBlocks() {
		// Walks backwards so that removing a child does not shift the indices still to be visited.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) instanceof BlockView) {
				removeViewAt(i);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = columnCount * columnWidth;
		int height = rulerView == null ? 0 : rulerView.getRulerHeight();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof BlockView) {
				int[] span = span((BlockView) child);
				// A span whose end lies above its start is clamped to zero height rather than
				// passed on as a negative exact size.
				child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.max(0, span[1] - span[0]), MeasureSpec.EXACTLY));
			} else if (child == nowView) {
				// The marker spans all columns, and its height comes from its own layout params
				// against the parent's spec, so a fixed-height marker keeps its height.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			}
		}

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof BlockView) {
				int left = ((BlockView) child).getColumn() * columnWidth;
				int top = span((BlockView) child)[0];
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			} else if (child == nowView && rulerView != null) {
				// Centred on the current time: with an offset of 300 and a marker 10 pixels tall,
				// its top is at 295.
				int top = rulerView.getPixelOffset(System.currentTimeMillis()) - child.getMeasuredHeight() / 2;
				child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}

	/** The block's top and bottom on the ruler; a descending ruler has the end above the start. */
	private int[] span(BlockView block) {
		if (rulerView == null) {
			return new int[] { 0, 0 };
		}
		int start = rulerView.getPixelOffset(block.getStartTime());
		int end = rulerView.getPixelOffset(block.getEndTime());
		return sortAsc ? new int[] { start, end } : new int[] { end, start };
	}
}
