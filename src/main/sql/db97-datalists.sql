-- Seed of the data lists and detail pages (issue 5): events, artists (Items), vendors, sponsors
-- and the FAQ list with their locations, tags, images, links and detail controls, and the
-- settings that shape the lists. Artists (Item list 1) have favourites, ratings, votes and notes.
-- Flag settings (see config/): <prefix>UserDataFlags = RatingFlags, <prefix>DetailFlags =
-- ActionFlags, <prefix>Flags = CalendarFlags; the prefix is the data type name (List1 for list 1).
-- DetailContentControls.ControlType follows config/ControlType: 1 TitleText, 2 SubheadingText,
-- 3 MainImage, 4 DescriptionText, 5 SubmenuButtonBar, 9 ListEvents, 10 ListItems,
-- 11 ListSubItems, 13 ListVendorItems, 14 ListLinks, 16 UserDataRatingsEditControl,
-- 17 UserDataVotesEditControl.

BEGIN TRANSACTION;

-- Artists: FavoritesEnabled 1 + TotalFavoritesEnabled 2 + VotesEnabled 16 + TotalVotesEnabled 32
-- + RatingsEnabled 64 + AvgRatingEnabled 128 = 243; ShareStatus 1 + GoToTickets 4 + GoToSite 8
-- + DialPhone 16 + UseNotes 32 + GetDirections 64 = 125; SearchEnabled 2 + FilterEnabled 512
-- + FilterByCategoriesEnabled 4096 = 4610.
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemUserDataFlags', 2, '243');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemDetailFlags', 2, '125');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemFlags', 2, '4610');
-- Schedule: bookmarks (FavoritesEnabled 1); SearchEnabled 2 + DateSliderEnabled 128
-- + FilterEnabled 512 + GutterEnabled 1024 + FilterByLocationEnabled 2048 = 3714.
INSERT INTO Settings (Name, Type, Value) VALUES ('EventUserDataFlags', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventDetailFlags', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventFlags', 2, '3714');
-- Vendors: search only; their detail offers the website and the phone (GoToSite 8 + DialPhone 16).
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorFlags', 2, '2');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorDetailFlags', 2, '24');

