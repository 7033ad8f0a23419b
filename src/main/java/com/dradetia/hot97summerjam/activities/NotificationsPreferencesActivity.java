/*
 * Shows a preference screen of notification options and copies them to and from the object held in
 * pushSettings, which onCreate fetches once. onStart fills the checkboxes and the quiet-time
 * summaries from that object. The two time pickers and their listeners edit the four quiet-time
 * fields, and onStop writes the checkbox states and quiet times back. Preference dependencies grey
 * out sound, vibrate and quiet time while push is unchecked, and the start and end rows while
 * quiet time is unchecked. If pushSettings could not be obtained it stays null, and onStart and
 * onStop skip all syncing.
 */
package com.dradetia.hot97summerjam.activities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.urbanairship.push.d;
import com.urbanairship.push.g;

import java.util.Calendar;
import java.util.Date;

public class NotificationsPreferencesActivity extends TrackedPreferenceActivity {
	private int quietStartHour;
	private int quietStartMinute;
	private int quietEndHour;
	private int quietEndMinute;
	private g pushSettings;
	private boolean is24HourFormat;

	private CheckBoxPreference pushEnabledPref;
	private CheckBoxPreference soundEnabledPref;
	private CheckBoxPreference vibrateEnabledPref;
	private CheckBoxPreference quietTimeEnabledPref;
	private Preference quietTimeStartPref;
	private Preference quietTimeEndPref;
	private Preference apidPref;

