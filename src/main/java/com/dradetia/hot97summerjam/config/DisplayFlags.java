/*
 * Display options as single-bit codes from 1 to 16, OR-ed into one int and tested with
 * FlagHelper.hasFlag; None is 0.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum DisplayFlags implements CodedValue {
    None(                               0b0000000),
    showTotalFavorites(					0b0000001),
    showAvgRating(                      0b0000010),
    showVotes(      	                0b0000100),
    showHeader(        					0b0001000),
    showGutter(   						0b0010000);
    
    private int value;
    private DisplayFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled once by the static block below.
     */
    private static final Map<Integer, DisplayFlags> lookup = new HashMap<Integer,DisplayFlags>();

    static { for (DisplayFlags d : values()) { lookup.put(d.getValue(), d); } }
}
