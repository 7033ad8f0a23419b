/*
 * Cell layouts identified by codes 0 to 12 in declaration order. A format is read from settings
 * under a key built from a data type's setting prefix and decoded by fromValue, with None as the
 * fallback. getLayoutResId then turns it into a layout resource id, while hasImage and forAction
 * answer format questions for callers.
 */
package com.dradetia.hot97summerjam.config;

import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.util.SettingsStore;

/**
 * CellFormat
 * The actual format or "layout" of a cell.
 */
public enum CellFormat implements CodedValue {
    None(               0),             // When no layout is desired, use NONE.
    Image_OneLine(      1),
    Image_TwoLine(      2),
    Image_ThreeLine(    3),
    Image_ThreeLine_LineOneWrap(4),
    OneLine(            5),
    TwoLine(            6),
    ThreeLine(          7),
    ThreeLine_LineOneWrap(8),
    OneLine_Link(       9),
    Timeline_Small(     10), 
    Timeline_Large(     11),
    Feedinator(         12);

    private int value;
    private CellFormat(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }

    public static final CellFormat DEFAULT = None;

    /**
     * Cached copy of values(). Codes equal ordinals, so this array is also the decoding table.
     */
    private static final CellFormat[]  VALUES = values();
    /**
     * Any code outside 0..12 falls outside the array bounds, and the catch turns that into DEFAULT
     * (None) instead of an exception.
     */
    public static CellFormat fromValue(int val) {
        CellFormat match;
        try {
            match = VALUES[val];
        } catch(Exception e) {
            match = CellFormat.DEFAULT;
        }
        return match;
    }

	public static CellFormat getCellFormatFor(SettingsStore settings, DataType dataType, int dataTypeNum) {
        // For example, Event gives the prefix "Event" and List with index 2 gives "List2". Types
        // without a prefix come back as an empty string.
        String settingPrefix = DataType.settingPrefix(dataType, dataTypeNum);
		return getCellFormat(settings, settingPrefix);
	}

    public static CellFormat getCellFormat(SettingsStore settings, String settingPrefix) {
        // The key is the prefix plus "CellFormat", e.g. "List2CellFormat". -1 is passed as the
        // fallback argument, and -1 itself decodes to None.
        return CellFormat.fromValue(settings.getInt(String.format("%1$sCellFormat", settingPrefix), -1));
    }
    
    /**
     * Maps the given cell format to its layout resource id, so that this
     * mapping only occurs in one spot.
     * @param format The desired  format for this cell
     * @return Id for R.layout.test etc.
     */
    public static int getLayoutResId(CellFormat format) {
        int layoutResId = -1;
        // Every current constant has its own case. A null format throws NullPointerException at
        // the switch.
        switch (format) {
            case None: layoutResId = R.layout.cell_blank; break;

            case Image_ThreeLine_LineOneWrap:
            	layoutResId = R.layout.cell_image_threeline_lineonewrap; break;

            case Image_ThreeLine: layoutResId = R.layout.cell_image_threeline; break;
            case Image_TwoLine: layoutResId = R.layout.cell_image_twoline; break;
            case Image_OneLine: layoutResId = R.layout.cell_image_oneline; break;


            case ThreeLine_LineOneWrap:
            	layoutResId = R.layout.cell_threeline_lineonewrap; break;

            case ThreeLine: layoutResId = R.layout.cell_threeline; break;
            case TwoLine: layoutResId = R.layout.cell_twoline; break;
            case OneLine: layoutResId = R.layout.cell_oneline; break;
            case OneLine_Link: layoutResId = R.layout.cell_oneline_link; break;
            case Feedinator: layoutResId = R.layout.cell_feedinator_type; break;
            // Both timeline sizes share one base layout.
            case Timeline_Large: 
            case Timeline_Small: 
            	layoutResId = R.layout.cell_timeline_base; break;

            // Only reached by a constant added without its own case. It recurses once to None's
            // layout, and the DEFAULT check keeps that from looping.
            default:
                // Fall back to the default format's layout, or -1 for the default format itself
            	layoutResId = (format == CellFormat.DEFAULT) ? -1 : CellFormat.getLayoutResId(CellFormat.DEFAULT);
                break;
        }

        return layoutResId;
    }

    /**
     * Only the five text-only formats report no image. Every other format returns true, including
     * None, Feedinator and both timeline sizes.
     */
    public static boolean hasImage(CellFormat format) {
        switch (format) {
            case OneLine:
            case TwoLine:
            case ThreeLine:
            case ThreeLine_LineOneWrap:
            case OneLine_Link:
                return false;
        }
        return true;
    }

    /**
     * OpenVideo and OpenSlideshow get Timeline_Large; every other action, null included, gets
     * Timeline_Small.
     */
    public static CellFormat forAction(ContentAction contentAction) {
    	return (contentAction != ContentAction.OpenVideo && contentAction != ContentAction.OpenSlideshow)
    			? Timeline_Small : Timeline_Large;
    }
}
