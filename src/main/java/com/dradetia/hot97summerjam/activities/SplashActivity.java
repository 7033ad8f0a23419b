/*
 * Startup gate that prepares data and skin resources, picks the event instance and hands off to
 * the main activity. onCreate syncs the selected skin, ensures the database, imports settings and
 * starts the map-asset InitTask and the skin ResourceTask in parallel, plus weather work. Instance
 * resolution runs only when the started flag, both task flags and the resumed flag are all true,
 * so whichever of onResume or the last task callback comes last triggers it. resolveInstance
 * verifies the saved instance or falls back to a single instance or a chooser dialog. Every
 * success path ends in finishSetup, which launches the main activity and finishes this one.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.f;
import com.dradetia.hot97summerjam.EventApplication;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.database.DatabaseHelper;
import com.dradetia.hot97summerjam.fragments.dialogs.InstanceSelectorDialog;
import com.dradetia.hot97summerjam.models.EventInstance;
import com.dradetia.hot97summerjam.tasks.MapAssetCopyTask;
import com.dradetia.hot97summerjam.tasks.SkinUnpackTask;
import com.dradetia.hot97summerjam.tasks.WeatherAssetCopyTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;
import com.dradetia.hot97summerjam.util.UrbanAirshipUtils;

import java.io.IOException;

import org.acra.ErrorReporter;

public class SplashActivity extends BaseFragmentActivity
{
	private boolean resourcesLoaded;
	private boolean initLoaded;
	private boolean started;
	/**
	 * Set by finishSetup. It keeps later onResume calls from running resolution again after the
	 * hand-off.
	 */
	private boolean dialogShown;
	private boolean resumed;
	private String deviceId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SettingsStore.setSelectedSkin(this, EventApplication.getLastCode());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		setDialogShown(false);

		setDeviceId(InstallationId.getInstallationId(this));
		if (StringUtils.isNullOrEmpty(getInstallDeviceId()))
		{
			// An empty or null installation id is replaced by a fixed text, so later callers
			// always get a non-empty value.
			setDeviceId("No Device ID");
		}

		View layoutRoot = findViewById(R.id.splash_layout_root);
		layoutRoot.setBackgroundResource(R.drawable.splash);

		setRootView(layoutRoot);

		DatabaseHelper dbHelper = new DatabaseHelper(this, EventApplication.getLastCode());
		try
		{
			dbHelper.ensureDatabase();

			// Removes any app database named default.sqlite, after the event database has been
			// ensured.
			deleteDatabase("default.sqlite");
		}
		catch (IOException e)
		{
			// An IOException becomes an unchecked Error, so startup does not continue past this
			// point.
			throw new Error("Unable to create file");
		}
		String fileName = dbHelper.getDbFileName();
		dbHelper.close();
		try
		{
			SettingsStore.SettingsEditor editor = getAppConfig().newEditor();
			editor.putString("Selected_Skin", EventApplication.getLastCode());
			editor.commit();
			SettingsStore.importFromProvider(this, EventApplication.getLastCode());

		}
		catch (SQLiteException e)
		{
			ErrorReporter.b().b(e);
			// On a settings import failure, the helper's database file is deleted, the activity
			// finishes and System.exit ends the process.
			deleteDatabase(fileName);
			finish();
			System.exit(0);
		}

		// Set only after the database and settings steps succeed, so isReadyToProceed cannot pass
		// before them.
		setStarted(true);

		new InitTask().execute(new Object[1]);
		// One-element array because the task's execute takes varargs. The element is filled by the
		// density check below.
		Integer[] resIDs = new Integer[1];
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources res = this.getResources();

		// Choose the correct skin to load.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
		{
			// Example: a 160 dpi screen matches DENSITY_MEDIUM and looks up the raw resource
			// skin_<code>_android_mdpi. The high and extra-high densities use the xhdpi name.
			// getIdentifier yields 0 when no such resource exists.
			resIDs[0] = res.getIdentifier(String.format("skin_%1$s_android_mdpi", EventApplication.getLastCode()), "raw", this.getPackageName());
		}
		else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
		{
			resIDs[0] = res.getIdentifier(String.format("skin_%1$s_android_xhdpi", EventApplication.getLastCode()), "raw", this.getPackageName());
		}
		else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
		{
			resIDs[0] = res.getIdentifier(String.format("skin_%1$s_android_xhdpi", EventApplication.getLastCode()), "raw", this.getPackageName());
		}
		else
		{

			// Other densities fall back to the xhdpi skin.
			resIDs[0] = res.getIdentifier(String.format("skin_%1$s_android_xhdpi", EventApplication.getLastCode()), "raw", this.getPackageName());

		}

		new ResourceTask().execute(resIDs);

		WeatherAssetCopyTask copyTask = new WeatherAssetCopyTask();
		copyTask.execute();
		AppUtils.fetchWeather(this, getPrefs());
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Pass the device ID to Flurry.
		f.c(getInstallDeviceId());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setResumed(true);

		// Covers the case where both tasks finished while the activity was paused or not yet
		// resumed.
		if (isReadyToProceed() && !isDialogShown())
		{
			resolveInstance();
		}
	}

	@Override
	public void onPause()
	{
		// Cleared before super so that task callbacks arriving while paused defer resolution to
		// the next onResume.
		setResumed(false);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		AppUtils.recycleViewTree(getRootView());
		setRootView(null);
		super.onDestroy();
	}

	class InitTask extends MapAssetCopyTask
	{

		@Override
		protected void onPostExecute(Object result)
		{
			onResult((Boolean) result);
		}

		protected void onResult(Boolean result)
		{
			// The flag is set whatever Boolean the task returned, so a false result still lets
			// startup proceed.
			setInitLoaded(true);
			if (isReadyToProceed() && isScreenResumed())
				resolveInstance();
		}
	}

	class ResourceTask extends SkinUnpackTask
	{

		@Override
		protected void onPostExecute(Object result)
		{
			onResult((Boolean) result);
		}

		protected void onResult(Boolean result)
		{
			setResourcesLoaded(true);
			if (isReadyToProceed() && isScreenResumed())
				resolveInstance();
		}
	}

	protected boolean isReadyToProceed()
	{
		return isStarted() && isInitLoaded() && isResourcesLoaded();
	}

	protected void launchMainActivity()
	{
		Intent intent = new Intent();
		// The main activity is found by formatting the custom class pattern with
		// CustomMainActivity, not by a class reference.
		intent.setClassName(getPackageName(), String.format(getCustomClassPattern(), "CustomMainActivity"));
		startActivity(intent);
		finish();
	}

	// -------- Event Instance Resolution Methods --------

	protected void resolveInstance()
	{
		// resolve which event instance they want to use
		final EventInstance instance = EventInstance.loadSelected(this, getPrefs());
		if (instance == null)
		{
			// No saved selection falls back to reading all instances from the database.
			selectSingleInstance();
		}
		else
		{
			// verify that this instance can be used
			instance.verifyAccess(this, getSupportFragmentManager(), getPrefs(), new EventInstance.VerifyCallback()
			{
				@Override
				public void onVerified(boolean valid)
				{
					if (valid)
					{
						finishSetup(instance);
					}
					else
					{
						Cursor instances = EventInstance.getInstancesCursor(SplashActivity.this);
						// When verification fails, several instances lead to the chooser. With one
						// or none there is nothing else to pick, so the activity finishes.
						if (instances.getCount() > 1)
						{
							instances.close();
							showInstanceChooser();
						}
						else
						{
							finish();
						}
					}
				}
			});
		}
	}

	protected void selectSingleInstance()
	{
		Cursor instances = null;
		try
		{
			instances = EventInstance.getInstancesCursor(this);

			// Zero instances make moveToFirst fail and reach the thrown exception. The catch shows
			// a toast and finishes, so any failure here ends the activity.
			if (instances.getCount() > 1)
			{
				instances.close();
				showInstanceChooser();
			}
			else if (instances.moveToFirst())
			{
				final EventInstance instance = EventInstance.fromCursor(instances);
				// The instance is already read, so the cursor is closed before the asynchronous
				// verification.
				instances.close();
				instance.verifyAccess(SplashActivity.this, getSupportFragmentManager(), getPrefs(), new EventInstance.VerifyCallback()
				{
					@Override
					public void onVerified(boolean valid)
					{
						if (valid)
						{
							finishSetup(instance);
						}
						else
						{
							finish();
						}
					}
				});
			}
			else
			{
				throw new Exception("No instances found in the database.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(SplashActivity.this, R.string.crash_toast_text, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void showInstanceChooser()
	{
		InstanceSelectorDialog dialog = new InstanceSelectorDialog(getPrefs());
		dialog.show(getSupportFragmentManager(), null);
		dialog.setCancelable(true);
		dialog.addListener(new InstanceSelectorDialog.InstanceSelectedListener()
		{
			@Override
			public void onInstanceSelected(EventInstance instance)
			{
				finishSetup(instance);
			}
		});

		// Cancelling the chooser ends startup without launching the main activity.
		dialog.addCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
	}

	protected void finishSetup(EventInstance instance)
	{
		instance.saveSelected(getPrefs());

		// Set before launching so a later onResume on this activity does not resolve the instance
		// a second time.
		setDialogShown(true);

		try
		{
			UrbanAirshipUtils.initUrbanAirship(getApplication(), getPrefs());
			UrbanAirshipUtils.registerInstance(getPrefs());
		}
		catch (Exception e)
		{
			// A push setup failure only shows a toast. The main activity is still launched.
			Toast.makeText(this, "Warning:  Urban Airship is not set up correctly.  Push messaging will not work.  Please check the logs.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		launchMainActivity();
	}

	// -------- getter/setters --------

	public boolean isResourcesLoaded()
	{
		return resourcesLoaded;
	}

	public void setResourcesLoaded(boolean resourcesLoaded)
	{
		this.resourcesLoaded = resourcesLoaded;
	}

	public boolean isInitLoaded()
	{
		return initLoaded;
	}

	public void setInitLoaded(boolean initLoaded)
	{
		this.initLoaded = initLoaded;
	}

	public boolean isStarted()
	{
		return started;
	}

	public void setStarted(boolean started)
	{
		this.started = started;
	}

	public boolean isDialogShown()
	{
		return dialogShown;
	}

	public void setDialogShown(boolean dialogShown)
	{
		this.dialogShown = dialogShown;
	}

	public boolean isScreenResumed()
	{
		return resumed;
	}

	public void setResumed(boolean resumed)
	{
		this.resumed = resumed;
	}

	public String getInstallDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
