/*
 * Wraps the JSON object that follows the first "json=" in a dispatch URI and gives the dispatchers
 * typed getters over it. If parsing fails, json stays null, and getInt, getLong and getString
 * return -1, -1 and "" without throwing. With a parsed object, a missing key throws JSONException
 * instead.
 */
package com.dradetia.hot97summerjam.dispatch;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UriParams {

	JSONObject json;
	
	public UriParams(String uri) {
		String inner = uri.substring(uri.indexOf("json=") + 5);
		
		try {
			json = new JSONObject(inner);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	public int getInt(String name) throws JSONException {
		int i = -1;
		
		if (json != null) {
			i = json.getInt(name);
		}

		return i;
	}
	
	public Long getLong(String name) throws JSONException {
		Long l = (long) -1;
		
		if (json != null) {
			l = json.getLong(name);
		}
		
		return l;
	}
	
	public String getString(String name) throws JSONException {
		String s = "";
		
		if (json != null) {
			s = json.getString(name);
		}
		
		return s;
	}
	
	public int[] getIntArray(String name) throws JSONException {
		JSONArray array = new JSONArray(json.getString(name));
		int[] pArray = new int[array.length()];
		
		for (int i = 0; i < array.length(); i++) {
			try {
				// A non-numeric entry is logged and its slot keeps the array's default 0, so
				// ["3","x"] yields {3, 0}.
				pArray[i] = Integer.parseInt(array.getString(i));
			} catch (NumberFormatException e) {
				Log.e("Dispatch", "Expecting an array of ints from URI");
			}
		}

		return pArray;
	}

}
