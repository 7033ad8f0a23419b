/*
 * Bit flags for actions: each constant owns one bit, so several can be OR-ed into a single int and
 * tested with FlagHelper.hasFlag. None is 0 and sets no bit.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum ActionFlags implements CodedValue {
    None(                               0b0000000),
    ShareStatus(                        0b0000001),
    SharePhoto(     					0b0000010),
    GoToTickets(      	                0b0000100),
    GoToSite(        					0b0001000),
    DialPhone(        					0b0010000),
    UseNotes(         					0b0100000),
    GetDirections(                      0b1000000),
    UseFourSquare(						0b10000000),
    ShowNavigation(                     0b100000000),
    SwipeToNavigate(                    0b1000000000),
    ShowOnMap(                          0b100000000000);
    
    private int value;
    private ActionFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Maps each code to its constant. The static block below fills it once at class load, after
     * all constants exist.
     */
    private static final Map<Integer, ActionFlags> lookup = new HashMap<Integer,ActionFlags>();

    static { for (ActionFlags d : values()) { lookup.put(d.getValue(), d); } }
}