-- Cell formats (config/CellFormat: 2 Image_TwoLine, 6 TwoLine) and cell and detail lines
-- (StringUtils.formatDetail: 1 Name, 2 Location, 3 Description, 5 date, 7 time range,
-- 11 CustomAtt1).
INSERT INTO Settings (Name, Type, Value) VALUES ('EventCellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventCellLine2Type', 2, '2');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventDetailLine1', 2, '5');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventDetailLine2', 2, '7');
INSERT INTO Settings (Name, Type, Value) VALUES ('EventDetailLine3', 2, '2');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemCellFormat', 2, '2');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemCellLine2Type', 2, '11');
INSERT INTO Settings (Name, Type, Value) VALUES ('ItemDetailLine1', 2, '11');
INSERT INTO Settings (Name, Type, Value) VALUES ('SubItemCellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('SubItemCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('SubItemCellLine2Type', 2, '3');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorCellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorCellLine2Type', 2, '3');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorItemCellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorItemCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('VendorItemCellLine2Type', 2, '3');
INSERT INTO Settings (Name, Type, Value) VALUES ('SponsorCellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('SponsorCellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('SponsorCellLine2Type', 2, '3');
INSERT INTO Settings (Name, Type, Value) VALUES ('List1CellFormat', 2, '6');
INSERT INTO Settings (Name, Type, Value) VALUES ('List1CellLine1Type', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('List1CellLine2Type', 2, '3');

-- Terms and the texts of empty lists (LONGSTRING settings, read by SettingsStore.querySettings).
INSERT INTO Settings (Name, Type, Value) VALUES ('TermEvent', 1, 'Set');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermEventPlural', 1, 'Sets');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermItem', 1, 'Artist');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermItemPlural', 1, 'Artists');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermVendor', 1, 'Vendor');
INSERT INTO Settings (Name, Type, Value) VALUES ('TermVendorPlural', 1, 'Vendors');
INSERT INTO Settings (Name, Type, Value) VALUES ('NoRecordsItemGeneral', 5, 'There are no ITEMSTERM yet.');
INSERT INTO Settings (Name, Type, Value) VALUES ('NoRecordsItemFavorite', 5, 'You have no favorite ITEMSTERM yet.');
INSERT INTO Settings (Name, Type, Value) VALUES ('NoRecordsItemSearch', 5, 'No ITEMSTERM match your search.');
INSERT INTO Settings (Name, Type, Value) VALUES ('NoRecordsEventSearch', 5, 'No EVENTSTERM match your search.');

-- Colours of the list cells, headers and detail pages. TextColor (empty-list texts) is set once,
-- in db97-scavenger.sql. DetailTextColor keeps its "#": the timeline cells read it with
-- Color.parseColor, the other readers with ColorUtils.parseHexColor, which takes both forms.
INSERT INTO Settings (Name, Type, Value) VALUES ('CellTextColor', 1, 'FF212121');
INSERT INTO Settings (Name, Type, Value) VALUES ('CellBackgroundColor', 1, 'FFF5F5F5');
INSERT INTO Settings (Name, Type, Value) VALUES ('CellForegroundColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('CellForegroundColorPressed', 1, 'FFE0E0E0');
INSERT INTO Settings (Name, Type, Value) VALUES ('CellHeaderColor', 1, 'FF202020');
INSERT INTO Settings (Name, Type, Value) VALUES ('HeaderTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('GutterTextColor', 1, 'FF212121');
INSERT INTO Settings (Name, Type, Value) VALUES ('GutterBackgroundColor', 1, 'FFE0E0E0');
INSERT INTO Settings (Name, Type, Value) VALUES ('DividerColor', 1, 'FFE0E0E0');
INSERT INTO Settings (Name, Type, Value) VALUES ('DetailTextColor', 1, '#FF212121');
INSERT INTO Settings (Name, Type, Value) VALUES ('DetailTitleTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('ContainerTitleColor', 1, 'FFC62828');

INSERT INTO Locations (_id, InstanceID, Name, SortID) VALUES (2, 1, 'Festival Stage', 2);
INSERT INTO Locations (_id, InstanceID, Name, SortID) VALUES (3, 1, 'Artist Village', 3);

INSERT INTO Events (_id, LocationID, DataTypeIndex, SyncID, StartDate, EndDate, Name, Description, TicketUrl, SortID)
	VALUES (3, 2, 1, 3, 1906646400, 1906651800, 'DJ Battle', 'Four DJs, one turntable, one winner.', 'http://127.0.0.1:8097/tickets.html', 3);
INSERT INTO Events (_id, LocationID, DataTypeIndex, SyncID, StartDate, EndDate, Name, Description, SortID)
	VALUES (4, 3, 1, 4, 1906662600, 1906666200, 'Meet and Greet', 'Photos and autographs in the artist village.', 4);

INSERT INTO TimeIntervals (_id, InstanceID, Name, StartDate, EndDate) VALUES
	(1, 1, 'Afternoon', 1906639200, 1906660800),
	(2, 1, 'Evening', 1906660800, 1906682400);

INSERT INTO Items (_id, InstanceID, DataTypeIndex, Name, Description, PhoneNumber, TicketUrl, WebsiteUrl, DirectionsUrl, CustomAtt1, SortID) VALUES
	(2, 1, 1, 'Nova Rhymes', 'Brooklyn rapper with a debut album out this spring.', '2125550101', 'http://127.0.0.1:8097/tickets.html', 'http://127.0.0.1:8097/artists/nova.html', 'http://127.0.0.1:8097/directions.html', 'Hip-Hop', 2),
	(3, 1, 1, 'DJ Kilo', 'Resident DJ of the Hot 97 mix show.', NULL, NULL, 'http://127.0.0.1:8097/artists/kilo.html', NULL, 'DJ', 3),
	(4, 1, 1, 'Bronx Brass', 'A ten-piece band playing hip-hop on horns.', NULL, NULL, NULL, NULL, 'R&B', 4);
UPDATE Items SET CustomAtt1 = 'Hip-Hop' WHERE _id = 1;

INSERT INTO Participants (_id, EventID, ItemID) VALUES (2, 1, 2), (3, 3, 3), (4, 4, 2), (5, 4, 4);

INSERT INTO SubItems (_id, InstanceID, ItemID, DataTypeIndex, Name, Description, SortID)
	VALUES (1, 1, 2, 1, 'Night Shift', 'Debut album, out in May.', 1);

INSERT INTO Vendors (_id, InstanceID, DataTypeIndex, Name, Description, PhoneNumber, WebsiteUrl, SortID) VALUES
	(1, 1, 1, 'Jerk Hut', 'Jerk chicken and festival plates.', '2125550102', 'http://127.0.0.1:8097/vendors/jerkhut.html', 1),
	(2, 1, 1, 'Merch Tent', 'Official Summer Jam shirts and hats.', NULL, NULL, 2),
	(3, 1, 1, 'Lemonade Stand', 'Fresh lemonade and iced tea.', NULL, NULL, 3);

INSERT INTO VendorItems (_id, InstanceID, VendorID, DataTypeIndex, Name, Description, SortID) VALUES
	(1, 1, 1, 1, 'Jerk Chicken Plate', 'With rice and peas.', 1),
	(2, 1, 2, 1, 'Tour T-Shirt', 'Black, all sizes.', 1);

INSERT INTO Sponsors (_id, InstanceID, DataTypeIndex, Name, Description, SortID) VALUES
	(1, 1, 1, 'Cola Fresh', 'Official drink of Summer Jam.', 1),
	(2, 1, 1, 'Kickz Sneakers', 'Sneakers for the summer.', 2);

INSERT INTO Lists (_id, InstanceID, ListNumber, Name, Description, SortID) VALUES
	(1, 1, 1, 'When do the gates open?', 'Gates open at noon.', 1),
	(2, 1, 1, 'Can I bring a bag?', 'Clear bags up to 12 by 12 inches only.', 2);

INSERT INTO Tags (_id, Name) VALUES
	(1, 'Hip-Hop'), (2, 'DJ'), (3, 'R&B'), (4, 'Presenting Sponsor'), (5, 'Partner');

INSERT INTO TagAssociations (_id, TagID, ParentID, ParentType, SortID) VALUES
	(1, 1, 1, 3, 1), (2, 1, 2, 3, 1), (3, 2, 3, 3, 2), (4, 3, 4, 3, 3),
	(5, 4, 1, 20, 1), (6, 5, 2, 20, 2);

INSERT INTO Images (_id, FileName) VALUES
	(11, 'artist_headliner.jpg'), (12, 'artist_nova.jpg'), (13, 'artist_kilo.jpg'), (14, 'artist_brass.jpg');

INSERT INTO ImageAssociations (_id, ImageId, ParentId, ParentType, IsDefault, SortID) VALUES
	(11, 11, 1, 3, 1, 1), (12, 12, 2, 3, 1, 1), (13, 13, 3, 3, 1, 1), (14, 14, 4, 3, 1, 1);

INSERT INTO Links (_id, ParentID, ParentType, Name, URL, SortID) VALUES
	(1, 2, 3, 'Official site', 'http://127.0.0.1:8097/artists/nova.html', 1),
	(2, 2, 3, 'Tour dates', 'http://127.0.0.1:8097/artists/nova-tour.html', 2),
	(3, 1, 20, 'Cola Fresh', 'http://127.0.0.1:8097/sponsors/colafresh.html', 1);

INSERT INTO DetailContentControls (DataType, DataTypeIndex, ControlType, ControlTypeIndex, Title, Custom, SortId) VALUES
	(3, 1, 1, 0, NULL, NULL, 1),
	(3, 1, 3, 0, NULL, NULL, 2),
	(3, 1, 2, 0, NULL, NULL, 3),
	(3, 1, 5, 0, NULL, NULL, 4),
	(3, 1, 4, 0, 'About', NULL, 5),
	(3, 1, 16, 0, 'Rate', NULL, 6),
	(3, 1, 17, 0, 'Vote', NULL, 7),
	(3, 1, 9, 1, 'Sets', NULL, 8),
	(3, 1, 11, 1, 'Releases', NULL, 9),
	(3, 1, 14, 0, 'Links', NULL, 10),
	(2, 1, 1, 0, NULL, NULL, 1),
	(2, 1, 2, 0, NULL, NULL, 2),
	(2, 1, 5, 0, NULL, NULL, 3),
	(2, 1, 4, 0, 'About', NULL, 4),
	(2, 1, 10, 1, 'Artists', NULL, 5),
	(6, 1, 1, 0, NULL, NULL, 1),
	(6, 1, 5, 0, NULL, NULL, 2),
	(6, 1, 4, 0, 'About', NULL, 3),
	(6, 1, 13, 1, 'Menu', NULL, 4),
	(20, 1, 1, 0, NULL, NULL, 1),
	(20, 1, 4, 0, 'About', NULL, 2),
	(20, 1, 14, 0, 'Links', NULL, 3),
	(80, 1, 1, 0, NULL, NULL, 1),
	(80, 1, 4, 0, NULL, NULL, 2);

COMMIT;
