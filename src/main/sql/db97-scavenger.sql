-- Scavenger hunt (issue 10): the code each item's scan must read, the items and the Scav* settings.
ALTER TABLE ScavengerItems ADD COLUMN Code TEXT;

INSERT INTO ScavengerItems (_id, Name, Description, PointValue, SortID, Code) VALUES
	(1, 'Main Stage Banner', 'Find the code on the banner left of the main stage.', 5, 1, 'SJ97-STAGE'),
	(2, 'Merch Tent', 'The code is on the counter of the merch tent.', 3, 2, 'SJ97-MERCH'),
	(3, 'Water Station', 'Look for the code on the water station near gate B.', 1, 3, 'SJ97-WATER'),
	(4, 'Hot 97 Van', 'The Hot 97 street team van has a code on its back door.', 10, 4, 'SJ97-VAN');

-- Strings (1), numbers (2) go to the skin's settings at start; the long texts (5) are read from
-- the table when shown.
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavHuntEnabled', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavengerThreshold', 1, '8');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavHuntGameName', 1, 'Summer Jam Scavenger Hunt');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavGDocURL', 1, 'http://127.0.0.1:8097/scavenger/formResponse');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavEmailResults', 2, '1');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavSubmitEmail', 1, 'hunt@example.com');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavPrizesBtnText', 1, 'Prizes');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavRulesBtnText', 1, 'Rules');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavPrivacyBtnText', 1, 'Privacy');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavPrizes', 5, 'Score 8 points or more to be entered in the draw for backstage passes to next year''s Summer Jam.');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavRules', 5, 'One entry per person. Scan each item''s code once. Submit your score before the last set ends.');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavPrivacy', 5, 'Your name, e-mail and phone number are used only to contact the winners.');
INSERT INTO Settings (Name, Type, Value) VALUES ('ScavDisclaimer', 5, 'No purchase necessary. Void where prohibited.');

-- Colours the hunt's screens read (the register screen has no default for them).
INSERT INTO Settings (Name, Type, Value) VALUES ('TextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('ButtonTextColor', 1, 'FFFFFFFF');
INSERT INTO Settings (Name, Type, Value) VALUES ('TitleColor', 1, 'FFFFFFFF');
