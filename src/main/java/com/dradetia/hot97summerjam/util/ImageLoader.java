/*
 * Shows images in ImageViews from a soft-reference memory cache, a file cache in the "images"
 * directory, or the network. displayImage sets a cached drawable at once; otherwise it sets the
 * placeholder and queues loadDrawable on a pool of three threads. The loaded drawable comes back
 * through a Handler and is applied only if the view still maps to the same URL. Memory and file
 * cache entries share one key made of the requested width, height and URL. Relative URLs missing
 * from the file cache are downloaded from the CloudDirectory setting plus "Images/" and the skin
 * folder.
 */
package com.dradetia.hot97summerjam.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
public class ImageLoader {
		
	/**
	 * Once the strong-reference list grows past this size, its oldest half (40 entries) is
	 * dropped.
	 */
	private static int maxRecentSize = 80;

	/**
	 * Soft references may be cleared by the collector under memory pressure, so a key can be
	 * present while its drawable is gone.
	 */
	private final Map<String, SoftReference<Drawable>> memoryCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Holds strong references to recent drawables so their soft references in memoryCache are not
	 * cleared while they are listed.
	 */
	private final LinkedList<Drawable> recentDrawables = new LinkedList<Drawable>();
	/**
	 * Maps each view to the URL it last asked for. Weak keys let views that are no longer used
	 * drop out, and the synchronized map lets loader callbacks and callers use it together.
	 */
	private final Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	private ExecutorService executor;
	private Context context;
	private File cacheDir;	
	private String cloudDirectory;
	private Integer requestWidth;
	private Integer requestHeight;
	
	private int threadCount = 3;
	private int screenDensity;
	/**
	 * When true, displayImage skips the memory cache lookup and downloaded cloud images are
	 * decoded directly instead of being written to the file cache.
	 */
	private boolean fileCacheOnly;
	
	public ImageLoader(Context context, String skin) {
		
		this.initialize(context, skin, false);
	}
	
	public ImageLoader(Context context, String skin, boolean fileCacheOnly) {
		
		this.initialize(context, skin, fileCacheOnly);
	}
	
	private void initialize(Context context, String skin, boolean fileCacheOnly) {

		this.context = context;
		this.fileCacheOnly = fileCacheOnly;
		
		executor = Executors.newFixedThreadPool(threadCount);
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		wm.getDefaultDisplay().getMetrics(metrics);

		screenDensity = metrics.densityDpi;
		
		SettingsStore settings = SettingsStore.forSkin(context, skin);

		// The empty default makes relative image paths start directly with "Images/".
		this.cloudDirectory = settings.getString("CloudDirectory", "");
		
		this.cacheDir = FileUtils.getDir(context, "images", false, false);
	}

	public synchronized void clearCache() {
		
		// The new pool is installed before the old one is shut down, so later loadAsync calls
		// submit to a live executor. shutdownNow interrupts running loads and drops queued ones.
		final ExecutorService previousExecutor = executor;
		
		executor = Executors.newFixedThreadPool(threadCount);
		
		previousExecutor.shutdownNow();
		
		recentDrawables.clear();
		memoryCache.clear();
		viewUrls.clear();
	}
	
	public void display(String url, ImageView imageView, String skin, Drawable placeholderDrawable) {
		
		// Negative layout sizes such as MATCH_PARENT or WRAP_CONTENT fall back to the parent's
		// layout size, which may itself be negative.
		final int width = imageView.getLayoutParams().width < 0 ? 
				((View)imageView.getParent()).getLayoutParams().width :
				imageView.getLayoutParams().width;
		
		final int height = imageView.getLayoutParams().height < 0 ? 
				((View)imageView.getParent()).getLayoutParams().height : 
				imageView.getLayoutParams().height;
				
		this.displayImage(url, imageView, skin, placeholderDrawable, width, height);		
	}
		
