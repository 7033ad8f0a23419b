/*
 * Shows a slideshow preview made of one image from a feed, on a letterbox background from
 * settings, with a play button image from the skin laid over it. The constructor reads the event
 * id, builds the local feed.json path for the feed, scales the height cap for screen density, and
 * then builds the views. When the feed file is already saved it is parsed at once and a fresh
 * download starts with no callback. Otherwise the download reports back through this view's
 * DataCallback methods, and an entry whose length is 2 starts a parse of the saved file.
 * FeedParseTask takes the first ImageList value of the first feed element, loads it into the
 * image, and makes a tap launch the full slideshow.
 */
package com.dradetia.hot97summerjam.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.activities.list.DataCallback.FileEntry;
import com.dradetia.hot97summerjam.tasks.DownloadTask;
import com.dradetia.hot97summerjam.tasks.ExtractTask;
import com.dradetia.hot97summerjam.util.ActivityNavigator;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Acts as its own DataCallback, so download and parse results come back through accept and reject
 * below.
 */
public class SlideshowView extends RelativeLayout implements
		DataCallback {
	
	/**
	 * Set again by each FeedParseTask constructor. feedRoot keeps the last tree that parsed, and
	 * every task of this view shares it.
	 */
	private MappingJsonFactory jsonFactory;
	private JsonParser jsonParser;
	private JsonNode feedRoot;
	
	private SettingsStore settings;
	/**
	 * feedUri is the full path of the local feed.json. feedId is the relative feed directory cut
	 * out of that path in setupViews.
	 */
	private String feedUri, feedId, feedFileName;
	private File cachedDir;
	private int clientEventId;
	private ImageLoader imageLoader;
	
	private ImageView playButton;
	
	private String skinName;
	private String skinPathFormat;
	
	private MaxHeightImageView slideshowImage;
	
	private final int baseMaxHeight = 320;
	/**
	 * Holds a pixel value already scaled by setMaxImageHeight, and MaxHeightImageView reads it on
	 * every measure.
	 */
	private int maxImageHeight = baseMaxHeight;
	
	public SlideshowView(Context context, SettingsStore settings, String skinName, long feedId) {
		// -1 tells the other constructor to use baseMaxHeight.
		this(context, settings, skinName, feedId, -1);
	}
	
	public SlideshowView(Context context, SettingsStore settings, String skinName, long feedId, int maxImageHeight) {
		super(context);
        setSettings(settings);
        imageLoader = ImageLoader.getInstance();
        this.skinName = skinName;
        setGravity(Gravity.CENTER);
        // Must be read before setFeedUri, which uses clientEventId to find the versioned feeds
        // directory.
        clientEventId = getSettings().getInt("ClientEventID", 0);
        setFeedUri(feedId);
        
        if (maxImageHeight == -1) {
        	setMaxImageHeight(baseMaxHeight);
        } else {
        	setMaxImageHeight(maxImageHeight);
        }

        setupViews(null);
	}
	
	@SuppressWarnings("deprecation")
	public void setupViews(LayoutParams params) {
        // Takes the text after the last "feeds" up to and including the last slash. A path ending
        // ".../feeds/Feedinator/-1/42/feed.json" gives "/Feedinator/-1/42/".
        this.feedId = getFeedUri().substring(getFeedUri().lastIndexOf("feeds")+5, getFeedUri().lastIndexOf("/")+1);
        this.feedFileName = "feed.json";

        // clientEventId is already read in the constructor before setFeedUri, so the feed path
        // and the slideshow directory use the same stored value.
        clientEventId = getSettings().getInt("ClientEventID", 0);
        cachedDir = FileUtils.getVersionedDir(getContext(), clientEventId, "slideshow", null, true, false);
        
        // With a saved feed, fetchCachedFeed has already started the parse, so the download runs
        // without a callback. With no saved feed, the download gets this view as callback so its
        // result can start the parse.
        if (fetchCachedFeed(this.getFeedUri())) {
        	fetchFeed(this.feedId, this.feedFileName, null, 2L, false);
        } else {
        	fetchFeed(this.feedId, this.feedFileName, this, 2L, false);
        }

        // The default is opaque black. Color.parseColor throws IllegalArgumentException on a
        // string it cannot read.
        setBackgroundColor(Color.parseColor(getSettings().getString("flickrLetterbox", "#ff000000")));
        
        slideshowImage = new MaxHeightImageView(getContext());
        slideshowImage.setAdjustViewBounds(true);
        // The size on screen is decided by MaxHeightImageView.onMeasure, so FIT_XY only stretches
        // the drawable into that box.
        slideshowImage.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams blah = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
        		android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        blah.addRule(RelativeLayout.CENTER_IN_PARENT);
        slideshowImage.setLayoutParams(blah);
        this.addView(slideshowImage);
        
        // Produces "<skins dir>/<skinName>/%1$s", which String.format fills with a skin file name.
        skinPathFormat = new StringBuilder(FileUtils.getDir(getContext(), "skins", false, true).getPath()).
        		append("/").
        		append(this.skinName).
        		append("/").
        		append("%1$s").toString();
        
        try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes only the width and height without allocating a bitmap, so the play button
			// can be sized by density before the drawable is built.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(String.format(skinPathFormat, "ind_detail_play.png")), null, opts);
			
			params = new RelativeLayout.LayoutParams(AppUtils.scaleForDensity(opts.outWidth, getContext()), AppUtils.scaleForDensity(opts.outHeight, getContext()));
			// This rule refers to a sibling with that id inside this RelativeLayout.
			params.addRule(RelativeLayout.BELOW, R.id.main_countdown_timer_layout);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
	        playButton = new ImageView(getContext());
	        playButton.setLayoutParams(params);
	        playButton.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(),
					String.format(skinPathFormat, "ind_detail_play.png")));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        // If the skin image is missing, playButton stays null and is not added.
        if (playButton != null) {
        	this.addView(playButton);
        }
	}
	
    
	/**
	 * Fits the drawable to the given width and keeps its aspect ratio, but caps the height at the
	 * view's maximum image height and narrows the width to match.
	 */
	class MaxHeightImageView extends ImageView {

		public MaxHeightImageView(Context context) {
			super(context);
		}
		
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	Drawable d = this.getDrawable();

	        if(d!=null){
	        	// Scale to the available width, capping the height at the maximum image height
	        	int width = MeasureSpec.getSize(widthMeasureSpec);
	        	
	        	int iwidth = d.getIntrinsicWidth();
	        	
	        	// A non-positive intrinsic width would divide by zero, so the default measure is
	        	// used instead.
	        	if (iwidth > 0) {
		        	// Example: width 1080 and a 800x600 drawable give height 810. With a cap of
		        	// 480, newWidth is round(1080 * 480 / 810) = 640, and the view measures
		        	// 640x480.
		        	int height = d.getIntrinsicHeight() * width / iwidth;
		        	if (height <= SlideshowView.this.getMaxImageHeight())
		        		setMeasuredDimension(width, height);
		        	else {
		        		int newWidth = (int) Math.round(width * ((double)SlideshowView.this.getMaxImageHeight()/height));
		        		setMeasuredDimension(newWidth, SlideshowView.this.getMaxImageHeight());
		        	}
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
	        } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	}
	
	
	protected void loadImage(String url) {
		imageLoader.displayImage(url, slideshowImage);
	}

	/**
	 * The value passed in is for density 2. Density 3 and up multiplies it by 1.5, density from 2
	 * up to 3 keeps it, and lower densities halve it. So 320 becomes 480, 320 or 160 pixels.
	 */
	public void setMaxImageHeight(int height) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float scale = metrics.density;
		
		if (scale >= 3) {
			this.maxImageHeight = (int) (height * 1.5);
		} else if (scale >= 2) {
			this.maxImageHeight = height;
		} else {
			this.maxImageHeight = height / 2;
		}
		
	}
	
	public int getMaxImageHeight() {
		return this.maxImageHeight;
	}
	
	public void setFeedUri(long feedId) {
		// Needs clientEventId to be set first, since the directory is versioned by it.
		File dir = FileUtils.getVersionedDir(EventApplication.getInstance(), clientEventId, "feeds", "Feedinator/-1/" + feedId + "/", true, true);
		this.feedUri = new File(dir, "feed.json").getPath();
	}
	
	public String getFeedUri() {
		return this.feedUri;
	}
	
	public SettingsStore getSettings() {
		return settings;
	}

	public void setSettings(SettingsStore settings) {
		this.settings = settings;
	}
	
	private File getCachedDir() {
		return this.cachedDir;
	}
	
	/**
	 * Returns true only when the feed file exists, and in that case it has already started a parse
	 * with this view as callback.
	 */
	private Boolean fetchCachedFeed(String feedFile) {
		File feedJsonFile = new File(feedFile);
		if(feedJsonFile.exists()) {
			fetchFeed(this.feedId, this.feedFileName, this, 1L, false);
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the feed: 1 parses the saved feed file, 2 downloads it from the cloud directory.
	 */
	public <T> void fetchFeed(T feedId, T feedFileName, DataCallback callback, Long isCached, boolean append) {
		// Any mode other than 1 or 2 does nothing. Mode 1 rebuilds the directory from feedId, so
		// feedId must be the relative path taken in setupViews, and a missing file is skipped
		// silently.
		if(isCached.longValue() == 1L) {
			String feedDirectory = (String) feedId;
			File dir = FileUtils.getVersionedDir(getContext(), clientEventId, "feeds", feedDirectory, true, true);
			File savedFeed = new File(dir, (String) feedFileName);
			
			if(savedFeed.exists()) {
				new FeedParseTask(callback).execute(savedFeed, isCached);
			}
		} else if(isCached.longValue() == 2L) {
			// The URL is CloudDirectory followed by "Feeds", the feed directory and the file name,
			// for example CloudDirectory + "Feeds/Feedinator/-1/42/feed.json".
			new DownloadTask(callback).execute(
				this.settings.getString("CloudDirectory", "") + "Feeds" + (String) feedId + (String) feedFileName,
				isCached,
				"",
				clientEventId);
		}
	}

	@Override
	public <T> void accept(T savedFeed) {
		// This is an identity check against the enum constant. Every other result is ignored here.
		if(savedFeed == DownloadTask.DownloadStatus.NoDataConnection) {
			AppUtils.showNoNetworkDialog(getContext());
		}
	}

	@Override
	public <T> void reject(T images) {
		// Here length carries the load mode, not a size, and title carries the image URL. An
		// argument that is not a FileEntry throws ClassCastException.
		FileEntry image = (FileEntry)images;
		
		if(image.length == 1L) {
    		String imageUrl = image.title;
			
    		try {
    			if(!StringUtils.isEmpty(imageUrl)) {
    				// Reads slideshow.html from the slideshow cache directory and puts the image
    				// URL, followed straight by "slideshowPosition = 0;", in place of the first
    				// %%javascript%% marker.
    				StringBuilder entryStringBuilder = new StringBuilder(getCachedDir().getPath());

    				entryStringBuilder.append("/slideshow.html");
    				
    				try {
    					FileReader fileReader = new FileReader(entryStringBuilder.toString());

    					BufferedReader reader = new BufferedReader(fileReader);
    					StringBuilder sb = new StringBuilder();
    					String line = null;

    					while( ( line = reader.readLine() ) != null ) {
    						sb.append( line );
    						sb.append( '\n' );
    					}
    					
    					int start = sb.indexOf("%%javascript%%");
    					String variables = String.format("slideshowPosition = %1$s;", 0);

    					if(start != -1) {
    						sb.replace(start, start + "%%javascript%%".length(), imageUrl + variables);
    					}
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		} else if(image.length == 2L) {
			// Mode 2 is treated as a finished download, so the saved file is now parsed with this
			// view as callback.
			fetchFeed(this.feedId, this.feedFileName, this, 1L, false);
		}
	}
	
	/**
	 * Runs the parse through ExtractTask. params[0] is the feed File and params[1] is the Long
	 * mode, which is copied into the result entry's length.
	 */
	class FeedParseTask extends ExtractTask {

		private String imageUrl;
		private File feedFile;
		
		public FeedParseTask(DataCallback context) {
			super(context);
			
			jsonFactory = new MappingJsonFactory();
		}
		
		@Override
		protected FileEntry buildPhotoList(Object... params) {
			FileEntry entry = null;
			feedFile = (File) params[0];
			parseJsonFile(feedFile);
            // Each step is checked because get(int) returns null for a missing index, and
            // getNodeAt returns null when no tree has been parsed.
            if (getNodeAt(0) != null && getNodeAt(0).get("ImageList") != null && 
            		getNodeAt(0).get("ImageList").get(0) != null) {
            	String firstImageUrl = getNodeAt(0).get("ImageList").get(0).getValueAsText();
            	entry = new FileEntry();
            	entry.title = firstImageUrl;
            	// For a parse started by fetchFeed this is 1, so reject takes the slideshow.html
            	// branch.
            	entry.length = (Long) params[1];
            }
            return entry;
		}
		
		@Override
		protected void deliverResult(FileEntry entries) {
			// A null entry or title leaves the image empty, adds no click listener, and skips the
			// parent's delivery.
			if (entries != null && entries.title != null) {
				imageUrl = entries.title;
				
				loadImage(imageUrl);
				
				slideshowImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the parsed feed file's path so the launched screen can read the
						// same feed.
						ActivityNavigator.launch(SlideshowView.this.getContext(), settings, null,
								1001, -1L, "", feedFile.getPath());
					}
				});
				
				super.deliverResult(entries);
			}
		}

	    private void parseJsonFile(File jsonFile) {
	        try {
	        	// nextToken moves to the first token, then readValueAsTree reads the whole
	        	// top-level value. On any error the message is printed and feedRoot keeps its
	        	// earlier value.
	        	jsonParser = jsonFactory.createJsonParser(jsonFile);
	            jsonParser.nextToken();
	            feedRoot = jsonParser.readValueAsTree();
	            jsonParser.close();
	        } catch (org.codehaus.jackson.JsonParseException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	    
	    /**
	     * A NullPointerException from a null feedRoot is caught here, so callers get null instead.
	     */
	    private JsonNode getNodeAt(int pos) {
	        JsonNode node = null;
	        try {
	            node = feedRoot.get(pos);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        return node;
	    }
	}
}
