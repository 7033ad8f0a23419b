/*
 * Installs the current skin once. If the marker is already present the task returns true at once;
 * otherwise the raw zip is unpacked into the skins folder for EventApplication.getLastCode(). The
 * marker file is written only after a successful unzip, so an interrupted or failed unpack leaves
 * no marker and is attempted again on the next run.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Unpacks the bundled skin zip (raw resource params[0]) into "skins/&lt;code&gt;/", the folder the
 * screens read skin files from, and marks it with ".skin_completed" (FileUtils.isSkinInstalled).
 * Gives Boolean: true when the skin is installed, false when the resource is missing (id 0) or
 * the zip could not be unpacked.
 */
public class SkinUnpackTask extends AsyncTask<Integer, Void, Object> {

	@Override
	protected Boolean doInBackground(Integer... params) {
		Context context = EventApplication.getInstance();

		if(FileUtils.isSkinInstalled(context)) {
			return true;
		}
		// getIdentifier gives 0 when no skin was bundled for this density.
		if(params[0] == 0) {
			return false;
		}

		File skinDir = FileUtils.getDir(context, "skins", EventApplication.getLastCode(), true, false);
		try {
			InputStream in = context.getResources().openRawResource(params[0]);
			// unzip closes the stream.
			if(!FileUtils.unzip(in, skinDir)) {
				return false;
			}
			// Reached only when unzip reported success, so a partial unpack never counts as
			// installed. createNewFile returns false for an existing marker, and that result is
			// ignored.
			new File(skinDir, ".skin_completed").createNewFile();
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