	public void displayImage(String url, ImageView imageView, String skin, Drawable placeholderDrawable, int width, int height) {
		
		// The size of the latest request keys the memory cache lookup below; each async load
		// takes its own copy of it.
		this.requestWidth = width;
		this.requestHeight = height;
				
		// Recorded before any lookup, so a result still loading for this view's older URL is
		// discarded when it arrives.
		viewUrls.put(imageView, url);
		Drawable bitmap = null;
		
		if(!this.fileCacheOnly)
			bitmap = getCachedDrawable(url);
		
		if(bitmap != null) {
			imageView.setImageDrawable(bitmap);
		}
		else {
			imageView.setImageDrawable(placeholderDrawable);
			this.loadAsync(url, imageView, skin, placeholderDrawable);
		}
	}
		
	private synchronized Drawable getCachedDrawable(String url) {
		
		// Width 200 and height 150 for "a.png" give the key "200_150_a.png".
		StringBuilder bitmapName = new StringBuilder();
		
		if(this.requestWidth != null && this.requestHeight != null) {
			bitmapName.append(this.requestWidth);
			bitmapName.append("_");
			bitmapName.append(this.requestHeight);
			bitmapName.append("_");
		}
		
		bitmapName.append(url);
		
		// Returns null both for a key never stored and for a drawable whose soft reference was
		// cleared.
		return memoryCache.containsKey(bitmapName.toString()) ? memoryCache.get(bitmapName.toString()).get() : null;
	}
	
	private synchronized void putCachedDrawable(String url, Integer requestWidth, Integer requestHeight, Drawable drawable) {
		
		// At 81 entries the first 40 are removed, leaving 41; the new drawable then makes 42.
		if (recentDrawables.size() > ImageLoader.maxRecentSize) {
			recentDrawables.subList(0, ImageLoader.maxRecentSize / 2).clear();
		}
		
		recentDrawables.addLast(drawable);
		
		StringBuilder bitmapName = new StringBuilder();
		
		if(requestWidth != null && requestHeight != null) {
			bitmapName.append(requestWidth);
			bitmapName.append("_");
			bitmapName.append(requestHeight);
			bitmapName.append("_");
		}
		
		bitmapName.append(url);
		
		memoryCache.put(bitmapName.toString(), new SoftReference<Drawable>(drawable));
	}
	
