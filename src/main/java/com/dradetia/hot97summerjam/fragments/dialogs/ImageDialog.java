package com.dradetia.hot97summerjam.fragments.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * Shows one image over the whole screen (ThumbnailView's tap); a tap on it closes the dialog.
 */
public class ImageDialog extends DialogFragment {
	private Context context;
	private SettingsStore settings;
	private String imageName;
	private ImageLoader imageLoader;

	public ImageDialog() {
	}

	public ImageDialog(Context context, SettingsStore settings, String imageName, ImageLoader imageLoader) {
		this.context = context;
		this.settings = settings;
		this.imageName = imageName;
		this.imageLoader = imageLoader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setBackgroundColor(settings == null ? Color.BLACK
				: ColorUtils.parseHexColor(settings.getString("ImageViewerBackgroundColor", "FF000000")));
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (imageLoader != null && imageName != null) {
			imageLoader.displayImage(imageName, image);
		}
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return frame;
	}
}
