/*
 * Goes through every file in the bundled maps asset folder and passes each opened stream to
 * FileUtils.installMap, closing the stream afterwards. The first failure while listing, opening or
 * installing stops the loop and makes the result false.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.InputStream;

/**
 * Installs the map packages bundled in the assets folder "maps" ("map-&lt;name&gt;.zip" each)
 * through FileUtils.installMap, so each map lands in "maps/&lt;name&gt;/". Gives Boolean true when
 * every package installed, or when none is bundled.
 */
public class MapAssetCopyTask extends AsyncTask<Object, Void, Object> {

	@Override
	protected Boolean doInBackground(Object... params) {
		Context context = EventApplication.getInstance();
		AssetManager assets = context.getAssets();

		try {
			// When the folder lists no files the loop never runs, so the result is true.
			for(String fileName : assets.list("maps")) {
				InputStream in = assets.open("maps/" + fileName);
				try {
					// An installed map (its completion marker exists) is not unpacked again.
					FileUtils.installMap(context, fileName, in, false);
				}
				finally {
					// Closing in finally releases the asset stream even when installMap throws,
					// before the exception reaches the catch below.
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
