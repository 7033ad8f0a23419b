/*
 * Navigation targets coded 0 to 2 in declaration order, matching their ordinals.
 */
package com.dradetia.hot97summerjam.config;

public enum NavTarget implements CodedValue {
    None(0),
    Main(1),
    ListPages(2);

    private int value;
    private NavTarget(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }
    private static final NavTarget[] VALUES = values();
}
