/*
 * Displays one image scaled to the available width but capped at a density-adjusted height, and
 * opens it in an image dialog when tapped. The constructor settles the image name, size folder and
 * height cap, adds a ScaledImageView, and then asks the shared Universal Image Loader instance to
 * fetch the image into it. The inner view's measuring reads the outer view's height cap, so that
 * cap decides how tall the image may be drawn.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.fragments.dialogs.ImageDialog;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

public class ThumbnailView
        extends LinearLayout
{
    /**
     * Base cap in pixels before the density adjustment in setMaxImageHeight.
     */
    private final int defaultMaxHeight = 320;
    
    private SettingsStore settings;
    private FragmentManager fragmentManager;
    private ImageView imageView;
    private String imageName;
    
    /**
     * Folder name used in the image URL; it is kept when the caller passes a null or empty size.
     */
    private String imageSize = "Large";
    
    /**
     * Overwritten in the constructor, which always goes through setMaxImageHeight.
     */
    private int maxImageHeight = defaultMaxHeight;
    private ImageLoader imageLoader;
    
    public ThumbnailView(Context context,
                         SettingsStore settings,
                         FragmentManager fragmentManager,
                         String skinPath,
                         String defaultImageName)
    {
        // A null size and a height of -1 select the defaults: the "Large" folder and a cap of 320
        // before density scaling.
        this(context, settings, fragmentManager, skinPath, defaultImageName, null, -1);
    }
    
    public ThumbnailView(Context context,
                         SettingsStore settings,
                         FragmentManager fragmentManager,
                         String skinPath,
                         String defaultImageName,
                         String imageSize,
                         int maxImageHeight)
    {
        super(context);
        
        this.settings = settings;
        
        this.imageLoader = ImageLoader.getInstance();
        this.fragmentManager = fragmentManager;
        
        setGravity(Gravity.CENTER);
        
        setImageName(defaultImageName);
        
        // -1 means no height was given. Any other value, including 0, is passed on to be
        // density-scaled.
        if (maxImageHeight == -1)
        {
            setMaxImageHeight(defaultMaxHeight);
        }
        else
        {
            setMaxImageHeight(maxImageHeight);
        }
        
        if (!StringUtils.isEmpty(imageSize))
        {
            setImageSize(imageSize);
        }
        
        // FIT_XY stretches the drawable to the view's bounds. The aspect ratio is kept because
        // ScaledImageView measures itself to the drawable's ratio.
        imageView = new ScaledImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                showImageDialog();
            }
        });
        
        addView(imageView);
        
        // Loading runs last so the name, size and image view are all in place. Later changes to
        // the name or size do not reload by themselves; loadImage must be called again.
        loadImage();
    }
    
    protected void loadImage()
    {
        StringBuilder sb = new StringBuilder();
        if (imageName.contains("http://"))
        {
            sb.append(imageName);
        }
        else
        {
            sb.append(settings.getString("CloudDirectory", ""));
            sb.append("Images/");
            sb.append(imageSize);
            sb.append("/");
            sb.append(imageName);
        }
        
        imageLoader.displayImage(sb.toString(), imageView);
    }
    
    /**
     * Scales the cap by screen density. For a height of 320, a density of 3.0 or more gives 480,
     * from 2.0 up to 3.0 gives 320, and below 2.0 gives 160.
     */
    public void setMaxImageHeight(int height)
    {
        DisplayMetrics dm;
        
        dm = getResources().getDisplayMetrics();
        
        if (dm.density >= 3.0f)
        {
            maxImageHeight = (int)(height * 1.5);
        }
        else if (dm.density >= 2.0f)
        {
            maxImageHeight = height;
        }
        else
        {
            maxImageHeight = height / 2;
        }
    }
    
    public int getMaxImageHeight()
    {
        return maxImageHeight;
    }
    
    public void setImageSize(String size)
    {
        imageSize = size;
    }
    
    public String getImageSize()
    {
        return imageSize;
    }
    
    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }
    
    public String getImageName()
    {
        return imageName;
    }
    
    public void showImageDialog()
    {
        // The dialog gets the image name and the same loader instance used for the thumbnail.
        ImageDialog dialog = new ImageDialog(getContext(),
                settings, imageName, imageLoader);
        // style 2: dialog without a frame
        dialog.setStyle(2, android.R.style.Theme);
        dialog.show(fragmentManager, "tag");
    }
    
    /**
     * ImageView that will scale its contents to fill the parent view, but no more than a certain
     * max height. The view height will be enforced by setting dimensions directly, rather than
     * setting LayoutParams, so any layout dimensions set on this view will be ignored.
     * 
     */
    class ScaledImageView
            extends ImageView
    {
        public ScaledImageView(Context context)
        {
            super(context);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            Drawable d = getDrawable();
            
            if (d != null)
            {
                // Use the Drawable's actual dimensions to calculate a new height of this view that,
                // when scaled to the available width, will
                // fill all the available space in the parent layout container.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int intrinsicWidth = d.getIntrinsicWidth();
                
                // A drawable without an intrinsic width reports 0 or -1, which would divide by
                // zero or give a wrong ratio, so normal measuring is used instead.
                if (intrinsicWidth > 0)
                {
                    int intrinsicHeight = d.getIntrinsicHeight();
                    // Integer math keeps the drawable's aspect ratio: width 1080 with an 800x600
                    // drawable gives 810. With a cap of 480, the else branch then measures 640 by
                    // 480, since round(1080 × 480 / 810) = 640.
                    int height = (width * intrinsicHeight) / intrinsicWidth;
                    
                    if (height <= getMaxImageHeight())
                    {
                        // The view should be exactly as high as necessary to fill the available
                        // width at the current aspect ratio
                        setMeasuredDimension(width, height);
                    }
                    else
                    {
                        // Enforce a maximum height for the view by scaling the width as necessary
                        // to get desired Drawable aspect ratio and view height.
                        setMeasuredDimension(
                                (int)Math.round(width *
                                        (((double)getMaxImageHeight()) / height)),
                                getMaxImageHeight());
                    }
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // There is no drawable yet, for example before any image has been set, so normal
                // measuring is used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
