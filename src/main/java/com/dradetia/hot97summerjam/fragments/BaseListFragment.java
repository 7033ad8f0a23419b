/*
 * Does the same skin, settings and Flurry lifecycle work as BaseFragment, but for a list fragment.
 * The skin and settings store are fixed in onCreate, and the Flurry key is read in onStart. While
 * that key is non-empty, onResume and onPause pass the event name to the Flurry library. Beyond
 * BaseFragment it lets a subclass swap the settings store and read the activity path template.
 * isChildApp reads the "IsChildApp" flag from whichever store is current.
 */
package com.dradetia.hot97summerjam.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.HashMap;

public class BaseListFragment extends ListFragment {

    private String flurryApiKey;
    private String flurryEventName = "";
    private SettingsStore settings;
    private HashMap<String, String> flurryParams = null;
    private String activityPathTemplate;
    private String skinName;
    private int layoutId = -1;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Skin and settings are set before super.onCreate, so onStart and any subclass that calls
        // getSettings need onCreate to have run first.
        this.skinName = SettingsStore.getSelectedSkin(getActivity());
        this.settings = SettingsStore.forSkin(getActivity(), this.skinName);

        super.onCreate(savedInstanceState);

        // For package "a.b" and the name "List", the template formats to "a.b.activities.List".
        this.activityPathTemplate = getActivity().getPackageName() + ".activities.%1$s";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reading the key from this.settings means a store passed to setSettings before onStart
        // decides whether the Flurry calls run.
        this.flurryApiKey = this.settings.getString("AndroidFlurryAPIKey", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same empty check guards onPause, so the resume and pause calls come in pairs.
        if (!StringUtils.isEmpty(this.flurryApiKey)) {
            com.flurry.android.f.a(this.flurryEventName, this.flurryParams, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!StringUtils.isEmpty(this.flurryApiKey)) com.flurry.android.f.b(this.flurryEventName);
    }

    protected void setFlurryEventName(String flurryEventName) {
        this.flurryEventName = flurryEventName;
    }

    /**
     * A store set here replaces the one chosen in onCreate, but a later onCreate puts back the
     * skin's own store.
     */
    protected void setSettings(SettingsStore settings) {
        this.settings = settings;
    }

    protected SettingsStore getSettings() {
        return this.settings;
    }

    protected void setRootView(View v) {
        this.rootView = v;
    }

    /**
     * The template is null until onCreate has run.
     */
    protected String getActivityPathTemplate() {
        return this.activityPathTemplate;
    }

    protected String getSkinName() {
        return this.skinName;
    }

    protected int getLayoutId() {
        // A "com.dradetia.layout_id" argument wins over setLayoutId; with no arguments, or no such
        // key, the stored id is used, and it is -1 until set.
        return getArguments() != null ? getArguments().getInt("com.dradetia.layout_id", this.layoutId) : this.layoutId;
    }

    protected boolean isChildApp() {
        // The flag defaults to false when the setting is absent; this throws if called before
        // onCreate, because getSettings is still null then.
        return getSettings().getBoolean("IsChildApp", false);
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
