/*
 * Formats dates as relative time text and parses date strings in several common formats. parseDate
 * tries RFC-822 style patterns first and ISO-8601 style patterns second, in the order listed, and
 * returns null when no pattern fits.
 */
package com.dradetia.hot97summerjam.util;

import android.content.Context;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class DateFormatter {
	
	private static Time zoneTime = new Time();
	
	public static long currentTime(Context context) {
		
		return System.currentTimeMillis();
	}
	
	public static String formatRelative(Date time) {
		return formatRelative(time, null);
	}
	
	public static String formatRelative(Date time, String timeZone) {

		String relativeDate = "";
		
		Date now = new Date();
		
		// The difference is in whole seconds; a time in the future gives a negative value and
		// falls into the first branch.
		long diff = ((now.getTime() - time.getTime()) / 1000L);

		if (diff < 60) {
			
			relativeDate = "less than a minute ago";
			
		} else if (diff < (60 * 60)) {
			
			// The integer division truncates before Math.round, so 119 seconds gives "1 minute
			// ago".
			long num = (long)(Math.round((diff / 60)));
			relativeDate = num == 1 ? "1 minute ago" : num + " minutes ago";
			
		} else if (diff < (60 * 60 * 24)) {
			
			long num = (long)(Math.round((diff / 60) / 60));
			relativeDate = num == 1 ? "1 hour ago" : num + " hours ago";
			
		} else if (diff < (60 * 60 * 24 * 365)) {	
			
			// Covers one day up to one year. Differences of a year or more leave the result "".
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy hh:mm a");
			
			// A null or empty zone keeps the device's default time zone.
			if(!StringUtils.isEmpty(timeZone))
				formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			
			relativeDate = formatter.format(time);			
	    }
		
		return relativeDate;
	}
	
	public static Date parseDate(String dt) {
		
		String[] dateFormats = new String[] {
				"EEE, d MMM yyyy HH:mm:ss zzz",
				"EEE, d MMM yyyy HH:mm zzz",
				"EEE, d MMM yyyy HH:mm:ss",
				"EEE, d MMM yyyy HH:mm",
				"d MMM yyyy HH:mm:ss zzz",
				"d MMM yyyy HH:mm zzz",
				"d MMM yyyy HH:mm:ss",
				"d MMM yyyy HH:mm"};
		
		Date convertedDate = null;
    	try {
			// Apache's DateUtils tries each pattern in order and throws only when none matches.
			convertedDate = DateUtils.parseDate(dt, dateFormats);
		} catch (DateParseException e1) {
			try {	
				String[] backupFormats = new String[] {
						"yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
						"yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ",
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
						"yyyy'-'MM'-'dd'T'HH':'mm':'ss",
						"yyyy'-'MM'-'dd HH':'mm':'ss",
						"yyyy'-'MM'-'dd"};
				
				convertedDate = DateUtils.parseDate(dt, backupFormats);
			}
			catch(DateParseException e2) { }
		}	
    	
    	return convertedDate;
	}
}
