// Stand-in for the Facebook wrapper's Graph error (com.dradetia.social.facebook, not served).
package com.dradetia.social.facebook;

public class GraphException extends Exception {
}
