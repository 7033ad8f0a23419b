/*
 * Kinds of content block, coded 0 to 17 in declaration order, so each code is also the ordinal.
 */
package com.dradetia.hot97summerjam.config;

public enum ContentType implements CodedValue {
    None(0),
    ListItems(1),
    ListVendors(2),
    ListSubItems(3),
    ListEvents(4),
    ListVendorItems(5),
    ListLinks(6),
    ListCustom(7),
    EmbeddedWebPage(8),
    EmbeddedSlideshow(9),
    Map(10),
    DescriptionText(11),
    SubheadingText(12),
    SubmenuButtonBar(13),
    UserDataRatingsEditControl(14),
    UserDataVotesEditControl(15),
    MainImage(16),
    TitleText(17);

    private int value;
    private ContentType(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }
    private static final ContentType[] VALUES = values();
    /**
     * Decodes by ordinal, so 10 gives Map. Codes outside 0..17 throw
     * ArrayIndexOutOfBoundsException and get no default.
     */
    public static ContentType fromValue(int val) {
        return VALUES[val];
    }
}
