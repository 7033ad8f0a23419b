/*
 * Shows a five-star rating bar for one parent record, with an optional average-rating line, inside
 * the layout inflated from user_data_rating_control. The star bar is created lazily by applyRating
 * and placed in a container from that layout, so the layout must be inflated first. A user's tap
 * calls refresh, and onUserDataChanged supplies the current rating as the Rating value. setRating
 * also calls refresh, while the starting rating set during construction does not.
 */
package com.dradetia.hot97summerjam.views;

import android.content.ContentValues;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.controllers.UserDataView;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class RatingControl
        extends UserDataView
        implements RatingBar.OnRatingBarChangeListener
{
    private static final LinearLayout.LayoutParams fullSizeParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    
    private RatingBar ratingBar;
    private TextView avgView;
    private TextView avgLabelView;
    
    private View infoLayout;
    /**
     * Parsed once in initView and applied to both average text views by their setters.
     */
    private int detailTextColor;
    
    public RatingControl(Context context,
                         SettingsStore settings,
                         String skinPath,
                         long parentId,
                         DataType parentDataType,
                         int parentDataTypeNumber,
                         int rating,
                         double avgRating)
    {
        super(context, settings, skinPath, parentId, parentDataType, parentDataTypeNumber);
        initView(rating, avgRating);
    }
    
    protected void initView(int rating, double avgRating)
    {
        setLayoutParams(fullSizeParams);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        // Inflated before applyRating, which looks up the rating bar container in this layout.
        View.inflate(getContext(), R.layout.user_data_rating_control, this);
        
        applyRating(rating, false);
        detailTextColor = ColorUtils.parseHexColor(getSettings().getString("DetailTextColor",
                "FF000000"));
        
        // A non-positive average, such as 0, hides the info line instead of showing "0.0".
        if (avgRating <= 0)
        {
            hideInfo();
        }
        else
        {
            showInfo();
            setAvgRating(avgRating);
            setAvgRatingLabel(getSettings().getString("UserDataAverageRatingLabel",
                    getResources().getString(R.string.rating_control_default_avg_label)));
        }
    }
    
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Only user taps trigger a refresh here. A call to RatingBar.setRating reports fromUser as
        // false, so applyRating refreshes on its own when asked.
        if (fromUser)
        {
            refresh();
        }
    }
    
    @Override
    public void onUserDataChanged(ContentValues values)
    {
        // Stored as a whole number of stars, for example 4, or -1 if the bar was never created.
        values.put("Rating", getRating());
    }
    
    /**
     * The info layout is looked up on first use and cached; showInfo and hideInfo share that
     * cached reference.
     */
    public void showInfo()
    {
        if (infoLayout == null)
        {
            infoLayout = findViewById(R.id.rating_control_info_layout);
        }
        
        infoLayout.setVisibility(VISIBLE);
    }
    
    public void hideInfo()
    {
        if (infoLayout == null)
        {
            infoLayout = findViewById(R.id.rating_control_info_layout);
        }
        
        infoLayout.setVisibility(GONE);
    }
    
    public int getRating()
    {
        // Truncates the bar's float value; with a step size of 1 it already holds whole stars.
        // Returns -1 before the bar exists.
        return ratingBar != null ? (int)ratingBar.getRating() : -1;
    }
    
    public void setRating(int rating)
    {
        applyRating(rating, true);
    }
    
    public void applyRating(int rating, boolean dispatchUpdates)
    {
        // The rating bar is created on first use: a plain RatingBar when the SDK flag is set,
        // otherwise a ScrollableRatingBar.
        if (ratingBar == null)
        {
            if (AppConstants.sdkAtLeast11)
            {
                ratingBar = new RatingBar(getContext());
            }
            else
            {
                ratingBar = new ScrollableRatingBar(getContext());
            }
            
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1.0F);
            ratingBar.setOnRatingBarChangeListener(this);
            
            ((FrameLayout)findViewById(R.id.rating_control_ratingbar_container)).addView(ratingBar);
        }
        
        ratingBar.setRating(rating);
        
        // initView passes false so the starting value is shown without a refresh, while setRating
        // passes true.
        if (dispatchUpdates)
        {
            refresh();
        }
    }
    
    public double getAvgRating()
    {
        // Parses back the text written by setAvgRating, for example "4.5" becomes 4.5. Returns 0
        // before any average has been set.
        return avgView != null ? Double.valueOf(avgView.getText().toString()) : 0;
    }
    
    public void setAvgRating(double avgRating)
    {
        if (avgView == null)
        {
            avgView = (TextView)findViewById(R.id.rating_control_info_avg_text);
        }
        
        avgView.setTextColor(detailTextColor);
        // String.valueOf keeps the double's own form, so an average of 4 is shown as "4.0".
        avgView.setText(String.valueOf(avgRating));
    }
    
    public String getAvgRatingLabel()
    {
        return avgLabelView != null ? avgLabelView.getText().toString() : "";
    }
    
    public void setAvgRatingLabel(String label)
    {
        if (avgLabelView == null)
        {
            avgLabelView = (TextView)findViewById(R.id.rating_control_info_avg_label);
        }
        
        avgLabelView.setTextColor(detailTextColor);
        avgLabelView.setText(label);
    }
    
}
