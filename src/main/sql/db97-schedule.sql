-- Seed of the schedule grid, event info and reminders (issue 6).
-- EventFlags (config/CalendarFlags) gain ShowGridHorizontal 8 (the Schedule menu item shows the
-- whole schedule as a grid of times and locations) and RemindersEnabled 32 (a new favourite event
-- is offered a reminder): 3714 + 8 + 32 = 3754.

BEGIN TRANSACTION;

UPDATE Settings SET Value = '3754' WHERE Name = 'EventFlags';

-- More sets, spread over the two time intervals (Afternoon 10:00-16:00, Evening 16:00-22:00,
-- America/New_York) and the three stages.
INSERT INTO Events (_id, LocationID, DataTypeIndex, SyncID, StartDate, EndDate, Name, Description, SortID) VALUES
	(5, 3, 1, 5, 1906650000, 1906653600, 'Signing Session', 'Posters signed in the artist village.', 5),
	(6, 2, 1, 6, 1906655400, 1906659000, 'Freestyle Cypher', 'Open mic for the crowd''s best rhymes.', 6),
	(7, 2, 1, 7, 1906673400, 1906678800, 'Reggae Hour', 'Dancehall and reggae on the festival stage.', 7);

-- Event info: top-level rows (ParentEventInfoID 0) open their children; a row with a Url opens it.
INSERT INTO EventInfo (_id, InstanceID, ParentEventInfoID, Name, Description, Url, SortID) VALUES
	(1, 1, 0, 'Getting There', 'Subway, parking and the shuttle.', NULL, 1),
	(2, 0, 0, 'Festival Rules', 'What you can bring and what stays home.', 'http://127.0.0.1:8097/rules.html', 2),
	(3, 1, 1, 'Subway', 'Take the 4 train to the stadium.', NULL, 1),
	(4, 1, 1, 'Parking', 'Lots open at 10 AM.', 'http://127.0.0.1:8097/parking.html', 2);

-- The detail of an event opened without its list's number (the reminder's notification):
-- title, date and time line, description (config/ControlType 1, 2, 4).
INSERT INTO DetailContentControls (DataType, DataTypeIndex, ControlType, ControlTypeIndex, Title, Custom, SortId) VALUES
	(2, 0, 1, 0, NULL, NULL, 1),
	(2, 0, 2, 0, NULL, NULL, 2),
	(2, 0, 4, 0, 'About', NULL, 3);

COMMIT;
