/*
 * Shows a cached ad image in a black, full-size ImageView that slides in and out across the height
 * of its container. If the image has not been cached, no view is built. Tapping the image notifies
 * the click listeners and opens the ad's URL.
 */
package com.dradetia.hot97summerjam.ads;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dradetia.hot97summerjam.util.AppUtils;

public class BannerAd extends Ad
{
	@Override
	public AdType getType()
	{
		return AdType.BANNER_BOTTOM;
	}

	@Override
	public View createView(final Context context)
	{
		View view = null;
		// Without a cached image this returns null, and Ad.show then adds nothing to the
		// container.
		if (loadCachedBitmap(context) != null)
		{
			ImageView adView = new ImageView(context);
			adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			adView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			adView.setBackgroundColor(Color.BLACK);
			// The view starts hidden; Ad.animateIn makes it visible when the show animation
			// begins.
			adView.setVisibility(View.GONE);
			adView.setOnClickListener(this);
			adView.setImageBitmap(loadCachedBitmap(context));
			view = adView;
		}
		return view;
	}

	@Override
	public Animation createShowAnimation(final Context context, final ViewGroup adContainer)
	{
		// The banner starts one container height below its final place and slides up over 250 ms.
		Animation anim = new TranslateAnimation(0, 0, adContainer.getLayoutParams().height, 0.0f);
		anim.setDuration(250);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		return anim;
	}

	@Override
	public Animation createHideAnimation(final Context context, final ViewGroup adContainer)
	{
		Animation anim = new TranslateAnimation(0, 0, 0.0f, adContainer.getLayoutParams().height);
		anim.setDuration(250);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		return anim;
	}

	@Override
	public String getDurationKey()
	{
		return "AdDuration";
	}

	@Override
	public void onClick(final View v)
	{
		super.onClick(v);
		String url = getUrl();
		if (!TextUtils.isEmpty(url))
		{
			if (!url.startsWith("http://") && !url.startsWith("https://"))
			{
				url = "http://" + url;
			}
			AppUtils.openUrl(v.getContext(), url);
		}
	}
}
