/*
 * Draws one schedule block as a custom view: a skin background image, a header image, the bold
 * title and a start to end time line. The constructor formats the time text once from the start
 * and end times in the given time zone. onDraw loads images from the skin path on every draw and
 * picks pressed and starred variants with fallbacks. onTouchEvent toggles the pressed state that
 * drives that choice. The accessors expose the block fields, and getFavHolder copies them into an
 * ItemData.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.viewholders.ItemData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BlockView extends View {

	private TextPaint mTitlePaint = new TextPaint();
	private Paint mPaint = new Paint();
	private boolean mPressed;

	private Rect mBounds = new Rect();
	
	/**
	 * Used as a String.format pattern: each image file name, such as hor_cellback.png, is put into
	 * it to form the path that is decoded.
	 */
	protected String skinPath;
	
	protected String blockId;
	protected String title;
	/**
	 * Built once in the constructor; setStartTime and setEndTime change only the times and do not
	 * rebuild this text.
	 */
	protected String blockTimeString;
	protected long startTime;
	protected long endTime;
	protected int column;
	protected boolean containsStarred;
	protected String description;
	protected String location;	
	protected String timeZoneId;

	/**
	 * Shared by the decodes of every BlockView; inTempStorage gives them a 32 KB scratch buffer
	 * that is reused.
	 */
	protected static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	static {
		decodeOptions.inDither = false;
		decodeOptions.inPurgeable = true;
		decodeOptions.inInputShareable = true;
		decodeOptions.inTempStorage = new byte[32 * 1024];
	}

	public BlockView(Context context, String skinPath, String blockId, String title, long startTime, long endTime, String timeZoneId, boolean containsStarred, int column) {
		super(context);
		
		this.skinPath = skinPath;
		this.blockId = blockId;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.timeZoneId = timeZoneId;
		this.containsStarred = containsStarred;
		this.column = column;

		Date startDate = new Date(this.startTime);        
		// Example: a start on a Saturday at 7:30 PM in the given zone gives "Sat 7:30 PM", and an
		// end at 9:00 PM gives " - 9:00 PM", so blockTimeString becomes "Sat 7:30 PM - 9:00 PM".
		SimpleDateFormat timeFormat = new SimpleDateFormat("EEE h:mm a");
        // An unknown zone id makes TimeZone.getTimeZone fall back to GMT, so the times are then
        // shown in GMT.
        timeFormat.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
        String timeString = timeFormat.format(startDate);    
        
		Date endDate = new Date(this.endTime);        
		timeFormat = new SimpleDateFormat(" - h:mm a");
        timeFormat.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
        String endTimeString = timeFormat.format(endDate);
        
        this.blockTimeString = timeString+endTimeString;        
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Resources r = getContext().getResources();
		int width = canvas.getWidth();
		int height = canvas.getHeight(); 

		Paint paint = mPaint;
		Bitmap b = null;

		// Images are decoded from files on every draw and recycled right after drawing, so no
		// bitmap is kept between frames. If the pressed background can't be decoded, the normal
		// one is used instead.
		if (mPressed) {
			b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cellback_pressed.png"), decodeOptions);
		} 
		if(!mPressed || b == null) {
			b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cellback.png"), decodeOptions);
		}
		
		if (b != null) {
			mBounds.set(0, 0, width, height);
			canvas.drawBitmap(b, null, mBounds, paint);
			b.recycle();
		}
		// the header bitmap is looked up afresh
		b = null;

		// The header is chosen from most to least specific: pressed and starred, then pressed,
		// then starred, then plain. Each step runs only while nothing has been decoded, so a
		// missing file falls through to the next choice.
		if (mPressed) {
			if(containsStarred) {
				b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cell_header_selected_pressed.png"), decodeOptions);
			} 
			if (b == null){
				b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cell_header_pressed.png"), decodeOptions);
			}
		}
		if(b == null) {
			if (containsStarred){ 
				b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cell_header_selected.png"), decodeOptions);
			} 
			if(b == null) {
				b = BitmapFactory.decodeFile(String.format(skinPath, "hor_cell_header.png"), decodeOptions);
			}
		}
		if (b != null) {
			// The header spans the full width and the top blockview_header_height pixels, drawn
			// over the background.
			mBounds.set(0, 0, width, r.getDimensionPixelSize(R.dimen.blockview_header_height));
			canvas.drawBitmap(b, null, mBounds, paint);
			b.recycle();
		}

		// One TextPaint serves both text lines, so color and size are set again for each line on
		// every draw. The bold typeface set here also applies to the time line.
		TextPaint textPaint = mTitlePaint;
		if(containsStarred) {
			textPaint.setColor(r.getColor(R.color.blockview_title_text_color_selected));
		}
		else {
			textPaint.setColor(r.getColor(R.color.blockview_title_text_color));
		}
		textPaint.setTextSize(r.getDimensionPixelSize(R.dimen.blockview_title_text_size));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);
			
		int titleY = r.getDimensionPixelSize(R.dimen.blockview_title_top_padding);
		int titleX = 0;
    	// The ellipsized title is only drawn; the stored field keeps the full text for getTitle and
    	// getFavHolder.
    	String shownTitle = TextUtils.ellipsize(title, textPaint, width - 45, TextUtils.TruncateAt.END).toString();
		canvas.drawText(shownTitle, 0, shownTitle.length(), (float)titleX + r.getDimensionPixelSize(R.dimen.blockview_title_left_padding), titleY, textPaint);

		textPaint.setColor(r.getColor(R.color.blockview_text_color));
		textPaint.setTextSize(r.getDimensionPixelSize(R.dimen.blockview_text_size));
		
		// The time line's baseline sits 20 pixels below the bottom of the header.
		titleY = r.getDimensionPixelSize(R.dimen.blockview_header_height) + 20;
		titleX = 0;

		canvas.drawText(blockTimeString, 0, blockTimeString.length(), (float)titleX + r.getDimensionPixelSize(R.dimen.blockview_text_left_padding), titleY, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a down event sets the pressed look, and only up or cancel clears it. Each change
		// invalidates the view so onDraw picks the other images. The super call still runs, so
		// normal click handling gets the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPressed = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			mPressed = false;
			invalidate();
		}
		return super.onTouchEvent(event);
	}
	
	public String getSkinPath() {
		return skinPath;
	}

	public void setSkinPath(String skinPath) {
		this.skinPath = skinPath;
	}

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBlockTimeString() {
		return blockTimeString;
	}

	public void setBlockTimeString(String blockTimeString) {
		this.blockTimeString = blockTimeString;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public boolean getContainsStarred() {
		return containsStarred;
	}

	public void setContainsStarred(boolean containsStarred) {
		this.containsStarred = containsStarred;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * blockId must hold a decimal integer, or Integer.valueOf throws NumberFormatException. The
	 * description becomes the subtitle and the location becomes the url.
	 */
	public ItemData getFavHolder() {		
		ItemData data = new ItemData();
		data.index = Integer.valueOf(blockId);
		data.startTime = this.startTime;
		data.endTime = this.endTime;
		data.title = this.title;
		data.subtitle = this.description;
		data.url = this.location;
		return data;
	}
}
