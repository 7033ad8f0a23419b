/*
 * Runs the download and unpacking off the main thread: it streams the zip into the cache folder,
 * reports progress, then unpacks into the skin's folder. Every failure, bad response or cancel
 * gives false, and the cached zip is deleted in all cases.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a skin archive, "Skins/&lt;skin&gt;_android_&lt;density&gt;.zip", and unpacks it into
 * "skins/&lt;skin&gt;/"; a "db&lt;skin&gt;.sqlite" entry in it is imported as the skin's content database,
 * the one the provider opens once the skin is selected. Publishes the download percent, then -1
 * while unpacking; gives a Boolean.
 */
public class ArchiveDownloadTask extends AsyncTask<String, Object, Object> {

	@Override
	protected Object doInBackground(String... params) {
		Context context = EventApplication.getInstance();
		String zipUrl = params[0];
		// The skin name is the file name before "_android_": ".../Skins/foo_android_hdpi.zip"
		// gives "foo_android_hdpi.zip" and skin "foo". These lines run before the try, so a name
		// without "_android_" makes substring throw out of the task.
		String fileName = zipUrl.substring(zipUrl.lastIndexOf('/') + 1);
		String skinName = fileName.substring(0, fileName.lastIndexOf("_android_"));
		File zipFile = new File(context.getCacheDir(), fileName);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(zipUrl).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength gives -1 when the server sends no length; then no percent is
			// published.
			long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(zipFile);
			byte[] buffer = new byte[23 * 1024];
			long total = 0;
			int read;
			// Reading stops at the end of the stream or once the task is cancelled; the check
			// after closing the streams turns a cancel into false.
			while ((read = in.read(buffer)) > 0 && !isCancelled()) {
				out.write(buffer, 0, read);
				total += read;
				if (length > 0) {
					// The percent is computed in long arithmetic so large files do not overflow:
					// 512 KB read of 2048 KB gives 25.
					publishProgress(new Integer[] { (int) (total * 100 / length) });
				}
			}
			out.close();
			in.close();
			if (isCancelled()) {
				return false;
			}
			// -1 tells the listener the download is done and unpacking has begun, which has no
			// percent.
			publishProgress(new Integer[] { -1 });
			File skinDir = FileUtils.getDir(context, "skins", skinName, true, false);
			return FileUtils.unzipAll(new FileInputStream(zipFile), skinDir, true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The zip is only a temporary copy, so it is removed after success, failure or cancel
			// alike.
			zipFile.delete();
		}
	}
}
