/*
 * Reacts to one broadcast action, the opening of a push notification, by launching SplashActivity;
 * every other action is ignored.
 */
package com.dradetia.hot97summerjam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dradetia.hot97summerjam.activities.SplashActivity;

/**
 * Push intent receiver registered with Urban Airship: tapping a push notification opens the
 * app; other push intents are left to Urban Airship.
 */
public class IntentReceiver extends BroadcastReceiver {
	private static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Started as the launcher does, so a running app is brought to the front.
			Intent launch = new Intent(context, SplashActivity.class);
			launch.setAction(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
