/*
 * Rating and voting options as single-bit codes (1, 2, 16, 32, 64, 128), combinable in one int and
 * tested with FlagHelper.hasFlag; None is 0.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum RatingFlags implements CodedValue {
    None(								0b0000000),
    FavoritesEnabled(					0b0000001),
    TotalFavoritesEnabled(				0b0000010),
    VotesEnabled(      	                0b0010000),
    TotalVotesEnabled(        		0b0100000),
    RatingsEnabled(    					0b1000000),
    AvgRatingEnabled(					0b10000000);
    
    private int value;
    private RatingFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled by the static block on the next line.
     */
    private static final Map<Integer, RatingFlags> lookup = new HashMap<Integer,RatingFlags>();
    static { for (RatingFlags d : values()) { lookup.put(d.getValue(), d); } }
}
