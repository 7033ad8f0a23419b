/*
 * True only when all of the flag's bits are set, so None always matches.
 */
package com.dradetia.hot97summerjam.config;

public class FlagHelper {
	public static boolean hasFlag(int value, CodedValue flag) {
        int flagCode = flag.getValue();
	    return (value & flagCode) == flagCode;
	}
}
