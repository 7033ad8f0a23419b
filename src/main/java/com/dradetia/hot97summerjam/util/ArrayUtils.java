/*
 * Joins two arrays into one array of the first array's runtime component type.
 */
package com.dradetia.hot97summerjam.util;

import java.lang.reflect.Array;

public class ArrayUtils {

	public static <T> T[] concat(T[] first, T[] second) {
		// When either array is null the other is returned as the same instance, which may be null.
		// When both are present, lengths 2 and 3 give a new array of 5, with the second array
		// starting at index 2.
		T[] result = second;
		if (first != null) {
			if (second == null) {
				result = first;
			}
			else {
				int firstLength = first.length;
				int secondLength = second.length;
				result = (T[]) Array.newInstance(first.getClass().getComponentType(), firstLength + secondLength);
				System.arraycopy(first, 0, result, 0, firstLength);
				System.arraycopy(second, 0, result, firstLength, secondLength);
			}
		}
		return result;
	}
}
