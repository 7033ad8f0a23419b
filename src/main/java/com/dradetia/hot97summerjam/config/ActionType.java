/*
 * Numeric codes for action kinds, which fromValue turns back into constants. The codes run from 0
 * to 34 with no gaps and in declaration order, which lets fromValue index the values() array
 * directly.
 */
package com.dradetia.hot97summerjam.config;

/**
 * ActionTypes
 * All of the action types as they are defined by their int value
 */
public enum ActionType implements CodedValue {
    None(                       	0),
    List(                       	1),
    Detail(                     	2),
    CachedHTML(                 	3),
    ChangeInstance(             	4),
    Custom(                     	5),
    DialPhone(                  	6),
    Directions(                 	7),
    EventInfoList(              	8),
    EventInfoDetail(            	9),
    FeaturedContentList(        	10),
    MothershipHome(             	11),
    MothershipChildApp(         	12),
    MothershipChildEventList(   	13),
    Map(                        	14),
    PhotoEditor(                	15),
    PlayVideo(                  	16),
    ScavengerHunt(              	17),
    SendEmail(                  	18),
    SendSMS(                    	19),
    Settings(                   	20),
    SharePhoto(                 	21),
    ShareStatus(                	22),
    ShowLighter(                	23),
    SlackerRadio(               	24),
    Slideshow(                  	25),
    Trailer(                    	26),
    OpenURL(                    	27),
    Weather(                    	28),
    Trivia(                    		29),
    Feed(						30),
    FeedGroup(					31),
    SubMenu(					32),
    OpenStoryView(				33),
    Timeline(					34);

    private int value;
    private ActionType(int value) { this.value = value; }
    @Override
    public int getValue() { return value; }
    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final ActionType[] VALUES = values();
    /**
     * Indexes by ordinal, so fromValue(27) gives OpenURL. Any value below 0 or above 34 throws
     * ArrayIndexOutOfBoundsException instead of returning a default, and inserting or reordering
     * constants would shift every mapping.
     */
    public static ActionType fromValue(int val) { return VALUES[val]; }
}
