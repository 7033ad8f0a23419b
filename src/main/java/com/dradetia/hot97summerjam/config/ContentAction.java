/*
 * Actions a content item can trigger, coded 0 to 6 in declaration order, so each code is also the
 * ordinal.
 */
package com.dradetia.hot97summerjam.config;

public enum ContentAction implements CodedValue {
    NoActionType(0),
    OpenVideo(1),
    OpenSlideshow(2),
    OpenStoryView(3),
    OpenURL(4),
    OpenEvent(5),
    OpenPushNotification(6);

    public static final ContentAction DEFAULT = NoActionType;
    private int value;
    private ContentAction(int value) { this.value = value;}
    @Override
    public int getValue() { return value; }
    private static final ContentAction[] VALUES = values();

    /**
     * Out-of-range codes such as 7 or -1 hit the caught exception and fall back to NoActionType
     * instead of failing.
     */
    public static ContentAction fromValue(int val) {
        ContentAction match;
        try {
            match = VALUES[val];
        } catch(Exception e) {
            match = DEFAULT;
        }
        return match;
    }
}
