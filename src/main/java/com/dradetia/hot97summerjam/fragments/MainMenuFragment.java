/*
 * Drives the app's main sliding menu: loader 0 queries menu rows for the selected instance into a
 * list adapter, and each click is routed by the row's Type and Custom columns. Weather is fetched
 * from the cloud directory first, and when that task ends loader 1 reads the weather rows into
 * weatherEntries, which showWeather later hands to a dialog. Every resume starts an update check
 * and an asset download. Skins are either launched from local storage or downloaded as an archive
 * and then launched. A one-time push registration prompt is gated by the PushStatus setting. The
 * background task fields are shared so that onDestroy and the skin-install click can cancel them.
 */
package com.dradetia.hot97summerjam.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dradetia.hot97summerjam.AppConstants;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.adapters.SlidingMenuAdapter;
import com.dradetia.hot97summerjam.config.ActionType;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.controllers.PmtDialog;
import com.dradetia.hot97summerjam.dispatch.ActionDispatcher;
import com.dradetia.hot97summerjam.forecast.ForecastXmlHandler;
import com.dradetia.hot97summerjam.fragments.dialogs.InstanceSelectorDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.ProgressMessageDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.PushRegistrationDialog;
import com.dradetia.hot97summerjam.fragments.dialogs.WeatherDialogFragment;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.tasks.AssetDownloadTask;
import com.dradetia.hot97summerjam.tasks.UpdateCheckTask;
import com.dradetia.hot97summerjam.tasks.WeatherSyncTask;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;

import java.io.File;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as the LoaderCallbacks for two raw-typed loaders: id 0 loads the menu cursor and id 1 loads
 * the weather cursor.
 */
public class MainMenuFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks {

	/**
	 * Static reference set in onActivityCreated, so it points at the most recently created menu
	 * fragment.
	 */
	public static MainMenuFragment instance;
	private SlidingMenuAdapter menuAdapter;
    /**
     * Stays null until loadWeatherEntries runs with a selected instance; showWeather passes
     * whatever it currently holds.
     */
    private Vector<ForecastXmlHandler.Day> weatherEntries;
    /**
     * These four task references are kept so that onDestroy and the skin-install branch of
     * onListItemClick can cancel the tasks that are still running.
     */
    protected WeatherFetchTask weatherTask;
    protected UpdateCheckTask updateCheckTask; 
    protected AssetDownloadTask dataTask;
    private SkinInstallTask skinInstallTask;
    /**
     * Holds the versionName, falls back to the versionCode as text, or is empty; it becomes part
     * of the per-version menu hint settings key.
     */
    private String appVersion;
    private String urbanAirshipKey;
    private String urbanAirshipSecret;

