/*
 * Fetches the published app version string from the skin's cloud directory on a background thread.
 * onPostExecute then hands the result to every registered listener on the UI thread. The result is
 * null when context or settings is missing or the request does not return 200. Listeners added
 * after onPostExecute has run are not called.
 */
package com.dradetia.hot97summerjam.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dradetia.hot97summerjam.net.HttpHelper;
import com.dradetia.hot97summerjam.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class VersionCheckTask extends AsyncTask<Void, Integer, String> {

    public interface VersionListener {
        public void onVersionReceived(String version);
    }

    private Context context;
    private SettingsStore settings;

    private List<VersionListener> listeners;

    public VersionCheckTask(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    protected String doInBackground(Void... params) {
        String version = null;

        if (context != null && settings != null) {
            StringBuilder builder = new StringBuilder();
            // No separator is added, so CloudDirectory needs its own trailing slash; in test mode
            // the name becomes <CloudDirectory>android-appupdateversion-test.xml.
            builder.append(settings.getString("CloudDirectory", ""));
            builder.append("android-appupdateversion");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isTestMode = prefs.getBoolean("test_mode", false);
            if (isTestMode) {
                builder.append("-test");
            }

            builder.append(".xml");

            HttpHelper http = new HttpHelper();
            Bundle result = http.getBundle(builder.toString(), null, null, null);
            // Any status other than 200 leaves version null, and listeners receive null.
            if (result.getInt("STATUSCODE") == 200) {
                // The whole response body is passed on as is, without trimming.
                version = result.getString("RESPONSE");
            }
        }

        return version;
    }

    @Override
    protected void onPostExecute(String version) {
        this.onVersionFetched(version);
    }

    /**
     * Subclasses can override this hook; by default it notifies the listeners.
     */
    protected void onVersionFetched(String version) {
        notifyListeners(version);
    }

    /**
     * Null is rejected with false. The same listener can be added twice and is then called twice.
     */
    public boolean addListener(VersionListener listener) {
        if (listener == null) {
            return false;
        }

        if (listeners == null) {
            listeners = new ArrayList<VersionListener>();
        }

        return listeners.add(listener);
    }

    private void notifyListeners(String version) {
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                // Listeners are called in the order they were added.
                listeners.get(i).onVersionReceived(version);
            }
        }
    }
}
