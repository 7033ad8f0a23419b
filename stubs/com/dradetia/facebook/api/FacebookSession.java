// Stand-in for the Facebook wrapper's session under the name PhotoActivity calls it
// (com.dradetia.facebook.api): the same local-user session as com.dradetia.social.facebook's, so it
// goes wherever that one does (fb.FacebookHelper, the request listeners).
package com.dradetia.facebook.api;

public class FacebookSession extends com.dradetia.social.facebook.FacebookSession {
	public FacebookSession(String appId) {
		super(appId);
	}
}
