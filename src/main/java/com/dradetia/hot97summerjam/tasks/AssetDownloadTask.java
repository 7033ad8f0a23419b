/*
 * Downloads every asset row that the app's content provider lists as not yet cached, then marks
 * each successful row as cached. doInBackground walks the cursor, picks the density-specific
 * variant of each URL and sends it to one of three helpers based on the row's Type. The helpers
 * either write a raw file, unzip or install a stream, or save and unzip an overlay archive. Any
 * exception leaves the row unmarked, so a later run selects it again. Progress is published only
 * by the overlay path.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The String parameters are not read; the Integer progress values are percentages, with -1 sent
 * after the overlay download finishes.
 */
public class AssetDownloadTask extends AsyncTask<String, Integer, Void>{
	
	@Override
	protected Void doInBackground(String... params) {
		Context context = EventApplication.getInstance();
		Resources res = context.getResources();
		
		// The resource string is a format pattern filled in with the package name, so the URI
		// matches this app's provider authority.
		Uri assets = Uri.parse(String.format(res.getString(R.string.assets_uri), context.getPackageName()));
		// Rows with IsCached other than 1 are selected. The projection must include the URL,
		// Target, Type and _id columns that the loop reads.
		Cursor result = context.getContentResolver().query(assets,
				res.getStringArray(R.array.assets_projection),
				"IsCached <> 1", 
				null, 
				null);
		
		if(result.moveToFirst()) {
			do {
				boolean success = true;
				
				try {
					String url = result.getString(result.getColumnIndex("URL"));
					float density = context.getResources().getDisplayMetrics().density;
					
					// A density of 1.5 or more, such as 1.5 or 2.0, gets the xhdpi file, while 1.0
					// gets mdpi. The URL must contain the SCREENSIZE token for this to change
					// anything.
					if(density >= 1.5) {
						// high resolution file
						url = url.replace("SCREENSIZE", "xhdpi");
					}
					else {
						// low resolution file
						url = url.replace("SCREENSIZE", "mdpi");
					}
					
					String pathFragment = result.getString(result.getColumnIndex("Target"));

					// An unknown Type falls to default without throwing, so the row is still
					// marked cached.
					switch(result.getInt(result.getColumnIndex("Type"))) {
	
						// Downloads asset directly to the given location.
						case 10:
							downloadToTarget(context, url, pathFragment);
							break;
							
						case 11:
							downloadAsset(context, url, pathFragment);
							break;
							
						case 12:
							downloadOverlay(context, url);
							break;
							
						case 13:
							// Type 13 ignores the row's Target and installs into the currently
							// selected skin's overlays directory.
							pathFragment = "skins/" + SettingsStore.getSelectedSkin(context) + "/overlays";
							downloadAsset(context, url, pathFragment);
							break;
	
						default:
							break;
					}
				}
				catch(Exception e) {
					// Swallowing the exception lets the remaining rows continue downloading; this
					// row stays uncached.
					success = false;
				}

				if (success) {
					ContentValues values = new ContentValues();
					values.put("IsCached", 1);

					// The single-asset URI is formatted with the package name and the row's _id.
					Uri asset = Uri.parse(String.format(res.getString(R.string.asset_uri), context.getPackageName(), result.getInt(result.getColumnIndex("_id"))));
					context.getContentResolver().update(asset, values, null, null);
				}
			}
			while(result.moveToNext());
		}

		result.close();
		return null;
	}
	
	/**
	 * Writes the raw stream into the pathFragment directory. The file name is the last URL
	 * segment, so ".../img/logo.png" becomes logo.png.
	 */
	private void downloadToTarget(Context context, String url, String pathFragment) throws IOException {
		HttpHelper cache = new HttpHelper();
		InputStream result = cache.getStream(url, null, null, null);
		if(result == null) throw new IOException();
		
		// Make the target directory
		File assetDirectory = FileUtils.getDir(context,
				pathFragment, 
				true, 
				false);
		
		if(result != null)
		{
			try {
				File asset = new File(assetDirectory, url.substring(url.lastIndexOf("/") + 1));
				FileOutputStream fileOut = new FileOutputStream(asset);
				
				byte[] buffer = new byte[1024 * 23];
				int length = 0;
				
				while ((length = result.read(buffer)) != -1) {
				    fileOut.write(buffer, 0, length);
				}
				
				fileOut.flush();
				// sync forces the bytes to storage before the caller marks the row as cached.
				fileOut.getFD().sync();
				fileOut.close();
			}
			finally {
				cache.disconnect();
				result.close();
			}
		}
	}
	
