-- Content database of the app (raw resource db97, copied to 97.sqlite by DatabaseHelper).
-- Build: sqlite3 out.db < db97.sql
-- Dates are epoch seconds. Settings.Type follows config/FieldType:
-- 1 STRING, 2 NUMBER, 3 FLOAT, 4 DATETIME, 5 LONGSTRING (read only through SettingsStore.querySettings).
-- ParentType columns hold config/DataType codes (2 Event, 3 Item, 4 SubItem, 5 Location,
-- 6 Vendor, 7 VendorItem, 20 Sponsor, 80 List, 124 FeaturedContent).

BEGIN TRANSACTION;

-- DatabaseHelper opens the file as version 1.
PRAGMA user_version = 1;

CREATE TABLE android_metadata (locale TEXT);

-- ---------- configuration ----------

CREATE TABLE Settings (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT NOT NULL,
	Type INTEGER NOT NULL DEFAULT 1,
	Value TEXT
);

CREATE TABLE Instances (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT,
	TimeZone TEXT,
	AccessCode TEXT,
	Active INTEGER DEFAULT 1,
	SortID INTEGER DEFAULT 0,
	CustomAtt1 TEXT
);

-- Type is the menu action handled by MainActivity.handleMenuAction / ActivityNavigator.launch;
-- a Custom value containing "content:" goes to ActionDispatcher.dispatch instead.
CREATE TABLE MenuItems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	ParentMenuItemID INTEGER DEFAULT 0,
	Type INTEGER,
	Name TEXT,
	Custom TEXT,
	Image TEXT,
	Active INTEGER DEFAULT 1,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Featured (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	Custom TEXT,
	ParentID INTEGER DEFAULT 0,
	ParentType INTEGER DEFAULT 0,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE DetailContentControls (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	DataType INTEGER,
	DataTypeIndex INTEGER DEFAULT 0,
	ControlType INTEGER,
	ControlTypeIndex INTEGER DEFAULT 0,
	Title TEXT,
	Custom TEXT,
	SortId INTEGER DEFAULT 0
);

CREATE TABLE EventInfo (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	ParentEventInfoID INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	Url TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE PushMessageTopics (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Ads (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	Type INTEGER,
	URL TEXT,
	Image TEXT,
	Weight INTEGER DEFAULT 1,
	StartDate INTEGER DEFAULT 0,
	EndDate INTEGER DEFAULT 0
);

CREATE TABLE Assets (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	URL TEXT,
	Target TEXT,
	Type INTEGER,
	IsCached INTEGER DEFAULT 0
);

-- ---------- content ----------

CREATE TABLE Locations (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	Name TEXT,
	SortID INTEGER DEFAULT 0
);

-- Events reach their instance through LocationID.
CREATE TABLE Events (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	LocationID INTEGER,
	DataTypeIndex INTEGER DEFAULT 0,
	SyncID INTEGER DEFAULT 0,
	StartDate INTEGER,
	EndDate INTEGER,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Items (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	DataTypeIndex INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

-- Links events and items.
CREATE TABLE Participants (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	EventID INTEGER,
	ItemID INTEGER
);

CREATE TABLE SubItems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	ItemID INTEGER,
	DataTypeIndex INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Vendors (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	DataTypeIndex INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE VendorItems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	VendorID INTEGER,
	DataTypeIndex INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Sponsors (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	DataTypeIndex INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

-- Generic lists; ListNumber plays the part of DataTypeIndex.
CREATE TABLE Lists (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	ListNumber INTEGER DEFAULT 0,
	Name TEXT,
	Description TEXT,
	PhoneNumber TEXT,
	TicketUrl TEXT,
	WebsiteUrl TEXT,
	DirectionsUrl TEXT,
	EmbeddedPageUrl TEXT,
	SlideshowFeedId INTEGER DEFAULT 0,
	CustomAtt1 TEXT,
	CustomAtt2 TEXT,
	CustomAtt3 TEXT,
	CustomAtt4 TEXT,
	CustomAtt5 TEXT,
	CustomAtt6 TEXT,
	CustomAtt7 TEXT,
	CustomAtt8 TEXT,
	CustomAtt9 TEXT,
	CustomAtt10 TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Images (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	FileName TEXT
);

CREATE TABLE ImageAssociations (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ImageId INTEGER,
	ParentId INTEGER,
	ParentType INTEGER,
	IsDefault INTEGER DEFAULT 0,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Tags (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT
);

CREATE TABLE TagAssociations (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	TagID INTEGER,
	ParentID INTEGER,
	ParentType INTEGER,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Links (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ParentID INTEGER,
	ParentType INTEGER,
	Name TEXT,
	URL TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE TimeIntervals (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	Name TEXT,
	StartDate INTEGER,
	EndDate INTEGER
);

-- ---------- feeds ----------

CREATE TABLE FeedTypes (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Type INTEGER,
	Name TEXT,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE Feeds (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	FeedTypeID INTEGER,
	Name TEXT,
	URL TEXT,
	SortID INTEGER DEFAULT 0
);

-- Stories of all feeds; FeedID 25261 is the news ticker.
CREATE TABLE StoryCache (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	FeedID INTEGER,
	Title TEXT,
	Description TEXT,
	Link TEXT,
	PubDate INTEGER DEFAULT 0,
	Image TEXT,
	Source TEXT
);

-- Column order matters: FeedinatorFragment unions SELECT * with an eleven-column row.
CREATE TABLE FeedinatorFeeds (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	FeedinatorGroupID INTEGER,
	Name TEXT,
	Description TEXT,
	URL TEXT,
	ActionType INTEGER,
	ApiType INTEGER DEFAULT 0,
	DisplayFormat INTEGER DEFAULT 0,
	ShowImage INTEGER DEFAULT 0,
	ShowPostData INTEGER DEFAULT 0
);

CREATE TABLE WeatherItems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	InstanceID INTEGER DEFAULT 0,
	Day INTEGER,
	Location TEXT,
	ImageURL TEXT,
	Icon TEXT,
	SkyIcon TEXT,
	TempHigh TEXT,
	TempLow TEXT,
	Precipitation TEXT,
	HeatIndex TEXT,
	WindChill TEXT,
	Summary TEXT,
	Detail TEXT,
	Active INTEGER DEFAULT 0
);

-- ---------- maps ----------

CREATE TABLE Maps (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT,
	FileName TEXT,
	MapType INTEGER DEFAULT 0,
	InitialZoom INTEGER DEFAULT 0,
	CenterButton INTEGER DEFAULT 0,
	LayerButton INTEGER DEFAULT 0,
	FlagButton INTEGER DEFAULT 0,
	SearchButton INTEGER DEFAULT 0,
	CenterLatitude REAL,
	CenterLongitude REAL,
	TopLeftLatitude REAL,
	TopLeftLongitude REAL,
	BottomRightLatitude REAL,
	BottomRightLongitude REAL
);

CREATE TABLE MapLayers (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	MapID INTEGER,
	Name TEXT,
	Image TEXT,
	InitialZoom INTEGER DEFAULT 0,
	Hidden INTEGER DEFAULT 0,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE MapAnnotations (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	LayerID INTEGER,
	ParentID INTEGER,
	ParentType INTEGER,
	Name TEXT,
	Image TEXT,
	Latitude REAL,
	Longitude REAL,
	Action INTEGER DEFAULT 0,
	Filter TEXT
);

-- Flags the user drops on a map.
CREATE TABLE MapPins (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	MapID INTEGER,
	FlagID INTEGER,
	Name TEXT,
	Latitude REAL,
	Longitude REAL
);

-- ---------- user data ----------

CREATE TABLE UserData (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ParentID INTEGER,
	ParentType INTEGER,
	ParentTypeIndex INTEGER DEFAULT 0,
	Favorite INTEGER DEFAULT 0,
	Vote INTEGER DEFAULT 0,
	Rating INTEGER DEFAULT 0
);

CREATE TABLE UserDataTotals (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ParentID INTEGER,
	ParentType INTEGER,
	TotalFavorites INTEGER DEFAULT 0,
	TotalVotes INTEGER DEFAULT 0,
	AverageRating REAL DEFAULT 0
);

CREATE TABLE Notes (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ParentID INTEGER,
	ParentType INTEGER,
	Note TEXT
);

CREATE TABLE ScavengerItems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	Name TEXT,
	Description TEXT,
	PointValue INTEGER DEFAULT 1,
	SortID INTEGER DEFAULT 0
);

CREATE TABLE ScavCompletes (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	ParentID INTEGER
);

-- ==================== seed ====================

INSERT INTO android_metadata (locale) VALUES ('en_US');

-- Settings imported at start (SettingsStore.importFromProvider).
-- GeneralFlags 283 = SettingsEnabled 1 + WeatherEnabled 2 + TickerEnabled 8 + CountDownEnabled 16
--                    + MenuFeatureEnabled 256 (config/FeatureFlags).
-- MenuType 0 = list menu, 1 = grid menu, 2 = sliding menu.
INSERT INTO Settings (Name, Type, Value) VALUES ('CloudDirectory', 1, 'http://127.0.0.1:8097/');
INSERT INTO Settings (Name, Type, Value) VALUES ('TickerUrl', 1, 'http://127.0.0.1:8097/Feeds/ticker.xml');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventName', 1, 'Hot 97 Summer Jam');
INSERT INTO Settings (Name, Type, Value) VALUES ('ClientEventID', 2, '97');
INSERT INTO Settings (Name, Type, Value) VALUES ('MenuType', 2, '0');
INSERT INTO Settings (Name, Type, Value) VALUES ('GeneralFlags', 2, '283');
INSERT INTO Settings (Name, Type, Value) VALUES ('CountdownDate', 4, '1906653600');
INSERT INTO Settings (Name, Type, Value) VALUES ('CountdownTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('TickerTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('WeatherSummaryTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('MenuTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('MenuCellColor', 1, 'FF202020');
INSERT INTO Settings (Name, Type, Value) VALUES ('AdsEnabledFor', 2, '0');
INSERT INTO Settings (Name, Type, Value) VALUES ('InterstitialsEnabledFor', 2, '0');
INSERT INTO Settings (Name, Type, Value) VALUES ('AdFrequency', 2, '4');
INSERT INTO Settings (Name, Type, Value) VALUES ('GeneralSocialCaption', 5, 'I''m at Hot 97 Summer Jam!');

-- The one active event instance (no access code, so no password prompt).
INSERT INTO Instances (_id, Name, TimeZone, AccessCode, Active, SortID, CustomAtt1)
	VALUES (1, 'Hot 97 Summer Jam', 'America/New_York', '', 1, 1, NULL);

INSERT INTO Locations (_id, InstanceID, Name, SortID) VALUES (1, 1, 'Main Stage', 1);

INSERT INTO Events (_id, LocationID, DataTypeIndex, SyncID, StartDate, EndDate, Name, Description, SortID)
	VALUES (1, 1, 1, 1, 1906653600, 1906660800, 'Opening Set', 'The show opens on the main stage.', 1);
INSERT INTO Events (_id, LocationID, DataTypeIndex, SyncID, StartDate, EndDate, Name, Description, SortID)
	VALUES (2, 1, 1, 2, 1906668000, 1906673400, 'Headliner', 'The closing performance.', 2);

INSERT INTO Items (_id, InstanceID, DataTypeIndex, Name, Description, SortID)
	VALUES (1, 1, 1, 'Headlining Artist', 'Closes the night on the main stage.', 1);

INSERT INTO Participants (_id, EventID, ItemID) VALUES (1, 2, 1);

-- Home menu: one row per menu type (handleMenuAction / ActivityNavigator.launch).
-- Custom holds the list number for data lists (2 Events, 3 Items, 6 Vendors, 20 Sponsors,
-- 80 Lists), a url, map name or feed group for the other types.
INSERT INTO MenuItems (_id, InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID) VALUES
	(1, 0, 0, 2, 'Schedule', '1', 'menu_schedule.png', 1, 1),
	(2, 0, 0, 3, 'Artists', '1', 'menu_artists.png', 1, 2),
	(3, 0, 0, 6, 'Vendors', '1', 'menu_vendors.png', 1, 3),
	(4, 0, 0, 20, 'Sponsors', '1', 'menu_sponsors.png', 1, 4),
	(5, 0, 0, 80, 'FAQ', '1', 'menu_faq.png', 1, 5),
	(6, 0, 0, 8, 'News', '', 'menu_news.png', 1, 6),
	(7, 0, 0, 9, 'Social', '', 'menu_social.png', 1, 7),
	(8, 0, 0, 10, 'Videos', '', 'menu_videos.png', 1, 8),
	(9, 0, 0, 11, 'Photos', '', 'menu_photos.png', 1, 9),
	(10, 0, 0, 12, 'Event Info', '', 'menu_info.png', 1, 10),
	(11, 0, 0, 124, 'Featured', '', 'menu_featured.png', 1, 11),
	(12, 0, 0, 132, 'Live Feeds', '1', 'menu_feeds.png', 1, 12),
	(13, 0, 0, 101, 'Map', 'festival', 'menu_map.png', 1, 13),
	(14, 0, 0, 104, 'Website', 'http://127.0.0.1:8097/index.html', 'menu_web.png', 1, 14),
	(15, 0, 0, 105, 'Slideshow', 'http://127.0.0.1:8097/Feeds/slideshow.xml', 'menu_slideshow.png', 1, 15),
	(16, 0, 0, 106, 'Share a Photo', '', 'menu_photo_share.png', 1, 16),
	(17, 0, 0, 107, 'Share', '', 'menu_share.png', 1, 17),
	(18, 0, 0, 118, 'Scavenger Hunt', '', 'menu_scavenger.png', 1, 18),
	(19, 0, 0, 102, 'Settings', '', 'menu_settings.png', 1, 19),
	(20, 0, 0, 1, 'Change Event', '', 'menu_instance.png', 1, 20),
	(21, 0, 0, -1, 'More', '', 'menu_more.png', 1, 21),
	(22, 0, 0, 0, 'Top Artists', 'content://com.dradetia.hot97summerjam/1?json={"datatype":3,"datatypeindex":1}', 'menu_top.png', 1, 22),
	(23, 0, 21, 103, 'Buy Tickets', 'http://127.0.0.1:8097/tickets.html', 'menu_tickets.png', 1, 1),
	(24, 0, 21, 120, 'Email Us', 'info@example.com|Summer Jam', 'menu_email.png', 1, 2),
	(25, 0, 21, 122, 'Call Us', '2125550197', 'menu_phone.png', 1, 3);

-- Featured pager: an event detail (ParentType 2, Custom = list number), a content: action and
-- a web page (ParentType = menu type, Custom = url).
INSERT INTO Featured (_id, InstanceID, Name, Description, Custom, ParentID, ParentType, SortID) VALUES
	(1, 1, 'Headliner Tonight', 'The closing performance on the main stage.', '1', 2, 2, 1),
	(2, 1, 'Meet the Artists', 'Everyone on the bill.', 'content://com.dradetia.hot97summerjam/1?json={"datatype":3,"datatypeindex":1}', 0, 0, 2),
	(3, 0, 'Festival Guide', 'Gates, tickets and rules.', 'http://127.0.0.1:8097/guide.html', 0, 104, 3);

INSERT INTO Images (_id, FileName) VALUES
	(1, 'featured_headliner.jpg'),
	(2, 'featured_artists.jpg'),
	(3, 'featured_guide.jpg');

INSERT INTO ImageAssociations (_id, ImageId, ParentId, ParentType, IsDefault, SortID) VALUES
	(1, 1, 1, 124, 1, 1),
	(2, 2, 2, 124, 1, 1),
	(3, 3, 3, 124, 1, 1);

INSERT INTO FeedTypes (_id, Type, Name, SortID) VALUES (1, 8, 'News', 1);
INSERT INTO Feeds (_id, InstanceID, FeedTypeID, Name, URL, SortID)
	VALUES (1, 0, 1, 'Hot 97 News', 'http://127.0.0.1:8097/Feeds/news.xml', 1);

-- Ticker story (feed 25261) shown before the first ticker refresh.
INSERT INTO StoryCache (_id, FeedID, Title, Description, Link, PubDate, Image, Source)
	VALUES (1, 25261, 'Welcome to Hot 97 Summer Jam', '', 'http://127.0.0.1:8097/', 0, '', '');

INSERT INTO WeatherItems (_id, InstanceID, Day, Location, ImageURL, Icon, SkyIcon, TempHigh, TempLow,
		Precipitation, HeatIndex, WindChill, Summary, Detail, Active)
	VALUES (1, 1, 1, 'East Rutherford, NJ', 'sunny', 'sunny', 'clear', '88', '72', '10', '91', '', 'Sunny',
		'Sunny and hot.', 1);

COMMIT;
