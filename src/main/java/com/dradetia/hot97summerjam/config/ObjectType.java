/*
 * Object kinds with no explicit codes, so the ordinal is the code, from Unknown at 0 to Weather at
 * 48. Inserting or reordering constants changes every later code.
 */
package com.dradetia.hot97summerjam.config;

public enum ObjectType {
	Unknown,
	Ads,
	Assets,

	Asset,
	DataTypeList,
	DataTypeListForParent,
	DataTypeItem,
	DetailContentControls,
	EventInfo,
	Event,
	EventWithItemInfo,
	Featured,
	Feedinator,
	Feeds,
	FeedType,
	GenericListItem,
	Instances,

	Instance,
	Item,
	Links,
	Locations,
	MenuItems,
	MenuItemsSubMenu,
	MenuItemsSliding,
	Note,
	PushMessageTopics,
	ScavengerList,


	ScavengerItem,
	Settings,
	Sponsor,
	Sql,
	Stories,
	Story,
	SubItem,
	Ticker,

	TiledMap,
	TiledMapAnnotations,
	TiledMapFlags,
	TiledMapFlag,
	TiledMapLayers,


	TiledMapLayer,
	TiledMapSearch,
	TimeIntervals,
	Timespan,
	UserData,
	UserDataTotals,
	Vendor,
	VendorItem,
	Weather;

	/**
	 * A code outside 0..48 prints the stack trace and yields Unknown instead of throwing.
	 */
	public static ObjectType fromValue(int val) {
        ObjectType match;
        try {
            match = VALUES[val];
        } catch(ArrayIndexOutOfBoundsException e) {
        	e.printStackTrace();
            match = ObjectType.Unknown;
        }
        return match;
    }

	private static ObjectType[] VALUES = values();
}
