/*
 * Data types whose codes are not sequential, so decoding goes through a map instead of ordinals.
 * settingPrefix turns a type, plus an index for lists, into the string that starts that type's
 * settings keys, such as the cell format key built in CellFormat.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

public enum DataType implements CodedValue {
    None(               0b0000000),
    Event(              0b0000010),
    Item(               0b0000011),
    SubItem(            0b0000100),
    Location(           0b0000101),
    Vendor(             0b0000110),
    VendorItem(         0b0000111),
    Sponsor(            0b0010100),

    List(               0b1010000),
    
    FeaturedContent(    0b1111100),
    
    Feeds(              0b100000000),
    Timeline(           0b10011100010000);

    private int value;
    DataType(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Filled by the static block at the end of the enum. Static initialisers run in textual order,
     * so the map already exists when that block runs.
     */
    private static final Map<Integer, DataType> lookup = new HashMap<Integer,DataType>();

    /**
     * Returns null for a code that has no constant, e.g. 1.
     */
    public static DataType fromValue(int val) {
        return lookup.get(val);
    }
    
    /**
     * Never throws. For an unsupported type it prints a stack trace and still returns the empty
     * prefix, and a null type returns "" with no trace.
     */
    public static String settingPrefix(DataType dataType, int dataTypeNum) {
    	String prefix = "";
    	if (dataType != null) {
        	switch(dataType) {
        		case Event:
        		case Item:
        		case SubItem:
        		case Vendor:
        		case VendorItem:
        		case Sponsor:
        		case Feeds: 
    			case Timeline:
    				// Uses name() because toString below returns the numeric code, so Timeline
    				// yields "Timeline" and not its number.
    				prefix = dataType.name(); break;
        		case List:
        			// Lists need an index of 1 or more, e.g. List with 3 gives "List3". An index
        			// of 0 or below leaves the prefix empty.
        			if (dataTypeNum >= 1) {
            			prefix = dataType.name() + dataTypeNum;
        			}
        			else {
        				new Exception(String.format("A datatype index is required to build the setting prefix for %1$s.  Passed in index was %2$d",dataType.name(),dataTypeNum)).printStackTrace();
        			}
        			break;
        		// Reached for None, Location and FeaturedContent.
        		default:
    				new Exception(String.format("There is no setting prefix for type %1$s",dataType.name())).printStackTrace();
        	}
    	}
    	return prefix;
    }

    @Override
    public String toString() {
        return String.valueOf(this.getValue());
    }

    static { for (DataType d : values()) { lookup.put(d.getValue(), d); } }
}
