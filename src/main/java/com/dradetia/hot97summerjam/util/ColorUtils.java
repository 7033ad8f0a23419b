/*
 * Turns hex colour strings into Android colour ints, with fully transparent black as the fallback
 * for empty or unparseable input.
 */
package com.dradetia.hot97summerjam.util;

import android.graphics.Color;

public class ColorUtils {
	
	public static int parseHexColor(String value) {
		
    	int color;
    	try {
    		// Null, empty, a lone "#" and any text that Color.parseColor rejects all produce
    		// transparent black (0).
    		if(value == null || value.length() == 0) {
    			color = Color.parseColor("#00000000");
    		}
    		else {
    			String sColor;
        		// A missing "#" is added, so "ff0000" becomes "#ff0000". Colour names such as
        		// "red" become "#red" and fall back to transparent.
        		if(!value.startsWith("#"))
        			sColor = String.format("#%1$s", value);
        		else
        			sColor = value;
        		if (sColor.equalsIgnoreCase("#"))
        			sColor = "#00000000";
        		
    			color = Color.parseColor(sColor);
    		}
    	} catch (IllegalArgumentException e) {
    		//catch the error
    		color = Color.parseColor("#00000000");
    	}
    	
    	return color;		
	}
	
	//returns color with a global 50% alpha
	public static int parseHexColorWithAlpha(String value) {
		
		int colorValue;
		
		try {
			if(value == null || value.length() == 0) {
    			colorValue = Color.parseColor("#00000000");
    		}
    		else {
    			
    			String processedColor;
    			
    			// Strips "#" and keeps the last six digits, which drops any alpha byte. It then
    			// pads on the right with "0", so "#ff336699" becomes "#80336699" and "abc" becomes
    			// "#80abc000".
    			if(value.startsWith("#")) 
    				processedColor = value.substring(1, value.length());
    			else
    				processedColor = value;
    			
    			if(processedColor.length() > 6)
    				processedColor = processedColor.substring(processedColor.length() - 6, processedColor.length());
    			
    			while(processedColor.length() < 6) {
    				processedColor += "0";
    			}
    			
    			colorValue = Color.parseColor(String.format("#80%1$s", processedColor));
    		}
		}
		catch(IllegalArgumentException e) {
			colorValue = Color.parseColor("#00000000");
		}
		
		return colorValue;
	}
}
