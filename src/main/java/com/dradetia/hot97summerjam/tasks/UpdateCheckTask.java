/*
 * Runs three versioned update channels for a skin in a fixed order, Dynamic, then Feed, then
 * Static, each asking for the version after the one stored in the skin settings. For each channel
 * a local file is parsed if present; otherwise it is downloaded and then parsed. parseUpdateFile
 * applies the XML through UpdateSyncHandler, deletes the file once the handler reports success,
 * and after the Static channel imports settings from the provider. Any exception stops the
 * remaining channels and is printed, and the task returns true regardless.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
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

public class UpdateCheckTask extends AsyncTask<String, Integer, Boolean>
{
    @Override
    protected Boolean doInBackground(String... params)
    {
        try
        {
            String skinName = params[0];
            Context context = EventApplication.getInstance();
            SettingsStore settings = SettingsStore.forSkin(context, skinName);
            String cloudDirectory = params[1];
            // The default is 1, so with nothing stored the first request is for version 2; a
            // stored 5 asks for 6.
            int dynamicUpdateVersion = settings.getInt("DynamicUpdateVersion", 1) + 1;
            // cloudDirectory is a format pattern taking the channel name and then the version
            // number.
            String dynamicUpdateUrl = String.format(cloudDirectory, "update", dynamicUpdateVersion);
            int staticUpdateVersion = settings.getInt("StaticUpdateVersion", 1) + 1;
            String staticUpdateUrl = String.format(cloudDirectory, "staticupdate", staticUpdateVersion);
            int feedUpdateVersion = settings.getInt("FeedUpdateVersion", 1) + 1;
            String feedUpdateUrl = String.format(cloudDirectory, "feedinatorupdate", feedUpdateVersion);
            File skinDir = FileUtils.getDir(context, "skins", skinName, false, false);
            StringBuilder builder;

            // Dynamic Update
            builder = new StringBuilder(skinDir.getPath()).append(File.separator)
                                                            .append("update").append(File.separator)
                                                            .append(dynamicUpdateUrl.substring(dynamicUpdateUrl.lastIndexOf("/") + 1));

            File updateFile = new File(builder.toString());

            // See if this update was already downloaded
            if(updateFile.exists()) {
                // There is no catch around this call, so an unreadable local file throws out of
                // the try and the Feed and Static channels are skipped on this run.
                parseUpdateFile(context, settings, "Dynamic", updateFile);
            }
            else {
                downloadUpdateFile(context, settings, "Dynamic", dynamicUpdateUrl, builder.toString());
            }

            // Feed Update
            updateFile = new File(builder.toString().replace("update", "feedinatorupdate"));
            // builder now holds the download destination for the Feed file, named from the last
            // segment of feedUpdateUrl.
            builder = new StringBuilder(skinDir.getPath()).append(File.separator)
                                                            .append("update").append(File.separator)
                                                            .append(feedUpdateUrl.substring(feedUpdateUrl.lastIndexOf("/") + 1));

            // See if this update was already downloaded
            if(updateFile.exists()) {
                parseUpdateFile(context, settings, "Feed", updateFile);
            }
            else {
                // The download parses the new file itself under the "Feed" sync type.
                downloadUpdateFile(context, settings, "Feed", feedUpdateUrl, builder.toString());
            }

            // Static Update
            updateFile = new File(builder.toString().replace("update", "staticupdate"));
            // builder now holds the download destination for the Static file, named from the last
            // segment of staticUpdateUrl.
            builder = new StringBuilder(skinDir.getPath()).append(File.separator)
                                                            .append("update").append(File.separator)
                                                            .append(staticUpdateUrl.substring(staticUpdateUrl.lastIndexOf("/") + 1));

            // See if this update was already downloaded
            if(updateFile.exists()) {
                parseUpdateFile(context, settings, "Static", updateFile);
            }
            else {
                // After a Static parse, parseUpdateFile also imports settings from the provider.
                downloadUpdateFile(context, settings, "Static", staticUpdateUrl, builder.toString());
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Parses an update file and applies it for the given sync type.
     * @param syncType Dynamic, Feed or Static
     */
    protected void parseUpdateFile(Context context,
            SettingsStore settings,
            String syncType,
            File updateFile) throws IOException, ParserConfigurationException, SAXException
    { 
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

        // The handler gets this task, the skin settings and the channel name.
        UpdateSyncHandler handler = new UpdateSyncHandler(this, settings, syncType);
        reader.setContentHandler(handler);

        InputStream stream = null;
        stream = new BufferedInputStream(new FileInputStream(updateFile));

        try {
            reader.parse(new InputSource(stream));
        }
        finally {
            // Closing in finally releases the file even when the parse throws, and before the
            // delete below.
            stream.close();
        }

        // A file is kept when the handler does not report success, so the next run parses it again
        // instead of downloading.
        if(handler.isSuccess())
        {
            updateFile.delete();
        }

        // Compared case-insensitively, so "Static" matches. The import runs whether or not the
        // parse succeeded, keyed by EventApplication.getLastCode().
        if(syncType.equalsIgnoreCase("static")) {
            SettingsStore.importFromProvider(context, EventApplication.getLastCode());
        }
    }

    protected void downloadUpdateFile(Context context,
            SettingsStore settings,
            String syncType,
            String updateUrl,
            String updateLocalDst) throws IOException, ParserConfigurationException, SAXException
    {
        // A null stream returns without writing or parsing; FileOutputStream creates the file, so
        // no createNewFile call is needed.
        HttpHelper cache = new HttpHelper();

        InputStream result = cache.getStream(updateUrl, null, null, null);

        if(result != null) {
            File updateFile = new File(updateLocalDst);

            try {
                FileOutputStream fileOut = new FileOutputStream(updateFile);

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
                // Runs even when the copy fails, so the connection and stream are always released.
                cache.disconnect();
                result.close();
            }

            if(updateFile.exists()) {
                parseUpdateFile(context, settings, syncType, updateFile);
            }
        }
    }
}
