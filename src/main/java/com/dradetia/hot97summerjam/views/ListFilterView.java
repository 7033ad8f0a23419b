/*
 * Builds a vertical stack of up to three filter bars, a button tab bar, a horizontally scrolling
 * slider of buttons and a dropdown, and forwards choices made in them to one
 * ItemSelectionListener. initViews must run first: it inflates the bars in the order read from
 * settings, applies backgrounds and looks up the child views that later calls use. setFilters and
 * its shorter forms then fill each bar that exists and hide any bar with too little data.
 * selectedId holds the last dropdown item id and is set to -1 whenever a tab, slider button or
 * schedule button is chosen.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.adapters.TabBarFilterAdapter;
import com.dradetia.hot97summerjam.drawables.SliderFilterDrawable;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class ListFilterView extends LinearLayout implements AdapterView.OnItemSelectedListener{
	
	/**
	 * Kept for creating buttons and inflating layouts after construction.
	 */
	private Context context;
    private long selectedId;
    
    private LinearLayout filterContainer;
    private RelativeLayout sliderBarLayout;
    private RelativeLayout dropBarLayout;
    private LinearLayout tabBarLayout;
    private ButtonListView tabBarList;
    private HorizontalScrollView filterScroll;
    private Spinner dropdown;
    private Button scrollButton;
    /**
     * Format string ending in "%1$s"; String.format with a file name yields a path inside the
     * chosen skin folder.
     */
    private String skinPathFormat;

    /**
     * Read in initViews only, so setBackgrounds must be called before it to take effect.
     */
    private Drawable sliderBackground = null;
    private Drawable tabBackground = null;
    private Drawable dropBackground = null;
    
    private Drawable rightScrollArrow = null;
    private Drawable leftScrollArrow = null;
	
	private String buttonTextColor;
    private String buttonTextSelectedColor;
	
	private int margin = 0;
	private ItemSelectionListener sliderListener;
	private ItemSelectionListener tabListener;
	private ItemSelectionListener dropListener;
	/**
	 * When true the slider bar is shown even with an empty or null cursor.
	 */
	private boolean sliderLazyLoad;
	
	public ListFilterView(Context context) {
		super(context);
		this.context = context;
	}
	
	public ListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		// Indices 0, 1 and 2 are the slider, tab and drop backgrounds in the styleable's order;
		// recycle releases the array once they are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListFilterView);
		sliderBackground = a.getDrawable(0);
		tabBackground = a.getDrawable(1);
		dropBackground = a.getDrawable(2);
		a.recycle();
	}

	/**
	 * Reads button text colours with opaque black and white hex defaults, then inflates bars into
	 * this view. Example: a stored order "slider,button" inflates the slider bar then the tab bar
	 * and leaves out the dropdown bar; tokens match without case and unknown ones are skipped.
	 */
	public void initViews(SettingsStore settings, String barOrderKey, String skinName){
		this.setOrientation(LinearLayout.VERTICAL);

		final LayoutInflater layout = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		StringBuilder pathBuilder = new StringBuilder(FileUtils.getDir(this.context, "skins", false, true).getPath());
		pathBuilder.append("/");
    	pathBuilder.append(skinName);
    	pathBuilder.append("/%1$s");
		this.skinPathFormat = pathBuilder.toString();
		
		this.buttonTextColor = settings.getString("ButtonTextColor", "ff000000");
		this.buttonTextSelectedColor = settings.getString("ButtonTextSelectedColor", "ffffffff");
		
		// With no key, or an empty stored order, all three bars are inflated in tab, slider, drop
		// order.
		if(!StringUtils.isEmpty(barOrderKey)) {
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			String barOrder = settings.getString(barOrderKey + "BarOrder", "");
			splitter.setString(barOrder);
			
			if(splitter.hasNext()) {
				do { 
					String barType = splitter.next(); 
					if(barType.equalsIgnoreCase("button")) 
						layout.inflate(R.layout.list_filter_tab_bar, this);
					else if(barType.equalsIgnoreCase("slider")) 
						layout.inflate(R.layout.list_filter_slider_bar, this);
					else if(barType.equalsIgnoreCase("drop")) 
						layout.inflate(R.layout.list_filter_drop_bar, this);
				}
				while (splitter.hasNext());
			}
			else {
				layout.inflate(R.layout.list_filter_tab_bar, this);
			    layout.inflate(R.layout.list_filter_slider_bar, this);
				layout.inflate(R.layout.list_filter_drop_bar, this);
			}
		}
		else {
			layout.inflate(R.layout.list_filter_tab_bar, this);
		    layout.inflate(R.layout.list_filter_slider_bar, this);
			layout.inflate(R.layout.list_filter_drop_bar, this);
		}
		
		this.tabBarLayout = (LinearLayout) this.findViewById(R.id.tab_bar_layout);
		if(this.tabBarLayout != null) {
			if(this.tabBackground != null) {
				this.tabBarLayout.setBackgroundDrawable(tabBackground);
			}
				
			// The tab bar list is created in code and added to the inflated tab layout, filling
			// it.
			this.tabBarList = new ButtonListView(this.context);
			
			this.tabBarList.setClickable(true);
			this.tabBarList.setFocusable(true);
			
			this.tabBarList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					
					if(ListFilterView.this.tabListener != null) {
						ListFilterView.this.tabListener.onTabItemSelected(selectedItemView, id, position);
					}
					
					// Choosing a tab clears the dropdown selection record.
					ListFilterView.this.selectedId = -1;
				}

				public void onNothingSelected(AdapterView<?> parentView) { }
				
			});
			
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				
			tabBarLayout.addView(this.tabBarList, params);
		}

		this.filterScroll = (HorizontalScrollView) findViewById(R.id.filter_scoll);
        
		sliderBarLayout = (RelativeLayout) this.findViewById(R.id.slider_bar_layout);
		// Arrows are applied only when a slider background exists; they come from setScrollArrows,
		// which must also precede this call.
		if(sliderBackground != null && sliderBarLayout != null) {
			sliderBarLayout.setBackgroundDrawable(sliderBackground);
			
			ImageView leftArrow =  (ImageView) this.findViewById(R.id.left_scroll);
			leftArrow.setBackgroundDrawable(leftScrollArrow);
			
			ImageView rightArrow =  (ImageView) this.findViewById(R.id.right_scroll);
			rightArrow.setBackgroundDrawable(rightScrollArrow);
		}
		
		dropBarLayout = (RelativeLayout) this.findViewById(R.id.drop_bar_layout);
		if(dropBackground != null && dropBarLayout != null)
			dropBarLayout.setBackgroundDrawable(dropBackground);
		
		dropdown = (Spinner) this.findViewById(R.id.filter_dropdown);
		dropdown.setOnItemSelectedListener(this);
	}
	
	public void resetFilters() {
		setFilterData(null, -1, null, null, -1, null);
	}
	
	public void setDropdownAdapter(SimpleCursorAdapter dropAdapter) {
		setFilterData(null, -1, null, null, -1, dropAdapter);
	}

	/**
	 * Passes no schedule text, so the schedule button is left unset.
	 */
	public void setFilterData(Cursor sliderCursor, long selectedSliderItemId, String tabBarTextColor, TabBarFilterAdapter tabBarAdapter, int selectedTabBarIndex, SimpleCursorAdapter dropAdapter){
		setFilters(sliderCursor, selectedSliderItemId, tabBarTextColor, null, tabBarAdapter, selectedTabBarIndex, dropAdapter);
	}

	/**
	 * Each bar is handled only if initViews inflated it. The slider needs rows or lazy loading,
	 * while the tab and dropdown bars need more than one item; otherwise they are hidden.
	 */
	public void setFilters(Cursor sliderCursor, long selectedSliderItemId, String tabBarTextColor, String schedText, TabBarFilterAdapter tabBarAdapter, int selectedTabBarIndex, SimpleCursorAdapter dropAdapter) {
	    
		if(sliderBarLayout != null) {
		    if((sliderCursor != null && sliderCursor.getCount() > 0) || this.sliderLazyLoad) {
			    this.setSliderBarSchedButton(schedText);
			    
			    ViewGroup filterLayout = (ViewGroup)this.findViewById(R.id.filter_scoll);
		        // The slider container is built and filled only the first time; later calls leave
		        // the existing buttons and only close the cursor.
		        if(filterLayout.getChildCount() == 0) {
	            	this.filterContainer = new LinearLayout(context);
	            	this.filterContainer.setOrientation(LinearLayout.HORIZONTAL);
	            	
	            	LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            	this.filterContainer.setLayoutParams(params);
	            	filterLayout.addView(this.filterContainer);
	            	
	            	if(sliderCursor != null && sliderCursor.getCount() > 0) {
	            		this.populateSliderBar(sliderCursor, selectedSliderItemId);
	            	}
	            }
	            
	            // The cursor is closed here whether or not it was read.
	            if(sliderCursor != null && !sliderCursor.isClosed())
					sliderCursor.close();
		        
		        this.sliderBarLayout.setVisibility(VISIBLE);
			}
			else {
				this.sliderBarLayout.setVisibility(GONE);
			}
		}
		
		if(tabBarLayout != null) {
			this.populateTabBar(tabBarAdapter, selectedTabBarIndex, tabBarTextColor);
		}
		
		if(dropBarLayout != null) {
			if(dropAdapter != null && dropAdapter.getCount() > 1) {
				dropdown.setAdapter(dropAdapter);
				dropBarLayout.setVisibility(VISIBLE);
			}
			else {
				dropBarLayout.setVisibility(GONE);
			}
		}

		// Visibility of the bars may have changed, so the stack is measured again.
		this.requestLayout();
	}
	
	/**
	 * Replaces all slider buttons with one per cursor row, labelled from the Name column and
	 * tagged with the row's _id. The first row starts selected; a row whose id matches
	 * selectedSliderItemId takes the selection and the selected text colour. Example: ids 5, 9, 12
	 * with 9 wanted leaves only the 9 button selected. If the first row matches, there is no
	 * earlier child to clear yet.
	 */
	public void populateSliderBar(Cursor sliderCursor, long selectedSliderItemId) {
		
		this.filterContainer.removeAllViews();
		
		if(sliderCursor != null) {
			if(sliderCursor.moveToFirst()) {
				do {
					final Button filterSelect = new Button(this.context);
					filterSelect.setText(sliderCursor.getString(sliderCursor.getColumnIndex("Name")));
					filterSelect.setTextAppearance(context, R.style.slider_bar_filter_text);
					filterSelect.setTextColor(ColorUtils.parseHexColor(this.buttonTextColor));
					
					filterSelect.setOnClickListener(new OnClickListener(){
						// Marks the clicked button selected with the selected colour, resets the
						// others, then tells the listener with the clicked id.
						public void onClick(View filterButton) {
							Long clickId = (Long)filterButton.getTag();
							
							for( int i = 0; i < filterContainer.getChildCount(); i++) {
								Button button = (Button)filterContainer.getChildAt(i);
						        Long buttonId = (Long) button.getTag();
						        
								if( buttonId == clickId ) {  
									button.setSelected(true);
									button.setTextColor(ColorUtils.parseHexColor(buttonTextSelectedColor));
								}
								else {
									button.setTextColor(ColorUtils.parseHexColor(buttonTextColor));
									button.setSelected(false);
								}
								
							}

							if(ListFilterView.this.sliderListener != null) {
								ListFilterView.this.sliderListener.onSliderItemSelected(filterButton, clickId);
							}
							
							ListFilterView.this.selectedId = -1;
						}
				        
				    });
					
					LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					// The margin from setMargins is in dp and applies to the left and right of
					// each button made from now on.
					params.setMargins(AppUtils.dpToPx(this.margin, this.context), 0, AppUtils.dpToPx(this.margin, this.context), 0);
					filterSelect.setLayoutParams(params);
					filterSelect.setPadding(0, 0, 0, 0);
					filterSelect.setBackgroundDrawable( new SliderFilterDrawable(this.context, this.skinPathFormat ));
					
					long id = sliderCursor.getLong(sliderCursor.getColumnIndex("_id"));
					
					if(sliderCursor.isFirst()) {
						filterSelect.setSelected(true);
					}
					
					if(id == selectedSliderItemId) {
						filterSelect.setSelected(true);
						filterSelect.setTextColor(ColorUtils.parseHexColor(buttonTextSelectedColor));
						
						if(filterContainer.getChildAt(0) != null) {
							filterContainer.getChildAt(0).setSelected(false);
						}
					}
					
					filterSelect.setTag(id);
					
					filterContainer.addView(filterSelect);
					
				}
				while (sliderCursor.moveToNext());
				
				// Each refill returns the slider to its start.
				this.filterScroll.smoothScrollTo(0, 0);
			}
		}
		else {
		    this.sliderBarLayout.setVisibility(GONE);
		}
	}
	
	/**
	 * False until setFilters has shown a schedule button.
	 */
	public boolean getScrollButtonState() {
		return this.scrollButton != null ? this.scrollButton.isSelected() : false;
	}
	
	/**
	 * Shows the tab bar only with at least two items, setting its text colour from a hex string,
	 * its selection and its adapter.
	 */
	public void populateTabBar(TabBarFilterAdapter filterTabBarAdapter, int selectedIndex, String buttonTextColor) {
		
		if(filterTabBarAdapter != null && filterTabBarAdapter.getCount() > 1 ) {

			if(this.tabBarList != null) {
				this.tabBarList.setTextColor(ColorUtils.parseHexColor(buttonTextColor));
				this.tabBarList.setSelection(selectedIndex);
				this.tabBarList.setAdapter(filterTabBarAdapter);
				
				this.tabBarList.requestLayout();
			}
					
			this.tabBarLayout.setVisibility(VISIBLE);
		}
		else {
			this.tabBarLayout.setVisibility(GONE);
		}
	}
	
	public void setTabBarSelected(int position) {
		if(this.tabBarList != null) {
			this.tabBarList.setSelection(position);
			this.tabBarList.requestLayout();
		}
	}
	
	/**
	 * Finds the position of selectedId by walking the cursor so the spinner opens on it. Example:
	 * ids 3, 7, 9 and selectedId 7 give count 1. A selectedId of 0 or below skips the walk and
	 * selects position 0. The cursor is left on the matching row.
	 */
	public void setDropBar(SimpleCursorAdapter dropAdapter, String prompt, long selectedId) {
		
		if(dropAdapter != null && dropAdapter.getCount() > 1) {
			
			Cursor cursor = dropAdapter.getCursor();
			int count = 0;
			
			if(cursor.moveToFirst() && selectedId > 0) {
				do {
					long itemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
					count++;
					
					if(itemId == selectedId) {
						count = count - 1;
						break;
					}
					
				} while(cursor.moveToNext());				
			}
			
			dropdown.setAdapter(dropAdapter);
			dropdown.setPrompt(prompt);
			dropdown.setSelection(count);
			
			dropBarLayout.setVisibility(VISIBLE);
		}
		else {
			dropBarLayout.setVisibility(GONE);
		}
	}
	
	public void setOnSliderBarChangeListener(ItemSelectionListener listener) {
		this.sliderListener = listener;
	}
	
	public void setOnTabBarChangeListener(ItemSelectionListener listener) {
		this.tabListener = listener;
	}
	
	public void setOnDropBarChangeListener(ItemSelectionListener listener) {
		this.dropListener = listener;
	}
	
	public void setSliderLazyLoad(boolean lazyLoad) {
		this.sliderLazyLoad = lazyLoad;
	}
	
	/**
	 * Only affects slider buttons created afterwards.
	 */
	public void setMargins(int margin) {
		this.margin = margin;
	}
	
	public void setBackgrounds(Drawable sliderBackground, Drawable tabBackground, Drawable dropBackground){
		this.sliderBackground = sliderBackground;
		this.tabBackground = tabBackground;
		this.dropBackground = dropBackground;
	}
	
	public void setScrollArrows(Drawable RsrollArrow, Drawable leftScroll){
		rightScrollArrow = RsrollArrow;
		leftScrollArrow = leftScroll;
	}
	
	/**
	 * Shown only for non-empty text. Each click toggles the button's selected state and reports id
	 * -1000 to the slider listener, so listeners can tell it from row ids.
	 */
	private void setSliderBarSchedButton(String schedText){
		if(!StringUtils.isEmpty(schedText)) {
	    	this.scrollButton = (Button) findViewById(R.id.filter_scroll_button);
	    	this.scrollButton.setText(schedText);
	    	this.scrollButton.setTextAppearance(context, R.style.slider_bar_filter_text);
	    	
	    	this.scrollButton.setOnClickListener(new OnClickListener(){
	            public void onClick(View schedButton) {
	            	schedButton.setSelected(!schedButton.isSelected());
	            	if(ListFilterView.this.sliderListener != null)
	            		ListFilterView.this.sliderListener.onSliderItemSelected(schedButton, -1000);
					ListFilterView.this.selectedId = -1;
	            }
	    	});
	    	
	    	scrollButton.setBackgroundDrawable(new SliderFilterDrawable(this.context, this.skinPathFormat));
	    	scrollButton.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Called by the dropdown spinner; the id is kept in selectedId and passed on with an empty
	 * title.
	 */
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	    this.selectedId = id;
	    
	    if(this.dropListener != null) {
            this.dropListener.onDropItemSelected(selectedItemView, this.selectedId, "");
        }
	}

	public void onNothingSelected(AdapterView<?> parentView) { }

	/**
	 * One listener gets the callbacks of all three bars; each bar has its own setter, so different
	 * listeners may be set per bar.
	 */
	public interface ItemSelectionListener{
	    public void onSliderItemSelected(View view, long id);
	    public void onTabItemSelected(View view, long id, int position);
	    public void onDropItemSelected(View view, long id, String title);
	}
}
