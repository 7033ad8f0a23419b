/*
 * Builds a centred horizontal row of image buttons for an event's detail screen, all from the
 * skinned constructor. addActionButtons checks four actions in a fixed order: website, tickets,
 * phone and directions. A button is added only when its flag appears in the actions string and the
 * matching event field is not empty. Each button's image is loaded from the skin folder, scaled
 * for the display and sized by createButtonLayoutParams. The click handlers cast the context to
 * Activity or BaseFragmentActivity, and the AttributeSet constructor sets only the context, so it
 * adds no buttons.
 */
package com.dradetia.hot97summerjam.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.config.ActionFlags;
import com.dradetia.hot97summerjam.fragments.dialogs.PhoneDialogFragment;
import com.dradetia.hot97summerjam.models.Event;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class DetailSubmenuBarView extends LinearLayout {
    private Event eventDetail;
    private SettingsStore settings;
    private String actions;
    private String skinPathFormat;
    private Context context;
    /**
     * Upper bound checked before adding each button after the website button.
     */
    private final int maxButtonCount = 4;
    
    public DetailSubmenuBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public DetailSubmenuBarView(Context context, String skinPathShort, SettingsStore settings, String actions, Event eventDetail) {
        super(context);
        this.settings = settings;
        this.actions = actions;
        this.context = context;
        this.eventDetail = eventDetail;
       
        // The format ends in %1$s, which each later String.format fills with an image file name
        // inside this skin's folder.
        StringBuilder builder = new StringBuilder(FileUtils.getDir(this.context, "skins", false, true).getPath()).append("/").append(skinPathShort).append("/%1$s");
        skinPathFormat = builder.toString();
        
        
       
        setOrientation(HORIZONTAL);
        // Full width, with height wrapping the buttons.
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        addActionButtons();
    }
    
    private void addActionButtons() {
        // Display metrics are read once and shared by all four images.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        
        
        // Counts the buttons added so far, for the comparisons with maxButtonCount.
        int numButtons = 0;
        
        // Both conditions are needed: the website flag in the actions string and a non-empty
        // website URL.
        if (SettingsStore.hasNamedFlag(actions, ActionFlags.GoToSite) && !StringUtils.isEmpty(eventDetail.websiteUrl)) {
            final Resources resources = EventApplication.getInstance().getResources();
            BitmapDrawable drawable = new BitmapDrawable(resources, String.format(skinPathFormat, "button_linkbar_website.png"));
            // setTargetDensity makes the bitmap report its intrinsic size for this display's
            // density, which createButtonLayoutParams then reads.
            drawable.setTargetDensity(metrics);
            

            if (drawable != null) {
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(drawable);
                GenericImageViewButton button = new GenericImageViewButton(context, GenericImageViewButton.ButtonMode.Tap, drawable);
                button.setId(R.id.detail_button_web);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View in) {
                        // The cast requires this view to be created with an Activity context.
                        AppUtils.openUrl((Activity) context, eventDetail.websiteUrl);
                    }
                });
                
                // The website button is added without the count check.
                addView(button, layoutParams);
                ++numButtons;
            }
        }
        
        if (SettingsStore.hasNamedFlag(actions, ActionFlags.GoToTickets) && !StringUtils.isEmpty(eventDetail.ticketUrl)) {
            final Resources resources = EventApplication.getInstance().getResources();
            BitmapDrawable drawable = new BitmapDrawable(resources, String.format(skinPathFormat, "button_linkbar_tickets.png"));
            drawable.setTargetDensity(metrics);
            
            if (drawable != null) {
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(drawable);
                GenericImageViewButton button = new GenericImageViewButton(context, GenericImageViewButton.ButtonMode.Tap, drawable);
                button.setId(R.id.detail_button_ticket);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View in) {
                        AppUtils.openUrl((Activity) context, eventDetail.ticketUrl);
                    }
                });
                
                // Added only while numButtons is at most maxButtonCount; otherwise the button
                // built above is not added to the bar.
                if (numButtons <= maxButtonCount) {
                    addView(button, layoutParams);
                    ++numButtons;
                }
            }
        }
        
        if (SettingsStore.hasNamedFlag(actions, ActionFlags.DialPhone) && !StringUtils.isEmpty(eventDetail.phoneNumber)) {
            final Resources resources = EventApplication.getInstance().getResources();
            BitmapDrawable drawable = new BitmapDrawable(resources, String.format(skinPathFormat, "button_linkbar_phone.png"));
            drawable.setTargetDensity(metrics);
            
            if (drawable != null) {
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(drawable);
                GenericImageViewButton button = new GenericImageViewButton(context, GenericImageViewButton.ButtonMode.Tap, drawable);
                button.setId(R.id.detail_button_phone);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View in) {
                    
                        // The dialog is shown through the support fragment manager, so the context
                        // must be a BaseFragmentActivity.
                        PhoneDialogFragment dialog = PhoneDialogFragment.newInstance(eventDetail.phoneNumber);
                        dialog.show(((BaseFragmentActivity) context).getSupportFragmentManager(), "dialog");
                        
                    }
                });
                
                if (numButtons <= maxButtonCount) {
                    addView(button, layoutParams);
                    ++numButtons;
                }
            }
        }
        
        if (SettingsStore.hasNamedFlag(actions, ActionFlags.GetDirections) && !StringUtils.isEmpty(eventDetail.directionsUrl)) {
            final Resources resources = EventApplication.getInstance().getResources();
            BitmapDrawable drawable = new BitmapDrawable(resources, String.format(skinPathFormat, "button_linkbar_directions.png"));
            drawable.setTargetDensity(metrics);
            
            if (drawable != null) {
                LinearLayout.LayoutParams layoutParams = createButtonLayoutParams(drawable);
                GenericImageViewButton button = new GenericImageViewButton(context, GenericImageViewButton.ButtonMode.Tap, drawable);
                button.setId(R.id.detail_button_directions);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View in) {
                    	// Drop the current location start address and open the maps app.
                    	eventDetail.directionsUrl = eventDetail.directionsUrl.replace("saddr=Current%20Location&", "");
                    	// The replace writes back into eventDetail, so later taps start from the
                    	// already-trimmed URL and the replace then finds nothing.
                    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(eventDetail.directionsUrl));
                    	// The explicit component sends the intent to the Google Maps activity
                    	// instead of letting the system pick a handler.
                    	intent.setComponent(new ComponentName("com.google.android.apps.maps","com.google.android.maps.MapsActivity"));
                        context.startActivity(intent);
                    }
                });
                
                if (numButtons <= maxButtonCount) {
                    addView(button, layoutParams);
                    ++numButtons;
                }
            }
        }
    }
    
    private LinearLayout.LayoutParams createButtonLayoutParams(Drawable drawable) {
        
        // Only a density of exactly 1.5 is scaled. Example: a 120x80 intrinsic image at density
        // 1.5 gives 90x60; at density 2.0 it stays 120x80.
        float density = this.context.getResources().getDisplayMetrics().density;
        float scale = 1;
        
        if (density == 1.5f) {
            scale = 0.75f;
        }
        
        final int width = Math.round(drawable.getIntrinsicWidth() * scale);
        final int height = Math.round(drawable.getIntrinsicHeight() * scale);

        // A fixed pixel size with no weight, so buttons do not stretch to fill the row.
        return new LinearLayout.LayoutParams(width, height);
    }
}
