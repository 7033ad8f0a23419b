package com.dradetia.hot97summerjam.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * Shows a detail image full size, from the content server's large images (or the image's own
 * address); a tap closes it.
 */
public class ImageDialog extends DialogFragment {
	private SettingsStore settings;
	private String imageName;
	private ImageLoader imageLoader;

	public ImageDialog() {
	}

	public ImageDialog(Context context, SettingsStore settings, String imageName, ImageLoader imageLoader) {
		this.settings = settings;
		this.imageName = imageName;
		this.imageLoader = imageLoader;
	}

	/** A dialog the system rebuilds after a restart takes its settings and loader from the app. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (settings == null) {
			settings = SettingsStore.forSelectedSkin(getActivity());
			imageName = savedInstanceState.getString("imageName");
			imageLoader = ImageLoader.getInstance();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageName", imageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		String url = imageName.contains("http://") ? imageName
				: settings.getString("CloudDirectory", "") + "Images/Large/" + imageName;
		imageLoader.displayImage(url, imageView);

		return imageView;
	}
}
