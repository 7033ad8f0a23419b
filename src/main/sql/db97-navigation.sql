-- Seed of the featured list, the child apps, the submenus, the weather popup, the videos and the
-- contact and outside-app actions: one home menu row for each of these actions.
-- Rows name their parents by a lookup, not a fixed _id, so they sit beside any other seed file.
-- Type is the menu type of MainActivity.handleMenuAction / ActivityNavigator.launch; a Custom
-- "content://<package>/<ActionType>?json={...}" goes to ActionDispatcher.dispatch instead.

BEGIN TRANSACTION;

-- Text colour of the featured list's rows (FeaturedCursorAdapter).
INSERT INTO Settings (Name, Type, Value) VALUES ('FeaturedItemTextColor', 1, 'FF202020');

-- The weather popup shows today (the base seed's row) and the next two days; Day is epoch seconds.
INSERT INTO WeatherItems (InstanceID, Day, Location, ImageURL, Icon, SkyIcon, TempHigh, TempLow,
		Precipitation, HeatIndex, WindChill, Summary, Detail, Active) VALUES
	(1, 1906740000, 'East Rutherford, NJ', 'cloudy', 'cloudy', 'cloudy', '84', '70', '40', 'NA', 'NA',
		'Cloudy', 'Clouds through the day.', 1),
	(1, 1906826400, 'East Rutherford, NJ', 'rain', 'rain', 'rain', '79', '66', '80', 'NA', 'NA',
		'Showers', 'Afternoon showers.', 1);

-- A featured item that plays a video. Its _id is fixed out of the way of the content server's
-- updates, which go on from the base seed's numbering (update 2 adds Featured 4).
INSERT INTO Featured (_id, InstanceID, Name, Description, Custom, ParentID, ParentType, SortID) VALUES
	(121, 1, 'Watch the Promo', 'This year''s lineup in two minutes.',
		'content://com.dradetia.hot97summerjam/16?json={"url":"http://127.0.0.1:8097/Videos/promo.mp4"}', 0, 0, 4);

-- Home menu rows.
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID) VALUES
	(0, 0, 123, 'Child Apps', '', 'menu_more.png', 1, 101),
	(0, 0, 110, 'Summer Jam Kids', '9701', 'menu_more.png', 1, 102),
	(0, 0, 0, 'Weather', 'content://com.dradetia.hot97summerjam/28', 'menu_info.png', 1, 103),
	(0, 0, 111, 'Weather Update', '', 'menu_info.png', 1, 104),
	(0, 0, 112, 'Intro Video', '', 'menu_videos.png', 1, 105),
	(0, 0, 0, 'Trailer', 'content://com.dradetia.hot97summerjam/26', 'menu_videos.png', 1, 106),
	(0, 0, 0, 'Promo Video', 'content://com.dradetia.hot97summerjam/16?json={"url":"http://127.0.0.1:8097/Videos/promo.mp4"}', 'menu_videos.png', 1, 107),
	(0, 0, 134, 'Promo in the App', 'http://127.0.0.1:8097/Videos/promo.mp4', 'menu_videos.png', 1, 107),
	(0, 0, 0, 'Highlights', 'content://com.dradetia.hot97summerjam/10', 'menu_featured.png', 1, 108),
	(0, 0, 0, 'Contact', '', 'menu_phone.png', 1, 110),
	(0, 0, 0, 'Home', 'content://com.dradetia.hot97summerjam/11', 'menu_top.png', 1, 111),
	(0, 0, 100, 'Restart', '', 'menu_top.png', 1, 112),
	(0, 0, 0, 'Switch Event', 'content://com.dradetia.hot97summerjam/4', 'menu_instance.png', 1, 113);

-- The child app list by its URI, and the Contact row opening its own children as a submenu.
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID)
	SELECT 0, 0, 0, 'All Apps', 'content://com.dradetia.hot97summerjam/13?json={"id":' || _id || '}', 'menu_more.png', 1, 109
	FROM MenuItems WHERE Name = 'Child Apps' AND ParentMenuItemID = 0;
UPDATE MenuItems SET Custom = 'content://com.dradetia.hot97summerjam/32?json={"id":' || _id || '}'
	WHERE Name = 'Contact' AND ParentMenuItemID = 0;

-- The child apps: each downloads its skin, Skins/<code>_android_<density>.zip, and opens with it.
-- The list shows each app's picture, Images/<Image> on the content server.
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID)
	SELECT 0, _id, 12, 'Summer Jam Kids', 'content://com.dradetia.hot97summerjam/12?json={"id":"9701"}', 'kids_app.png', 1, 1
	FROM MenuItems WHERE Name = 'Child Apps' AND ParentMenuItemID = 0;

-- More rows under the base seed's "More" submenu (MainActivity's popup).
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID)
	SELECT 0, m._id, r.Type, r.Name, r.Custom, '', 1, r.SortID
	FROM MenuItems AS m, (
		SELECT 121 AS Type, 'Text Us' AS Name, '2125550197|See you at Summer Jam' AS Custom, 4 AS SortID
		UNION ALL SELECT 109, 'Directions', 'http://maps.google.com/maps?saddr=Current%20Location&daddr=MetLife+Stadium', 5
		UNION ALL SELECT 108, 'Slacker Radio', 'hot97', 6
		UNION ALL SELECT 114, 'Lighter', '', 7
		UNION ALL SELECT 117, 'Lineup', 'http://127.0.0.1:8097/lineup.html', 8) AS r
	WHERE m.Name = 'More' AND m.ParentMenuItemID = 0;

-- The Contact submenu (SubmenuDialogFragment): the same actions by their URIs.
INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID)
	SELECT 0, m._id, 0, r.Name, r.Custom, '', 1, r.SortID
	FROM MenuItems AS m, (
		SELECT 'Call the Box Office' AS Name, 'content://com.dradetia.hot97summerjam/6?json={"phonenum":"2125550197"}' AS Custom, 1 AS SortID
		UNION ALL SELECT 'Email the Team', 'content://com.dradetia.hot97summerjam/18?json={"email":"info@example.com","subject":"Summer Jam","message":"Hello from the app"}', 2
		UNION ALL SELECT 'Text the Team', 'content://com.dradetia.hot97summerjam/19?json={"phonenum":"2125550197","message":"See you there"}', 3
		UNION ALL SELECT 'Get Directions', 'content://com.dradetia.hot97summerjam/7?json={"address":"1 MetLife Stadium Dr"}', 4
		UNION ALL SELECT 'Hot 97 Radio', 'content://com.dradetia.hot97summerjam/24?json={"id":"hot97"}', 5
		UNION ALL SELECT 'Lighter App', 'content://com.dradetia.hot97summerjam/23', 6
		UNION ALL SELECT 'Lineup Page', 'content://com.dradetia.hot97summerjam/27?json={"url":"http://127.0.0.1:8097/lineup.html"}', 7) AS r
	WHERE m.Name = 'Contact' AND m.ParentMenuItemID = 0;

COMMIT;
