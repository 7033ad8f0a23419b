/*
 * Activity that, on every start, offers a reminder dialog for the event whose id and start time
 * arrive in the launching intent, provided the "alerts_reminders" setting for the selected skin is
 * on (default true). An AlarmDialogFragment already registered under the tag "dialog" is reused,
 * and a new one is created and shown only when none exists, so repeated starts do not stack
 * dialogs. In both cases the dialog gets a fresh FinishingReminderActionHandler and the current
 * event times.
 */
package com.dradetia.hot97summerjam.fragments;

import android.content.res.Resources;
import android.os.Bundle;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.BaseFragmentActivity;
import com.dradetia.hot97summerjam.alerts.FinishingReminderActionHandler;
import com.dradetia.hot97summerjam.fragments.dialogs.AlarmDialogFragment;
import com.dradetia.hot97summerjam.util.SettingsStore;

public class SlackerRadioDialogFragment extends BaseFragmentActivity {

    @Override
    public void onStart() {
        super.onStart();

        Bundle b = getIntent().getExtras();
        // Bundle.getLong returns 0 for a missing key, so absent extras give 0 rather than an
        // error.
        long eventId = b.getLong("EventID");
        long startDate = b.getLong("StartDate");

        SettingsStore settings = SettingsStore.forSelectedSkin(getApplicationContext());
        boolean alertsReminders = settings.getBoolean("alerts_reminders", true);
        if (alertsReminders) {
            final Resources res = getResources();
        	final String title = res.getString(R.string.remind_me_dialog_title);
            final String message = res.getString(R.string.remind_me_dialog_message);
            final String positive = res.getString(R.string.remind_me_dialog_positive);
            final String negative = res.getString(R.string.remind_me_dialog_negative);                
            Object existing = getSupportFragmentManager().findFragmentByTag("dialog");
            // instanceof is false for null, so a missing tag also counts as new.
            boolean isNew = !(existing instanceof AlarmDialogFragment);
	        AlarmDialogFragment dialog = isNew
                    ? AlarmDialogFragment.newInstance(title, message, positive, negative)
                    : (AlarmDialogFragment) existing;
            // Set on reused dialogs as well, so the handler always refers to this activity
            // instance and its settings.
            dialog.setListener(new FinishingReminderActionHandler(this, settings));
            dialog.setTimes(eventId, startDate);
            if (isNew) {
                // Only new dialogs are shown; a reused one is already held by the fragment
                // manager.
                dialog.show(getSupportFragmentManager(), "dialog");
            }

        }
    }

}
