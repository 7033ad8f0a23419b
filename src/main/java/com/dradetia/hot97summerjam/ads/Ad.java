package com.dradetia.hot97summerjam.ads;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for a displayable ad. It holds the tap-through URL, the image file name, and the view and
 * container while it is shown.
 */
public abstract class Ad implements View.OnClickListener
{
	/**
	 * Listener for ad click events. This allows fragments, activities and the like to
	 * listen for when an ad view is clicked.
	 */
	public static interface OnAdClickListener
	{
		public void onAdClicked(Ad ad);
	}

	/**
	 * Listener for ad dismissed events, such as an interstitial ad being
	 * closed.
	 */
	public static interface OnAdDismissListener
	{
		public void onAdDismissed(Ad ad);
	}

	private String url = null;
	private String imageName = null;

	private View view = null;
	private ViewGroup container = null;

	private List<OnAdDismissListener> dismissListeners = null;
	private List<OnAdClickListener> clickListeners = null;

	public abstract AdType getType();

	/**
	 * The view is built lazily and kept until hide clears it. It is null when createView finds no
	 * cached image.
	 */
	public View getView(final Context context)
	{
		if (this.view == null)
		{
			setView(createView(context));
		}
		return this.view;
	}

	/**
	 * Builds the view that displays the ad for the given context.
	 * 
	 * @param context
	 */
	public abstract View createView(final Context context);

	public void setView(final View view)
	{
		this.view = view;
	}

	public void setContainer(final ViewGroup container)
	{
		this.container = container;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public String getImageName()
	{
		return this.imageName;
	}

	public void setImageName(final String imageName)
	{
		this.imageName = imageName;
	}

	public abstract String getDurationKey();

	protected String buildUrl(final SettingsStore settingsStore)
	{
		// Concatenated directly, so the CloudDirectory value must supply its own trailing
		// separator.
		return (settingsStore.getString("CloudDirectory", "") + "Ads/" + getImageName());
	}

	protected static File getImageCacheDir(final Context context)
	{
		return FileUtils.getDir(context, "images", "ads", true, false);
	}

	protected File getImageFile(final Context context)
	{
		return new File(getImageCacheDir(context).getAbsolutePath() + File.separator +
				getImageName());
	}

	protected Bitmap loadCachedBitmap(final Context context)
	{
		Bitmap bitmap = null;
		File imageFile = getImageFile(context);
		if (imageFile.exists())
		{
			bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		}
		return bitmap;
	}

	/**
	 * This will ensure that the ad image has been cached to the device
	 * 
	 * @param settingsStore
	 */
	protected void ensureCached(final Context context, final SettingsStore settingsStore)
	{
		cacheImage(context, settingsStore, false);
	}

	/**
	 * Downloads only when the file is missing or force is set. It returns true when already cached
	 * and false on any failure.
	 */
	protected boolean cacheImage(final Context context, final SettingsStore settingsStore, final boolean force)
	{
		boolean success = true;
		File imageFile = getImageFile(context);
		if (!imageFile.exists() || force)
		{
			InputStream in = null;
			OutputStream out = null;
			Bitmap bitmap = null;

			try
			{
				// Download the image, then cache it as a PNG
				in = new URL(buildUrl(settingsStore)).openStream();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inTempStorage = new byte[32 * 1024];

				bitmap = BitmapFactory.decodeStream(in, null, options);

				if (bitmap == null)
				{
					success = false;
				}
				else
				{
					out = new FileOutputStream(getImageFile(context));
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				success = false;
			}
			finally
			{
				// The bitmap has already been written by this point, so recycling it here frees
				// the decoded pixels in every case.
				if (bitmap != null)
				{
					bitmap.recycle();
				}
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						;
					}
				}
				if (out != null)
				{
					try
					{
						out.flush();
						out.close();
					}
					catch (Exception e)
					{
						;
					}
				}
			}
		}
		return success;
	}

	/**
	 * Show the ad on the given ad container. The ad will be added to the
	 * container immediately.
	 * 
	 * @param context
	 *            used to build the ad view
	 * @param adContainer
	 *            the component to add the ad view to
	 * @param animate
	 *            used for whether to animate the ad or not
	 * @param listener
	 *            an optional listener for animation events. A null listener will
	 *            be ignored.
	 */
	public void show(final Context context, final ViewGroup adContainer, final boolean animate, final AnimationListener listener)
	{
		// Does nothing if the ad is already in a container. The container is recorded only after
		// the view is actually added, so a null view leaves the ad showable later.
		if (adContainer != null && this.container == null)
		{
			View adView = getView(context);
			if (adView != null)
			{
				// Add the view to the ad container
				adContainer.addView(adView);
				setContainer(adContainer);

				if (animate)
				{
					animateIn(listener);
				}
			}
		}
	}

