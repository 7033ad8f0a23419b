/*
 * Copies each bundled weather asset byte for byte into the app's weather folder on every run. Any
 * failure stops the copy and returns false, and files copied before it stay in place.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies the weather icons bundled in the assets folder "weather" into the "weather" folder of
 * the app's storage, where the weather views read "weather/&lt;icon&gt;.png".
 */
public class WeatherAssetCopyTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
		Context context = EventApplication.getInstance();
		AssetManager assets = context.getAssets();
		File weatherDir = FileUtils.getDir(context, "weather", true, false);

		try {
			for(String fileName : assets.list("weather")) {
				InputStream in = assets.open("weather/" + fileName);
				// FileOutputStream truncates an existing file, so a rerun replaces each icon
				// instead of appending to it.
				FileOutputStream out = new FileOutputStream(new File(weatherDir, fileName));
				try {
					byte[] buffer = new byte[1024 * 23];
					int length = 0;

					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
				}
				finally {
					out.close();
					in.close();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
