-- Feeds, the Feedinator group, the timeline and the viewers (issue 7): feed lists of types 9, 10
-- and 11 next to the base seed's news feed (type 8), the feeds of Feedinator group 1 (menu
-- "Live Feeds"), the slideshow page template and gallery images the home screen's asset
-- download fetches, and home menu rows for the content: actions. All on the local content server.

INSERT INTO FeedTypes (_id, Type, Name, SortID) VALUES
	(71, 9, 'Social', 2),
	(72, 10, 'Videos', 3),
	(73, 11, 'Photos', 4);
INSERT INTO Feeds (_id, InstanceID, FeedTypeID, Name, URL, SortID) VALUES
	(71, 0, 71, 'Hot 97 Social', 'http://127.0.0.1:8097/Feeds/social.xml', 1),
	(72, 0, 72, 'Hot 97 Videos', 'http://127.0.0.1:8097/Feeds/videos.xml', 1),
	(73, 0, 73, 'Summer Jam Photos', 'http://127.0.0.1:8097/Feeds/photos.xml', 1);

-- URL is a web page shown instead of the list when set; ActionType 3 story, 2 photo set, 1 video.
INSERT INTO FeedinatorFeeds (_id, InstanceID, FeedinatorGroupID, Name, Description, URL, ActionType, ApiType,
		DisplayFormat, ShowImage, ShowPostData) VALUES
	(1, 0, 1, 'Hot 97 News', 'News from the station', '', 3, 0, 0, 0, 1),
	(2, 0, 1, 'Stage Photos', 'Photos from the stage', '', 2, 0, 0, 1, 1),
	(3, 0, 1, 'Hot 97 Videos', 'Videos of the show', '', 1, 0, 0, 1, 1);

-- Type 11 unpacks a zip into the Target folder, type 10 stores the file in it.
INSERT INTO Assets (_id, URL, Target, Type, IsCached) VALUES
	(71, 'http://127.0.0.1:8097/Assets/slideshow.zip', 'slideshow', 11, 0),
	(72, 'http://127.0.0.1:8097/Assets/gallery/stage1.png', 'gallery', 10, 0),
	(73, 'http://127.0.0.1:8097/Assets/gallery/stage2.png', 'gallery', 10, 0);

-- content: rows: 34 Timeline, 30 Feed, 25 Slideshow (a Feedinator feed's photos), 3 CachedHTML.
INSERT INTO MenuItems (_id, InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID) VALUES
	(71, 0, 0, 0, 'Timeline', 'content://com.dradetia.hot97summerjam/34?json={"instanceid":1}', 'menu_timeline.png', 1, 71),
	(72, 0, 0, 0, 'Hot 97 Live', 'content://com.dradetia.hot97summerjam/30?json={"feedgroupid":"1"}', 'menu_live.png', 1, 72),
	(73, 0, 0, 0, 'Stage Photos', 'content://com.dradetia.hot97summerjam/25?json={"id":"2","feedgroupid":"1"}', 'menu_photoset.png', 1, 73),
	(74, 0, 0, 0, 'Lineup', 'content://com.dradetia.hot97summerjam/3?json={"url":"http://127.0.0.1:8097/lineup.html"}', 'menu_lineup.png', 1, 74),
	(75, 0, 0, 125, 'Gallery', 'gallery', 'menu_gallery.png', 1, 75);

-- The timeline cells read their show-more colours with Color.parseColor, which needs the "#".
INSERT INTO Settings (Name, Type, Value) VALUES ('ShowMoreColor', 1, '#FF202020');
INSERT INTO Settings (Name, Type, Value) VALUES ('ShowMoreTextColor', 1, '#FFFFFFFF');
