/*
 * Bit flags for cell features, from ShowImage at 1 up to IsFirstOnTimeline at 128, so any
 * combination fits in one int tested with FlagHelper.hasFlag.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

/**
 * It's a flag to allow only certain features of a cell
 */
public enum CellFlags implements CodedValue {
    None(                               0b000000000),
    ShowImage(                          0b000000001),
    ShowTitle(      					0b000000010),
    ShowContent(      	                0b000000100),
    UseLargeCell(        				0b000001000),
    IsEvent(         					0b000010000),
    IsChild(                            0b000100000),
    MultiCell(                          0b001000000),
    IsFirstOnTimeline(                  0b010000000);
    
    private int value;
    private CellFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled on the next line once the constants exist.
     */
    private static final Map<Integer, CellFlags> lookup = new HashMap<Integer,CellFlags>();
    static { for (CellFlags d : values()) { lookup.put(d.getValue(), d); } }
}
