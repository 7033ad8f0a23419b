/*
 * Maps times to vertical pixels and draws the matching hour rows. The hour range and sort
 * direction from setHourRange fix the height (hours times hourHeight) and the offsets.
 * getPixelOffset turns a time's hour and minute in the set time zone into minutes from the ruler's
 * first hour, scaled by hourHeight per 60 minutes. onDraw labels the rows in the same hour order.
 * The date is ignored, so only the time of day matters.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dradetia.hot97summerjam.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The schedule grid's time axis: one row of schedule_y_height per hour of the shown range, each
 * labelled with its hour in the event's time zone. Ascending rulers run from the start hour down
 * to the end hour (end hour included); descending ones from the end hour down to the start hour.
 * getPixelOffset places a time on it, which the blocks and the now marker share.
 */
public class TimeRulerView extends View {

	private int hourHeight;
	private int startHour = 0;
	private int endHour = 23;
	private boolean sortAsc = true;
	/**
	 * Replaced by setTimeZone; TimeZone.getTimeZone gives GMT for an id it does not know.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	private String skinPath;

	private final Paint labelPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Rect bounds = new Rect();

	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Resources res = context.getResources();
		hourHeight = res.getDimensionPixelSize(R.dimen.schedule_y_height);

		labelPaint.setAntiAlias(true);
		labelPaint.setColor(res.getColor(R.color.schedule_ruler_text));
		labelPaint.setTextSize(res.getDimensionPixelSize(R.dimen.schedule_ruler_text_size));
		linePaint.setColor(res.getColor(R.color.schedule_grid_line));
	}

	public void setTimeZone(String timeZoneId) {
		this.timeZone = TimeZone.getTimeZone(timeZoneId);
		invalidate();
	}

	/** A format pattern for the skin's images; the ruler's background is hor_yaxis.png. */
	public void setSkinPath(String skinPath) {
		this.skinPath = skinPath;
		invalidate();
	}

	public void setHourRange(int startHour, int endHour, boolean sortAsc) {
		this.startHour = startHour;
		this.endHour = endHour;
		this.sortAsc = sortAsc;
		invalidate();
	}

	public int getStartHour() {
		return startHour;
	}

	public int getEndHour() {
		return endHour;
	}

	private int getHourCount() {
		// Ascending counts both end hours, descending does not: 18 to 23 gives 6 rows ascending
		// and 5 descending, and a reversed range gives 0.
		return Math.max(0, sortAsc ? endHour - startHour + 1 : endHour - startHour);
	}

	/** The height of all the ruler's hours. */
	public int getRulerHeight() {
		return getHourCount() * hourHeight;
	}

	/**
	 * The distance from the ruler's top of a time (milliseconds), by its hour and minute in the
	 * event's time zone.
	 */
	public int getPixelOffset(long timeMillis) {
		Calendar time = new GregorianCalendar(timeZone);
		time.setTimeInMillis(timeMillis);
		int minutes = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		// Ascending, with startHour 18 and hourHeight 120, 19:30 is 1170 minus 1080, which is 90
		// minutes or 180 pixels. Descending counts back from endHour: with endHour 23, 22:00 is 60
		// minutes or 120 pixels. Times outside the range give negative or past-the-end offsets.
		int fromTop = sortAsc ? minutes - startHour * 60 : endHour * 60 - minutes;
		// Multiplying before dividing keeps minute precision instead of rounding to whole hours.
		return fromTop * hourHeight / 60;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is fixed by the hour range, whatever the parent's spec.
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), getRulerHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (skinPath != null) {
			// The pattern's placeholder takes the file name; the bitmap is decoded on each draw
			// and recycled right after use.
			Bitmap background = BitmapFactory.decodeFile(String.format(skinPath, "hor_yaxis.png"));
			if (background != null) {
				bounds.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(background, null, bounds, null);
				background.recycle();
			}
		}

		// ascent is negative, so this puts the label's top, not its baseline, at the row's top
		// plus padding.
		float textTop = -labelPaint.ascent() + getPaddingTop();
		for (int i = 0; i < getHourCount(); i++) {
			int hour = sortAsc ? startHour + i : endHour - i;
			int top = i * hourHeight;
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			// 12-hour label: hour 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM.
			String label = (hour % 12 == 0 ? 12 : hour % 12) + (hour % 24 < 12 ? " AM" : " PM");
			canvas.drawText(label, getPaddingLeft(), top + textTop, labelPaint);
		}
	}
}