	/**
	 * The summary is updated first, then the fields. The fields are what onStop saves and what
	 * onPrepareDialog shows the next time the picker opens.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			updateTimeSummary(quietTimeStartPref, hourOfDay, minute);

			quietStartHour = hourOfDay;
			quietStartMinute = minute;
		}
	};

	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			updateTimeSummary(quietTimeEndPref, hourOfDay, minute);

			quietEndHour = hourOfDay;
			quietEndMinute = minute;
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setPrefs(SettingsStore.forSelectedSkin(this.getApplicationContext()));

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.notifications_preferences);

		is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);
		
		// An ExceptionInInitializerError from the d.b() lookup is only printed. pushSettings then
		// stays null, and the screen keeps its resource defaults.
		try {
			if (d.b() != null) {
				pushSettings = d.b().h();
			}
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		}

		pushEnabledPref = (CheckBoxPreference) findPreference("push_enabled");
		soundEnabledPref = (CheckBoxPreference) findPreference("sound_enabled");
		vibrateEnabledPref = (CheckBoxPreference) findPreference("vibrate_enabled");
		quietTimeEnabledPref = (CheckBoxPreference) findPreference("quiet_time_enabled");
		quietTimeStartPref = (Preference) findPreference("quiet_time_start");
		quietTimeEndPref = (Preference) findPreference("quiet_time_end");
		apidPref = (Preference) findPreference("apid");

		// With false, the dependents are disabled while this box is unchecked.
		pushEnabledPref.setDisableDependentsState(false);
		soundEnabledPref.setDependency("push_enabled");
		vibrateEnabledPref.setDependency("push_enabled");
		quietTimeEnabledPref.setDependency("push_enabled");
		quietTimeEnabledPref.setDisableDependentsState(false);
		quietTimeStartPref.setDependency("quiet_time_enabled");
		quietTimeEndPref.setDependency("quiet_time_enabled");

		pushEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unchecking push also clears the three dependent boxes, so onStop saves them as
				// off. Returning true lets the new value be stored.
				if (!((Boolean) newValue).booleanValue()) {
					soundEnabledPref.setChecked(false);
					vibrateEnabledPref.setChecked(false);
					quietTimeEnabledPref.setChecked(false);
				}
				
				return true;
			}
		});

		quietTimeStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Dialog ids 0 (start) and 1 (end) must match the cases in onCreateDialog and
				// onPrepareDialog.
				showDialog(0);
				
				return true;
			}
		});

		quietTimeEndPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(1);
				
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		if (pushSettings != null) {
			boolean pushEnabled = pushSettings.a();

			pushEnabledPref.setChecked(pushEnabled);

			// Sound, vibrate and quiet time are read only when push is on. Otherwise those boxes
			// keep whatever state they already hold.
			if (pushEnabled) {
				soundEnabledPref.setChecked(pushSettings.b());
				vibrateEnabledPref.setChecked(pushSettings.c());

				boolean quietEnabled = pushSettings.f();
				quietTimeEnabledPref.setChecked(quietEnabled);

				Date[] times = pushSettings.h();

				// times[0] is taken as the start and times[1] as the end, and only their hour and
				// minute are used. When times is null the fields keep their current values, which
				// are 0 on a new activity.
				if (times != null) {
					quietStartHour = times[0].getHours();
					quietStartMinute = times[0].getMinutes();
					updateTimeSummary(quietTimeStartPref, quietStartHour, quietStartMinute);
	
					quietEndHour = times[1].getHours();
					quietEndMinute = times[1].getMinutes();
					updateTimeSummary(quietTimeEndPref, quietEndHour, quietEndMinute);
				}
			}

			apidPref.setSummary(pushSettings.e());
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (pushSettings != null) {
			boolean pushEnabled = pushEnabledPref.isChecked();
			boolean quietEnabled = quietTimeEnabledPref.isChecked();

			// d.d() is called when the push box is checked and d.e() when it is not. The sound,
			// vibrate and quiet flags below are written in both cases.
			if (pushEnabled) {
				d.d();
			} else {
				d.e();
			}

			pushSettings.b(soundEnabledPref.isChecked());
			pushSettings.c(vibrateEnabledPref.isChecked());
			pushSettings.e(quietEnabled);

			// Quiet times are written only while quiet time is checked. Each Calendar starts from
			// the current date and time, then replaces only the hour and minute, so seconds carry
			// over from now.
			if (quietEnabled) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.set(Calendar.HOUR_OF_DAY, quietStartHour);
				calendar.set(Calendar.MINUTE, quietStartMinute);
				Date startTime = calendar.getTime();

				calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.set(Calendar.HOUR_OF_DAY, quietEndHour);
				calendar.set(Calendar.MINUTE, quietEndMinute);
				Date endTime = calendar.getTime();

				pushSettings.a(startTime, endTime);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 0 or 1 returns null.
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = new TimePickerDialog(this, startTimeListener, quietStartHour, quietStartMinute, is24HourFormat);
			break;
		case 1:
			dialog = new TimePickerDialog(this, endTimeListener, quietEndHour, quietEndMinute, is24HourFormat);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// showDialog reuses the dialog it built earlier, so this resets the picker each time to
		// the current fields, for example after onStart has loaded new times.
		switch (id) {
		case 0:
			((TimePickerDialog) dialog).updateTime(quietStartHour, quietStartMinute);
			break;
		case 1:
			((TimePickerDialog) dialog).updateTime(quietEndHour, quietEndMinute);
			break;
		}
	}

	/**
	 * Pads single-digit values by checking the decimal string length. For example, 9:05 gives
	 * "09:05" in 24-hour mode, and 14:30 gives hv 2 and "02:30 PM" in 12-hour mode.
	 */
	private void updateTimeSummary(Preference pref, int hourOfDay, int minute) {
		StringBuilder summary = new StringBuilder();
		
		if (is24HourFormat) {
			summary.append(Integer.toString(hourOfDay).length() == 2 ? hourOfDay : "0" + hourOfDay).append(":").append(Integer.toString(minute).length() == 2 ? minute : "0" + minute);
		} else {
			int hv = hourOfDay;
			
			if (hourOfDay > 12) {
				hv = hourOfDay - 12;
			}
			
			summary.append(Integer.toString(hv).length() == 2 ? hv : "0" + hv).append(":").append(Integer.toString(minute).length() == 2 ? minute : "0" + minute);
			summary.append(hourOfDay < 12 ? " AM" : " PM");
		}

		pref.setSummary(summary.toString());
	}
}
