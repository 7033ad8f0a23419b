/*
 * Show options using the bits 4, 8, 16 and 32, so ShowTitle plus ShowDate is 24; None is 0.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum ShowFlags implements CodedValue {
    None(                               0b00000000),
    ShowImage(                          0b00000100),
    ShowTitle(      					0b00001000),
    ShowDate(      	                	0b00010000),
    ShowContent(        				0b00100000);
    
    private int value;
    private ShowFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled once by the static block below.
     */
    private static final Map<Integer, ShowFlags> lookup = new HashMap<Integer,ShowFlags>();

    static { for (ShowFlags d : values()) { lookup.put(d.getValue(), d); } }
}
