// Stand-in for the Facebook wrapper's Graph error under the name PhotoActivity calls it
// (com.dradetia.facebook.api): thrown by GraphResponseParser for an answer that carries an error.
package com.dradetia.facebook.api;

public class GraphException extends com.dradetia.social.facebook.GraphException {
	public GraphException(String message, String type, int code) {
		super(message, type, code);
	}
}
