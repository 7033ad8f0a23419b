/*
 * Wraps a content view in a collapsible panel with an optional title tab, an optional border and a
 * show-more bar, styled from colors and a tab alignment read from SettingsStore. The constructor
 * inflates the layout, reads the settings, styles the views, adds the content and registers a
 * one-shot layout listener whose adjustHeight records the content's measured height. If that
 * height exceeds the collapsed height in pixels, the bar appears and the container is clamped.
 * Tapping the bar consults the optional ToggleInterceptor and then calls expand or collapse, which
 * post their work, swap the label and arrow, and resize or animate the container. Expansion state
 * lives only in the bar's tag: null or "hiding" means collapsed and "showing" means expanded.
 */
package com.dradetia.hot97summerjam.controllers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class DetailContentHolder extends RelativeLayout {

    public DetailContentHolder(Context context, final ViewGroup content, Integer collapsedHeight,
            boolean bordered, String tabTitle, SettingsStore settings,
            ToggleInterceptor toggleInterceptor) {
        // Delegates with a default outside margin of 15 dp.
        this(context, content, collapsedHeight, bordered, tabTitle, settings, toggleInterceptor, 15);
    }
    
    @SuppressWarnings("deprecation")
    public DetailContentHolder(Context context, final ViewGroup content, Integer collapsedHeight,
            boolean bordered, String tabTitle, SettingsStore settings,
            ToggleInterceptor toggleInterceptor, int outsideMarginDp) {
        super(context);
        
        LayoutInflater.from(context).inflate(
                R.layout.detail_content_holder_control, this, true);

        int width = AppUtils.dpToPx(outsideMarginDp, context);
        // The margin pads the left, top and right sides only; the bottom padding is zero.
        this.setPadding(width, width, width, 0);

        this.context = context;
        this.collapsedHeight = collapsedHeight;
        // Zero means the content has not been measured yet; adjustHeight records the height only
        // while this is zero or less, so it is captured once.
        this.fullHeight = 0;
        this.settings = settings;
        this.toggleControlListener = toggleInterceptor;
        this.bordered = bordered;
        this.content = content;
        this.tabContainer = ((LinearLayout) findViewById(R.id.tab_container));
        this.tabTextView = (TextView) findViewById(R.id.tab_textview);
        this.childControlContainer = (FrameLayout) findViewById(R.id.child_control_container);
        this.showMoreLayout = (LinearLayout) findViewById(R.id.show_more_view);
        this.showMoreTextView = (TextView) findViewById(R.id.show_more_textview);
        this.showArrowImageView = (ImageView) findViewById(R.id.show_arrow_imageview);
        this.viewContainerLinearLayout = (RelativeLayout) findViewById(R.id.border_layout);

        this.borderColor = ColorUtils.parseHexColor(this.settings.getString("DetailContainerBorderColor", "FF474747"));
        this.backgroundColor = ColorUtils.parseHexColor(this.settings.getString("DetailContainerBackgroundColor", "FFFFFFFF"));
        // The default index 1 maps to Left; a stored index outside 0 to 3 makes fromIndex throw
        // ArrayIndexOutOfBoundsException.
        this.tabAlignment = TabAlignment.fromIndex(this.settings.getInt("DetailTabAlignment", 1));
        this.titleColor = ColorUtils.parseHexColor(this.settings.getString("ContainerTitleColor", "FF474747"));
        this.titleTextColor = ColorUtils.parseHexColor(this.settings.getString("ContainerTitleTextColor", "FFFFFFFF"));
        this.showMoreColor = ColorUtils.parseHexColor(this.settings.getString("ShowMoreColor", "FF474747"));
        this.showMoreTextColor = ColorUtils.parseHexColor(this.settings.getString("ShowMoreTextColor", "FFFFFFFF"));

        // Must run after the fields above are set, because setupViews reads the colors, the tab
        // alignment and the looked-up child views.
        setupViews(content, tabTitle, bordered);
        setupClickListener();
    }

    public enum TabAlignment {
        None(0), Left(1), Center(2), Right(3);
        
        private int value;
        private TabAlignment(int val) {
            this.value = val;
        }
        
        /**
         * Caches values() so fromIndex does not copy the array on every call; the index is the
         * declaration position, which matches each constant's value because they are declared in
         * order 0 to 3.
         */
        private static final TabAlignment allValues[] = values();
        
        public static TabAlignment fromIndex(int index) {
            return allValues[index];
        }
    }
    
    /**
     * shouldToggle receives isCollapsed() at tap time, so true means the tap would expand;
     * returning true stops the holder from toggling itself.
     */
    public static interface ToggleInterceptor {
    	public boolean shouldToggle(boolean toConsolidate);
    }
    
    /**
     * Loads the skin's arrow bitmaps, applies the border, bar and tab colors, then attaches the
     * content and waits for its first layout to measure it.
     */
    private void setupViews(final ViewGroup content, String tabTitle, boolean bordered) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        
        final Resources r = EventApplication.getInstance().getResources();
        // The path ends in the format placeholder %1$s, which String.format below fills with each
        // arrow's file name inside the selected skin's folder.
        StringBuilder path = new StringBuilder(FileUtils.getDir(context, "skins", false, true).getPath());
        path.append("/").append(SettingsStore.getSelectedSkin(context)).append("/%1$s");
        showMoreDrawable = new BitmapDrawable(r, String.format(path.toString(), "ind_arrow_show_more.png"));
        // Setting the display metrics as target density scales the file-loaded bitmap to the
        // screen's density.
        showMoreDrawable.setTargetDensity(metrics);
        
        showLessDrawable = new BitmapDrawable(r, String.format(path.toString(), "ind_arrow_show_less.png"));
        showLessDrawable.setTargetDensity(metrics);
        
        showArrowImageView.setImageDrawable(showMoreDrawable);

        if (bordered) {
            childControlContainer.setBackgroundColor(backgroundColor);
            viewContainerLinearLayout.setBackgroundColor(borderColor);
            // A 2-pixel padding on the border layout lets its border color show as a frame around
            // the child container, which is painted with the background color.
            viewContainerLinearLayout.setPadding(2, 2, 2, 2);
        }
        
        showMoreLayout.setBackgroundColor(showMoreColor);
        showMoreTextView.setTextColor(showMoreTextColor);
        
        if (!StringUtils.isEmpty(tabTitle)) {
            tabContainer.setVisibility(View.VISIBLE);
            // The tab is shown only for a non-empty title; None hides it again, and Left falls
            // through to the default LEFT gravity.
            switch (tabAlignment) {
                case None:
                    tabContainer.setVisibility(View.GONE);
                    break;
                case Center:
                    tabContainer.setGravity(Gravity.CENTER);
                    break;
                case Right:
                    tabContainer.setGravity(Gravity.RIGHT);
                    break;
                default:
                    tabContainer.setGravity(Gravity.LEFT);
                    break;
            }
            // SRC_ATOP tints only the opaque pixels of the tab's background drawable, keeping its
            // shape while recoloring it.
            tabTextView.getBackground().setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
            tabTextView.setText(tabTitle);
            tabTextView.setTextColor(titleTextColor);
        }

        if (content != null) {
            childControlContainer.addView(content);
            
            // The listener removes itself on its first call, so adjustHeight runs after the
            // content's first layout pass only.
            ViewTreeObserver observer = content.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Below API 16 only the older removal method name exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        
                        adjustHeight();
                    }
                });
            }
        }
    }
    
    private void adjustHeight() {
        // Requiring a positive content height keeps a layout pass with a zero height from being
        // recorded; ListLoadListener triggers another attempt later.
        if (content != null && fullHeight <= 0 && content.getHeight() > 0) {
            fullHeight = content.getHeight();

            // With collapsedHeight null the panel never collapses. Example: if the collapsed
            // height converts to 200 px and the content measures 600 px, the bar is shown and the
            // container clamped to 200 px; content of 150 px keeps its full height and no bar.
            if (collapsedHeight != null && AppUtils.dpToPx(collapsedHeight, context) < fullHeight) {
                if (!showMoreSuppressed) {
                    showMoreLayout.setVisibility(View.VISIBLE);
                }
                
                // If expand already marked the panel as expanded, the clamp is skipped so the
                // content stays at full height.
                if (!isExpanded()) {
                    childControlContainer.getLayoutParams().height = AppUtils.dpToPx(collapsedHeight, context);
                }
            }
        }
    }

    /**
     * Tapping the bar flips between expanded and collapsed unless the interceptor claims the tap.
     */
    private void setupClickListener() {
        showMoreLayout.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
            	// an interceptor returning true takes over the toggle
            	boolean toggle = toggleControlListener != null ? !toggleControlListener.shouldToggle(isCollapsed()) : true;
            	if (!toggle) {
            		return;
            	}
            	
                if (isCollapsed()) {
                    expand(true);
                } else {
                    collapse(true);
                }
            }
        });
    }
    
    public void collapse(final boolean animated) {
        // Does nothing unless the tag is "showing", so repeated calls or a panel that is already
        // collapsed are ignored.
        if (!isExpanded()) return;
        
        // post queues the change on the view's message queue, so it runs on the UI thread after
        // the current work finishes.
        DetailContentHolder.this.post(new Runnable() {
   
            @Override
            public void run() {
                // The tag is set before resizing, so isCollapsed and isExpanded report the target
                // state at once, including while the animation runs.
                showMoreLayout.setTag("hiding");
                showMoreTextView.setText(getResources().getString(R.string.detail_container_show_more));
                showArrowImageView.setImageDrawable(showMoreDrawable);
                
                // ValueAnimator exists from API 11, and animation happens only when requested;
                // otherwise the height is written directly in one step.
                if (Build.VERSION.SDK_INT >= 11 && animated) {
                    animateHeight(fullHeight, AppUtils.dpToPx(collapsedHeight, context));
                } else {
                    (childControlContainer).getLayoutParams().height = AppUtils.dpToPx(collapsedHeight, context);
                }
            }
        });
    }
    
    public void expand(final boolean animated) {
        // Proceeds when the tag is null (initial state) or "hiding".
        if (!isCollapsed()) return;
        
        DetailContentHolder.this.post(new Runnable() {
        
            @Override
            public void run() {
                showMoreLayout.setTag("showing");
                showMoreTextView.setText(getResources().getString(R.string.detail_container_show_less));
                showArrowImageView.setImageDrawable(showLessDrawable);
                
                if (Build.VERSION.SDK_INT >= 11 && animated) {
                    animateHeight(AppUtils.dpToPx(collapsedHeight, context), fullHeight);
                } else {
                    (childControlContainer).getLayoutParams().height = fullHeight;
                }
                // When the content has not been measured yet, the container falls back to wrapping
                // its content, and requestLayout applies that.
                if (fullHeight <= 0) {
                    // Not measured yet: let the content size itself.
                    childControlContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    childControlContainer.requestLayout();
                }
            }
        });
    }
    
    public boolean isCollapsed() {
        // Compares by reference against the same string literals that collapse and expand assign;
        // the initial null tag counts as collapsed.
        return showMoreLayout.getTag() == null || showMoreLayout.getTag() == "hiding";
    }
    
    public boolean isExpanded() {
        return showMoreLayout.getTag() == "showing";
    }

    @SuppressWarnings("deprecation")
    public void setEasyReaderModeOn(boolean toggle) {
        if (toggle) {
            if (isBordered()) {
                childControlContainer.setBackgroundColor(Color.WHITE);
                viewContainerLinearLayout.setBackgroundColor(Color.WHITE);
                viewContainerLinearLayout.setPadding(2, 2, 2, 2);
            }
            
            showMoreLayout.setBackgroundColor(Color.GRAY);
            showMoreTextView.setTextColor(Color.parseColor("#50595f"));
            
            this.tabTextView.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            this.tabTextView.setTextColor(Color.parseColor("#50595f"));
        } else {
            if (isBordered()) {
                childControlContainer.setBackgroundColor(backgroundColor);
                viewContainerLinearLayout.setBackgroundColor(borderColor);
                viewContainerLinearLayout.setPadding(2, 2, 2, 2);
            }
            
            showMoreLayout.setBackgroundColor(showMoreColor);
            showMoreTextView.setTextColor(showMoreTextColor);
            
            this.tabTextView.getBackground().setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
            this.tabTextView.setTextColor(titleTextColor);
        }
    }
    
    public void disableShowMore() {
        // The flag stops a later adjustHeight from making the bar visible again.
        showMoreSuppressed = true;
        if (!isExpanded()) {
            // expand posts its work, so the panel grows after this method returns, while the bar
            // is hidden right away.
            expand(false);
        }
        showMoreLayout.setVisibility(View.GONE);
    }
    
    @SuppressLint("NewApi")
    private void animateHeight(float min, float max) {
        ValueAnimator animator = ValueAnimator.ofFloat(min, max);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                childControlContainer.getLayoutParams().height = value.intValue();
                DetailContentHolder.this.requestLayout();
            }
        });
        animator.start();
    }
    
    private Context context;
    private ViewGroup content;
    /**
     * Height in dp for the collapsed state, converted with AppUtils.dpToPx wherever it is applied;
     * null disables collapsing in adjustHeight.
     */
    private Integer collapsedHeight;
    /**
     * Measured content height in pixels, used as the expanded target; zero until adjustHeight
     * records it.
     */
    private Integer fullHeight;
    private SettingsStore settings;
    private ToggleInterceptor toggleControlListener;

    private LinearLayout tabContainer;
    private TextView tabTextView;
    private FrameLayout childControlContainer;
    private LinearLayout showMoreLayout;
    private TextView showMoreTextView;
    private ImageView showArrowImageView;
    /**
     * The bordered frame whose 2-pixel padding exposes its background as the border.
     */
    private RelativeLayout viewContainerLinearLayout;
    
    private boolean bordered;
    private TabAlignment tabAlignment;

    private int borderColor;
    private int backgroundColor;
    private int titleColor;
    private int titleTextColor;
    private int showMoreColor;
    private int showMoreTextColor;
 
    /**
     * Once set by disableShowMore, it stays true for the life of this holder.
     */
    private boolean showMoreSuppressed = false;
    
    /**
     * The arrow images come from the selected skin's folder on disk and are swapped by collapse
     * and expand.
     */
    private BitmapDrawable showMoreDrawable;
    private BitmapDrawable showLessDrawable;
    
    public boolean isBordered() {
        return bordered;
    }

    public ListLoadListener getListLoaderListener() {
        return listLoaderListener;
    }

    /**
     * A count of zero or less leaves the holder's visibility unchanged. A positive count makes it
     * visible and re-runs adjustHeight after the next layout, so a height missed while the holder
     * was not laid out can still be recorded.
     */
    private ListLoadListener listLoaderListener = new ListLoadListener() {
        
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onItemsLoaded(int count) {
            if (count > 0) {
                DetailContentHolder.this.setVisibility(View.VISIBLE);
                
                ViewTreeObserver observer = DetailContentHolder.this.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        
                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            // The observer is checked again at callback time before removing this
                            // one-shot listener.
                            if (DetailContentHolder.this.getViewTreeObserver().isAlive()) {
                                if (Build.VERSION.SDK_INT < 16) {
                                    DetailContentHolder.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    DetailContentHolder.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                
                                adjustHeight();
                            }
                        }
                    });
                }
            }
        }
    };
    
    /**
     * Lets a loader report how many items it added to the wrapped content.
     */
    public static interface ListLoadListener {
        public void onItemsLoaded(int count);
    }
}
