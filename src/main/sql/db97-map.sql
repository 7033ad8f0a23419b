-- ---------- the festival map (issue 11) ----------
-- Maps.FileName names the bundled map package (assets maps/map-festival.zip, installed into
-- maps/festival/) and is what the home menu's Map item (Custom 'festival') opens. MapType 1 is a
-- tiled image map: the page places points between the top-left and bottom-right corners.
INSERT INTO Maps (_id, Name, FileName, MapType, InitialZoom, CenterButton, LayerButton, FlagButton, SearchButton,
		CenterLatitude, CenterLongitude, TopLeftLatitude, TopLeftLongitude, BottomRightLatitude, BottomRightLongitude)
	VALUES (1, 'Festival Grounds', 'festival', 1, 1, 1, 1, 1, 1, 40.75, -74.0, 40.754, -74.006, 40.746, -73.994);

-- Images are files of the map package. The Services layer starts hidden.
INSERT INTO MapLayers (_id, MapID, Name, Image, InitialZoom, Hidden, SortID) VALUES
	(1, 1, 'Stages', 'layer_stages.png', 0, 0, 1),
	(2, 1, 'Food & Drink', 'layer_food.png', 0, 0, 2),
	(3, 1, 'Services', 'layer_services.png', 1, 1, 3);

-- Action is the page's map action (1 events at the location in Filter, 8 a web page in Filter,
-- 0 none); Main Stage is Location 1 (ParentType 5).
INSERT INTO MapAnnotations (_id, LayerID, ParentID, ParentType, Name, Image, Latitude, Longitude, Action, Filter) VALUES
	(1, 1, 1, 5, 'Main Stage', 'pin_stage.png', 40.752, -74.003, 1, '1'),
	(2, 1, 0, 0, 'Second Stage', 'pin_stage.png', 40.748, -73.997, 0, ''),
	(3, 2, 0, 0, 'Food Court', 'pin_food.png', 40.7505, -73.9985, 0, ''),
	(4, 3, 0, 0, 'First Aid', 'pin_service.png', 40.747, -74.004, 0, ''),
	(5, 3, 0, 0, 'Info Booth', 'pin_service.png', 40.751, -73.996, 8, 'http://127.0.0.1:8097/guide.html');