	private void loadAsync(final String url, final ImageView imageView, final String skin, final Drawable placeholderDrawable) {
		
		final Integer width = requestWidth;
		final Integer height = requestHeight;
		
		// The Handler is bound to the Looper of the thread that calls displayImage, so that thread
		// must have a Looper (normally the main thread), and handleMessage runs there.
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message message) {
		    	String activeUrl = viewUrls.get(imageView);
		    	
		    	// Skips the result if the view now shows another URL. A null result from a failed
		    	// load puts the placeholder back.
		    	if (activeUrl != null && activeUrl.equals(url)) {		    		
		    		if (message.obj != null)
		    			imageView.setImageDrawable((Drawable)message.obj);
		    		else
		    			imageView.setImageDrawable(placeholderDrawable);
		    	}
		    }
		};
	
		executor.submit(new Runnable() {
		    public void run() {
		    
		    	Drawable bitmap = loadDrawable(url, skin, width, height);

		    	Message message = Message.obtain();

		    	message.obj = bitmap;

		    	handler.sendMessage(message);
		    }
		});
	}
	
	private Drawable loadDrawable(String url, String skin, Integer requestWidth, Integer requestHeight) {
		
		try {
			
			Bitmap rawBitmap;
			
			// Absolute http and https URLs bypass the file cache. The URL is opened twice because
			// reading the bounds uses up the first stream.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				
				InputStream tmpStream = new URL(url).openStream();
				
				int sampleSize = calculateSampleSize(
						tmpStream,
						requestWidth,
						requestHeight);
				
				tmpStream.close();
				
				InputStream imageStream = new URL(url).openStream();
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				opts.inDither = false;
				opts.inPurgeable = true;
		        opts.inInputShareable = true;
		        opts.inTempStorage = new byte [32 * 1024];
				
				rawBitmap = BitmapFactory.decodeStream(imageStream, null, opts);
				imageStream.close();
			}
			else {
				
				// The file cache uses the same width_height_url name as the memory cache, so each
				// requested size is stored as a separate file.
				StringBuilder bitmapName = new StringBuilder();
				
				if(requestWidth != null && requestHeight != null) {
					bitmapName.append(requestWidth);
					bitmapName.append("_");
					bitmapName.append(requestHeight);
					bitmapName.append("_");
				}
				
				bitmapName.append(url);
				
				File savedFile = new File(cacheDir, bitmapName.toString());
				
				rawBitmap = decodeSampledFile(
						savedFile,
						requestWidth,
						requestHeight);
				
				// Null means the file is missing or could not be decoded, so the image is fetched
				// from the cloud directory.
				if(rawBitmap == null) {
				
					StringBuilder imagePath = new StringBuilder(this.cloudDirectory);
					imagePath.append("Images/");
					
					// An empty skin omits the folder, so the path becomes cloudDirectory +
					// "Images/" + url.
					if(!skin.equalsIgnoreCase(""))
						imagePath.append(skin).append("/");
					
					imagePath.append(url);
					
					InputStream tmpStream = new URL(imagePath.toString()).openStream();
					
					if(!this.fileCacheOnly) {
						
						// The download is written to the cache file first and then decoded from
						// that file with sampling, so the next request finds it on disk.
						OutputStream os = new FileOutputStream(savedFile);
	
						try {
							AppUtils.copyStream(tmpStream, os);
						} catch (IOException e) {
							// A broken download is not left in the file cache.
							os.close();
							tmpStream.close();
							savedFile.delete();
							throw e;
						}
	
						os.close();
						
						rawBitmap = decodeSampledFile(
								savedFile,
								requestWidth,
								requestHeight);
						
					}
					else {
						// Without a cache file the stream can be read only once, so the image is
						// decoded at full size with no bounds pass.
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 1;
						opts.inDither = false;
						opts.inPurgeable = true;
				        opts.inInputShareable = true;
				        opts.inTempStorage = new byte [32 * 1024];
				        
				        rawBitmap = BitmapFactory.decodeStream(tmpStream, null, opts);
					}
					
					tmpStream.close();
				}
			}
		
			BitmapDrawable retVal = new BitmapDrawable(this.context.getResources(), rawBitmap);
			
			// Stored in the memory cache even when fileCacheOnly is set; only the lookup in
			// displayImage is skipped in that mode.
			this.putCachedDrawable(url, requestWidth, requestHeight, retVal);
			
			return retVal;
		}
		catch (MalformedURLException e) {
			// Failures are logged and produce null, which the Handler turns back into the
			// placeholder.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Reads the file twice, once for its bounds and once to decode it. A missing or unreadable
	 * file returns null, which loadDrawable takes as a cache miss.
	 */
	public static Bitmap decodeSampledFile(File imageFile, int reqWidth, int reqHeight) {
		
		try {
			
			InputStream boundsStream = new FileInputStream(imageFile);
			int sampleSize = calculateSampleSize(boundsStream, reqWidth, reqHeight);
			boundsStream.close();
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			opts.inDither = false;
			opts.inPurgeable = true;
	        opts.inInputShareable = true;
	        opts.inTempStorage = new byte [32 * 1024];

			InputStream imageStream = new FileInputStream(imageFile);
			Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
			imageStream.close();
			return bitmap;
		} 
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		
		return null;
	}
	
	private static int calculateSampleSize(InputStream imageStream, int reqWidth, int reqHeight) {
		
		int sampleSize = 1;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeStream only fills outWidth and outHeight and returns no
		// bitmap.
		opts.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(imageStream, null, opts);
		
		int width = opts.outWidth;
		int height = opts.outHeight;
		
		// Halves until one side fits, e.g. 1600x1200 asked at 400x300 stops at sample size 4. A
		// request with no positive side (a layout constant or an unmeasured view) keeps full size.
		while (width > reqWidth && height > reqHeight && (reqWidth > 0 || reqHeight > 0)) {
		
			width /= 2;
			height /= 2;
			sampleSize *= 2;
	        if (width == 0 && height == 0) {
	            break;
	        }
	    }
		
		return sampleSize;
	}
}
