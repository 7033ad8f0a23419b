// Stand-in for the Facebook wrapper's sign-in dialog error (com.dradetia.social.facebook.AuthError).
package com.dradetia.social.facebook;

public class AuthError extends Throwable {
	public AuthError(String message) {
		super(message);
	}
}
