/*
 * Applies the next ads update for one skin, given the skin path in params[0] and a URL format
 * pattern in params[1]. doInBackground works out the expected update file name from the stored
 * version, parses a local copy if one exists, and otherwise downloads it first. A local copy that
 * fails to parse is deleted and fetched again. Both routes end in parseAdsFile, which empties the
 * Ads table and streams the XML through UpdateSyncHandler. Any exception is printed and the task
 * still returns null.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.forecast.CancelledException;
import com.dradetia.hot97summerjam.forecast.UpdateSyncHandler;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AdsUpdateTask extends AsyncTask<String, Integer, Void>{

	@Override
	protected Void doInBackground(String... params) {
		try {
			// Fewer than two params throws ArrayIndexOutOfBoundsException, which the outer catch
			// prints.
			String skinPath = params[0];
			Context context = EventApplication.getInstance();
			SettingsStore settings = SettingsStore.forSkin(context, skinPath);
			String cloudDirectory = params[1];
			// Asks for the version after the stored one: with nothing stored this is 1, and a
			// stored 4 gives 5. This class never writes AdsUpdateVersion back.
			int updateVersion = settings.getInt("AdsUpdateVersion", 0) + 1;
			// cloudDirectory is a format pattern taking a string and then an integer; a pattern
			// without matching placeholders makes format throw.
			String updateUrl = String.format(cloudDirectory, "update", updateVersion);
			File skinDir = FileUtils.getDir(context, "skins", skinPath, false, false);
			// The local name is everything after the last slash of the URL, so a URL ending in
			// /a/b.xml is stored as <skin dir>/update/b.xml.
			StringBuilder builder = new StringBuilder(skinDir.getPath()).append(File.separator)
																		.append("update").append(File.separator)
																		.append(updateUrl.substring(updateUrl.lastIndexOf("/") + 1));

			File updateFile = new File(builder.toString());

			// See if this update was already downloaded
			if(updateFile.exists()) {
				try {
					parseAdsFile(context, settings, updateFile);
				}
				catch(SAXException e) {
					// A cancel stops the parse with a SAXException too; the file stays.
					if(e instanceof CancelledException) throw e;
					// The stored file is incomplete or damaged, fetch it again
					updateFile.delete();
					// downloadAdsFile parses the new copy itself, so no second parse call is
					// needed here.
					downloadAdsFile(context, settings, updateUrl, builder.toString());
				}
			}
			else {
				downloadAdsFile(context, settings, updateUrl, builder.toString());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The Ads table is emptied before parsing starts, so a parse that throws leaves it empty or
	 * partly filled until a later run succeeds.
	 */
	private void parseAdsFile(Context context, SettingsStore settings, File updateFile) throws IOException, ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();

		// Keep the parser from resolving external entities
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(SAXException e) {
			// the parser does not support these features
		}

		// UpdateSyncHandler gets this task, the skin settings and the sync type "Ads", and handles
		// the parsed elements.
		UpdateSyncHandler handler = new UpdateSyncHandler(this, settings, "Ads");
		reader.setContentHandler(handler);

		InputStream stream = null;
		stream = new BufferedInputStream(new FileInputStream(updateFile));
		
		ContentValues values = new ContentValues();
		Resources res = context.getResources();
		
		// The delete goes through the provider's sql URI, built from the package name, and runs
		// before the parse so the new rows replace the old ones instead of adding to them.
		values.put("sql", "DELETE FROM Ads");
		
		Uri sql = Uri.parse(String.format(res.getString(R.string.sql_uri), context.getPackageName()));
		context.getContentResolver().update(sql, values, null, null);

		try {
			reader.parse(new InputSource(stream));
		}
		finally {
			// Closing in finally releases the file even when the parse throws, so the caller's
			// delete can remove it.
			stream.close();
		}
	}
	
	/**
	 * A null stream from HttpHelper returns quietly with no file written and no parse.
	 */
	private void downloadAdsFile(Context context, SettingsStore settings, String updateUrl, String updateLocalDst) throws IOException, ParserConfigurationException, SAXException {
		HttpHelper cache = new HttpHelper();

		InputStream result = cache.getStream(updateUrl, null, null, null);
		
		if(result != null) {
			File updateFile = new File(updateLocalDst);
			// createNewFile throws IOException when the update directory does not exist, and that
			// ends the task.
			updateFile.createNewFile();
			
			try {
				FileOutputStream fileOut = new FileOutputStream(updateFile);

				// 23 KiB copy buffer.
				byte[] buffer = new byte[1024 * 23];
				int length = 0;

				while ((length = result.read(buffer)) != -1) {
					fileOut.write(buffer, 0, length);
				}
				fileOut.flush();
				// Forces the bytes to storage before the parse reads the file back.
				fileOut.getFD().sync();
				fileOut.close();
			}
			finally {
				// Runs even when the copy fails; a partial file may be left behind, and on a later
				// run its parse error sends it through the delete-and-download path.
				cache.disconnect();
				result.close();
			}
			
			if(updateFile.exists()) {
				parseAdsFile(context, settings, updateFile);
			}
		}
	}
}
