// Stand-in for the Facebook wrapper's Graph error (com.dradetia.social.facebook.GraphException): the
// error a Graph answer carries, with its message, type and code.
package com.dradetia.social.facebook;

public class GraphException extends RuntimeException {
	private final String type;
	private final int code;

	public GraphException(String message) {
		this(message, null, 0);
	}

	public GraphException(String message, String type, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	public String getType() {
		return type;
	}

	public int getCode() {
		return code;
	}
}