	/**
	 * Hides the ad view from it's current host container.
	 * 
	 * @param animate
	 */
	public void hide(final boolean animate)
	{
		hide(animate, null);
	}

	/**
	 * Hides the ad view from it's current host container. If animating, the given
	 * listener will be notified of the AnimationStart, AnimationRepeat, and
	 * AnimationEnd events for the hide animation.
	 * 
	 * @param animate
	 * @param listener
	 */
	public synchronized void hide(final boolean animate, final AnimationListener listener)
	{
		// When animating, removal waits until the hide animation ends. The fields are cleared only
		// then, so a later show or hide sees the ad as detached.
		if (view != null && container != null)
		{
			if (animate)
			{
				animateOut(new AnimationListener()
				{
					@Override
					public void onAnimationStart(final Animation animation)
					{
						if (listener != null)
						{
							listener.onAnimationStart(animation);
						}
					}

					@Override
					public void onAnimationRepeat(final Animation animation)
					{
						if (listener != null)
						{
							listener.onAnimationRepeat(animation);
						}
					}

					@Override
					public void onAnimationEnd(final Animation animation)
					{
						if (container != null && view != null)
						{
							container.removeView(view);
						}

						if (listener != null)
						{
							listener.onAnimationEnd(animation);
						}

						container = null;
						view = null;
					}
				});
			}
			else
			{
				container.removeView(view);
				container = null;
				view = null;
			}
		}
	}

	public abstract Animation createShowAnimation(final Context context, final ViewGroup adContainer);

	public abstract Animation createHideAnimation(final Context context, final ViewGroup adContainer);

	protected void animateIn(AnimationListener listener)
	{
		if (view != null && container != null)
		{
			view.setVisibility(View.VISIBLE);
			Animation anim = createShowAnimation(view.getContext(), container);
			if (anim != null)
			{
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}

				view.setAnimation(anim);
				view.startAnimation(anim);
			}
			else if (listener != null)
			{
				// With no animation the listener still gets start and end, with a null Animation.
				listener.onAnimationStart(anim);
				listener.onAnimationEnd(anim);
			}
		}
	}

	protected void animateOut(final AnimationListener listener)
	{
		if (view != null && container != null)
		{
			Animation anim = createHideAnimation(view.getContext(), container);

			if (anim != null)
			{
				anim.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationStart(final Animation animation)
					{
						if (listener != null)
						{
							listener.onAnimationStart(animation);
						}
					}

					@Override
					public void onAnimationRepeat(final Animation animation)
					{
						if (listener != null)
						{
							listener.onAnimationRepeat(animation);
						}
					}

					@Override
					public void onAnimationEnd(final Animation animation)
					{
						if (view != null)
						{
							// Only hides the view. Removing it from the container is left to the
							// listener passed in by hide.
							view.setVisibility(View.GONE);
						}

						if (listener != null)
						{
							listener.onAnimationEnd(animation);
						}
					}
				});

				view.setAnimation(anim);
				view.startAnimation(anim);
			}
			else if (listener != null)
			{
				listener.onAnimationStart(anim);
				listener.onAnimationEnd(anim);
			}
		}
	}

	public static final Ad fromCursor(final Cursor cursor)
	{
		Ad ad = null;

		// Returns null when the Type column is missing or the type has no Ad class. URL and Image
		// are optional.
		int typeColumn = cursor.getColumnIndex("Type");
		if (typeColumn != -1)
		{
			ad = AdType.createAd(AdType.fromCode(cursor.getInt(typeColumn)));
			if (ad != null)
			{
				int urlColumn = cursor.getColumnIndex("URL");
				if (urlColumn != -1)
				{
					ad.setUrl(cursor.getString(urlColumn));
				}
				int imageColumn = cursor.getColumnIndex("Image");
				if (imageColumn != -1)
				{
					ad.setImageName(cursor.getString(imageColumn));
				}
			}
		}
		return ad;
	}

	protected List<OnAdDismissListener> getDismissListeners()
	{
		if (this.dismissListeners == null)
		{
			this.dismissListeners = new ArrayList<OnAdDismissListener>();
		}
		return this.dismissListeners;
	}

	protected void notifyDismiss()
	{
		// Index loop that fetches the list again on each pass, so it is created empty if no
		// listener was ever added.
		for (int i = 0; i < getDismissListeners().size(); i++)
		{
			getDismissListeners().get(i).onAdDismissed(this);
		}
	}

	protected List<OnAdClickListener> getClickListeners()
	{
		if (this.clickListeners == null)
		{
			this.clickListeners = new ArrayList<OnAdClickListener>();
		}
		return this.clickListeners;
	}

	@Override
	public void onClick(final View v)
	{
		for (int i = 0; i < getClickListeners().size(); i++)
		{
			getClickListeners().get(i).onAdClicked(this);
		}
	}
}
