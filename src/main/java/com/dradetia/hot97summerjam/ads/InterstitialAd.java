/*
 * Shows a cached ad image full screen from an inflated layout, without animations. The close
 * button notifies the dismiss listeners and then removes the view. A click notifies the click
 * listeners, removes the view at once and opens the ad's URL as a new task.
 */
package com.dradetia.hot97summerjam.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.AppUtils;

public class InterstitialAd extends Ad
{
	@Override
	public AdType getType()
	{
		return AdType.INTERSTITIAL;
	}

	@Override
	public View createView(final Context context)
	{
		Bitmap bitmap = loadCachedBitmap(context);
		View view = null;
		if (bitmap != null)
		{
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.interstitial_ad, null);
			((ImageView) view.findViewById(R.id.interstitial_image)).setImageBitmap(bitmap);

			View closeButton = view.findViewById(R.id.interstitial_close_button);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The close button dismisses the ad but does not open its URL.
					notifyDismiss();
				}
			});
		}
		return view;
	}

	@Override
	public Animation createShowAnimation(final Context context, final ViewGroup adContainer)
	{
		// With no animation, Ad.animateIn and animateOut call the listener's start and end at
		// once, so showing and hiding take effect immediately.
		return null;
	}

	@Override
	public Animation createHideAnimation(final Context context, final ViewGroup adContainer)
	{
		return null;
	}

	@Override
	public String getDurationKey()
	{
		return "InterstitialDuration";
	}

	@Override
	protected void notifyDismiss()
	{
		super.notifyDismiss();
		// Listeners run before the view is removed; because the hide animation is null, the view
		// is removed right away.
		hide(true);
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

			// The view is removed before the browser starts, so the ad is not still showing when
			// the user returns.
			hide(false);
			AppUtils.openUrlWithFlags(v.getContext(), url, Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}
}
