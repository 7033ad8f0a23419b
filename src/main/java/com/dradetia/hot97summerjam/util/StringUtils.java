/*
 * Text helpers for empty checks, stream reading, number formatting and the lines shown in list
 * cells and detail screens. formatCellLine and formatDetail read columns by name from the cursor's
 * current row, through columnText and formatTimes. A missing column or null value turns into an
 * empty string instead of an error. Dates are stored as seconds and formatted with
 * SimpleDateFormat in the row's or the given zone, and encodeForScript and decodeFromScript carry
 * text to and from the map page.
 */
package com.dradetia.hot97summerjam.util;

import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringUtils {

	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	public static boolean isNullOrEmpty(String text) {
		return isEmpty(text);
	}

	/**
	 * True for null and for text made only of whitespace.
	 */
	public static boolean isBlank(String text) {
		// trim only strips characters up to U+0020, so text made of non-breaking spaces is not
		// blank.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Reads the stream to its end as UTF-8. The stream is left open for the caller. No stream (a
	 * connection that failed before it gave one) reads as "".
	 */
	public static String streamToString(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		// Reads in chunks of 4096 chars. Decoding through the Reader keeps multi-byte characters
		// intact across chunk boundaries.
		while ((read = reader.read(buffer)) != -1) {
			sb.append(buffer, 0, read);
		}
		return sb.toString();
	}

	/**
	 * A total with grouping separators, e.g. 1234 gives "1,234" in an English locale.
	 */
	public static String formatCount(int count) {
		// The separator follows the default locale, so the same 1234 gives "1.234" in a German
		// locale.
		return String.format("%,d", count);
	}

	/**
	 * An average rating with one decimal, e.g. 3.666 gives "3.7".
	 */
	public static String formatRating(float rating) {
		// Uses the default locale, so the decimal mark may be a comma.
		return String.format("%.1f", rating);
	}

	/**
	 * A list cell row for the line code of a CellLineNType setting (see formatDetail), with times
	 * in the zone of the row's TimeZone column.
	 */
	public static String formatCellLine(int code, Cursor c) {
		// The zone is read from the row itself. A missing TimeZone column gives "", which
		// formatSeconds treats as the device zone.
		return formatDetail(code, columnText(c, "TimeZone"), c);
	}

	/**
	 * A line for the code of a CellLineNType or DetailLineN setting: 1 Name, 2 Location,
	 * 3 Description, 4 start day and time range ("Fri 8:00 PM - 11:30 PM"), 5 start date
	 * ("Friday, July 4"), 6 start time ("8:00 PM"), 7 time range ("8:00 PM - 11:30 PM"),
	 * 11 to 20 CustomAtt1 to CustomAtt10. StartDate and EndDate are in seconds; a null or empty
	 * timezone uses the device zone. Other codes, missing columns and null values give "".
	 */
	public static String formatDetail(int code, String timezone, Cursor c) {
		if (code >= 11 && code <= 20) {
			// Subtracting 10 picks the column, so code 13 reads CustomAtt3.
			return columnText(c, "CustomAtt" + (code - 10));
		}
		switch (code) {
			case 1: return columnText(c, "Name");
			case 2: return columnText(c, "Location");
			case 3: return columnText(c, "Description");
			// When EndDate is missing or not positive, codes 4 and 7 show only the start part,
			// such as "Fri 8:00 PM".
			case 4: return formatTimes(c, timezone, "EEE h:mm a", " - h:mm a");
			case 5: return formatTimes(c, timezone, "EEEE, MMMM d", null);
			case 6: return formatTimes(c, timezone, "h:mm a", null);
			case 7: return formatTimes(c, timezone, "h:mm a", " - h:mm a");
			default: return "";
		}
	}

	/**
	 * Percent-encodes text (spaces as %20, no quotes or backslashes left) so it can sit in the
	 * quoted JSON strings handed to the map page, which reads it back with decodeURIComponent.
	 * Null gives "".
	 */
	public static String encodeForScript(String text) {
		if (text == null) {
			return "";
		}
		try {
			// URLEncoder writes spaces as +, which decodeURIComponent does not turn back into
			// spaces, so each + is replaced with %20. A literal + in the text was already encoded
			// as %2B.
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Decodes a percent-encoded part of a map page command (as the page's encodeURIComponent
	 * made it); the reverse of encodeForScript.
	 */
	public static String decodeFromScript(String text) {
		// Plus signs are left as they are, not turned into spaces, which matches what
		// encodeURIComponent produces.
		return Uri.decode(text);
	}

	private static String columnText(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// getColumnIndex gives -1 for an unknown column, and that case is read as null.
		String value = index == -1 ? null : c.getString(index);
		return value == null ? "" : value;
	}

	/**
	 * The start time in startPattern, followed by the end time in endPattern when endPattern is
	 * given and the row has a positive EndDate. No positive StartDate gives "".
	 */
	private static String formatTimes(Cursor c, String timezone, String startPattern, String endPattern) {
		int startIndex = c.getColumnIndex("StartDate");
		// A zero or negative StartDate means no time, so the whole line is empty even when EndDate
		// is set.
		if (startIndex == -1 || c.getLong(startIndex) <= 0) {
			return "";
		}
		String result = formatSeconds(c.getLong(startIndex), timezone, startPattern);
		int endIndex = c.getColumnIndex("EndDate");
		if (endPattern != null && endIndex != -1 && c.getLong(endIndex) > 0) {
			result += formatSeconds(c.getLong(endIndex), timezone, endPattern);
		}
		return result;
	}

	private static String formatSeconds(long seconds, String timezone, String pattern) {
		// SimpleDateFormat uses the default locale, so day and month names follow the device
		// language. A new formatter is made on each call.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		if (!isEmpty(timezone)) {
			formatter.setTimeZone(TimeZone.getTimeZone(timezone));
		}
		// Converts seconds to milliseconds: 1,000 s becomes a Date at 1,000,000 ms.
		return formatter.format(new Date(seconds * 1000));
	}
}
