/*
 * App feature switches packed into one int. Each constant uses its own bit, from 1
 * (SettingsEnabled) to 8192 (GeoPushNotification), so the fourteen non-zero flags fit in the low
 * 14 bits. Any subset can be tested with FlagHelper.hasFlag.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum FeatureFlags implements CodedValue {
    None(                               0b0000000000000000),
    
    /** Features section */
    SettingsEnabled(					0b0000000000000001),
    WeatherEnabled(						0b0000000000000010),
    HideTitles(         				0b0000000000000100),
    TickerEnabled(      				0b0000000000001000),
    CountDownEnabled(   				0b0000000000010000),
    StatusEnabled(        				0b0000000000100000),
    PhotoEnabled(        				0b0000000001000000),
    SyncEnabled(        				0b0000000010000000),
    
    /** Feature content section */
    MenuFeatureEnabled(         		0b0000000100000000),
    FeaturedHideShadow(					0b0000001000000000),

    DontCacheHtml(						0b0000010000000000),
    OverlayRequiresBorder(				0b0000100000000000),
    AutoHideSeedwebNavBar(				0b0001000000000000),
    
    GeoPushNotification(				0b0010000000000000);


    private int value;
    private FeatureFlags(int value){ this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Code-to-constant map, populated at class load by the static block on the next line.
     */
    private static final Map<Integer, FeatureFlags> lookup = new HashMap<Integer,FeatureFlags>();
    static { for (FeatureFlags d : values()) { lookup.put(d.getValue(), d); } }
}
