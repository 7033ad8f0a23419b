/*
 * Routes reminder callbacks to the shared base handler and then closes the screen that hosts it.
 * Each override first runs the inherited behaviour, which may store a preference, schedule a
 * reminder, log a calendar event or do nothing, and then calls finish() on the context. The
 * context passed to the constructor must therefore be a BaseFragmentActivity, or each callback
 * throws a ClassCastException after the base work has run.
 */
package com.dradetia.hot97summerjam.alerts;

import android.content.Context;
import android.view.View;

import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class FinishingReminderActionHandler extends ReminderActionHandler {
	
	/**
	 * Kept here as well because the base class holds its context privately; it is used only for
	 * the cast to BaseFragmentActivity.
	 */
	private Context context;

	public FinishingReminderActionHandler(Context context, SettingsStore settings) {
		super(context, settings);
		
		this.context = context;
	}
	
	@Override
	public void onPageSelected(int position) { 
		// The base call comes first so its action (none, for a page change) completes before the
		// activity closes.
		super.onPageSelected(position);
		//close the activity if it's a page change
		
		((BaseFragmentActivity)this.context).finish();	
	}

	@Override
	public void onRefreshStart() {
		super.onRefreshStart();
		
		//close the activity if it's a refresh

		((BaseFragmentActivity)this.context).finish();		
	}

	@Override
	public void onDialogPositiveSelected(View view) { 
		super.onRefreshStart();

		//close the activity if it's a positive dialog result

		((BaseFragmentActivity)this.context).finish();		
	}

	@Override
	public void onRatingChanged(long itemId, long timeToRemind, boolean isCheckedState) { 
		// The base call persists the checked state and schedules the reminder before finish()
		// runs, so that work is not lost when the screen closes.
		super.onRatingChanged(itemId, timeToRemind, isCheckedState);
		
		((BaseFragmentActivity)this.context).finish();		
	}
	
	@Override
	public void onRefreshEnd() { 
		super.onRefreshEnd();

		((BaseFragmentActivity)this.context).finish();
	}
	
	@Override
	public void onDialogNegativeSelected(View view) { 
		super.onDialogNegativeSelected(view);
		
		((BaseFragmentActivity)this.context).finish();
	}
	
	@Override
	public void onEventSaved(long id, long startTime, long endTime, String title, String description, String location, boolean checkedState) { 
		super.onEventSaved(id, startTime, endTime, title, description, location, checkedState);
		
		((BaseFragmentActivity)this.context).finish();
	}
	
	@Override
	public void onLoadingChanged(boolean checkedState) {
		super.onLoadingChanged(checkedState);
		
		((BaseFragmentActivity)this.context).finish();
	}
}
