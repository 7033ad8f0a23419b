-- Photos (issue 9): the link-shortening service the share screen uses (a local replacement,
-- stubs/server/ShortenServer), and home-menu entries for the photo editor (type 126) and for the
-- SharePhoto (21), ShareStatus (22) and PhotoEditor (15) content: actions, and for posting a photo
-- with a caption (type 133, PhotoActivity). Type 5: the settings SettingsStore.lookupSetting reads.
INSERT INTO Settings (Name, Type, Value) VALUES ('ShortenUrlService', 5, 'http://127.0.0.1:8194/shorten');

INSERT INTO MenuItems (InstanceID, ParentMenuItemID, Type, Name, Custom, Image, Active, SortID) VALUES
	(0, 0, 126, 'Photo Editor', '', 'menu_photos.png', 1, 30),
	(0, 0, 0, 'Snap and Share', 'content://com.dradetia.hot97summerjam/21?json={"message":"Snapped at Hot 97 Summer Jam!"}', 'menu_photo_share.png', 1, 31),
	(0, 0, 0, 'Tell Your Friends', 'content://com.dradetia.hot97summerjam/22?json={"message":"See you at Hot 97 Summer Jam!"}', 'menu_share.png', 1, 32),
	(0, 0, 0, 'Decorate a Photo', 'content://com.dradetia.hot97summerjam/15?json={}', 'menu_photos.png', 1, 33),
	(0, 0, 133, 'Post a Photo', '', 'menu_photo_share.png', 1, 34);
