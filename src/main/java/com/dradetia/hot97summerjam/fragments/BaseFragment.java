/*
 * Resolves the selected skin and its settings store when the fragment is created, and reads the
 * Flurry API key from those settings on every start. While that key is non-empty, onResume and
 * onPause each pass the event name set by a subclass to the Flurry library. Subclasses supply
 * their layout id and root view through the setters and read settings and skin name through the
 * getters. getSettings returns null until onCreate has run, and onStart depends on it having run
 * first.
 */
package com.dradetia.hot97summerjam.fragments;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.util.HashMap;

public class BaseFragment extends SherlockFragment {

    private String packageName;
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

        // The skin and settings are resolved before super.onCreate, so onStart and any subclass
        // code calling getSettings can rely on them once onCreate has run.
        this.skinName = SettingsStore.getSelectedSkin(getActivity());
        this.settings = SettingsStore.forSkin(getActivity(), this.skinName);

        super.onCreate(savedInstanceState);

        packageName = getActivity().getPackageName();
        // %1$s takes an activity class name; for package "a.b" and name "Main" the template yields
        // "a.b.activities.Main".
        this.activityPathTemplate = packageName + ".activities.%1$s";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The key is reread on every start, so a change to the setting takes effect on the next
        // start; a missing key gives null, which turns off both Flurry calls.
        flurryApiKey = this.settings.getString("AndroidFlurryAPIKey", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause test the same key, so every Flurry call made here on resume is
        // matched by one on pause.
        if (!StringUtils.isEmpty(flurryApiKey)) {
            // flurryParams is passed as it stands; it stays null unless something assigns it.
            com.flurry.android.f.a(flurryEventName, this.flurryParams, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!StringUtils.isEmpty(flurryApiKey)) com.flurry.android.f.b(flurryEventName);
    }

    /**
     * The name defaults to "", and that empty name is passed to Flurry when a subclass never sets
     * one.
     */
    protected void setFlurryEventName(String flurryEventName) {
        this.flurryEventName = flurryEventName;
    }

    protected SettingsStore getSettings() {
        return this.settings;
    }

    protected void setRootView(View v) {
        this.rootView = v;
    }

    protected View getRootView() {
        return this.rootView;
    }

    protected String getSkinName() {
        return this.skinName;
    }

    protected int getLayoutId() {
        // A "com.dradetia.layout_id" argument overrides the id set by setLayoutId. Without one, -1
        // is returned until setLayoutId is called.
        return getArguments() != null ? getArguments().getInt("com.dradetia.layout_id", this.layoutId) : this.layoutId;
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
