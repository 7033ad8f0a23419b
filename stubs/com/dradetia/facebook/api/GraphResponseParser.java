// Stand-in for the Facebook wrapper's answer parser (com.dradetia.facebook.api.GraphResponseParser):
// reads a Graph answer as JSON and throws its error, if it carries one, as a GraphException.
package com.dradetia.facebook.api;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponseParser {
	public static JSONObject parseJson(String response) throws JSONException, GraphException {
		if (response.equals("false")) {
			throw new GraphException("request failed", null, 0);
		}
		if (response.equals("true")) {
			response = "{\"value\" : true}";
		}
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new GraphException(error.getString("message"), error.optString("type"), error.optInt("code"));
		}
		return json;
	}
}
