/*
 * Counts down to a broadcast time given in seconds since the epoch and ticks once a second. Each
 * tick sends the remaining time to the listener's onItemsLoaded, both split into day, hour, minute
 * and second strings and as raw milliseconds. When the countdown ends it calls onRefresh. A null
 * listener turns both callbacks into no-ops.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.os.CountDownTimer;

import com.dradetia.hot97summerjam.activities.list.ListCallback;

public class ReminderCountdown extends CountDownTimer {
		
	private ListCallback listener;
	
	public static ReminderCountdown create(Context context, long when, ListCallback listener) {
		
		return new ReminderCountdown(
				context,
				when,
				1000L,
				listener);
	}
	
	private ReminderCountdown(Context context, long broadcastTime, long countDownInterval, ListCallback listener) {
			
		// The total duration is fixed when the timer is created, measured from the clock at that
		// moment.
		super(timeUntil(broadcastTime), countDownInterval);
		
		this.listener = listener;
	}
	
	public void onFinish() { 
		
		if(listener != null)
			listener.onRefresh();
	}
	
	public void onTick(long millisUntilFinished) {
		if(listener != null) {		
			listener.onItemsLoaded(
					splitDuration(millisUntilFinished),
					millisUntilFinished);
		}
	}
	
	public static long timeUntil(long broadCastTime) {

		//This will return the time in milliseconds until the broadcast time from now
		long unix = broadCastTime * 1000L;
		
		return unix - System.currentTimeMillis();		
	}
	
	public static String[] splitDuration(long millis) {
		
		// Truncates to whole seconds, so 90061000 ms gives 90061 s and the result ["1", "1", "1",
		// "1"], meaning 1 day, 1 hour, 1 minute and 1 second.
		int duration = (int) Math.floor(millis / 1000);

		int seconds = duration % 60;
		int totalMinutes = (int) Math.floor(duration / 60);
		int minutes = totalMinutes % 60;
		int totalHours = (int) Math.floor(totalMinutes / 60);
		int hours = totalHours % 24;
		int days = (int) Math.floor(totalHours / 24);

		return new String[] {
				String.valueOf(days),
				String.valueOf(hours),
				String.valueOf(minutes),
				String.valueOf(seconds) };
	}
}
