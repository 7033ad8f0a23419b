/*
 * Bit flags for calendar features, one bit per constant, so a setting can hold any mix in one int
 * checked with FlagHelper.hasFlag. The lowest used bit is 2 (SearchEnabled) and the highest is
 * 4096 (FilterByCategoriesEnabled); None is 0.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum CalendarFlags implements CodedValue {
    None(                              0b00000000000000),
    SearchEnabled(                     0b00000000000010),
    UseItemInfo(                       0b00000000000100),
    ShowGridHorizontal(                0b00000000001000),
    ShowGridVertical(                  0b00000000010000),
    RemindersEnabled(                  0b00000000100000),
    CalendarItemsEnabled(              0b00000001000000),
    DateSliderEnabled(                 0b00000010000000),
    FeatureContentEnabled(             0b00000100000000),
    FilterEnabled(                     0b00001000000000),
    GutterEnabled(                     0b00010000000000),
    FilterByLocationEnabled(           0b00100000000000),
    FilterByCategoriesEnabled(         0b01000000000000);

    private int value;
    private CalendarFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, filled by the static block below when the class loads.
     */
    private static final Map<Integer, CalendarFlags> lookup = new HashMap<Integer,CalendarFlags>();

    static { for (CalendarFlags d : values()) { lookup.put(d.getValue(), d); } }
}
