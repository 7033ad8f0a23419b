-- The home screen's refresh jobs (issue 4): ads shown on the home menu at every visit, assets
-- to fetch from the content server, and the push topics offered after the push opt-in.
-- AdsEnabledFor and InterstitialsEnabledFor are config/NavTarget bits (1 Main, 2 ListPages).

UPDATE Settings SET Value = '1' WHERE Name = 'AdsEnabledFor';
UPDATE Settings SET Value = '1' WHERE Name = 'AdFrequency';

-- Assets.Type (tasks/AssetDownloadTask): 10 file into Target, 11 zip unpacked into Target,
-- 12 overlay zip, 13 overlay zip of the selected skin. SCREENSIZE becomes mdpi or xhdpi.
INSERT INTO Assets (_id, URL, Target, Type, IsCached) VALUES
	(1, 'http://127.0.0.1:8097/Assets/SCREENSIZE/gate_map.png', 'images', 10, 0),
	(2, 'http://127.0.0.1:8097/Assets/stage_photos.zip', 'images/stages', 11, 0);

INSERT INTO PushMessageTopics (_id, Name, SortID) VALUES
	(1, 'Line-up news', 1),
	(2, 'Weather alerts', 2),
	(3, 'Ticket offers', 3);
