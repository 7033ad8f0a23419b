/*
 * Maps the integer codes of detail-page control kinds to enum constants, with None as the answer
 * for any unknown code.
 */
package com.dradetia.hot97summerjam.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The kind of control a DetailContentControls row (its ControlType column) puts on a detail page.
 */
public enum ControlType implements CodedValue {
    None(                           0),
    TitleText(                      1),
    SubheadingText(                 2),
    MainImage(                      3),
    DescriptionText(                4),
    SubmenuButtonBar(               5),
    EmbeddedWebPage(                6),
    EmbeddedSlideshow(              7),
    Map(                            8),
    ListEvents(                     9),
    ListItems(                      10),
    ListSubItems(                   11),
    ListVendors(                    12),
    ListVendorItems(                13),
    ListLinks(                      14),
    ListCustom(                     15),
    UserDataRatingsEditControl(     16),
    UserDataVotesEditControl(       17);

    private int value;
    private ControlType(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Filled by the static block at the end. That block must stay after this line, because static
     * initializers run in text order and lookup would still be null before it.
     */
    private static final Map<Integer, ControlType> lookup = new HashMap<Integer, ControlType>();

    /**
     * A code no constant has gives None, which adds no control.
     */
    public static ControlType fromValue(int val) {
        // E.g. 18 has no constant, so it gives None.
        ControlType type = lookup.get(val);
        return type != null ? type : None;
    }

    static { for (ControlType d : values()) { lookup.put(d.getValue(), d); } }
}
