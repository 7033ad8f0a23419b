package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A row of the adapter's views (tab buttons) sharing the width evenly; clicking one selects it and
 * reports it to the OnItemSelectedListener.
 */
public class ButtonListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int selection = -1;
	private Integer textColor;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public ButtonListView(Context context) {
		super(context);
	}

	public ButtonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	@Override
	public View getSelectedView() {
		return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
	}

	@Override
	public void setSelection(int position) {
		selection = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == selection);
		}
	}

	private void rebuild() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, this);
				item.setSelected(i == selection);
				if (textColor != null && item instanceof TextView) {
					((TextView) item).setTextColor(textColor);
				}
				final int position = i;
				item.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setSelection(position);
						if (getOnItemSelectedListener() != null) {
							getOnItemSelectedListener().onItemSelected(ButtonListView.this, v, position, adapter.getItemId(position));
						}
					}
				});
				addViewInLayout(item, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		int height = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int cellWidth = (right - left) / count;
			child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			child.layout(i * cellWidth, 0, (i + 1) * cellWidth, bottom - top);
		}
	}
}
