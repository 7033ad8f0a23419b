/*
 * Downloads one feed file into a per-version local directory, and skips the transfer when the
 * server's Last-Modified date is no newer than the stored one. fetchFeed runs in the background,
 * publishes percent progress while it copies, and returns a FileEntry holding the local file, the
 * length passed in and the Last-Modified header. The no-network, not-modified and exception paths
 * call cancel. The DataCallback then gets either the FileEntry through reject or a DownloadStatus
 * through accept, which onCancelled chooses.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;

import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.activities.list.DataCallback;
import com.dradetia.hot97summerjam.activities.list.DataCallback.FileEntry;
import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DownloadTask extends AsyncTask<Object, Integer,
    FileEntry
    > {
    public enum DownloadStatus {
        NoDataConnection, Failed, NoUpdate
    }

    /**
     * Set just before cancelling when the date check finds nothing newer, so onCancelled reports
     * NoUpdate rather than Failed.
     */
    private boolean notModified;
    private DataCallback listener = null;

    /**
     * constructor
     *
     * @param listener
     */
    public DownloadTask(DataCallback listener) {
        this.listener = listener;
    }

    @Override protected FileEntry doInBackground(Object... params) {
        return fetchFeed(params);
    }

    @Override protected void onPostExecute(FileEntry entry) {
        deliverResult(entry);
    }

    @Override protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    /**
     * params are [0] the feed URL, [1] an optional Long length, [2] the stored Last-Modified
     * string and [3] an Integer version code; indexes 2 and 3 are always read, so at least four
     * elements are needed.
     */
    protected FileEntry fetchFeed(Object... params) {
	    String requestedURL = (String) params[0];
		File localFile = null;
		String contentUrl = "";
		FileOutputStream os = null;
		InputStream is = null;
		// -9999 stands for "no length given" and is copied into the entry unchanged when params[1]
		// is missing or not a Long.
		long contentLength = -9999;
		HttpURLConnection urlConnection = null;
		byte [] buffer = new byte[23 * 1024];
		if (params.length > 1 &&  params[1] != null && params[1] instanceof Long) {
			contentLength = (Long)params[1];
		}
        int startPos = requestedURL.lastIndexOf("Feeds") + 5;
        int endPos = requestedURL.lastIndexOf("/") + 1;

		String storedDate = (String) params[2];
		int currentVersionCode = (Integer) params[3];
		String info = requestedURL.substring(startPos, endPos);

		File vDir = FileUtils.getVersionedDir(EventApplication.getInstance(), currentVersionCode, "feeds", info, true, false);

		if (AppUtils.isNetworkAvailable(EventApplication.getInstance())) {
			localFile = new File(vDir, requestedURL.substring(requestedURL.lastIndexOf("/") + 1));
    		try {
				urlConnection = (HttpURLConnection) new URL(requestedURL).openConnection();
				long fileLength = urlConnection.getContentLength();
				contentUrl = urlConnection.getHeaderField("Last-Modified");

				// only download if there is a change to the file on the server
				if (!isServerNewer(contentUrl, storedDate)) {
					notModified = true;
					cancel(true);
					return null;
				}

				HttpHelper agent = new HttpHelper();
				is = agent.getStream(requestedURL, null, null, null);
				os = new FileOutputStream(localFile);
				long total = 0;
				for (;;) {
					int len = is.read(buffer);
					if (len <= 0)
						break;
					total += len;
					// Publishes a percentage, so 11776 bytes read of 23552 publishes 50.
					publishProgress((int)(total * 100 / fileLength));
					os.write(buffer, 0, len);
				}
				os.flush();
				os.getFD().sync();
				os.close();

				is.close();
				publishProgress(-1);
			} catch (Exception e) {
				cancel(true);
			} finally {
    			if (urlConnection != null) urlConnection.disconnect();
			}
		} else {
            cancel(true);
        }

		FileEntry entry = new FileEntry();
		entry.file = localFile;
		entry.length = contentLength;
		entry.url = contentUrl;

        return entry;
	}

	/**
	 * No network gives NoDataConnection; otherwise notModified gives NoUpdate, and anything else
	 * gives Failed. The network is checked again here, so losing the connection mid-download
	 * reports NoDataConnection.
	 */
	@Override protected void onCancelled() {
		if (listener != null) {
			if (!AppUtils.isNetworkAvailable(
					EventApplication.getInstance())) {
				listener.accept(DownloadStatus.NoDataConnection);
			} else {
                if (notModified) {
                    listener.accept(DownloadStatus.NoUpdate);
                } else {
                    listener.accept(DownloadStatus.Failed);
                }
            }
		}
		super.onCancelled();
	}

    protected void reportProgress(Integer... progress) {
		super.onProgressUpdate(progress);
	}

    /**
     * Hands the entry to listener.reject only when the task is not cancelled; otherwise it falls
     * back to onCancelled, so the listener gets a DownloadStatus instead.
     */
    protected void deliverResult(FileEntry entry) {
        if (!isCancelled()) {
            if (listener != null) {
                listener.reject(entry);
            }
            super.onPostExecute(entry);
        } else {
            onCancelled();
        }
    }

    /**
     * Returns true unless both dates parse and the stored date is at or after the server date. An
     * empty stored date, or a ParseException, counts as newer, so the file downloads. A null
     * server header with a non-empty stored date makes parse throw an exception that is not caught
     * here, and fetchFeed's catch then cancels the task.
     */
    private boolean isServerNewer(String fromServer, String fromDb) {
        boolean isNewer = true;

        if (!StringUtils.isEmpty(fromDb) ) {
            long serverDate = 0, dbDate = 0;
            try {
                serverDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(fromServer).getTime();
                dbDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(fromDb).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (serverDate != 0 && dbDate != 0 && dbDate >= serverDate) {
                isNewer = false;
            }
        }
        return isNewer;
    }
}
