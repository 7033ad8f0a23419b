/*
 * Gives each content flag a bit value, with zero for none, and maps an int back to its constant
 * through a lookup table filled once when the enum loads.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum ContentFlags
{
	NONE(0x0),
	FAVORITES(0x1),
	VOTES(0x2),
	AVERAGERATING(0x4);
	
	private static final Map<Integer, ContentFlags> BY_VALUE = new HashMap<Integer, ContentFlags>();
	
	static
	{
		for (final ContentFlags avalue : values())
		{
			BY_VALUE.put(avalue.getValue(), avalue);
		}
	}
	
	private int value;
	
	/**
	 * Only exact single values match, so a combined mask such as 0x3, or any unknown int, returns
	 * null.
	 */
	public static ContentFlags fromValue(final int pValue)
	{
		return BY_VALUE.get(pValue);
	}
	
	private ContentFlags(final int pValue)
	{
		value = pValue;
	}
	
	public int getValue()
	{
		return value;
	}
}