	/**
	 * A Target containing "maps/" is passed to FileUtils.installMap; any other Target is treated
	 * as a zip and unpacked into its directory.
	 */
	private void downloadAsset(Context context, String url, String pathFragment) throws Exception {
		File outputDir = null;
		InputStream result = null;
		HttpHelper cache = null;
		
		try {
			if(pathFragment.contains("maps/")) {
				outputDir = FileUtils.getDir(context, pathFragment, null, true, false);
				
				cache = new HttpHelper();
				result = cache.getStream(url, null, null, null);
				if(result == null) throw new Exception();
				
				FileUtils.installMap(context, pathFragment, result, true);
				
			}
			else {
				cache = new HttpHelper();
				result = cache.getStream(url, null, null, null);
				
				outputDir = FileUtils.getDir(context, pathFragment, null, true, false);
				if(result == null) throw new Exception();
				if(result != null) {
					FileUtils.unzip(result, outputDir);
				}
			}
		}
		finally {
			try {
				if(cache != null) cache.disconnect();
				result.close();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Saves the overlay zip into the selected skin's overlays directory, unzips it there, then
	 * deletes the zip. With no network it returns without throwing, so the caller treats the row
	 * as done.
	 */
	private void downloadOverlay(Context context, String url) {
		String skinName = SettingsStore.getSelectedSkin(context);
		StringBuilder builder = new StringBuilder();
		builder.append("skins/").append(skinName).append("/overlays");
		File overlayPath = FileUtils.getDir(EventApplication.getInstance(), builder.toString(), null, true, false);

		// Attempt to download
		if(AppUtils.isNetworkAvailable(context)) {
			InputStream is = null;
			long totalSize = 0;
			File zipFile = new File(overlayPath, url.substring(url.lastIndexOf("/") + 1));
			try {
				URL u = null;
				URLConnection c = null;
				HttpEntity httpEntity = null;
				
				// The SDK flag chooses HttpURLConnection or the Apache DefaultHttpClient; both set
				// totalSize from the reported content length.
				if (AppConstants.sdkAtLeast9) {
					u = new URL(url);
					c = (HttpURLConnection)u.openConnection();
					((HttpURLConnection)c).setRequestMethod("GET");
					c.connect();
					totalSize = c.getContentLength();
					is = c.getInputStream();
				}
				else {
					HttpRequest request = new HttpGet(url);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute((HttpUriRequest)request);
					httpEntity = response.getEntity();
					totalSize = httpEntity.getContentLength();
					if(httpEntity != null)
						is = httpEntity.getContent();
				}
				
				if (is != null) {
					FileOutputStream fileOut = new FileOutputStream(zipFile);

					byte[] buffer = new byte[1024 * 23];
					int length = 0;
					long downloadProgress = 0;
					
					while ((length = is.read(buffer)) > 0) {
						downloadProgress += length;
						// Progress is a percentage of the reported length; for example, 23552 of
						// 94208 bytes gives 25.
						int progress = (int) ((downloadProgress * 100) / totalSize);
						publishProgress(progress);
						fileOut.write(buffer, 0, length);
					}
					
					fileOut.flush();
					fileOut.getFD().sync();
					fileOut.close();
					is.close();
					// -1 marks the end of the download, sent before unzipping starts.
					publishProgress(-1);                  
					FileUtils.unzipFile(zipFile, overlayPath, true);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				// The partial zip is removed, and the exception is rethrown so the caller's catch
				// leaves the row uncached.
				zipFile.delete();
				throw new RuntimeException(ex);
			}
			
	        // The archive is no longer needed after unzipFile has extracted it into overlayPath.
	        zipFile.delete();
		}
	}
}