	public MainMenuFragment() {
			setLayoutId(R.layout.menu_list_fragment);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// Inflates the layout given by getLayoutId as an outer wrapper and nests the list view
		// from super inside main_menu_wrapper, so the returned view is the wrapper rather than the
		// bare list.
		RelativeLayout wrapper =  (RelativeLayout) inflater.inflate(getLayoutId(), container, false);
		RelativeLayout menuWrapper = (RelativeLayout) wrapper.findViewById(R.id.main_menu_wrapper);
		menuWrapper.addView(root);
		return wrapper;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Resources res = getResources();
		instance = this;
		ListView lv = getListView();
		// set list properties
		lv.setSelector(android.R.color.transparent);
		lv.setCacheColorHint(
				res.getColor(android.R.color.transparent));
		lv.setClickable(true);
		lv.setFocusable(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
        ((ListView)getListView()).setOverscrollFooter(null);
        
        // An empty string keeps the empty-list message blank while the menu loader is still
        // running.
        setEmptyText("");
        
        menuAdapter = createMenuAdapter();
		setListAdapter(menuAdapter);
		// The list stays hidden until onCursorLoaded receives the loader 0 cursor and reveals it.
		setListShown(false);
		
		getLoaderManager().initLoader(0, null, MainMenuFragment.this);

        weatherTask = new WeatherFetchTask();
        // With a CloudDirectory of d/ the feed URL becomes d/Feeds/weather.xml; when the task
        // finishes, WeatherFetchTask calls reloadWeather, which starts loader 1.
        weatherTask.execute(new String[]{getSettings().getString("CloudDirectory", "") + "Feeds/weather.xml"});
		
		try {
			// If the versionName lookup throws, the same lookup is retried for versionCode, and
			// appVersion becomes an empty string if that fails as well.
			appVersion = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				appVersion = String.valueOf(this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e1) {
				appVersion = "";
			}
		}

		// Subclass hook, called after the adapter and loader 0 are set up but before the menu
		// cursor has necessarily arrived.
		onMenuReady();

		// The push prompt is considered only when all three gates pass and both Urban Airship
		// credentials are non-empty.
		if (AppConstants.sdkAtLeast8 &&
                !FileUtils.isOnExternalStorage(getActivity()) &&
                !isChildApp()) {
			urbanAirshipKey = getSettings().getString("UrbanAirshipKey", null);
			urbanAirshipSecret = getSettings().getString("UrbanAirshipSecret", null);
			if (!StringUtils.isEmpty(urbanAirshipKey) && !StringUtils.isEmpty(urbanAirshipSecret)) {
				
				// A PushStatus of 0 means the user has not been prompted; storing 1 right after
				// showing the dialog limits the prompt to once. Values of 1 or more skip the
				// prompt, and negative values enter the block but show nothing.
				int status = getSettings().getInt("PushStatus", 0);
				if (status < 1) {
					SettingsStore.SettingsEditor editor = getSettings().newEditor();
					if (status == 0) {
						PushRegistrationDialog dialog = PushRegistrationDialog.newInstance(
								getSkinName(), pushPromptListener);
						dialog.show(getActivity().getSupportFragmentManager(),
								"dialog");
						editor.putInt("PushStatus", 1);
						editor.commit();
					} 
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Each running task is cancelled so its completion callbacks do not touch this fragment
		// after it is destroyed.
		if(updateCheckTask != null) {
			updateCheckTask.cancel(true);
		}
		if(weatherTask != null) {
			weatherTask.cancel(true);
		}
		if(dataTask != null) {
			dataTask.cancel(true);
		}
		if(skinInstallTask != null) {
			skinInstallTask.cancel(true);
		}
		super.onDestroy();
        SQLiteDatabase.releaseMemory(); 
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds "<CloudDirectory>Updates/%1$s-%2$s[-test].xml"; the placeholders are left for
		// UpdateCheckTask to fill.
		StringBuilder path = new StringBuilder()
			.append(getSettings().getString("CloudDirectory", ""))
				.append("Updates/%1$s-%2$s");

        // When test_mode is on the template ends in -test.xml, for example
        // d/Updates/%1$s-%2$s-test.xml.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("test_mode", false)) {
			path.append("-test");
		}
		path.append(".xml");
		
		// check for updates
		updateCheckTask = new UpdateCheckTask();
		// UpdateCheckTask receives the skin name together with the still-unformatted path
		// template.
		updateCheckTask.execute(new String[]{getSkinName(), path.toString()});
		dataTask = new AssetDownloadTask();
		// The asset task gets a one-element array whose only entry is null.
		dataTask.execute(new String[1]);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions match cursor positions because the adapter wraps the loader 0 cursor.
		Cursor c = menuAdapter.getCursor();
		c.moveToPosition(position);
		int type = c.getInt(c.getColumnIndex("Type"));

		// SubMenu rows take no action here. For other rows, a Custom value containing "content:"
		// takes precedence over the numeric type codes 111, 1 and 110.
		if(type != ActionType.SubMenu.getValue()) {
            if(c.getString(c.getColumnIndex("Custom")) != null && c.getString(c.getColumnIndex("Custom")).contains("content:")) {
				ActionDispatcher.dispatch(
						getActivity(), 
						getActivity(), 
						getSettings(),
						getFragmentManager(), 
						c.getString(c.getColumnIndex("Name")),
						c.getString(c.getColumnIndex("Custom")));
			} else if(type == 111) {
				// restartLoader is asynchronous, so showWeather uses the entries already held, and
				// loadWeatherEntries replaces them when the new cursor arrives.
				getLoaderManager().restartLoader(1, null, MainMenuFragment.this);
				showWeather();
			} else if(type == 1) {
				showInstanceDialog();
			} else if(type == 110) {
				// Background work is stopped before the skin install begins; for these rows the
				// Custom column holds the skin name.
				if(updateCheckTask != null) {
					updateCheckTask.cancel(true);
				}
				if(weatherTask != null) {
					weatherTask.cancel(true);
				}
				if(dataTask != null) {
					dataTask.cancel(true);
				}
				installSkin(c.getString(c.getColumnIndex("Custom")));
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Resources res = getActivity().getResources();
		// Both queries format the URI from the package name and Selected_InstanceID, which is -1
		// when no instance is selected. Any other loader id yields null.
		switch(arg0) {
		case 0:
			Loader<Cursor> loader = null;
			String sortOrder = res.getString(R.string.menuitems_sliding_sort);
			
            loader = new CursorLoader(getActivity(), Uri.parse(String.format(
					res.getString(R.string.menuitems_sliding_uri),
					getActivity().getPackageName(),
					getSettings().getLong("Selected_InstanceID", -1L))), 
					res.getStringArray(R.array.menuitems_projection), null, null, sortOrder);
			return loader;
		case 1:
			Loader<Cursor> loader1 = null;
			loader1 = new CursorLoader(getActivity(), Uri.parse(String.format(
					res.getString(R.string.weather_uri),
					getActivity().getPackageName(),
					getSettings().getLong("Selected_InstanceID", -1L))), 
					res.getStringArray(R.array.weather_projection), null, null, 
					res.getString(R.string.weather_sort));
			return loader1;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor c) {

		switch(loader.getId()) {
		case 0:
			menuAdapter.swapCursor(c);
			// The list fades in only when the fragment is resumed; otherwise it appears without
			// animation.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
			break;
		case 1:
			// The weather cursor is not kept; its rows are copied into weatherEntries.
			loadWeatherEntries(c);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Only the menu loader's reset clears the menu cursor; the weather loader holds no view.
		if (arg0.getId() == 0) {
			menuAdapter.swapCursor(null);
		}
	}

	/**
	 * Default text and cell colors apply when the settings lack MenuTextColor or MenuCellColor.
	 * The host activity must be a BaseFragmentActivity because of the cast.
	 */
	protected SlidingMenuAdapter createMenuAdapter() {
		return new SlidingMenuAdapter(getActivity(), 
				getSettings(),
				this,
				null,
				ColorUtils.parseHexColor(getSettings().getString("MenuTextColor", "FF40FF00")),
				ColorUtils.parseHexColor(getSettings().getString("MenuCellColor", "00000000")),
                ((BaseFragmentActivity) getActivity()).getSkinPathPattern());
	}
	
	/**
	 * Download task for a skin archive: it shows a non-cancelable progress dialog, reports
	 * progress, and then either launches the skin or shows an error message.
	 */
	class SkinInstallTask extends com.dradetia.hot97summerjam.tasks.ArchiveDownloadTask {
		
		private String skinName;
		private ProgressMessageDialog progressDialog;
		
		public SkinInstallTask(String skinName) {
			super();
			this.skinName = skinName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressMessageDialog.newInstance("Downloading...", false);
			progressDialog.show(getFragmentManager(), "dialog");
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Progress values are cast to Integer[], so the parent task must publish Integers.
			updateProgress((Integer[])values);
		}

		protected void updateProgress(Integer... progress) {
			// getDialog can be null before the dialog is created or after it is dismissed, and in
			// that case the update is skipped.
			ProgressDialog dialog = (ProgressDialog) progressDialog.getDialog();
			if(dialog != null) {
				// -1 signals that the download is done and files are being copied
				if(progress[0] == -1) {
					dialog.setMessage("Copying files...");
					dialog.setIndeterminate(true);
				} else {
					dialog.setProgress(progress[0]);
				}
			}
		}
		
		/**
		 * The progress dialog is dismissed first, so the launch or the error dialog replaces it.
		 */
		protected void onDownloadFinished(Boolean result) {
			progressDialog.dismiss(); 
			if (result) {
				launchSkin(skinName);
			} else {
				MessageDialog dialog = MessageDialog.newInstance(
						"An error occured while trying to download the app.  Please try again later.", "OK");
				dialog.show(getFragmentManager(), "dialog");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onDownloadFinished((Boolean)result);
		}
		
	}
	
	public void showInstanceDialog() { 
		// The listener runs on each selection: it records the menu hint for this version if
		// needed, then re-registers push. A failure there only shows a toast and prints the stack
		// trace.
		final InstanceSelectorDialog dialog = new InstanceSelectorDialog(getSettings());
		dialog.show(getFragmentManager(), null);
		dialog.addListener(new InstanceSelectorDialog.InstanceSelectedListener() {
			@Override
			public void onInstanceSelected(EventInstance instance) {
				// The key is per version, so a version of 2.1 checks
				// menu_hint_has_been_shown_for_2.1, and a new version starts unmarked.
				if(!getSettings().getBoolean("menu_hint_has_been_shown_for_" + getAppVersion(), false)) {
					markMenuHintShown();
				}
				try {
					UrbanAirshipUtils.registerInstance(getSettings());
				} catch (Exception ex) {
					Toast.makeText(getActivity(),
							"Could not register new instance for push messaging.  Please check the logs.",
							Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
		
		});
	}

	protected void markMenuHintShown() {
		getSettings().newEditor().putBoolean("menu_hint_has_been_shown_for_" + getAppVersion(), true).commit();
	}
	
	public void loadWeatherEntries(Cursor c) {
		// When no instance is selected, weatherEntries keeps its previous value, which may be
		// null.
		if (getSettings().getLong("Selected_InstanceID", -1L) != -1L) {
			weatherEntries = new Vector<ForecastXmlHandler.Day>();
			if (c.moveToFirst()) {
                ForecastXmlHandler handler = new ForecastXmlHandler();
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row. Integer columns are turned into strings for the Day constructor.
				do {
					ForecastXmlHandler.Day day = handler.new Day(
							Integer.toString(c.getInt(c.getColumnIndex("ID"))),
							Integer.toString(c.getInt(c.getColumnIndex("InstanceID"))),
							Integer.toString(c.getInt(c.getColumnIndex("Day"))),
							c.getString(c.getColumnIndex("Location")),
							c.getString(c.getColumnIndex("ImageURL")),
							c.getString(c.getColumnIndex("Icon")),
							c.getString(c.getColumnIndex("SkyIcon")),
							c.getString(c.getColumnIndex("TempHigh")),
							c.getString(c.getColumnIndex("TempLow")),
							c.getString(c.getColumnIndex("Precipitation")),
							c.getString(c.getColumnIndex("HeatIndex")),
							c.getString(c.getColumnIndex("WindChill")),
							c.getString(c.getColumnIndex("Summary")),
							c.getString(c.getColumnIndex("Detail")),
							Integer.toString(c.getInt(c.getColumnIndex("Active"))));
					weatherEntries.addElement(day);
				} while (c.moveToNext());
			}
		}
	}

    public void showWeather() {
        String selectedSkin = SettingsStore.getSelectedSkin(getActivity());
        // Produces skins/<selected skin>/%1$s with a placeholder that the dialog fills with file
        // names. The time zone falls back to the device default.
        StringBuilder skinRoot = new StringBuilder(FileUtils.getDir(getActivity(), "skins", false, true)
                .getPath()).append("/").append(selectedSkin).append("/%1$s");
        WeatherDialogFragment fragment = new
                WeatherDialogFragment(getActivity(), weatherEntries, skinRoot.toString(),
                getSettings().getString("Selected_InstanceTimeZone", TimeZone.getDefault().getID()));
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        fragment.show(getFragmentManager(), "weather_fragment");
    }

	/**
	 * initLoader reuses loader 1 if it already exists and creates it otherwise; the call is
	 * skipped when the fragment is detached.
	 */
	public void reloadWeather() {
        if(getActivity() != null) {
		    getLoaderManager().initLoader(1, null, MainMenuFragment.this);
        }
	}

	protected void onMenuReady() {
		// Hook for subclasses.
	}

    protected String getAppVersion() {
        return appVersion;
    }

    /**
     * A skin folder that cannot be listed, or that holds more than one entry, is treated as
     * installed and launched. A folder with zero or one entry has its entries and itself deleted,
     * and the skin is then downloaded.
     */
    public void installSkin(String skinName) {
        File rootDir = FileUtils.getDir(getActivity(), "skins", false, true);
        StringBuilder path = new StringBuilder(rootDir.getPath())
                .append(File.separator)
                .append(skinName);
        File dir = new File(path.toString());
        boolean shouldDownload = true;
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if(files == null || files.length > 1) {
                launchSkin(skinName);
                shouldDownload = false;
            } else {
                for(int i=0; i < files.length; i++) {
                    files[i].delete();
                }
                dir.delete();
                shouldDownload = true;
            }
        }
        if(shouldDownload) {
            path = new StringBuilder()
                    .append(getSettings().getString("CloudDirectory", ""))
                    .append("Skins/")
                    .append(skinName)
                    .append("_android_");
            DisplayMetrics metrics = new DisplayMetrics ();  
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only exactly 160 dpi selects the mdpi archive, so for example 240 or 320 dpi gets
            // d/Skins/<skin>_android_xhdpi.zip.
            if (metrics.densityDpi == 160){
                path.append("mdpi.zip");
            } else {
                path.append("xhdpi.zip");
            }
            skinInstallTask = new SkinInstallTask(skinName);
            skinInstallTask.execute(new String [] {path.toString()});
        }
    }

    /**
     * Saves the chosen skin in the global settings, imports that skin's settings from the
     * provider, and starts SubMainActivity by filling its name into the activity path template.
     */
    private void launchSkin(String skinName) {
        if(weatherTask != null) {
            weatherTask.cancel(true);
        }
        SettingsStore settings = SettingsStore.openGlobal(getActivity());
        SettingsStore.SettingsEditor settings2Editor = settings.newEditor();
        settings2Editor.putString("Selected_Skin", skinName);
        settings2Editor.commit();
        SettingsStore.importFromProvider(getActivity(), skinName);
        Intent i = new Intent();
        i.setClassName(getActivity().getPackageName(), String.format(getActivityPathTemplate(),"SubMainActivity"));
        startActivity(i);
    }

    /**
     * Once the weather sync completes, loader 1 is reloaded whatever the result value is.
     */
    protected class WeatherFetchTask extends WeatherSyncTask {

        protected void onWeatherFetched(Boolean b) {
            MainMenuFragment.this.reloadWeather();
        }

        @Override
        protected void onPostExecute(Boolean o) {
            onWeatherFetched((Boolean) o);
        }

    }

    /**
     * After registration succeeds, topic selection is shown only when PmtDialog reports topics,
     * and PushTopicsActiviated is set to 1 before the prompt is displayed.
     */
    private PushRegistrationDialog.RegistrationCallback pushPromptListener =
            new PushRegistrationDialog.RegistrationCallback() {

        @Override
        public void onRegistered() {
            PmtDialog pmtPrompt = new PmtDialog(getActivity(), DataType.Event, getSettings(),
                    getSkinName());
            if (pmtPrompt.hasTopics()) {
                SettingsStore.SettingsEditor editor = getSettings().newEditor();
                editor.putInt("PushTopicsActiviated", 1);
                editor.commit();
                pmtPrompt.show();
            }
        }

    };
}
