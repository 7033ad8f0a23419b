/*
 * Shows a horizontally scrolling bar of time-interval buttons read from a database cursor and
 * reports which interval the user taps. applySkin must run first: it builds the skin path format,
 * finds the slider bar and scroll view, reads the button text colours and loads the arrow and
 * background images. updateSliderVisibility then creates the inner horizontal layout that
 * populateButtons fills with one Button per cursor row. Each button is tagged with its row's id,
 * start date and end date. A tap re-marks the selection across all buttons and passes the tagged
 * values to the registered OnSliderBarChangeListener.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.drawables.SliderFilterDrawable;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class DateSliderView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    private Drawable backgroundDrawable = null;
    private Drawable rightArrow = null;
    private Drawable leftArrow = null;
    /**
     * Button colours are kept as hex strings and parsed with ColorUtils each time a button's text
     * colour is set.
     */
    private String buttonTextColor;
    private String selectedTextColor;
    private OnSliderBarChangeListener sliderListener = null;
    private String skinPathFormat;
    private Context context;
    private RelativeLayout sliderBar;
    private HorizontalScrollView scrollView;
    /**
     * Single child of the scroll view, created by updateSliderVisibility; populateButtons,
     * getNumSlidebarChildren and getmScrollLayout all need it to exist already.
     */
    private LinearLayout scrollLayout;
    /**
     * Margin in dp, converted to pixels for each button and applied to the left and right sides
     * only.
     */
    private int buttonMargin = 0;
    
    /**
     * Interface definition for a callback to be invoked when the sliderbar selection is changed.
     */
    public interface OnSliderBarChangeListener{
        /**
         * Receives the tapped button and the id, start date and end date read back from that
         * button's tags.
         */
        void onSliderBarChanged(View v, long id, long startdate, long enddate);
    }

    public DateSliderView(Context context) {
        super(context);
        this.context = context;
    }

    public DateSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void applySkin(SettingsStore settings, String skinPathShort) {
        // The format ends in the positional placeholder %1$s, so with skinPathShort "dark",
        // String.format(skinPathFormat, "back_filter.png") gives the skins directory path followed
        // by /dark/back_filter.png.
        StringBuilder builder = new StringBuilder(FileUtils.getDir(context, "skins",
                false, true).getPath()).append("/").append(skinPathShort)
                .append("/%1$s");
        skinPathFormat = builder.toString();
        setOrientation(VERTICAL);

        // Needs the layout holding these ids to be inflated into this view already; otherwise
        // sliderBar stays null, and loadBackground and loadArrows then skip their work.
        scrollView = (HorizontalScrollView)findViewById(R.id.filter_scoll);
        sliderBar = (RelativeLayout)findViewById(R.id.slider_bar_layout);
        
        // These defaults are used when the settings lack the keys.
        buttonTextColor = settings.getString("ButtonTextColor", "ff000000");
        selectedTextColor = settings.getString("ButtonTextSelectedColor", "ffffffff");
        
        // Both loaders read skinPathFormat and sliderBar, so they must run after those are set
        // above.
        loadArrows();
        loadBackground();
    }
    
    /**
     * Load the background for the slider bar.
     */
    public void loadBackground() {
        // Images are decoded with the application's resources rather than this view's context.
        final Resources resources = EventApplication.getInstance().getResources();
        backgroundDrawable = new BitmapDrawable(resources, String.format(skinPathFormat, "back_filter.png"));
        
        // The background is applied only when the slider bar was found in applySkin.
        if (backgroundDrawable != null && sliderBar != null) { 
            sliderBar.setBackgroundDrawable(backgroundDrawable); 
        }
    }
    
    /**
     * Load the arrows.
     */
    public void loadArrows() {
    	final Resources resources = EventApplication.getInstance().getResources();
        rightArrow = new BitmapDrawable(resources, String.format(skinPathFormat, "ind_slider_right.png"));
        leftArrow = new BitmapDrawable(resources, String.format(skinPathFormat, "ind_slider_left.png"));
        
        // The arrow image views are looked up and filled only when the slider bar exists.
        if (leftArrow != null && rightArrow != null && sliderBar != null) { 
            ImageView leftArrowView = (ImageView)findViewById(R.id.left_scroll);
            leftArrowView.setImageDrawable(leftArrow);
            
            ImageView rightArrowView = (ImageView)findViewById(R.id.right_scroll);
            rightArrowView.setImageDrawable(rightArrow);
        }
    }
    
    /**
     * Register a callback to be invoked when the slidebar selection changed.
     * 
     * @param listener The callback that will be invoked.
     */
    public void setOnSliderBarChangeListener(OnSliderBarChangeListener listener){
        sliderListener = listener;
    }

    /**
     * Update the visibility of the slider bar.
     */
    public void updateSliderVisibility() {
        if (sliderBar != null) {
            // This is the same scroll view as scrollView, looked up again by id.
            ViewGroup layout = (ViewGroup)findViewById(R.id.filter_scoll);


            // create a linearlayout and add to scrollview if its not already created
            if (layout.getChildCount() == 0) {
                scrollLayout = new LinearLayout(context);
                scrollLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                scrollLayout.setLayoutParams(params);
                layout.addView(scrollLayout);
            }

            sliderBar.setVisibility(View.VISIBLE);
        } else {
            sliderBar.setVisibility(View.GONE);
        }
        requestLayout();

    }
    
    /**
     * Populate the slidebar with time interval entries.
     * 
     * @param cursor Cursor over the time intervals.
     * @param selectedId Id of the time interval to select.
     */
    public void populateButtons(final Cursor cursor, final long selectedId) {
        // Clears the buttons from any earlier call so each cursor replaces the previous set.
        scrollLayout.removeAllViews();
        
        // Reset slide bar for each new list of data.
        if (cursor != null) {
            // An empty cursor adds no buttons and does not scroll, leaving the bar visible but
            // blank.
            if (cursor.moveToFirst()) {
            
            do {
                Button b = new Button(context);
                // Rows are read by column name: Name here, then _id, StartDate and EndDate below.
                b.setText(cursor.getString(cursor.getColumnIndex("Name")));
                b.setTextAppearance(context, R.style.slider_bar_filter_text);
                b.setTextColor(ColorUtils.parseHexColor(buttonTextColor));
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // These tags are set further down, before the button is added, as long
                        // values boxed to Long.
                        final Long timeIntervalId = (Long)v.getTag(R.id.tag_time_interval_id);
                        final Long startDate = (Long)v.getTag(R.id.tag_time_interval_startdate);
                        final Long endDate = (Long)v.getTag(R.id.tag_time_interval_enddate);

                        int size = scrollLayout.getChildCount();

                        // Every button in the bar is re-marked: the one whose id tag matches the
                        // tapped id is selected and given selectedTextColor, and each other button
                        // goes back to buttonTextColor and is deselected.
                        for (int i=0; i<size; ++i) {
                            Button button = (Button) scrollLayout.getChildAt(i);
                            final Long buttonId = (Long)button.getTag(R.id.tag_time_interval_id);

                            if (buttonId == timeIntervalId) {
                                button.setSelected(true);
                                button.setTextColor(ColorUtils.parseHexColor(selectedTextColor));
                            } else {
                                button.setTextColor(ColorUtils.parseHexColor(buttonTextColor));
                                button.setSelected(false);
                            }
                        }
                                                                        
                        // With no listener registered, a tap only changes the selection.
                        if (sliderListener != null) {
                            sliderListener.onSliderBarChanged(v, timeIntervalId, startDate, endDate);
                        }

                    }
                });
                
                // Set the margin.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                lp.setMargins(AppUtils.dpToPx(buttonMargin, context), 0, AppUtils.dpToPx(buttonMargin, context), 0);
                b.setLayoutParams(lp);
                b.setPadding(0, 0, 0, 0);
                // Each button gets its own SliderFilterDrawable built from the current skin path.
                b.setBackgroundDrawable(new SliderFilterDrawable(context, skinPathFormat));
                
                final long timeIntervalId = cursor.getLong(cursor.getColumnIndex("_id"));
                final long startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                final long endDate = cursor.getLong(cursor.getColumnIndex("EndDate"));
                
                // Set the first as selected.
                if (cursor.isFirst()) {
                    b.setSelected(true);
                }
                
                // Select the item matching the given id.
                if (timeIntervalId == selectedId) {
                    b.setSelected(true);
                    b.setTextColor(ColorUtils.parseHexColor(selectedTextColor));
                    
                    if (scrollLayout.getChildAt(0) != null) {
                        scrollLayout.getChildAt(0).setSelected(false);
                    }
                }
                
                // The click handler reads these three tags back to find the tapped interval.
                b.setTag(R.id.tag_time_interval_id, timeIntervalId);
                b.setTag(R.id.tag_time_interval_startdate, startDate);
                b.setTag(R.id.tag_time_interval_enddate, endDate);
                
                scrollLayout.addView(b);
                
            } while (cursor.moveToNext());

            // Returns the bar to its start after it is rebuilt.
            scrollView.smoothScrollTo(0, 0);
            }

        } else {
            // A null cursor hides the whole bar.
            sliderBar.setVisibility(View.GONE);
        }
    }


    /**
     * Both selection callbacks are empty, so AdapterView selection events have no effect.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	


    /**
     * Get the number of children in the slider bar.
     * @return The number of children.
     */
    public int getNumSlidebarChildren() {
        // Requires scrollLayout, which updateSliderVisibility creates.
        return scrollLayout.getChildCount();
    }

    /**
     * Returns the same inner layout that populateButtons fills.
     */
    public LinearLayout getmScrollLayout() {
        return scrollLayout;
    }
    
    
}
