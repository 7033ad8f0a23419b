// Stand-in for the Facebook wrapper's login-dialog error (com.dradetia.social.facebook, not served).
package com.dradetia.social.facebook;

public class AuthError extends Exception {
}
