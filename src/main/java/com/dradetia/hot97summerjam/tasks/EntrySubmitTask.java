/*
 * Posts one form submission off the main thread and returns the HTTP status code from HttpHelper's
 * response bundle. params[0] is the target URL and params[1] through params[8] fill eight entry
 * fields, so nine Strings are required.
 */
package com.dradetia.hot97summerjam.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dradetia.hot97summerjam.net.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class EntrySubmitTask extends AsyncTask<Object,Integer,Integer> {
	@Override protected Integer doInBackground(Object... arg0) {
		// The cast works only when the caller hands execute an actual String[]; separate String
		// arguments arrive as an Object[] and throw ClassCastException.
		return submitEntries((String[]) arg0);
	}

	protected Integer submitEntries(String... params) {
		// The encoded text is used only to size the Content-Length header; the body that is sent
		// is built by HttpHelper from params2.
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("entry.0.single=");
			builder.append(URLEncoder.encode(params[1],"UTF-8"));
			builder.append("&entry.2.single=");
			builder.append(URLEncoder.encode(params[2],"UTF-8"));
			builder.append("&entry.3.single=");
			builder.append(URLEncoder.encode(params[3],"UTF-8"));
			builder.append("&entry.5.single=");
			builder.append(URLEncoder.encode(params[4],"UTF-8"));
			builder.append("&entry.6.single=");
			builder.append(URLEncoder.encode(params[5],"UTF-8"));
			builder.append("&entry.7.single=");
			builder.append(URLEncoder.encode(params[6],"UTF-8"));
			builder.append("&entry.8.single=");
			builder.append(URLEncoder.encode(params[7],"UTF-8"));
			builder.append("&entry.9.single=");
			builder.append(URLEncoder.encode(params[8],"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Length", String.valueOf(builder.length()));
        headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Accept", "application/xml");
		HashMap<String,String> params2 = new HashMap<String,String>();
		// The keys skip entry.1 and entry.4, so params[4] goes to entry.5 and params[8] goes to
		// entry.9.
		params2.put("entry.0.single", params[1]);
		params2.put("entry.2.single",params[2]);
		params2.put("entry.3.single",params[3]);
		params2.put("entry.5.single",params[4]);
		params2.put("entry.6.single",params[5]);
		params2.put("entry.7.single",params[6]);
		params2.put("entry.8.single",params[7]);
		params2.put("entry.9.single", params[8]);
		HttpHelper hlp = new HttpHelper();
		Bundle bundle = hlp.postBundle(params[0],null,null,headers,params2);
		// Bundle.getInt returns 0 when STATUSCODE is absent.
		return bundle.getInt("STATUSCODE");
	}
}
