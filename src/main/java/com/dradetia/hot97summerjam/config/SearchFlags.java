/*
 * Search and navigation options, one bit each from 1 up to 64, so all seven set together make 127.
 * Test them with FlagHelper.hasFlag.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum SearchFlags implements CodedValue {
    None(                           0b00000000),
    NewsSearchEnabled(              0b00000001),
    SocialNewsSearchEnabled(        0b00000010),
    VideoSearchEnabled(          	0b00000100),
    PhotosSearchEnabled(            0b00001000),
    ShareStatus(                    0b00010000),
    ShowNavigationButtons(          0b00100000),
    SwipeTo(                 		0b01000000);
    
    private int value;
    private SearchFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled by the static block below.
     */
    private static final Map<Integer, SearchFlags> lookup = new HashMap<Integer,SearchFlags>();

    static { for (SearchFlags d : values()) { lookup.put(d.getValue(), d); } }
}
