package com.dradetia.hot97summerjam.alerts;

import android.content.Context;
import android.view.View;

import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.config.CalendarFlags;
import com.dradetia.hot97summerjam.config.DataType;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.CalendarActionFactory;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.SettingsStore.SettingsEditor;

public class ReminderActionHandler implements DetailCallbacks {

	private Context context;
	/**
	 * Shared with subclasses only through getSettings(); each write goes through a new editor and
	 * its commit.
	 */
	private SettingsStore settings;
	
	public ReminderActionHandler(Context context, SettingsStore settings) {
		
		this.context = context;
		this.settings = settings;
	}
	
	private SettingsStore getSettings() {
		return this.settings;
	}
	
	@Override
	public void onPageSelected(int position) { }

	@Override
	public void onRefreshStart() { }

	@Override
	public void onDialogPositiveSelected(View view) { }

	@Override
	public void onRatingChanged(long itemId, long timeToRemind, boolean isCheckedState) { 
		
		// A checked state turns the reminder alert preference off; the reminder below is scheduled
		// either way.
		if (isCheckedState) {
			
			final SettingsEditor ed = this.getSettings().newEditor();
			
			ed.putBoolean("alerts_reminders", false);
			ed.commit();
		}

		// The lead time comes from "CustomReminderTime" and falls back to 15 when that key is
		// unset.
		AppUtils.scheduleReminder(itemId, timeToRemind, this.getSettings().getInt("CustomReminderTime", 15));
	}
	
	@Override
	public void onRefreshEnd() { }
	
	@Override
	public void onDialogNegativeSelected(View view) { }

	@Override
	public void onEventSaved(long id, long startTime, long endTime, String title, String description, String location, boolean checkedState) {

		if (checkedState) {
			
			final SettingsEditor ed = this.getSettings().newEditor();
			
			ed.putBoolean("alerts_calendar", false);
			ed.commit();
		}
		
		// The event is logged whether or not the preference was changed above.
		CalendarActionFactory.createCalendarAction(this.context).logEvent(startTime, endTime, title, description, location);
	}
	
	@Override
	public void onLoadingChanged(boolean checkedState) {
		
		if (checkedState) {
			
			final SettingsEditor ed = this.getSettings().newEditor();
			
			// When both flags are set, only the reminders preference is turned off. When neither
			// is set, the commit writes nothing.
			if (SettingsStore.hasFlagForEntry(DataType.Event, 0, CalendarFlags.RemindersEnabled))
				ed.putBoolean("alerts_reminders", false);
			else if (SettingsStore.hasFlagForEntry(DataType.Event, 0, CalendarFlags.CalendarItemsEnabled))
				ed.putBoolean("alerts_calendar", false);
			
			ed.commit();
		}
	}
}
