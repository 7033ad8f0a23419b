// Stand-in for the Facebook wrapper's Graph requests under the name PhotoActivity calls them
// (com.dradetia.facebook.api): the requests of com.dradetia.social.facebook.GraphRequest, sent to
// the local Graph replacement.
package com.dradetia.facebook.api;

public class GraphRequest extends com.dradetia.social.facebook.GraphRequest {
	public GraphRequest(FacebookSession session) {
		super(session);
	}
}
